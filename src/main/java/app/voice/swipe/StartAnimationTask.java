/*
 * Holds the match dialog and the eight views its entrance animation needs, so that
 * ContactMatchDialog's shared load counter can start the animation with one run() call.
 */
package app.voice.swipe;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class StartAnimationTask implements Runnable {
    public final ContactMatchDialog a;
    public final Context b;
    public final ImageView c;
    public final ImageView d;
    public final ImageView e;
    public final ImageView f;
    public final TextView g;
    public final View h;
    public final View i;


    public StartAnimationTask(ContactMatchDialog dialog, Context context, ImageView targetIconView, ImageView iconView, ImageView darkBackgroundView, ImageView bannerView, TextView hintTextView, View chatButton, View closeButton) {
        a = dialog;
        b = context;
        c = targetIconView;
        d = iconView;
        e = darkBackgroundView;
        f = bannerView;
        g = hintTextView;
        h = chatButton;
        i = closeButton;
    }

    @Override
    public final void run() {
        // Forwards the stored values in constructor order: dialog a receives context b and views c
        // through i.
        a.showAnimated(b, c, d, e, f, g, h, i);
    }
}
