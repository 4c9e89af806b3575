/*
 * Callback with no arguments whose factory returns a wrapper holding it only weakly, which does
 * nothing once it is collected; something else, such as an ActionReleaser, must keep the original
 * alive.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 弱引用Action
 */

public interface WeakAction {
    void run();

    class WeakActionFactory {
        public static WeakAction wrap(WeakAction strongRef) {
            final WeakReference<WeakAction> ref = new WeakReference<>(strongRef);
            return () -> {
                WeakAction weakAction = ref.get();
                if (weakAction != null) {
                    weakAction.run();
                }
            };
        }
    }
}
