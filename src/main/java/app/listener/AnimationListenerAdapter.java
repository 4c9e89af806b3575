/*
 * Empty start and repeat callbacks; onAnimationEnd is left unimplemented, so every concrete
 * subclass of this abstract listener must supply it.
 */
package app.listener;

import android.view.animation.Animation;

public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
