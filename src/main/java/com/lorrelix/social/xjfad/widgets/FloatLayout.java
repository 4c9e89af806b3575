/*
 * A constraint layout the user can drag within its parent. It follows the finger by applying the
 * raw-coordinate change of each event and is clamped so it stays fully inside the parent. A
 * release within 5 px of the press counts as a click, and every event is consumed.
 */
package com.lorrelix.social.xjfad.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class FloatLayout extends ConstraintLayout {
    /**
     * lastX and lastY hold the previous raw touch position and are updated on each move, so
     * movement is applied step by step. downX and downY keep the press position for the click
     * test.
     */
    public float lastX, lastY;
    public float downX, downY;

    public FloatLayout(Context context) {
        this(context, null);
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int aimX = (int) event.getRawX();
                int aimY = (int) event.getRawY();
                float deltaX = aimX - lastX;
                float deltaY = aimY - lastY;
                lastX = aimX;
                lastY = aimY;
                // The parent is cast to View. maxWidth and maxHeight are the largest x and y that
                // keep the right and bottom edges inside. For example, a parent 1080 wide and a
                // view 200 wide limit x to 0 through 880. If the view is larger than its parent,
                // the max is negative and the later clamp wins.
                View parentView = (View) getParent();
                int maxWidth = parentView.getWidth() - getWidth();
                int maxHeight = parentView.getHeight() - getHeight();
                float newX = getX() + deltaX;
                float newY = getY() + deltaY;
                if (newX < 0) {
                    newX = 0;
                }
                if (newY < 0) {
                    newY = 0;
                }
                if (newX > maxWidth) {
                    newX = maxWidth;
                }
                if (newY > maxHeight) {
                    newY = maxHeight;
                }
                setX(newX);
                setY(newY);
                break;
            case MotionEvent.ACTION_UP:
                // Compares the press with the last move position, not with the release point. A
                // drag of 3 px right and 4 px down gives a distance of exactly 5, which is not
                // below 5, so it is no click.
                if (Math.sqrt(Math.pow(downX - lastX, 2) + Math.pow(downY - lastY, 2)) < 5) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Truncated to whole pixels like the moves, so a tap with no moves gives distance
                // 0.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                downX = lastX;
                downY = lastY;
                break;
        }
        return true;
    }
}
