/*
 * In-call screen for a connected voice call held by the PhoneCallManager singleton. initView
 * closes the screen unless the manager reports a nonzero peer uid and the CONNECTED state.
 * Otherwise it requests the peer's account, and bindAccountInfo then wires the avatar, name,
 * toggles and buttons, registers a CallListener and starts the per-second duration timer on the
 * shared handler. A hang-up reported through the listener finishes the screen via finishCall.
 * finish and onDestroy both unregister the listener and clear the handler. Back presses and the
 * hangup button go through endCall, which first needs overlay permission from FloatWindowManager.
 */
package com.lorrelix.social.xjfad.ui.chat.call;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.account.FloatWindowManager;
import app.account.SensorsTracker;
import app.account.UserInfoManager;
import app.device.DeviceUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class CallingActivity extends BaseActivity {

    public ImageView muteButton;
    public ImageView speakerButton;
    public TextView nameText;
    public ImageView avatarIcon;
    public TextView durationText;
    public ImageView hangupButton;
    public ImageView minimizeButton;
    public PhoneCallManager.CallListener callListener;

    /**
     * Static bridge so the anonymous CallListener can call finishCall on this activity.
     */
    public static void handleCallState(CallingActivity activity, int error) {
        activity.finishCall(error);
    }

    @SensorsDataInstrumented
    private void onAvatarClick(AccountInfo account, View view) {
        PersonalHomeActivity.start(this, account.getUid());
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onMuteClick(PhoneCallManager manager, View view) {
        if (manager.muteLocalAudio(!manager.isMuted())) {
            updateToggleState(manager);
        } else {
            DeviceUtils.showLongToast(BaseApp.app, R.string.update_mute_failed);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onSpeakerClick(PhoneCallManager manager, View view) {
        if (manager.setSpeakerOn(!manager.isSpeakerOn())) {
            updateToggleState(manager);
        } else {
            DeviceUtils.showLongToast(BaseApp.app, R.string.update_speaker_failed);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onHangupClick(View view) {
        endCall(PhoneCallManager.getInstance().getPeerUid());
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * A null account means the peer's info could not be fetched, so the screen toasts and closes
     * instead of showing an empty call.
     */
    private void onAccountLoaded(PhoneCallManager manager, AccountInfo account) {
        if (account != null) {
            bindAccountInfo(manager, account);
        } else {
            DeviceUtils.showLongToast(BaseApp.app, R.string.get_account_failed);
            finish();
        }
    }

    /**
     * Runs as the permission dialog's callback and repeats the steps endCall takes when overlays
     * are already allowed.
     */
    private void endCallAfterPermission(int code) {
        finishCall(code);
        SensorsTracker.getInstance().trackVoiceCallMinimize();
    }

    public static TextView getDurationText(CallingActivity activity) {
        return activity.durationText;
    }

    public static Handler getHandler(CallingActivity activity) {
        return activity.handler;
    }

    /**
     * With overlay permission, the screen finishes at once. Without it, the screen stays open
     * until the permission dialog invokes its callback.
     */
    public final void endCall(int code) {
        FloatWindowManager windowManager = FloatWindowManager.getInstance();
        if (windowManager.canDrawOverlays(this)) {
            finishCall(code);
            SensorsTracker.getInstance().trackVoiceCallMinimize();
        } else {
            windowManager.showPermissionDialog(this, () -> endCallAfterPermission(code));
        }
    }

    // refreshes the mm:ss call duration label once per second
    public final void startTimer(PhoneCallManager manager) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Whole seconds are floored. For example, 125,400 ms becomes 125 s and shows
                // "02:05". Minutes are not capped at 59, so 3,725 s shows "62:05".
                int duration = (int)(manager.getCallDuration() / 1000);
                getDurationText(CallingActivity.this).setText(String.format(Locale.ENGLISH, "%02d:%02d",
                        duration / 60, duration % 60));
                // Reschedules itself every second. The loop stops only when finish or onDestroy
                // clears the handler's callbacks.
                getHandler(CallingActivity.this).postDelayed(this, 1000);
            }
        });
    }

    /**
     * Selected state mirrors the manager, so the icons always show what the manager reports rather
     * than what was tapped.
     */
    public final void updateToggleState(PhoneCallManager manager) {
        muteButton.setSelected(manager.isMuted());
        speakerButton.setSelected(manager.isSpeakerOn());
    }

    @Override
    public void finish() {
        // Removing the listener and the timer here stops callbacks from reaching a finishing
        // screen.
        super.finish();
        PhoneCallManager.getInstance().removeListener(callListener);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        endCall(PhoneCallManager.getInstance().getPeerUid());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats finish's cleanup for a destruction that does not pass through finish.
        handler.removeCallbacksAndMessages(null);
        PhoneCallManager.getInstance().removeListener(callListener);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_call);
        StatusBarUtils.setFitsSystemWindows(this, true);
        StatusBarUtils.setStatusBarColor(this, 0xff221f31);
		StatusBarUtils.setLightMode(this, false);
        hangupButton = findViewById(R.id.call_hangup);
        avatarIcon = findViewById(R.id.icon);
        nameText = findViewById(R.id.call_name);
        durationText = findViewById(R.id.call_duration);
        muteButton = findViewById(R.id.mute_button);
        minimizeButton = findViewById(R.id.calling_minimize);
        speakerButton = findViewById(R.id.speaker_button);
        PhoneCallManager manager = PhoneCallManager.getInstance();
        PhoneCallManager.State state = manager.getState();
        final int peerUid = manager.getPeerUid();
        // A zero peer uid or any state other than CONNECTED means there is no live call to show.
        if (peerUid == 0 || state != PhoneCallManager.State.CONNECTED) {
            finish();
        } else {
            UserInfoManager.getInstance().requestAccountInfo(peerUid,
                    account -> onAccountLoaded(manager, account));
        }
    }

    public final void finishCall(int code) {
        finish();
    }

    public final void bindAccountInfo(@NotNull PhoneCallManager manager, @NotNull AccountInfo account) {
        // Loading with the application context ties the Glide request to the app's lifecycle
        // rather than this activity's.
        Glide.with(BaseApp.app).load(account.icon).into(avatarIcon);
        avatarIcon.setOnClickListener((view) -> onAvatarClick(account, view));
        nameText.setText(account.nickname);

        updateToggleState(manager);

        muteButton.setOnClickListener(view -> onMuteClick(manager, view));
        speakerButton.setOnClickListener(view -> onSpeakerClick(manager, view));

        // Tracks the hang-up event and asks the manager to hang up; the screen closes later
        // through the listener's onCallHungUp, not here.
        minimizeButton.setOnClickListener(view -> {
            SensorsTracker.getInstance().trackVoiceCallHangUp();
            manager.hangup();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        callListener = new PhoneCallManager.CallListenerAdapter() {
            @Override
            public void onCallHungUp(int error) {
                handleCallState(CallingActivity.this, error);
            }
        };

        // Registered only after every view is wired, so a hang-up callback always finds a fully
        // bound screen.
        manager.addListener(callListener);

        hangupButton.setOnClickListener(view -> onHangupClick(view));

        // The timer starts only once the account is bound; until then the duration label keeps its
        // layout text.
        startTimer(manager);
    }
}
