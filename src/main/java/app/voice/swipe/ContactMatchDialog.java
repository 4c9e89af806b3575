/*
 * Shows a match dialog with the signed-in account's icon and a contact's icon once both icons have
 * finished loading. The constructor builds the view, wires the chat and close buttons, and starts
 * two Glide loads that share one counter. When the second load ends, whether it succeeded or
 * failed, a StartAnimationTask calls showAnimated, which shows the dialog and plays the entrance
 * animation. If either icon URL is empty, the dialog is dismissed at once and the loads never
 * start.
 */
package app.voice.swipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.bean.Contact;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;

import app.account.AccountManager;
import app.account.SensorsTracker;
import app.device.DeviceUtils;
import app.ui.lifecycle.LifecycleDialog;
import app.ui.lifecycle.WeakAction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.concurrent.atomic.AtomicInteger;

public class ContactMatchDialog extends LifecycleDialog {

    /**
     * The account icon comes from the account LiveData's current value, so a null value counts as
     * an empty icon. Returning right after dismiss() leaves the layout uninflated and the icon
     * loads that would show the dialog unstarted.
     */
    public ContactMatchDialog(@NonNull final Context context, Contact contact) {
        super(context);
        AccountInfo myInfo = AccountManager.getInstance().getAccountLiveData().getValue();
        String myIcon = myInfo != null ? myInfo.icon : null;
        String targetIcon = contact.getIcon();
        if (TextUtils.isEmpty(myIcon) || TextUtils.isEmpty(targetIcon)) {
            dismiss();
            return;
        }
        Window wd = getWindow();
        if (wd != null) {
            wd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // requestWindowFeature must come before setContentView, because the framework throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xjfad_dialog_contact_match);
        View chatButton = findViewById(R.id.btn_chat);
        chatButton.setOnClickListener((view) -> {
            onChatClicked(context, contact, view);
        });
        View closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener((view) -> {
            onCloseClicked(view);
        });

        ImageView iconView = findViewById(R.id.iv_icon);
        ImageView targetIconView = findViewById(R.id.iv_target_icon);
        ImageView darkBackgroundView = findViewById(R.id.iv_background);
        ImageView bannerView = findViewById(R.id.title);
        TextView hintTextView = findViewById(R.id.tv_hint);
        hintTextView.setText(context.getString(R.string.contact_match_hint, contact.getNickname()));

        Runnable task = new StartAnimationTask(this, context, targetIconView, iconView, darkBackgroundView, bannerView, hintTextView, chatButton, closeButton);
        // Counts finished icon loads. Each load reports once, from setResource with a bitmap or
        // from onLoadFailed, so the count reaches 2 when both are done. For example, one success
        // and one failure still reaches 2 and plays the animation with that icon left empty.
        AtomicInteger startHelper = new AtomicInteger(0);
        // Starts the animation once both icons have loaded.
        WeakAction stateChecker = () -> {
            startHelper.set(startHelper.get() + 1);
            if (startHelper.get() == 2) {
                task.run();
            }
        };
        loadImage(myIcon, iconView, stateChecker);
        loadImage(targetIcon, targetIconView, stateChecker);
    }


    @SensorsDataInstrumented
    private void onChatClicked(Context context, Contact contact, View view) {
        // The argument 1 to trackMatchWindowClick marks the chat choice, while onCloseClicked
        // sends 0 for close.
        context.startActivity(ChatActivity.createChatIntent(context, contact.getUid()));
        dismiss();
        SensorsTracker.getInstance().trackMatchWindowClick(1);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onCloseClicked(View view) {
        dismiss();
        SensorsTracker.getInstance().trackMatchWindowClick(0);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Ends by calling action once the load has either delivered a bitmap or failed.
     * Glide.with(view) ties the request to the view's host, so a request cleared before it
     * finishes reaches neither branch.
     */
    public final void loadImage(final String url, ImageView view, WeakAction action) {
        RequestBuilder<Bitmap> builder = Glide.with(view).asBitmap();
        builder.load(url);
        builder.into(new ImageViewTarget<Bitmap>(view) {
            @Override
            public void setResource(@Nullable Bitmap resource) {
                // A null bitmap comes with a load's start and its failure, so only a delivered
                // bitmap counts here; onLoadFailed counts a failed load.
                this.view.setImageBitmap(resource);
                if (resource != null) {
                    action.run();
                }

            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                action.run();
            }
        });
    }

    private void playEnterAnimation(Context context, ImageView targetIconView, ImageView iconView, ImageView darkBackgroundView, ImageView bannerView, TextView hintTextView, View chatButton, View closeButton) {
        // Grows from zero to full size around the view's centre over 300 ms, starting at 83 ms and
        // ending at 383 ms. The same instance is shared by both icon sets and the banner, so all
        // three scale in step.
        Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(300);
        scaleAnimation.setStartOffset(83);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());

        // The two icons then move 18 dp in opposite directions, the target icon right and the
        // account icon left. Each move runs for 100 ms from 383 ms, just as the scale ends.
        int dp = DeviceUtils.dp2px(context, 18);
        Animation transAnimation = new TranslateAnimation(0, dp, 0, 0);
        transAnimation.setFillAfter(true);
        transAnimation.setDuration(100);
        transAnimation.setStartOffset(383);
        transAnimation.setInterpolator(new AccelerateInterpolator());
        Animation transAnimation2 = new TranslateAnimation(0, -dp, 0, 0);
        transAnimation2.setFillAfter(true);
        transAnimation2.setDuration(100);
        transAnimation2.setStartOffset(383);
        transAnimation2.setInterpolator(new AccelerateInterpolator());
        // The background starts at 667 ms, after the icons stop moving at 483 ms, and runs for 500
        // ms.
        Animation bgAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bgAnimation.setFillAfter(true);
        bgAnimation.setDuration(500);
        bgAnimation.setStartOffset(667);
        // For any input above 0 the scale is 1 + 0.2·|sin(2πx)|. So x = 0.25 gives 1.2, 0.5 gives
        // 1.0, 0.75 gives 1.2 and 1 gives 1.0: the background jumps to full size and pulses twice.
        // The zero case keeps the first frame at scale 0, where the formula alone would give 1.0.
        bgAnimation.setInterpolator(input -> {
            if (input == 0.0f) {
                return 0.0f;
            } else {
                return (float) (1.0f + 0.2f * Math.abs(Math.sin(input * 2 * Math.PI)));
            }
        });
        // Runs from time 0 with no offset, so the text and buttons fade in while the icons are
        // still scaling.
        Animation textAnimation = new AlphaAnimation(0, 1);
        textAnimation.setFillAfter(true);
        textAnimation.setDuration(500);
        textAnimation.setInterpolator(new LinearInterpolator());
        // Passing false lets each child keep its own interpolator. fillAfter on the set holds the
        // icons at their moved positions.
        AnimationSet animationSet = new AnimationSet(false);

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(transAnimation);
        animationSet.setFillAfter(true);
        AnimationSet animationSet2 = new AnimationSet(false);
        animationSet2.addAnimation(scaleAnimation);
        animationSet2.addAnimation(transAnimation2);
        animationSet2.setFillAfter(true);

        // The dialog first becomes visible here, so its views are attached before their animations
        // start.
        show();
        SensorsTracker.getInstance().trackSlipMatched();
        targetIconView.startAnimation(animationSet);
        iconView.startAnimation(animationSet2);
        darkBackgroundView.startAnimation(bgAnimation);
        bannerView.startAnimation(scaleAnimation);
        hintTextView.startAnimation(textAnimation);
        chatButton.startAnimation(textAnimation);
        closeButton.startAnimation(textAnimation);
    }

    public void showAnimated(Context context, ImageView targetIcon, ImageView icon, ImageView darkBackgroundView, ImageView bannerView, TextView hintTextView, View chatButton, View closeButton) {
        playEnterAnimation(context, targetIcon, icon, darkBackgroundView, bannerView, hintTextView, chatButton, closeButton);
    }
}
