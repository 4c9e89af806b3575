/*
 * Keeps named floating overlay views on the system WindowManager in step with the app's visible
 * activity and the overlay permission. Views live in one of two maps: attachedViews holds those
 * currently added to the window manager, and pendingViews holds those waiting to be shown. An
 * activity-lifecycle callback registered in the constructor re-evaluates both maps on every resume
 * and moves all attached views to pending once the app leaves the foreground. Each FloatView
 * decides per activity whether it may appear. showPermissionDialog asks for overlay access and
 * runs a follow-up action once the dialog closes.
 */
package app.account;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.lorrelix.social.xjfad.base.BaseApp;

import app.listener.ActivityLifecycleAdapter;
import app.ui.MessageDialog;
import app.ui.lifecycle.WeakAction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FloatWindowManager extends RouteAction {
    public static FloatWindowManager instance;
    public WindowManager windowManager;
    /**
     * Views currently added to the window manager, keyed by a caller-chosen name.
     */
    public Map<String, FloatView> attachedViews;
    /**
     * Views that should be shown but are not added yet, because overlay permission is missing, the
     * current activity rejects them, or the app went to the background; refreshViews retries them
     * on each resume.
     */
    public Map<String, FloatView> pendingViews;

    public FloatWindowManager() {
        attachedViews = new HashMap<>();
        pendingViews = new HashMap<>();
        // Registered on the application, so this manager reacts to every activity for the life of
        // the process.
        BaseApp.instance.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(@NotNull Activity activity) {
                refreshViews(activity);
            }

            @Override
            public void onActivityStopped(@NotNull Activity activity) {
                // Stopping one activity while the app is still in the foreground keeps the
                // overlays; only leaving the app hides them.
                if (!BaseApp.isForeground()) {
                    hideAllViews();
                }
            }
        });
    }

    /**
     * Creates the manager under a class lock on first use.
     */
    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) instance = new FloatWindowManager();
            }
        }
        return instance;
    }

    @Override
    public void run() {

    }

    /**
     * Exceptions from the window manager are swallowed and not logged.
     */
    public final void addView(String key, View view, WindowManager.LayoutParams layoutParams) {
        try {
            WindowManager wm = getWindowManager();
            if (wm == null) return;
            wm.addView(view, layoutParams);
            Log.d("FloatWindow", "add view:" + key);
        } catch (Exception ignore) {
        }
    }

    /**
     * From API 23 the platform Settings.canDrawOverlays answers; below that the app-ops check is
     * used.
     */
    public boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return checkOverlayOp(context);
        }

        return Settings.canDrawOverlays(context);
    }

    /**
     * Calls AppOpsManager.checkOp by reflection with op code 24, this process's uid and the
     * package name, and treats only MODE_ALLOWED as granted. When reflection fails, or below API
     * 19, it returns true.
     */
    public final boolean checkOverlayOp(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method dispatchMethod = AppOpsManager.class.getDeclaredMethod("checkOp", new Class[]{int.class, int.class, String.class});
                int mode = (Integer) dispatchMethod.invoke(manager,
                        new Object[]{Integer.valueOf(24), Integer.valueOf(android.os.Process.myUid()), context.getPackageName()});
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } else {
            return true;
        }
    }

    public final WindowManager getWindowManager() {
        if (windowManager == null) {
            try {
                windowManager = (WindowManager) BaseApp.instance.getSystemService(Context.WINDOW_SERVICE);
            } catch (Exception ignore) {
            }
        }
        return windowManager;
    }

    /**
     * Removes the named view from both maps; unknown names do nothing.
     */
    public void hideView(String name) {
        hideAttachedView(name);
        hidePendingView(name);
    }

    /**
     * Asks the FloatView for its view again in order to remove it, so removal depends on
     * createView returning the same View instance that was added. The entry leaves the map after
     * onRemoved.
     */
    public final void hidePendingView(String name) {
        FloatView view = pendingViews.get(name);
        if (view != null) {
            View v = view.createView(getWindowManager());
            removeView(name, v);
            view.onRemoved();
            pendingViews.remove(name);
        }
    }

    public final void hideAttachedView(String name) {
        FloatView view = attachedViews.get(name);
        if (view != null) {
            View v = view.createView(getWindowManager());
            removeView(name, v);
            view.onRemoved();
            attachedViews.remove(name);
        }
    }


    /**
     * Copies every attached view into pending before removing it, so the next resume can re-attach
     * them. The key set is copied because hideAttachedView removes from attachedViews during the
     * loop.
     */
    public final void hideAllViews() {
        try {
            if (attachedViews.size() > 0) {
                pendingViews.putAll(attachedViews);
                Set<String> nameList = new HashSet<>(attachedViews.keySet());
                for (String name : nameList) {
                    hideAttachedView(name);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs on every activity resume. When overlays are allowed, pending views whose isVisibleOn
     * accepts this activity are attached; then attached views that this activity rejects are
     * removed and parked in pending.
     */
    public final void refreshViews(Activity activity) {
        // 显示未绑定的视图
        if (pendingViews.size() > 0) {
            if (canDrawOverlays(BaseApp.instance)) {
                // Iterates a copy because attachView removes entries from pendingViews.
                Map<String, FloatView> pendingCopy = new HashMap<>(pendingViews);
                for (Map.Entry<String, FloatView> entry : pendingCopy.entrySet()) {
                    FloatView v = entry.getValue();
                    if (v.isVisibleOn(activity)) {
                        attachView(entry.getKey(), v);
                    }
                }
            }

        }
        if (attachedViews.size() > 0) {
            // 当前界面不能展示的待显示浮窗
            Map<String, FloatView> attachedCopy = new HashMap<>(attachedViews);
            // The copy lets hideAttachedView remove from attachedViews during the loop. The view
            // goes back to pending so a later activity that accepts it shows it again.
            for (Map.Entry<String, FloatView> entry : attachedCopy.entrySet()) {
                FloatView v = entry.getValue();
                if (v != null && !v.isVisibleOn(activity)) {
                    hideAttachedView(entry.getKey());
                    pendingViews.put(entry.getKey(), v);
                }
            }
        }
    }

    public final void removeView(String key, View view) {
        try {
            WindowManager wm = getWindowManager();
            if (wm == null) return;
            Log.d("FloatWindow", "remove view:" + key);
            wm.removeView(view);
        } catch (Exception ignore) {
        }
    }

    /**
     * Opens the system overlay-permission screen for this package. The new-task flag is needed
     * when starting from a non-activity context such as the application, and nothing happens when
     * no activity resolves the intent.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final void requestOverlayPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * On API 23 and above without overlay access, shows the dialog and runs next when it is
     * dismissed. When access is already granted or the API is older, next runs immediately.
     */
    public void showPermissionDialog(Activity activity, WeakAction next) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canDrawOverlays(activity)) {
            MessageDialog.Builder builder = new MessageDialog.Builder(activity);
            builder.setCreateListener(dialog -> {
                dialog.titleView.setText(2131886572);
                dialog.positiveButton.setText(2131886836);
                dialog.negativeButton.setText(2131886172);
                dialog.messageView.setVisibility(View.GONE);
                dialog.closeButton.setVisibility(View.INVISIBLE);
            });
            builder.setClickListener((dialog, index) -> onOverlayChoice(next, dialog, index));
            Dialog dialog = builder.build();
            dialog.setOnDismissListener(dialogInterface -> next.run());
            dialog.show();
        } else {
            next.run();
        }
    }

    /**
     * Index 1 opens the settings screen and registers a watcher that dismisses the dialog once the
     * user returns with access granted. The new dismiss listener replaces the one from
     * showPermissionDialog, so next still runs and the watcher is unregistered. Any other index
     * simply dismisses, which runs next through the original listener.
     */
    private void onOverlayChoice(WeakAction next, MessageDialog dialog, Integer index) {
        if (index == 1) {
            requestOverlayPermission(BaseApp.instance);
            ActivityLifecycleAdapter callbacks = new OverlayPermissionWatcher(this, dialog);
            BaseApp.instance.registerActivityLifecycleCallbacks(callbacks);
            dialog.setOnDismissListener(dialogInterface -> {
                next.run();
                BaseApp.instance.unregisterActivityLifecycleCallbacks(callbacks);
            });
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Without overlay permission, the view waits in pendingViews until a resume finds the
     * permission granted.
     */
    public void showView(String name, FloatView view) {
        if (canDrawOverlays(BaseApp.instance)) {
            attachView(name, view);
        } else {
            pendingViews.put(name, view);
        }
    }


    /**
     * hideView first clears any earlier view with the same name from both maps and the window, so
     * showing a name again replaces it rather than adding a second window.
     */
    public final void attachView(String name, FloatView view) {
        hideView(name);
        View v = view.createView(getWindowManager());
        WindowManager.LayoutParams layoutParams = view.createLayoutParams();
        addView(name, v, layoutParams);
        attachedViews.put(name, view);
        pendingViews.remove(name);
        view.onAttached();
    }


    /**
     * Implementations supply the view and its layout params, are notified after it is added and
     * removed, and decide per activity whether the overlay may appear.
     */
    public interface FloatView {
        View createView(WindowManager wm);

        WindowManager.LayoutParams createLayoutParams();

        void onAttached();

        void onRemoved();

        boolean isVisibleOn(Activity activity);
    }

}
