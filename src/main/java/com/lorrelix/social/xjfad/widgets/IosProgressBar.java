/*
 * Draws a spinning wheel of rounded spokes, each more opaque than the one before, and animates it
 * by turning the whole wheel one spoke step per frame. The view is its own Runnable: run advances
 * currentFrame, redraws and reposts itself every 100 ms while visible. Attaching and each
 * setVisibility call cancel any pending post before starting a fresh one, so one loop runs at a
 * time.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class IosProgressBar extends View implements Runnable {

    public Paint paint;
    public int spokeCount;
    public float innerRadiusRatio;
    public float spokeLengthRatio;
    public int color;


    /**
     * Rotation step, kept in 0..spokeCount-1 by run.
     */
    public int currentFrame;

    public IosProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        spokeCount = 10;
        innerRadiusRatio = 0.6F;
        spokeLengthRatio = 0.7F;
        color = 0xFFFFFFFF;
    }

    /**
     * Centres a square in the given box by trimming the longer side, so a 200x100 box becomes a
     * 100x100 square shifted 50 px right.
     */
    public final void drawSpinner(Canvas canvas, Paint p, int x, int y, int width,
                             int height) {
        if (width > height) {
            x += (int) ((width - height) / 2f);
            width = height;

        } else if (height > width) {
            y += (int) ((height - width) / 2f);
            height = width;
        }
        // With width 100 and the default ratios, outerRadius is 50, innerRadius 30, spokeWidth
        // 2π·0.7·20/10 ≈ 8.8 and angle 36°.
        float innerRadius = width / 2f * innerRadiusRatio;
        float outerRadius = width / 2f;
        float spokeWidth =  (float)((Math.PI * 2 * spokeLengthRatio * (outerRadius - innerRadius))
                / spokeCount);
        float angle = 360 / (float)spokeCount;
        int saveCount = canvas.save();
        float pivotX = x + (width / 2f);
        float pivotY = y + (height / 2f);
        canvas.translate(pivotX, pivotY);
        // Turning the whole wheel by currentFrame steps moves the brightest spoke one position per
        // frame.
        canvas.rotate(angle * currentFrame, 0, 0);
        for (int i = 0; i < spokeCount; i++) {
            p.setColor(color);
            // With ten spokes, alpha climbs from 102 for spoke 0 to 239 for spoke 9, which gives
            // the fading tail.
            p.setAlpha(102 + (int) (153 / (float) spokeCount * i));
            int saveCount2 = canvas.save();
            // Each spoke starts at the outer edge and runs innerRadius toward the centre, for
            // example from 50 px to 20 px out.
            canvas.translate(0, -outerRadius);
            RectF rectF = new RectF(-spokeWidth / 2f, 0, spokeWidth / 2f, innerRadius);
            canvas.drawRoundRect(rectF, spokeWidth / 2f, spokeWidth / 2f, p);
            canvas.restoreToCount(saveCount2);
            canvas.rotate(angle, 0, 0);
        }
        canvas.restoreToCount(saveCount);
    }


    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        drawSpinner(canvas, paint, getPaddingLeft(), getPaddingTop(), w, h);

    }

    @Override
    public void run() {
        currentFrame++;
        if (currentFrame == spokeCount) {
            currentFrame = 0;
        }
        invalidate();
        if (getVisibility() == VISIBLE) {
            postDelayed(this, 100);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(this);
        if (getVisibility() == VISIBLE) {
            post(this);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        removeCallbacks(this);
        if (visibility == VISIBLE) {
            post(this);
        }
    }
}
