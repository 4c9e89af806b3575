/*
 * Holder of a raw weak reference, returned by WeakFunction2's factory.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 2个参数的弱引用函数
 *
 */
public final class WeakFunction2Ref implements WeakFunction2 {
    public final WeakReference ref;

    public WeakFunction2Ref(WeakReference ref) {
        this.ref = ref;
    }
}
