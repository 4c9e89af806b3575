/*
 * Drives a hold-to-record voice screen around a RecordManager whose observed state (DEFAULT,
 * RECORDING, COMPLETED, PLAYING) decides the whole UI. Each state change reruns the update
 * methods, which show or hide buttons, rebind touch and click listeners, set texts and start or
 * pause the two Lottie animations. initView wires the views and creates the manager on a cache
 * file, then either configures audio output or first requests the record-audio permission. Sending
 * uploads the recording behind a loading dialog and finishes with RESULT_OK on a zero result.
 * Leaving resets the manager to its default state.
 */
package com.lorrelix.social.xjfad.ui.square;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.manager.RecordManager;
import com.lorrelix.social.xjfad.manager.RecordManager.State;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.account.SensorsTracker;
import app.ui.lifecycle.WeakConsumer;
import app.listener.ActivityLifecycleAdapter;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import app.device.CommonUtils;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Locale;

public class RecordActivity extends BaseActivity {

    /**
     * Created in initView, so it is null until then; finish and onDestroy check for that.
     */
    public RecordManager  recordManager;

    public TextView       hintText;
    public TextView       durationText;
    public TextView       restartText;
    public TextView       sendText;
    public TextView       statusText;
    public ImageView      recordButton;
    public ImageView      restartButton;
    public ImageView      sendButton;
    public LottieAnimationView recordAnimation;
    public LottieAnimationView playAnimation;

    // 拒绝录音权限后，离开本页时给出提示
    private static class LeaveWatcher extends ActivityLifecycleAdapter {
        /**
         * Registered after a refused permission. The first resume of any other activity shows the
         * settings dialog there and unregisters the watcher, so the prompt appears once; resumes
         * of RecordActivity itself are ignored.
         */
        @Override
        public void onActivityResumed(@NotNull Activity activity) {
            if (!(activity instanceof RecordActivity)) {
                CommonUtils.showSettingsDialog(activity, BaseApp.app.getString(2131886146));
                BaseApp.app.unregisterActivityLifecycleCallbacks(this);
            }
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        StatusBarUtils.setTranslucent(this, true);
        StatusBarUtils.setLightMode(this, false);
        StatusBarUtils.setColor(this, 0xFFFED834);
        setContentView(2131558455);
        initView();
    }

    public static Intent createIntent(Context context){
        return new Intent(context, RecordActivity.class);
    }

    /**
     * Called for every emitted state; the isAlive guard skips view updates once the activity is
     * going away.
     */
    public final void onStateChanged(State state) {
        if (isAlive()) {
            updateRestartButton(state);
            updateRecordButton(state);
            updateSendButton(state);
            updateStatusText(state);
            updateAnimations(state);
        }
    }

    public final void initView() {
        // The flag defaults to true, so the first visit reports true and stores false, and every
        // later visit reports false.
        boolean b = CommonUtils.getPrefBoolean("first_enter_record_page", true);
        SensorsTracker.getInstance().trackArabicTantanUploadEnter(b);
        if (b) {
            CommonUtils.setPrefBoolean("first_enter_record_page", false);
        }
        ((TextView) findViewById(R.id.title)).setText(2131886729);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));

        hintText = findViewById(2131362443);
        recordButton = findViewById(2131362441);
        restartButton = findViewById(R.id.restart);
        sendButton = findViewById(2131362527);
        restartText = findViewById(2131362466);
        sendText = findViewById(2131362529);
        durationText = findViewById(2131362522);
        statusText = findViewById(2131362488);
        recordAnimation = findViewById(2131362273);
        playAnimation = findViewById(2131362776);

        recordManager = new RecordManager(new File(getCacheDir(), "record" + ".mp3"));
        // With this activity as lifecycle owner, states are delivered only while it is started,
        // and the observer is dropped on destroy.
        recordManager.getState().observe(this, state -> onStateChanged(state));

        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO
        };

        // Without the permission, audio setup is deferred until the result arrives in
        // onPermissionResult; 199 is the request code for this request.
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            PermissionUtils.requestPermissions(this, permissions,
                    199,
                    (activity, requestCode, permissionRequested, grantResults) -> {
                        onPermissionResult(permissions, activity, requestCode,
                                permissionRequested, grantResults);
                    });
        } else {
            setupAudio();
        }
    }

    @Override
    public void finish() {
        // Resetting here and again in onDestroy covers both explicit finishes and destruction by
        // the system.
        super.finish();
        if (recordManager != null) {
            recordManager.setDefaultState();
        }
    }

    @Override
    public boolean canLeave(int requestCode) {
        // Leaving is allowed only in DEFAULT, not while recording, playing or holding a completed
        // clip.
        return recordManager.getState().getValue() == State.DEFAULT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recordManager != null) {
            recordManager.setDefaultState();
        }
    }

    private void onBackClick(View view) {
        SensorsTracker.getInstance().trackArabicTantanUploadExit();
        finish();
    }
    private void onPermissionResult(String[] permissions,
                                    Activity activity, int requestCode,
                                    String[] permissionRequested, int[] grantResults) {
        // Re-checks the real permission state instead of reading grantResults. On refusal the
        // screen closes and a LeaveWatcher waits for the next activity to show the settings
        // prompt.
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            finish();
            BaseApp.app.registerActivityLifecycleCallbacks(new LeaveWatcher());
        } else {
            setupAudio();
        }
    }

    private void onSaveResult(Integer state) {
        // The upload result can arrive after the activity is gone, so the guard protects the
        // dialog and finish. Only 0 closes the screen with RESULT_OK; any other value just hides
        // the dialog and keeps the recording on screen for another try.
        if (isAlive()) {
            LoadingDialog.dismissForActivity(this);
            if (state == 0) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    public final void submitRecording() {
        if (isAlive()) {
            LoadingDialog.showForActivity(this);
            // The result comes back through onSaveResult, which dismisses the dialog shown just
            // above.
            recordManager.uploadRecording(0, add((WeakConsumer<Integer>) state -> onSaveResult(state)),
                    true);
        }
    }

    public final void setupAudio() {
        // Routes playback to the loudspeaker in normal mode and lets the hardware volume keys
        // control the music stream while this screen is in front.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * recordAnimation is visible only in PLAYING, while playAnimation is visible in both RECORDING
     * and PLAYING. The isAnimating checks keep a repeated state from restarting an animation that
     * is already running.
     */
    public final void updateAnimations(State state) {
        switch (state) {
            case DEFAULT:
            case RECORDING:
            case COMPLETED:
                recordAnimation.setVisibility(View.INVISIBLE);
                recordAnimation.pauseAnimation();
                break;
            case PLAYING:
                recordAnimation.setVisibility(View.VISIBLE);
                if (!recordAnimation.isAnimating()) {
                    recordAnimation.playAnimation();
                }
                break;
        }

        switch (state) {
            case DEFAULT:
            case COMPLETED:
                playAnimation.setVisibility(View.INVISIBLE);
                playAnimation.pauseAnimation();
                break;
            case RECORDING:
            case PLAYING:
                playAnimation.setVisibility(View.VISIBLE);
                if (!playAnimation.isAnimating()) {
                    playAnimation.playAnimation();
                }
                break;
        }
    }

    public final void updateStatusText(State state) {
        switch (state) {
            case DEFAULT:
                // The hint has two choices: the first when a recording exists with a length from 1
                // to 2999, otherwise the second. For example, a length of 0 after clearing gives
                // the second.
                int duration = recordManager.getRecordingSeconds();
                // 已有录音但不足3秒
                boolean valid = duration > 0 && duration < 3000;
                hintText.setText(valid ? 2131886734 : 2131886732);
                durationText.setText(String.format(Locale.getDefault(), "%ds",
                        recordManager.getRemainingSeconds()));
                statusText.setVisibility(View.INVISIBLE);
                break;
            case RECORDING:
                hintText.setText("");
                // While recording, the counter shows the seconds still left rather than the
                // elapsed time.
                duration = recordManager.getRemainingSeconds();
                durationText.setText(String.format(Locale.getDefault(), "%ds",
                        duration));
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(2131886736);
                break;
            case COMPLETED:
                hintText.setText(2131886810);
                duration = recordManager.getRecordingSeconds();
                durationText.setText(String.format(Locale.getDefault(), "%ds",
                        duration));
                statusText.setVisibility(View.INVISIBLE);
                break;
            case PLAYING:
                hintText.setText("");
                // Playback counts down the clip length minus the played seconds; a 10 s clip after
                // 4 s of playback shows "6s".
                duration = recordManager.getRecordingSeconds() - recordManager.getPlaybackSeconds();
                durationText.setText(String.format(Locale.getDefault(), "%ds",
                        duration));
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(2131886687);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void updateRecordButton(State state) {
        // The button grows to 1.2 times its size only while recording and returns to normal in
        // every other state.
        recordButton.setScaleX(state == State.RECORDING ? 1.2f : 1f);
        recordButton.setScaleY(state == State.RECORDING ? 1.2f : 1f);
        // A press in DEFAULT starts recording, and the state change swaps in a touch listener so
        // the release or cancel of that same gesture stops it. COMPLETED and PLAYING clear the
        // touch listener so taps reach the click listener set there.
        switch (state) {
            case DEFAULT:
                recordButton.setImageResource(2131231178);
                recordButton.setOnTouchListener((v, event) -> onRecordTouchDown(v, event));
                break;
            case RECORDING:
                recordButton.setImageResource(2131231178);
                recordButton.setOnTouchListener((v, event) -> onRecordTouchUp(v, event));
                break;
            case COMPLETED:
                recordButton.setImageResource(2131231174);
                recordButton.setOnTouchListener(null);
                recordButton.setOnClickListener(v -> onPlayClick(v));
                // The haptic pulse ignores the global setting, so the end of a recording is always
                // felt.
                recordButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                break;
            case PLAYING:
                recordButton.setImageResource(2131231175);
                recordButton.setOnTouchListener(null);
                recordButton.setOnClickListener(v -> onStopClick(v));
                break;
        }
    }

    public final void updateRestartButton(State state) {
        switch (state) {
            case DEFAULT:
            case RECORDING:
                restartButton.setVisibility(View.INVISIBLE);
                restartText.setVisibility(View.INVISIBLE);
                break;
            case COMPLETED:
            case PLAYING:
                restartButton.setVisibility(View.VISIBLE);
                restartText.setVisibility(View.VISIBLE);
                restartButton.setImageResource(2131231176);
                // Restart discards the clip through the manager; the state it emits then redraws
                // the screen.
                restartButton.setOnClickListener(v -> onRestartClick(v));
                restartText.setText(2131886770);
                break;
        }
    }

    public final void updateSendButton(State state) {
        switch (state) {
            case DEFAULT:
            case RECORDING:
                sendButton.setVisibility(View.INVISIBLE);
                sendText.setVisibility(View.INVISIBLE);
                break;
            case COMPLETED:
            case PLAYING:
                sendText.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setImageResource(2131231177);
                sendButton.setOnClickListener(v -> onSendClick(v));
                sendText.setText(2131886809);
                break;
        }
    }

    private boolean onRecordTouchDown(View v, MotionEvent e) {
        // Consuming ACTION_DOWN keeps the rest of the gesture coming to this view; every other
        // action is left unhandled.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            recordManager.startRecordingSafely();
            return true;
        }
        return false;
    }

    private boolean onRecordTouchUp(View v, MotionEvent e) {
        // ACTION_CANCEL is handled too, so a gesture taken over by a parent view still stops
        // recording.
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            recordManager.stopRecording();
            return true;
        }
        return false;
    }

    private void onPlayClick(View view) {
        recordManager.startPlayback();
    }

    private void onStopClick(View view) {
        // Stopping goes through the manager's playback-complete path instead of a separate stop
        // call.
        recordManager.onPlaybackComplete();
    }

    private void onRestartClick(View view) {
        recordManager.clearRecording();
    }

    private void onSendClick(View view) {
        submitRecording();
    }
}
