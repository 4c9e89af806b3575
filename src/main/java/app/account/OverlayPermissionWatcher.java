/*
 * Dismisses the overlay-permission dialog on the first activity resume after overlay access is
 * granted; the dialog's dismiss listener then runs the pending action and unregisters this
 * watcher.
 */
package app.account;

import android.app.Activity;

import com.lorrelix.social.xjfad.base.BaseApp;

import app.listener.ActivityLifecycleAdapter;
import app.ui.MessageDialog;

import org.jetbrains.annotations.NotNull;

public class OverlayPermissionWatcher extends ActivityLifecycleAdapter {
    private final FloatWindowManager owner;
    private final MessageDialog dialog;

    public OverlayPermissionWatcher(FloatWindowManager self, MessageDialog dialog) {
        this.owner = self;
        this.dialog = dialog;
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
        if (owner.canDrawOverlays(BaseApp.instance)) {
            dialog.dismiss();
        }
    }

}
