/*
 * Base class for message rows that show media. It shows or hides the time header, loads the avatar
 * with Glide, and for sent messages observes the message's status LiveData to show upload progress
 * or a retry icon. Subclasses call super in bindContent and then add their own content, and they
 * may override showProgress or onTransferStateChanged to change how progress appears. message2
 * keeps the last bound message so that its status observer can be removed when the holder is
 * rebound, and so that retry knows which message to resend.
 */
package app.chat.message.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;

import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import app.im.api.Conversation2;
import app.im.api.ImMessage;
import app.im.api.MessageStatus;
import app.device.CommonUtils;
import chat.message.RelativeTimeFormat;
import chat.message.adapter.MessageListAdapter;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Listens for clicks on its own avatar; subclasses register their own views and call
 * super.onClick.
 */
public abstract class MediaMessageViewHolder extends MessageListAdapter.MessageViewHolder implements View.OnClickListener {
    public final TextView timeText;
    public final ImageView avatarView;
    public ImMessage message2;
    public final View progressContainer;
    public Direct direction;
    public View progressLayout;
    public ProgressBar progressBar;
    public ImageView retryIcon;
    public TextView progressText;
    /**
     * A single instance, so that removeObserver in bindContent detaches exactly the observer that
     * observe attached.
     */
    public final Observer<MessageStatus> transferObserver = this::onTransferStateChanged;

    public MediaMessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        this.timeText = itemView.findViewById(2131361984);
        avatarView = itemView.findViewById(R.id.icon);
        avatarView.setOnClickListener(MediaMessageViewHolder.this);
        progressContainer = itemView.findViewById(2131362530);
        // Layouts without a progress container leave these fields null, and onTransferStateChanged
        // then returns early.
        if (progressContainer != null) {
            progressLayout = progressContainer.findViewById(2131362420);
            progressBar = progressLayout.findViewById(2131362422);
            progressText = progressLayout.findViewById(2131362426);
            retryIcon = progressContainer.findViewById(2131362071);
        }
    }

    /**
     * Resends message2, which is read at click time and so is the message most recently bound to
     * this holder.
     */
    @SensorsDataInstrumented
    private void onRetryClick(View view) {
        IM.getInstance(BaseApp.context).sendMessageWithFlag(message2,true);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo sender, @NotNull AccountInfo receiver) {
        long messageTime = message.getTimestamp();
        long preMsgTime = prevMessage == null ? 0 : prevMessage.getTimestamp();
        // The time header appears when more than ten minutes (600000 ms) separate this message
        // from the previous one. After 12:00:00, a message at 12:10:01 shows it, while 12:09:59 or
        // exactly 12:10:00 hides it. For the first message prevMessage is null, so the gap is the
        // whole timestamp and the header shows.
        if (messageTime - preMsgTime > 10 * 60 * 1000) {
            CommonUtils.showViews(timeText);
            timeText.setText(RelativeTimeFormat.formatElapsedTime(activity, messageTime));
        } else {
            CommonUtils.hideViews(timeText);
        }
        direction = message.getDirection();
        // 设置头像
        if (direction == Direct.RECEIVE) {
            // Received rows load the receiver's icon; sent rows load the sender info, which the
            // adapter takes from the account live data.
            Glide.with(activity).load(receiver.icon).into(avatarView);
        } else if (direction == Direct.SEND) {
            Glide.with(activity).load(sender.icon).into(avatarView);
        }

        // 监听发送状态
        if (message.getDirection() == Direct.SEND) {
            // A recycled holder may still be observing the previous message's status, so that
            // observer is removed before the new message's status is observed, tied to the
            // activity lifecycle.
            if (message2 != null && message2.getDirection() == Direct.SEND) {
                // 取消监听旧消息的状态
                message2.getStatus().removeObserver(transferObserver);
            }
            message.getStatus().observe(activity, transferObserver);
        }
        markAsRead(message);
        // Stored last, after the old message's observer has been removed.
        this.message2 = message;
    }


    /**
     * Only avatar taps act here, and only while the activity is alive. The profile opened belongs
     * to the sender or receiver to match the row's direction; nothing opens while that info is
     * still null.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        if (view.getId() == R.id.icon) {
            if (CommonUtils.isActivityAlive(activity)) {
                if (direction == Direct.SEND && senderInfo != null) {
                    PersonalHomeActivity.start(activity, senderInfo.getUid());
                } else if (direction == Direct.RECEIVE && receiverInfo != null) {
                    PersonalHomeActivity.start(activity, receiverInfo.getUid());
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Runs on every bind, so a received message is passed again each time its row is rebound.
     */
    public void markAsRead(ImMessage message) {
        if (message.getDirection() == Direct.RECEIVE) {
            IM.getInstance(BaseApp.context).saveSafeImage(message);
        }
    }

    /**
     * For Progress the bar is shown through showProgress and the retry icon hidden. For Failed the
     * bar is hidden and the retry icon shown. Any other status hides the whole container.
     */
    public void onTransferStateChanged(MessageStatus status) {
        if (progressContainer == null) {
            return;
        }
        if (status instanceof MessageStatus.Progress) {
            progressContainer.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            retryIcon.setVisibility(View.GONE);
            showProgress(progressBar, progressText, ((MessageStatus.Progress) status).getProgress());
        } else if (status instanceof MessageStatus.Failed) {
            progressContainer.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            retryIcon.setVisibility(View.VISIBLE);
            // The listener is set again on each Failed status; it reads message2 when tapped.
            retryIcon.setOnClickListener((view)-> onRetryClick(view));
        } else {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Default rendering, where 75 becomes "75%". ImageMessageViewHolder overrides it to hide these
     * views.
     */
    public void showProgress(ProgressBar progressBar, TextView progressText, int percent) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(String.format(Locale.ENGLISH, "%d%%", percent));
    }
}
