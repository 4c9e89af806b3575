package com.lorrelix.social.xjfad.widgets;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches of a view into press / drag / release callbacks, in raw screen pixels. A
 * touch that moves less than the touch slop stays a tap and reaches the view's click listener; once
 * it moves further it becomes a drag and the view's own handling is cancelled.
 */
public class TouchProxy implements View.OnTouchListener {

    public interface Callback {
        void onPress(int rawX, int rawY);

        /**
         * dx and dy are the movement since the previous call (or since the press).
         */
        void onDrag(int rawX, int rawY, int dx, int dy);

        void onRelease(int rawX, int rawY);
    }

    public final Callback callback;
    public int downX;
    public int downY;
    public int lastX;
    public int lastY;
    public boolean dragging;

    public TouchProxy(Callback callback) {
        this.callback = callback;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = rawX;
                downY = lastY = rawY;
                dragging = false;
                callback.onPress(rawX, rawY);
                // false lets the view see the down too, so a tap can still become its click.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // The slop is measured from the press point on each axis. Only the first move
                    // past it starts a drag.
                    if (Math.abs(rawX - downX) <= slop && Math.abs(rawY - downY) <= slop) {
                        return false;
                    }
                    dragging = true;
                    // The view stops treating this gesture as a press, so no click follows.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // The first drag's dx covers everything since the press: a press at x 100 and a
                // first drag at 120 give dx 20.
                callback.onDrag(rawX, rawY, rawX - lastX, rawY - lastY);
                lastX = rawX;
                lastY = rawY;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                callback.onRelease(rawX, rawY);
                // Only a drag consumes the release; a tap's up reaches the view and fires its
                // click.
                boolean consumed = dragging;
                dragging = false;
                return consumed;
            default:
                // During a drag, other actions such as a second finger are consumed too.
                return dragging;
        }
    }
}
