/*
 * Keeps at most one loading dialog per activity, found by the activity's hashCode in a static
 * cache of weak references, so repeated show calls reuse it and the cache does not keep it alive.
 * Showing and dismissing go through CommonUtils.runIfAlive, and the cache changes inside those
 * callbacks.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.Window;

import androidx.annotation.NonNull;

import app.device.CommonUtils;
import app.ui.lifecycle.LifecycleDialog;

import java.lang.ref.WeakReference;

public class LoadingDialog extends LifecycleDialog {
    public static SparseArray<WeakReference<LifecycleDialog>> dialogCache = new SparseArray<>();

    public LoadingDialog(@NonNull Context context) {
        super(context);
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(2131558492);
    }

    public static void dismissForActivity(Activity activity) {
        int key = activity.hashCode();
        WeakReference<LifecycleDialog> dialog = dialogCache.get(key);
        if (dialog == null || dialog.get() == null) {
            return;
        }
        // The entry is removed in the same callback as the dismiss, so it stays cached if that
        // callback does not run.
        CommonUtils.runIfAlive(activity, (host) -> {
            dialog.get().dismiss();
            dialogCache.remove(key);
        });
    }

    public static void showForActivity(Activity activity) {
        int key = activity.hashCode();
        WeakReference<LifecycleDialog> dialog = dialogCache.get(key);
        if (dialog != null && dialog.get() != null) {
            LifecycleDialog d = dialog.get();
            if (d.isShowing()) {
                // 如果之前已经处于显示状态，什么都不用做
                return;
            }
            // A cached but hidden dialog is shown again, not replaced, and its cache entry stays
            // as it is.
            CommonUtils.runIfAlive(activity, (host) -> d.show());
            return;
        }
        LifecycleDialog d = new LoadingDialog(activity);
        CommonUtils.runIfAlive(activity, (host) -> {
            d.show();
            // Cached only after show runs, so a dialog that was never shown does not enter the
            // cache.
            dialogCache.put(key, new WeakReference<>(d));
        });
    }
}
