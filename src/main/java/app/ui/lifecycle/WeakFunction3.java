/*
 * Three-type-parameter interface whose factory stores a weak reference to the given instance
 * inside a WeakFunction3Ref.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 3个参数的弱引用函数
 * 
 */

public interface WeakFunction3<A, B, T> {
    class WeakFunction3Factory {
        public static <A, B, T> WeakFunction3<A, B, T> wrap(WeakFunction3<A, B, T> strongRef) {
            final WeakReference<WeakFunction3<A, B, T>> ref = new WeakReference<>(strongRef);
            return new WeakFunction3Ref(ref);
        }
    }
}
