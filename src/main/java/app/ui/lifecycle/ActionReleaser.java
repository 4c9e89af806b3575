/*
 * Collector that keeps strong references to registered callbacks and hands back weak wrappers, so
 * the caller's copies stop firing once clear drops those references and the originals are
 * collected. Dialogs, fragments and popup windows in this package call add while setting up and
 * clear when they end.
 */
package app.ui.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集器
 * 用于收集并释放包装成弱引用的回调
 * 
 */
public interface ActionReleaser extends ActionCollector {
    void clear();

    class ActionReleaserFactory {
        public static ActionReleaser create() {
            return new ActionReleaser() {
                // Holds the originals strongly; this list is what keeps each wrapped callback
                // reachable while its owner lives.
                public List<Object> actions = new ArrayList<>();

                @Override
                public <T> T add(T t) {
                    // The original is stored before wrapping; checks run in order, so an object
                    // implementing several of these interfaces is wrapped by the first match.
                    actions.add(t);
                    if (t instanceof WeakAction) {
                        return (T) WeakAction.WeakActionFactory.wrap((WeakAction) t);
                    }
                    if (t instanceof WeakConsumer) {
                        return (T) WeakConsumer.WeakConsumerFactory.wrap((WeakConsumer) t);
                    }
                    if (t instanceof WeakBiConsumer) {
                        return (T) WeakBiConsumer.WeakBiConsumerFactory.wrap((WeakBiConsumer) t);
                    }
                    if (t instanceof WeakTriConsumer) {
                        return (T) WeakTriConsumer.WeakTriConsumerFactory.wrap((WeakTriConsumer) t);
                    }
                    if (t instanceof WeakFunction2) {
                        return (T) WeakFunction2.WeakFunction2Factory.wrap((WeakFunction2) t);
                    }
                    if (t instanceof WeakFunction3) {
                        return (T) WeakFunction3.WeakFunction3Factory.wrap((WeakFunction3) t);
                    }
                    if (t instanceof WeakFunction4) {
                        return (T) WeakFunction4.WeakFunction4Factory.wrap((WeakFunction4) t);
                    }
                    throw new IllegalArgumentException("WeakActionRelease can only add action-action3 and Fun1-Fun3!");
                }

                @Override
                public void clear() {
                    Object o = actions.size() > 0 ? actions.get(0) : null;
                    // The wrappers still exist afterwards, but their targets become collectable
                    // and calls through them then do nothing.
                    actions.clear();
                }
            };
        }
    }
}
