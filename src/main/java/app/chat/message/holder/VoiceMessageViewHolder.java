/*
 * Binds voice messages (type 33) with a play button, a read-only seek bar and a time label that
 * counts down. bindContent caches the audio URI, duration, message and the receiver uid used for
 * analytics, and it subscribes to the ChatActivity's playing LiveData. onChanged updates the
 * controls only for this row's URI. The play click checks that a local file still exists, asks the
 * activity to play, and reports a read to the base class only for a special payload once playback
 * has started. The markAsRead override keeps the base class from reporting it at any other time.
 */
package app.chat.message.holder;

import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;

import app.im.api.Conversation2;
import app.im.api.ImMessage;
import app.im.api.AudioMessage;
import app.net.model.MediaItem;
import chat.message.MessageTypes;
import app.account.SensorsTracker;
import app.device.DeviceUtils;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class VoiceMessageViewHolder extends MediaMessageViewHolder implements Observer<MediaItem> {

    public final TextView timeText2;
    public final ImageView playButton;
    public final SeekBar seekBar;
    public final ImageView speakerIcon;

    public Uri audioUri;
    /**
     * Length in whole seconds from AudioMessage.getDuration. The countdown and the seek-bar
     * percentage are both worked out from it.
     */
    public int durationSeconds;
    /**
     * Despite the name, this holds the receiver's uid, and it is only passed to analytics calls.
     */
    public int messageId;
    public ImMessage currentMessage;

    public VoiceMessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        itemView.findViewById(R.id.voice_message).setVisibility(View.VISIBLE);
        View voiceView = itemView.findViewById(R.id.voice_message);
        timeText2 = voiceView.findViewById(R.id.time);
        playButton = voiceView.findViewById(R.id.play_voice);
        seekBar = voiceView.findViewById(R.id.seekbar);
        speakerIcon = voiceView.findViewById(R.id.flag);
        // The seek bar only displays progress, and the user cannot drag it.
        seekBar.setEnabled(false);
        playButton.setOnClickListener(this::onPlayClick);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo senderInfo, @NotNull AccountInfo receiverInfo) {
        super.bindContent(message, senderInfo, receiverInfo);
        this.currentMessage = message;
        this.messageId = receiverInfo.getUid();
        int msgType = MessageTypes.getNormalType(message);
        if (MessageTypes.isType33(msgType)) {
            // The cast relies on every type-33 message being an AudioMessage. Other types leave
            // the previous bind's fields and controls in place.
            AudioMessage am = (AudioMessage) message;
            audioUri = am.getUri();
            durationSeconds = am.getDuration();
            // The controls are reset to idle on each bind. An item that is already playing puts
            // them back to playing on the next LiveData update.
            playButton.setSelected(false);
            showTime(durationSeconds);
            seekBar.setProgress(0);
            speakerIcon.setVisibility(MessageTypes.isSpecialPayload(message) ? View.VISIBLE : View.GONE);
            if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).getPlayingData().observe(activity, this);
            }
        }
    }


    @SensorsDataInstrumented
    private void onPlayClick(View view) {
        if (audioUri != null && activity instanceof ChatActivity) {
            String path = audioUri.getPath();
            // The existence check only applies to file: URIs with a path. Remote or content URIs
            // go straight to playback.
            if (ContentResolver.SCHEME_FILE.equals(audioUri.getScheme()) && path != null && !new File(path).exists()) {
                DeviceUtils.showLongToast(BaseApp.app, R.string.voice_file_not_exists);
            } else {
                // Only a received message is handed to the player; for a sent one, null is passed.
                ImMessage message = currentMessage.getDirection() == Direct.RECEIVE ? currentMessage : null;
                boolean played = ((ChatActivity) activity).playVoice(audioUri, message);
                if (played) {
                    SensorsTracker.getInstance().trackReadVoiceMessage(messageId, durationSeconds);
                    boolean safeMode = MessageTypes.isSpecialPayload(currentMessage);
                    if (safeMode) {
                        SensorsTracker.getInstance().trackPrivateModeVoiceClick(messageId);
                        // super is called because this class's markAsRead does nothing. For
                        // special payloads the read is reported only after playVoice returned
                        // true.
                        super.markAsRead(currentMessage);
                    } else {
                        SensorsTracker.getInstance().trackNormalModeVoiceClick(messageId);
                    }
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @Override
    public void markAsRead(ImMessage message) {
        // 在没有播放的时候阻止已读上报的动作
        // do nothing here
    }

    @Override
    public void onChanged(MediaItem mediaItem) {
        if (mediaItem != null && mediaItem.uri.equals(audioUri)) {
            playButton.setSelected(true);
            // height is treated as milliseconds played. For example, with a 10 s clip and height
            // 4000, the label shows 10 - 4.0 = 6, which is 00:06.
            showTime((int) (durationSeconds - mediaItem.height / 1000F));
            // This gives a percentage on the seek bar's default 0–100 range. For example, 4000 /
            // (10 * 10) = 40. A zero duration divides a float by zero, and the cast then clamps
            // the result.
            seekBar.setProgress((int) (mediaItem.height / (10F * durationSeconds)));
        } else {
            playButton.setSelected(false);
            showTime(durationSeconds);
            seekBar.setProgress(0);
        }
    }

    public final void showTime(int time) {
        // Formats seconds as mm:ss with the English locale so the digits stay ASCII. For example,
        // 75 shows as 01:15.
        timeText2.setText(String.format(Locale.ENGLISH, "%02d:%02d", time / 60, time % 60));
    }
}
