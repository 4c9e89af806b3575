/*
 * Dialog that collects weak-wrapped callbacks through its releaser and drops its strong references
 * to them when onStop runs.
 */
package app.ui.lifecycle;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Dialog弹窗生命周期基类
 *
 */
public class LifecycleDialog extends Dialog implements ActionCollector {

    public ActionReleaser releaser = ActionReleaser.ActionReleaserFactory.create();

    public LifecycleDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public <T> T add(T t) {
        // Returns the weak wrapper; callers should invoke that, not the original.
        return releaser.add(t);
    }

    @Override
    public void onStop() {
        // 弹窗关闭, 清空所有事件
        releaser.clear();
    }
}
