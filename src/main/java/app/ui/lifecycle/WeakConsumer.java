/*
 * One-argument callback whose factory wraps it behind a weak reference, so calls reach it only
 * until it is garbage collected and are ignored after that.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 弱引用的Consumer
 */

public interface WeakConsumer<T> {
    void accept(T t);

    class WeakConsumerFactory {
        public static <T> WeakConsumer<T> wrap(WeakConsumer<T> consumer) {
            final WeakReference<WeakConsumer<T>> ref = new WeakReference<>(consumer);
            return t -> {
                WeakConsumer<T> weakConsumer = ref.get();
                if (weakConsumer != null) {
                    weakConsumer.accept(t);
                }
            };
        }
    }
}
