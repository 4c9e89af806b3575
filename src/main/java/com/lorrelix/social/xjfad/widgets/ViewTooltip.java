/*
 * Shows a text bubble beside an anchor view in a PopupWindow. The setters store their settings
 * either in fields or directly on the TextView, and each returns this so calls can be chained.
 * show() reads align, position, distance, shadow, clickToHide and autoHide only when it runs, so
 * these must be set before it. It measures the text, derives the bubble's screen position from the
 * anchor's location, and shows the popup at that point.
 */
package com.lorrelix.social.xjfad.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble shown next to an anchor view in a PopupWindow, e.g.
 * {@code ViewTooltip.make(activity, v).setText(id).setPosition(Position.TOP).show()}.
 */
public class ViewTooltip {

    /**
     * Horizontal alignment of the bubble against the anchor.
     */
    public enum ALIGN {START, CENTER, END}

    /**
     * Side of the anchor the bubble appears on.
     */
    public enum Position {TOP, BOTTOM}

    public final Activity activity;
    public final View anchor;
    public final TextView textView;
    public ALIGN align = ALIGN.CENTER;
    public Position position = Position.TOP;
    public boolean clickToHide;
    public boolean shadow = true;
    public boolean autoHide;
    /**
     * Used only when autoHide is true.
     */
    public long autoHideDuration;
    public int backgroundColor = Color.BLACK;
    /**
     * Defaults to 0, so the bubble touches the anchor.
     */
    public int distance;

    public ViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
        textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        // All four sides start at 8dp; setPaddingLeft, setPaddingRight and setPaddingTop each
        // replace one side in raw px and keep the others.
        int padding = dp(8);
        textView.setPadding(padding, padding, padding, padding);
    }

    public static ViewTooltip make(Activity activity, View anchor) {
        return new ViewTooltip(activity, anchor);
    }

    public ViewTooltip setText(int resId) {
        textView.setText(resId);
        return this;
    }

    public ViewTooltip setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
        return this;
    }

    public ViewTooltip setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    public ViewTooltip setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public ViewTooltip setPaddingLeft(int padding) {
        textView.setPadding(padding, textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
        return this;
    }

    public ViewTooltip setPaddingRight(int padding) {
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), padding, textView.getPaddingBottom());
        return this;
    }

    public ViewTooltip setPaddingTop(int padding) {
        textView.setPadding(textView.getPaddingLeft(), padding, textView.getPaddingRight(), textView.getPaddingBottom());
        return this;
    }

    public ViewTooltip setAlign(ALIGN align) {
        this.align = align;
        return this;
    }

    public ViewTooltip setPosition(Position position) {
        this.position = position;
        return this;
    }

    /**
     * Gap in px between the anchor and the bubble.
     */
    public ViewTooltip setDistance(int distance) {
        this.distance = distance;
        return this;
    }

    /**
     * A tap on the bubble dismisses it.
     */
    public ViewTooltip setClickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public ViewTooltip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    /**
     * With autoHide the bubble dismisses itself after duration ms.
     */
    public ViewTooltip setAutoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.autoHideDuration = duration;
        return this;
    }

    /**
     * Shows the bubble; nothing happens when the activity is finishing or the anchor is not
     * attached to a window.
     */
    public void show() {
        // Without a window token the popup has no window to attach to.
        if (activity.isFinishing() || anchor.getWindowToken() == null) {
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(dp(4));
        textView.setBackground(background);

        final PopupWindow popup = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent popup background means only the rounded GradientDrawable is drawn.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setFocusable(false);
        // Outside touches neither dismiss the bubble nor are taken by it.
        popup.setOutsideTouchable(false);
        if (shadow) {
            popup.setElevation(dp(2));
        }
        if (clickToHide) {
            // Set only when clickToHide is true, and the listener stays on the same TextView for
            // later show() calls.
            textView.setOnClickListener(v -> popup.dismiss());
        }

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // AT_MOST the screen width wraps long text, so the measured width never exceeds
        // screenWidth and the clamp below always has a valid range.
        textView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x;
        // With the anchor at x=100, 200 wide, and the bubble 120 wide: START gives 100, END gives
        // 100+200-120=180, and CENTER gives 100+(200-120)/2=140.
        switch (align) {
            case START:
                x = location[0];
                break;
            case END:
                x = location[0] + anchor.getWidth() - width;
                break;
            case CENTER:
            default:
                x = location[0] + (anchor.getWidth() - width) / 2;
                break;
        }
        // Keeps the bubble on screen: with a 1080 screen and a 300 bubble, x=900 becomes 780, and
        // x=-20 becomes 0.
        x = Math.max(0, Math.min(x, screenWidth - width));
        // With the anchor top at 500, bubble height 60 and distance 10, TOP gives 500-60-10=430;
        // BOTTOM with a 48-high anchor gives 500+48+10=558.
        int y = position == Position.TOP
                ? location[1] - height - distance
                : location[1] + anchor.getHeight() + distance;

        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (autoHide) {
            // Posting on the anchor runs the dismissal on its UI thread after the delay.
            anchor.postDelayed(() -> {
                // The bubble may already be gone through a tap, or the activity may be finishing,
                // by the time this runs.
                if (popup.isShowing() && !activity.isFinishing()) {
                    popup.dismiss();
                }
            }, autoHideDuration);
        }
    }

    /**
     * Converts dp to px using the display density and truncates: 8dp at density 2.75 gives 22.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
