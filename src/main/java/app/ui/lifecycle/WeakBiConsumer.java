/*
 * Two-argument callback; its factory returns a wrapper that forwards both arguments to the wrapped
 * consumer only while the weak reference still resolves, and otherwise silently drops the call.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 2个参数的弱引用Consumer
 * 
 */

public interface WeakBiConsumer<A, B> {
    void accept(A a, B b);

    class WeakBiConsumerFactory {
        public static <A, B> WeakBiConsumer<A, B> wrap(WeakBiConsumer<A, B> consumer) {
            final WeakReference<WeakBiConsumer<A, B>> ref = new WeakReference<>(consumer);
            return (a, b) -> {
                WeakBiConsumer<A, B> weakBiConsumer = ref.get();
                if (weakBiConsumer != null) {
                    weakBiConsumer.accept(a, b);
                }
            };
        }
    }
}
