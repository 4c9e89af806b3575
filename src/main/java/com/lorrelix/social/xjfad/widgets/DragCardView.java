/*
 * A card container that can be dragged sideways. When released past a third of its width, it asks
 * a MoveListener whether to fly off screen in that direction. onTouchEvent measures the drag from
 * raw screen coordinates and uses a 5 px threshold to tell drags from taps. On release, finishDrag
 * calls either requestMove or resetPosition. A true answer from the listener runs animateOut,
 * which flies the card off and reports onCardDismissed; a false answer springs it back. Each
 * translationX change also tilts the card and reports drag progress.
 */
package com.lorrelix.social.xjfad.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.animation.AnimatorListenerAdapter;
import app.ui.lifecycle.WeakConsumer;

public class DragCardView extends FrameLayout {
    public enum Direction {
        LEFT, RIGHT;
        public static Direction[] allDirections() {
            return new Direction[] { LEFT, RIGHT };
        }
    }

    /**
     * Set on each press by comparing the touch Y with getY() plus half the height. True gives a
     * positive rotation for rightward drags and false a negative one.
     */
    public boolean touchedTop = true;

    public interface MoveListener {
        /**
         * Called when the drag is required to end.
         * @param callback Call it to told {@link DragCardView} whether the drag end successfully
         */
        void confirmMove(Direction direction, WeakConsumer<Boolean> callback);
        /**
         * Progress reaches 1 once the card moves a third of its width. The direction is null when
         * translationX is exactly 0.
         */
        void onDragProgress(float progress, Direction direction);
        void onCardDismissed(DragCardView dragCardView, Direction direction);
    }

    public MoveListener moveListener;
    /**
     * Raw press position, truncated to whole pixels. Move deltas are measured from here rather
     * than from the previous event, so the offset always follows the total finger movement.
     */
    public float downRawX;
    public float downRawY;
    /**
     * True once a move goes more than 5 px from the press. On release it decides between
     * finishDrag and a click.
     */
    public boolean dragging = false;
    /**
     * True only while animateOut's fly-out runs; the spring-back in resetPosition does not set it.
     */
    public boolean animating = false;
    public boolean swipeEnabled = true;

    public DragCardView(@NonNull Context context) {
        super(context);
    }

    public DragCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DragCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled card passes nothing on, so neither it nor its children get events.
        if (isEnabled()) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off, even ACTION_DOWN returns false, so the rest of the gesture and the
        // click never arrive here.
        if (!swipeEnabled) return false;
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (animating) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                // The press decides which way the card tilts for the whole drag.
                touchedTop = event.getY() < (getY() + getHeight() / 2f);
                break;
            case MotionEvent.ACTION_MOVE:
                int nowX = (int) event.getRawX();
                int nowY = (int) event.getRawY();

                float deltaX = nowX - downRawX;
                float deltaY = nowY - downRawY;
                // The threshold applies to either axis: a delta of (3, 4) stays a tap, while (6,
                // 0) is a drag.
                boolean isMove = (Math.abs(deltaX) > 5.0) || (Math.abs(deltaY) > 5.0);

                if (isMove) {
                    // drag event
                    if (animatorSet != null && animatorSet.isRunning()) {
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                translateCard(DragCardView.this, deltaX, deltaY);
                            }
                        });
                        animatorSet.cancel();
                    } else {
                        translateTo(deltaX, deltaY);
                    }
                    dragging = true;
                } else {
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture springs back only if it was a drag; a cancelled tap does
                // nothing.
                if (dragging) {
                    dragging = false;
                    resetPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release after a drag goes through finishDrag; a release that never passed 5 px
                // counts as a click.
                if (dragging) {
                    // end drag
                    finishDrag();
                } else {
                    // click
                    performClick();
                }
                break;
        }
        // Returning true for every action keeps this view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * On a card 300 px wide the threshold is 100 px. A translation of -120 requests LEFT, while 80
     * springs back.
     */
    public final void finishDrag() {
        int viewWidth = getWidth();
        float translationX = getTranslationX();
        if (Math.abs(translationX) > viewWidth / 3f) {
            requestMove(translationX < 0 ? Direction.LEFT : Direction.RIGHT);
        } else {
            resetPosition();
        }
    }

    /**
     * The latest spring-back set. onTouchEvent checks it so a new drag can cancel a running
     * spring-back.
     */
    public AnimatorSet animatorSet;

    /**
     * Animates both translations to 0 over 1500 ms with an elastic curve that overshoots 0. The
     * animator calls the overridden setTranslationX on every frame, so rotation and drag progress
     * follow the spring.
     */
    public final void resetPosition() {
        float translationX = getTranslationX();
        float translationY = getTranslationY();
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(this, "translationX", translationX, 0);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(this, "translationY", translationY, 0);
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(1500);
        animatorSet.setInterpolator(input -> {
            // elastic ease-out curve
            return (float) (Math.pow(2, -10 * input) * Math.sin((input - 0.1) * (2 * Math.PI) / 0.4) + 1);
        });
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTranslationX(0);
                setTranslationY(0);
            }
        });
        animatorSet.playTogether(translationXAnimator, translationYAnimator);
        animatorSet.start();
    }

    /**
     * Ignored during a fly-out or when the direction is null. Without a listener nothing happens,
     * and the card stays where it was released.
     */
    public void requestMove(Direction direction) {
        if (animating) {
            return;
        }
        if (direction == null) return;

        if (moveListener != null) {
            // The listener may answer later. Its answer is unboxed in onMoveResult, so a null
            // answer would throw there.
            moveListener.confirmMove(direction, (condition) -> onMoveResult(direction, (Boolean) condition));
        }
    }

    private void onMoveResult(Direction direction, Boolean condition) {
        if (condition) {
            animateOut(direction);
        } else {
            resetPosition();
        }
    }

    /**
     * A static entry point used by the cancel listener in onTouchEvent; it forwards to
     * translateTo.
     */
    public static void translateCard(DragCardView cardView, float x, float y) {
        cardView.translateTo(x, y);
    }

    public final void translateTo(float x, float y) {
        setTranslationX(x);
    }

    /**
     * LEFT targets -(left + width), so the card's right edge reaches the parent's left edge; RIGHT
     * moves its left edge to the parent's width. The duration scales with the remaining distance:
     * going from -100 to -400 takes 300 / 400 * 500 = 375 ms. A target of 0, such as RIGHT with a
     * parent that is not a View, starts no animation.
     */
    public final void animateOut(Direction direction) {
        if (animating) {
            return;
        }

        float translationX = getTranslationX();
        float targetTranslationX = 0;
        switch (direction) {
            case LEFT:
                targetTranslationX = -(getLeft() + getWidth());
                break;
            case RIGHT:
                ViewParent parentView = getParent();
                if (parentView instanceof View) {
                    targetTranslationX = ((View) parentView).getWidth() - getLeft();
                }
                break;
        }

        if (targetTranslationX != 0) {
            ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(this, "translationX", translationX, targetTranslationX);
            int duration = (int) (Math.abs(targetTranslationX - translationX) / Math.abs(targetTranslationX) * 500);
            translationXAnimator.setDuration(duration);
            translationXAnimator.setInterpolator(new LinearInterpolator());
            translationXAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    setTranslationX(0);
                    setTranslationY(0);
                    if (moveListener != null) {
                        moveListener.onCardDismissed(DragCardView.this, direction);
                    }
                }
            });
            // Set before start, so touches and requestMove are blocked for the whole fly-out. The
            // end listener clears it before onCardDismissed, so the listener can reuse the card.
            animating = true;
            translationXAnimator.start();
        }
    }

    public void setMoveListener(MoveListener listener) {
        this.moveListener = listener;
    }

    @Keep
    @Override
    public void setTranslationX(float translationX) {
        super.setTranslationX(translationX);
        // Rotation is 30 degrees per full card width. On a 300 px card, a translation of 60 gives
        // offset 0.2, rotation ±6 and progress 0.6.
        float offset = translationX / getWidth();
        float rotation = offset * 30 * (touchedTop ? 1 : -1);
        setRotation(rotation);
        if (moveListener != null) {
            Direction direction;
            if (translationX > 0) {
                direction = Direction.RIGHT;
            } else if (translationX < 0) {
                direction = Direction.LEFT;
            } else {
                direction = null;
            }
            float progress = Math.abs(offset * 3);
            if (progress > 1) {
                progress = 1;
            }
            moveListener.onDragProgress(progress, direction);
        }
    }

    /**
     * Sets the flag and returns the value it was given.
     */
    public static boolean setAnimating(DragCardView dragCardView, boolean animating) {
        dragCardView.animating = animating;
        return animating;
    }

    public static MoveListener getMoveListener(DragCardView dragCardView) {
        return dragCardView.moveListener;
    }
}
