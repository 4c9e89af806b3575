// Stand-in for com.zyyoona7.wheel.WheelView (zyyoona7 WheelView library), which no package
// registry serves. A small vertical wheel written from the app's callers (DatePickerDialog): it
// holds the data, draws the visible items, scrolls on drag/fling, snaps to an item and reports
// the selection to its listener.
package com.zyyoona7.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker that draws its list's text as rows, one row per item, with the selected row in
 * its own colour. Width fits the widest item and height fits five rows, and the row nearest the
 * scroll offset counts as the centre. Dragging moves the offset, which is bounded by the first and
 * last items unless the wheel is cyclic. On release, an OverScroller fling runs frame by frame
 * through computeScroll. When it stops, settle rounds to the nearest row and passes it to
 * setSelectedItemPosition, which calls the listener only when the position changes.
 */
public class WheelView<T> extends View {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T data, int position);
    }

    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private List<T> data = new ArrayList<>();
    private OnItemSelectedListener<T> listener;
    private int selectedPosition;
    private float textSize;
    private float lineSpacing;
    private Typeface typeface = Typeface.DEFAULT;
    private boolean boldSelected;
    private int selectedColor = 0xff000000;
    private int normalColor = 0xff888888;
    private boolean autoFitTextSize;
    private boolean curved;
    private boolean cyclic;
    /** Scroll in px: item i is centred when scrollY == i * itemHeight. */
    private int scrollY;
    private float lastTouchY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        textSize = toPx(TypedValue.COMPLEX_UNIT_SP, 15);
        lineSpacing = toPx(TypedValue.COMPLEX_UNIT_DIP, 2);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private float toPx(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<>() : data;
        selectedPosition = Math.max(0, Math.min(selectedPosition, this.data.size() - 1));
        scroller.forceFinished(true);
        scrollY = selectedPosition * itemHeight();
        requestLayout();
        invalidate();
    }

    public List<T> getData() {
        return data;
    }

    public T getSelectedItemData() {
        return selectedPosition < data.size() ? data.get(selectedPosition) : null;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /** Selects {@code position}; the listener is told when the selection changes. */
    public void setSelectedItemPosition(int position) {
        if (data.isEmpty()) return;
        int size = data.size();
        position = cyclic ? ((position % size) + size) % size : Math.max(0, Math.min(position, size - 1));
        scroller.forceFinished(true);
        scrollY = position * itemHeight();
        invalidate();
        if (position != selectedPosition) {
            selectedPosition = position;
            if (listener != null) listener.onItemSelected(this, data.get(position), position);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    public void setTextSize(float textSize, boolean isSp) {
        this.textSize = isSp ? toPx(TypedValue.COMPLEX_UNIT_SP, textSize) : textSize;
        setSelectedItemPosition(selectedPosition);
        requestLayout();
    }

    public void setTypeface(Typeface typeface, boolean isBoldForSelectedItem) {
        this.typeface = typeface == null ? Typeface.DEFAULT : typeface;
        this.boldSelected = isBoldForSelectedItem;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setNormalItemTextColor(int color) {
        normalColor = color;
        invalidate();
    }

    public void setAutoFitTextSize(boolean autoFitTextSize) {
        this.autoFitTextSize = autoFitTextSize;
        invalidate();
    }

    /** Kept for the callers; this stand-in always draws a flat wheel. */
    public void setCurved(boolean curved) {
        this.curved = curved;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLineSpacing(float lineSpacing, boolean isDp) {
        this.lineSpacing = isDp ? toPx(TypedValue.COMPLEX_UNIT_DIP, lineSpacing) : lineSpacing;
        setSelectedItemPosition(selectedPosition);
        requestLayout();
    }

    private int itemHeight() {
        return Math.max(1, Math.round(textSize + lineSpacing));
    }

    private String textOf(T item) {
        if (item instanceof IWheelEntity) return ((IWheelEntity) item).getWheelText();
        return String.valueOf(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float maxWidth = 0;
        for (T item : data) maxWidth = Math.max(maxWidth, paint.measureText(textOf(item)));
        int width = (int) Math.ceil(maxWidth) + getPaddingLeft() + getPaddingRight();
        int height = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = data.size();
        if (size == 0) return;
        int itemHeight = itemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float availWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int centre = Math.round(scrollY / (float) itemHeight);
        for (int i = centre - VISIBLE_ITEMS / 2 - 1; i <= centre + VISIBLE_ITEMS / 2 + 1; i++) {
            int index = cyclic ? ((i % size) + size) % size : i;
            if (index < 0 || index >= size) continue;
            String text = textOf(data.get(index));
            boolean selected = i == centre;
            paint.setColor(selected ? selectedColor : normalColor);
            paint.setTypeface(selected && boldSelected ? Typeface.create(typeface, Typeface.BOLD) : typeface);
            paint.setTextSize(textSize);
            float width = paint.measureText(text);
            if (autoFitTextSize && width > availWidth && availWidth > 0) {
                paint.setTextSize(textSize * availWidth / width);
            }
            float y = centerY + i * itemHeight - scrollY;
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(text, centerX, y - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastTouchY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollY = clampScroll(scrollY + Math.round(lastTouchY - event.getY()));
                lastTouchY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                int min = cyclic ? Integer.MIN_VALUE / 2 : 0;
                int max = cyclic ? Integer.MAX_VALUE / 2 : (data.size() - 1) * itemHeight();
                scroller.fling(0, scrollY, 0, -velocity, 0, 0, min, max);
                if (scroller.isFinished()) settle();
                else postInvalidateOnAnimation();
                break;
        }
        return true;
    }

    private int clampScroll(int y) {
        return cyclic ? y : Math.max(0, Math.min(y, (data.size() - 1) * itemHeight()));
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) return;
        if (scroller.computeScrollOffset()) {
            scrollY = clampScroll(scroller.getCurrY());
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
        }
        settle();
    }

    /** Snaps to the item nearest the centre and selects it. */
    private void settle() {
        setSelectedItemPosition(Math.round(scrollY / (float) itemHeight()));
    }
}
