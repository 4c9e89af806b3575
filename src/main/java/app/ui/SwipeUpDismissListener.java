/*
 * Touch listener that reports an upward swipe of more than 80 pixels through onSwipeUp, measured
 * from the lowest point the finger reached since touching down.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeUpDismissListener implements View.OnTouchListener {

    public float startY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                // Returning true on DOWN keeps the following move events coming to this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Moving down drags the baseline along: down at 300, then moves to 350 and 260,
                // gives 90 and fires. Each later move past the threshold fires again.
                if (y > startY) {
                    startY = y;
                } else if (startY - y > 80) {
                    onSwipeUp();
                }
                break;
        }
        return false;
    }

    public abstract void onSwipeUp();
}
