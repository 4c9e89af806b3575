/*
 * Three-argument callback; the factory keeps only a weak reference to the given consumer and
 * returns a lambda that looks it up on every call, forwarding all three arguments while it is
 * alive and doing nothing once it is collected.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 3个参数的弱引用Consumer
 * 
 */

public interface WeakTriConsumer<A, B, C> {
    void accept(A a, B b, C c);

    class WeakTriConsumerFactory {
        public static <A, B, C> WeakTriConsumer<A, B, C> wrap(WeakTriConsumer<A, B, C> consumer) {
            final WeakReference<WeakTriConsumer<A, B, C>> ref = new WeakReference<>(consumer);
            return (a, b, c) -> {
                WeakTriConsumer<A, B, C> weakTriConsumer = ref.get();
                if (weakTriConsumer != null) {
                    weakTriConsumer.accept(a, b, c);
                }
            };
        }
    }
}
