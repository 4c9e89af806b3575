/*
 * Vertical nested scroll container whose scrolling can be switched off, and which leaves mostly
 * horizontal drags to its children.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class LockableScrollView extends NestedScrollView {
    public boolean scrollable = true;

    public float downX;
    public float downY;

    public LockableScrollView(Context context) {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked it never intercepts, so child views keep every touch.
        if (!scrollable) return false;
        float x = ev.getX();
        float y = ev.getY();
        int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Compares travel since ACTION_DOWN; a move that is wider than it is tall, such as dx
            // 40 and dy 10, is not taken from the child.
            if (Math.abs(x - downX) > Math.abs(y - downY)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Refusing ACTION_DOWN while locked means Android sends this view none of the rest of
            // that gesture.
            return scrollable && super.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
