/*
 * Holder of a raw weak reference, returned by WeakFunction4's factory.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 4个参数的弱引用函数
 * 
 */
public final class WeakFunction4Ref implements WeakFunction4 {
    public final WeakReference ref;

    public WeakFunction4Ref(WeakReference ref) {
        this.ref = ref;
    }
}
