/*
 * Draws two round-capped ring arcs over the view's text, starting at the top and sweeping
 * clockwise. The translucent secondary arc is drawn first and the opaque primary arc on top of it.
 * Setters check their input, store it in public fields and invalidate, so onDraw recomputes the
 * sweep angles from progress over max. The ring rectangle is cached in bounds and filled in on the
 * first draw from the size, padding and stroke width.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.lorrelix.social.xjfad.base.BaseApp;

import app.device.DeviceUtils;

public class CircleProgress extends AppCompatTextView {
    /**
     * A single stroke paint shared by both arcs; onDraw sets its color before each arc.
     */
    public Paint paint;
    public int progress = 40;
    public int max = 100;
    public int secondProgress = 80;
    public int progressColor = 0xFFFFFFFF;
    public int secondProgressColor = 0x77FFFFFF;
    public RectF bounds = new RectF();

    public CircleProgress(Context context) {
        super(context);
        initPaint();
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Fills bounds only while it is empty. It is inset by half the stroke on every side so the
     * stroke stays inside the padding. For example, width 100, no padding and stroke 8 give left 4
     * and right 96.
     */
    public final void updateBounds() {
        if (bounds.width() == 0 || bounds.height() == 0) {
            float strokeWidth = paint.getStrokeWidth();
            float left = getPaddingLeft();
            float halfStroke = strokeWidth / 2;
            float right = getWidth() - getPaddingRight() - halfStroke;
            float top = getPaddingTop() + halfStroke;
            float bottom = getHeight() - getPaddingBottom() - halfStroke;
            bounds.set(left + halfStroke, top, right, bottom);
        }
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The default stroke is 4 dp converted to pixels with the application context.
        paint.setStrokeWidth(DeviceUtils.dp2px(BaseApp.appContext, 4));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateBounds();

        // With the defaults, 80 of 100 sweeps 288 degrees and 40 of 100 sweeps 144. An angle of
        // -90 puts the start at the top of the ring.
        float percent = (float) (secondProgress * 1.0 / max * 360);
        paint.setColor(secondProgressColor);
        canvas.drawArc(bounds, -90, percent, false, paint);

        percent = (float) (progress * 1.0 / max * 360);
        paint.setColor(progressColor);
        canvas.drawArc(bounds, -90, percent, false, paint);
    }

    public void setMax(int max) {
        // Values below 100 throw. Stored progress values are not rechecked against the new max.
        if (max < 100) {
            throw new IllegalStateException("max progress can't less than 100");
        }
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Values outside 0 to max are ignored silently, and the old value stays.
        if (progress < 0 || progress > max) {
            return;
        }
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setSecondProgress(int secondProgress) {
        if (secondProgress < 0 || secondProgress > max) {
            return;
        }
        this.secondProgress = secondProgress;
        invalidate();
    }

    public void setSecondProgressColor(int secondProgressColor) {
        this.secondProgressColor = secondProgressColor;
        invalidate();
    }

    public void setStrokeWidth(int width) {
        // The width is in pixels; zero and negative widths are ignored.
        if (width > 0) {
            paint.setStrokeWidth(width);
            invalidate();
        }
    }
}
