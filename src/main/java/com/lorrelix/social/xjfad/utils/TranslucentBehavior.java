/*
 * Fades in a LinearLayout's background and lightens its title text as a TextView sibling moves
 * down. CoordinatorLayout calls onDependentViewChanged each time a TextView dependency changes.
 * The first call fixes the distance over which the fade runs.
 */
package com.lorrelix.social.xjfad.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lorrelix.social.xjfad.R;

import org.jetbrains.annotations.NotNull;

/**
 * 修改透明度的 Behavior
 */
public class TranslucentBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

    /**
     * Distance over which the fade runs. It stays 0 until the first callback sets it to twice the
     * child's bottom edge, and after that it is kept.
     */
    public int scrollRange = 0;

    public TranslucentBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean layoutDependsOn(@NotNull CoordinatorLayout parent, @NotNull LinearLayout child, @NotNull View dependency) {
        return (dependency instanceof TextView);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onDependentViewChanged(@NotNull CoordinatorLayout parent, @NotNull LinearLayout child,
                     @NotNull View dependency) {
        if (scrollRange == 0) {
            scrollRange = child.getBottom() * 2;
        }
        // Rate is clamped to the range 0 to 1, so a dependency above 0 gives a rate of 0.
        float rate = dependency.getY() / scrollRange;
        if (rate >= 1) {
            rate = 1f;
        } else if (rate < 0) {
            rate = 0f;
        }

        // At rate 0.5 the background alpha is (int) 127.5 = 127 and the title gray is (int) 114.5
        // + 26 = 140. The text therefore goes from gray 26 at rate 0 to white at rate 1.
        child.setBackgroundColor(Color.argb((int) (255 * rate), 23, 126, 115));

        int color = (int) (229 * rate) + 26;
        // The title lookup may find nothing, so the color is applied only when a view with that id
        // exists inside the child.
        TextView title = child.findViewById(R.id.title);
        if (title != null)
        title.setTextColor(Color.rgb(color, color, color));

        return true;
    }
}
