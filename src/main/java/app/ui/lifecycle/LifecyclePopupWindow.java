/*
 * PopupWindow base that dims the host Activity's window while any of its dimming popups is open,
 * restores full brightness when the last one closes, and drops its collected callbacks on dismiss.
 * The open count lives in an int extra of the Activity's Intent, so every popup of this class over
 * the same Activity shares one counter; showAsDropDown and showAtLocation raise it before showing,
 * and dismiss lowers it before hiding.
 */
package app.ui.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 有生命周期管理的{@link PopupWindow}的基类
 * 内置背景变暗功能，默认启用，可调用{@link #setDimBackground(boolean) }关闭
 */
public class LifecyclePopupWindow extends PopupWindow implements ActionCollector {
    public boolean dimBackground = true;

    /**
     * Creates a new empty lifecycle popup window.
     *
     * @param context the context that this popup window will inflate its content from
     */
    public LifecyclePopupWindow(final Context context) {
        super(context);
    }

    public ActionReleaser releaser = ActionReleaser.ActionReleaserFactory.create();


    @Override
    public <T> T add(final T t) {
        return releaser.add(t);
    }

    /**
     * 设置是否启用背景变暗，当前只对{@link #showAsDropDown }和
     * {@link #showAtLocation }有效
     */
    public void setDimBackground(final boolean dimBackground) {
        this.dimBackground = dimBackground;
    }

    /**
     * @see PopupWindow#dismiss
     */
    @Override
    public void dismiss() {
        // Must run before super.dismiss, because restoreAlpha lowers the count only while
        // isShowing is still true.
        restoreAlpha(getContentView());
        super.dismiss();
        releaser.clear();
    }


    /**
     * 最后一个弹窗关闭时恢复背景亮度
     */
    public final void restoreAlpha(final View anchor) {
        // With two popups open the count is 2; the first dismiss makes it 1 and keeps the dim, the
        // second makes it 0 and sets alpha back to 1. A missing extra defaults to 1 here, so it
        // falls to 0 and restores.
        if (dimBackground && isShowing()) {
            Activity activity = findActivity(anchor.getContext());
            if (activity != null) {
                int openCount = incrementOpenCount(activity, 1, -1);
                if (openCount == 0) {
                    setWindowAlpha(1);
                }
            }
        }
    }

    public final Activity findActivity(Context context) {
        // Walks ContextWrapper base contexts until it reaches an Activity; any other context gives
        // null, which skips the count.
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            return findActivity(contextWrapper.getBaseContext());
        }
        return null;
    }

    public final void setWindowAlpha(final float alpha) {
        View contentView = getContentView();
        if (contentView != null) {
            Context context = contentView.getContext();
            // Unlike findActivity, this does not unwrap the content view's context, so alpha
            // changes only when that context is the Activity itself.
            if (context instanceof Activity) {
                Window window = ((Activity) context).getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    if (params != null) {
                        params.alpha = alpha;
                        window.setAttributes(params);
                    }
                }
            }
        }
    }

    public final void applyDim(final View anchor) {
        // Runs before the show call, so isShowing is false on a first show; the dim applies only
        // when the count goes from 0 to 1.
        if (dimBackground && !isShowing()) {
            Activity activity = findActivity(anchor.getContext());
            if (activity != null) {
                int openCount = incrementOpenCount(activity, 0, 1);
                if (openCount == 1) {
                    setWindowAlpha(0.3f);
                }
            }
        }
    }

    public final int incrementOpenCount(final Activity activity, final int inc, final int add) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            intent = new Intent();
            activity.setIntent(intent);
        }
        // inc is the default for an absent extra and add is the step; the new value is written
        // back and returned.
        int openCount = intent.getIntExtra("com.badambiz.lorrelix.PopupWindow.extra_times", inc);
        openCount += add;
        intent.putExtra("com.badambiz.lorrelix.PopupWindow.extra_times", openCount);
        return openCount;
    }

    /**
     * @see PopupWindow#showAsDropDown
     */
    @Override
    public void showAsDropDown(final View anchor, final int xoff, final int yoff) {
        applyDim(anchor);
        super.showAsDropDown(anchor, xoff, yoff);
    }

    /**
     * @see PopupWindow#showAtLocation
     */
    @Override
    public void showAtLocation(final View parent, final int gravity, final int x, final int y) {
        applyDim(parent);
        super.showAtLocation(parent, gravity, x, y);
    }
}
