/*
 * Two-type-parameter interface whose factory stores a weak reference to the given instance inside
 * a WeakFunction2Ref.
 */
package app.ui.lifecycle;

import java.lang.ref.WeakReference;

/**
 * 2个参数的弱引用函数
 *
 */

public interface WeakFunction2<A, B> {

    class WeakFunction2Factory {
        public static <A, B> WeakFunction2<A, B> wrap(WeakFunction2<A, B> strongRef) {
            final WeakReference<WeakFunction2<A, B>> ref = new WeakReference<>(strongRef);
            return new WeakFunction2Ref(ref);
        }
    }
}
