package app.ui.lifecycle;

/**
 * 收集器
 * 
 */

public interface ActionCollector {
    /**
     * 添加需要持有的Action
     * 只能添加{@link app.ui.lifecycle.WeakAction}，{@link app.ui.lifecycle.WeakConsumer}，
     * {@link app.ui.lifecycle.WeakBiConsumer}，{@link app.ui.lifecycle.WeakTriConsumer}，
     * {@link app.ui.lifecycle.WeakFunction2}，{@link app.ui.lifecycle.WeakFunction3}，
     * {@link app.ui.lifecycle.WeakFunction4}对象
     * @param t 添加的对象
     * @return 返回包装后的弱引用对象
     */
    <T> T add(T t);
}
