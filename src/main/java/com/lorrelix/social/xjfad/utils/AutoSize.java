/*
 * Rewrites a Resources object's display metrics so that one design unit equals a fixed share of
 * the screen's width or height, which makes dp and sp sizes scale with the screen.
 */
package com.lorrelix.social.xjfad.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 自动计算屏幕密度，从而实现不同尺寸的屏幕大小一致。
 */
public final class AutoSize {
    public enum AdapterSide {
        WIDTH, HEIGHT;

        public static AdapterSide[] allSides() {
            return new AdapterSide[] { WIDTH, HEIGHT };
        }
    }

    /**
     * comp is the design size of the chosen side. For example, a screen 1080 pixels wide with comp
     * 360 gives scale 3, so density becomes 3 and densityDpi becomes 480. A null side leaves scale
     * at 0, and the metrics are then left unchanged.
     */
    public static void scaleToScreen(Resources resources, float comp, AdapterSide adapterSide) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float scale = 0;
        if (adapterSide == AdapterSide.WIDTH) {
            scale = displayMetrics.widthPixels / comp;
        } else if (adapterSide == AdapterSide.HEIGHT) {
            scale = displayMetrics.heightPixels / comp;
        }
        if (scale != 0) {
            displayMetrics.scaledDensity = displayMetrics.density = scale;
            displayMetrics.densityDpi = (int) (scale * DisplayMetrics.DENSITY_DEFAULT);
        }
    }
}
