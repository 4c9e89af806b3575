/*
 * Four-type-parameter interface whose factory stores a weak reference to the given instance inside
 * a WeakFunction4Ref.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 4个参数的弱引用函数
 *
 */

public interface WeakFunction4<A, B, C, T> {
    class WeakFunction4Factory {
        public static <A, B, C, T> WeakFunction4<A, B, C, T> wrap(WeakFunction4<A, B, C, T> strongRef) {
            final WeakReference<WeakFunction4<A, B, C, T>> ref = new WeakReference<>(strongRef);
            return new WeakFunction4Ref(ref);
        }
    }
}
