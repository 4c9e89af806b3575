/*
 * Data-free State subtype passing null to State's constructor; INSTANCE gives one shared object.
 */
package app.net.model;

import com.lorrelix.social.xjfad.bean.State;

import org.jetbrains.annotations.NotNull;

public final class EmptyState extends State {

    @NotNull
    public static final EmptyState INSTANCE = new EmptyState();

    public EmptyState() {
        super(null);
    }
}
