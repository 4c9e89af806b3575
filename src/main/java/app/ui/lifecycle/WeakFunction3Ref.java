/*
 * Holder of a raw weak reference, returned by WeakFunction3's factory.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 3个参数的弱引用函数
 *
 */
public final class WeakFunction3Ref implements WeakFunction3 {
    public final WeakReference ref;

    public WeakFunction3Ref(WeakReference ref) {
        this.ref = ref;
    }
}
