package com.lorrelix.social.xjfad.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具: status bar colour, transparency, icon colour and layout flags of an activity window.
 */
public final class StatusBarUtils {

    /**
     * LAYOUT_FULLSCREEN puts the content under the status bar. LAYOUT_STABLE keeps the insets as
     * if the bars were shown, so the layout does not jump when they hide.
     */
    private static final int LAYOUT_FULLSCREEN_FLAGS =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private StatusBarUtils() {
    }

    /**
     * Height in px of the system status bar, 0 when the platform does not define one.
     */
    public static int getStatusBarHeight(Context context) {
        // The platform dimen is looked up by name; 0 means no such resource.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Solid status bar of the given colour; content stays below it.
     */
    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The window's status bar colour only applies while FLAG_TRANSLUCENT_STATUS is off and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is on.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        setColor(activity, color);
    }

    /**
     * Fully transparent status bar with the content laid out behind it; false gives back the
     * theme's status bar colour and keeps the content below the bar.
     */
    public static void setTransparent(Activity activity, boolean transparent) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setLayoutFullScreen(window, transparent);
        // The theme's colour is read again, so false undoes an earlier transparent call.
        window.setStatusBarColor(transparent ? Color.TRANSPARENT : themeStatusBarColor(activity));
    }

    public static void setTransparent(Activity activity) {
        setTransparent(activity, true);
    }

    public static void setTransparentStatusBar(Activity activity) {
        setTransparent(activity, true);
    }

    public static void setStatusBarTransparent(Activity activity, boolean transparent) {
        setTransparent(activity, transparent);
    }

    /**
     * 沉浸式: the content extends under a transparent status bar.
     */
    public static void setImmersive(Activity activity, boolean immersive) {
        setTransparent(activity, immersive);
    }

    /**
     * Adds or clears the translucent status flag (the system draws a scrim and the content goes
     * under the bar).
     */
    public static void setTranslucent(Activity activity, boolean translucent) {
        Window window = activity.getWindow();
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void setTranslucentStatus(Activity activity, boolean translucent) {
        setTranslucent(activity, translucent);
    }

    public static void setTranslucentStatus(Activity activity) {
        setTranslucent(activity, true);
    }

    /**
     * Lays the content out over the whole window, under the status bar (which stays visible), or
     * back below it.
     */
    public static void setFullScreen(Activity activity, boolean fullScreen) {
        setLayoutFullScreen(activity.getWindow(), fullScreen);
    }

    /**
     * Light mode: dark status bar icons and text, for light backgrounds (API 23+).
     */
    public static void setLightMode(Activity activity, boolean light) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23; below that the icons are left as
        // they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // Read, change one bit, write back: other flags, such as the layout-fullscreen ones,
        // survive.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void setLightStatusBar(Activity activity, boolean light) {
        setLightMode(activity, light);
    }

    /**
     * dark: dark icons and text on the status bar.
     */
    public static void setDarkMode(Activity activity, boolean dark) {
        // true means dark icons, which is light-status-bar mode.
        setLightMode(activity, dark);
    }

    /**
     * dark: dark icons and text on the status bar.
     */
    public static void setStatusBarDarkTheme(Activity activity, boolean dark) {
        setLightMode(activity, dark);
    }

    /**
     * Sets fitsSystemWindows on the root of the content view, so it is (or is not) padded by the
     * status bar.
     */
    public static void setFitsSystemWindows(Activity activity, boolean fits) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Does nothing before setContentView, when content has no child.
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(fits);
            // Asks for the insets again so the change applies now rather than on the next insets
            // pass.
            root.requestApplyInsets();
        }
    }

    public static void setRootViewFitsSystemWindows(Activity activity, boolean fits) {
        setFitsSystemWindows(activity, fits);
    }

    private static void setLayoutFullScreen(Window window, boolean fullScreen) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (fullScreen) {
            flags |= LAYOUT_FULLSCREEN_FLAGS;
        } else {
            flags &= ~LAYOUT_FULLSCREEN_FLAGS;
        }
        decor.setSystemUiVisibility(flags);
    }

    private static int themeStatusBarColor(Activity activity) {
        // Black when the theme does not set statusBarColor. The TypedArray is recycled even if
        // getColor throws.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
