/*
 * Each constructed RouteAction registers itself in a static map keyed by runtime class.
 */
package app.account;

import java.util.HashMap;

public abstract class RouteAction {

    public static HashMap<Class, RouteAction> instancesByClass = new HashMap<>();

    public RouteAction() {
        instancesByClass.put(getClass(), this);
    }

    public abstract void run();
}
