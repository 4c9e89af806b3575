/*
 * Shows a private-mode image message as an icon and a text link, not the image itself, and tracks
 * a view state (UNREAD, READ, READ_AGAIN) kept as a name under the message's "state" key.
 * bindContent checks the type, draws the view through updateView and, for sent messages, registers
 * a weakly held StateListener. On a received message, a tap while unread or a long press while
 * read calls sendReadState. That call moves the state one step, sends a type 32 reply with the new
 * state and opens PictureViewActivity. On the sending side StateListener applies such replies to
 * currentMessage and redraws.
 */
package com.lorrelix.social.xjfad.ui.chat.message.viewholders;

import android.text.TextUtils;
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
import com.lorrelix.social.xjfad.ui.chat.PictureViewActivity;

import chat.message.MessageDispatcher;
import chat.message.MessageTypes;
import app.account.SensorsTracker;
import app.chat.message.holder.MediaMessageViewHolder;
import app.im.api.Conversation2;
import app.im.api.ImMessage;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public class SafeImageMessageViewHolder extends MediaMessageViewHolder {
    public final TextView textView;
    public final ImageView imageIcon;
    /**
     * Set first in bindContent; updateView and sendReadState read the message from here, not from
     * a parameter.
     */
    public ImMessage currentMessage;

    public SafeImageMessageViewHolder(FragmentActivity activity, Conversation2 conversation2, @NonNull View itemView) {
        super(activity, conversation2, itemView);
        itemView.findViewById(R.id.safe_mode_image_layout).setVisibility(View.VISIBLE);
        View view = itemView.findViewById(R.id.safe_mode_image_layout);
        imageIcon = view.findViewById(R.id.icon);
        textView = view.findViewById(R.id.text);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo me, @NotNull AccountInfo receiverInfo) {
        super.bindContent(message, me, receiverInfo);

        currentMessage = message;
        int msgType = MessageTypes.getNormalType(message);
        // Any message that is not type 30 throws IllegalStateException, so only that type may be
        // bound to this holder.
        if (!MessageTypes.isType30(msgType)) {
            throw new IllegalStateException("SafeModeMessageViewHolder can't use non safe mode image type msg");
        }
        updateView();

        //if message is send, listen for watched state
        if (currentMessage.getDirection() == Direct.SEND) {
            // Only sent messages listen for state replies, and a new listener is added on each
            // bind.
            IM.getInstance(BaseApp.context).getMessageStore().addReceiveListener(receiverInfo.getUid(), new StateListener(this));
        }

    }

    @Override
    public void showProgress(ProgressBar progressBar, TextView retryView, int msgType) {
        super.showProgress(progressBar, retryView, msgType);
        // The retry view is hidden after the superclass sets up progress, so this message type
        // never offers a retry.
        retryView.setVisibility(View.GONE);
    }

    public final void updateView() {
        ImMessage message = currentMessage;
        Direct direct = message.getDirection();
        // A missing key defaults to UNREAD; a stored string that is not a State name makes valueOf
        // throw IllegalArgumentException.
        State state = State.valueOf(message.getString("state", State.UNREAD.name()));

        // Both handlers are cleared first so one set for an earlier state does not survive a
        // redraw. Only received UNREAD (tap) and received READ (long press) set a handler again.
        textView.setOnClickListener(null);
        textView.setOnLongClickListener(null);
        if (direct == Direct.SEND) {
            switch (state) {
                case UNREAD:
                    textView.setText(R.string.unread);
                    imageIcon.setImageResource(R.drawable.svg_private_mode_image_sender_unopen);
                    break;
                case READ:
                    textView.setText(R.string.read);
                    imageIcon.setImageResource(R.drawable.svg_private_mode_image_sender_open);
                    textView.setOnClickListener(null);
                    break;
                case READ_AGAIN:
                    textView.setText(R.string.read_again);
                    imageIcon.setImageResource(R.drawable.svg_private_mode_image_sender_open);
                    break;
            }
        } else if (direct == Direct.RECEIVE) {
            switch (state) {
                case UNREAD:
                    textView.setText(R.string.mark_as_read);
                    imageIcon.setImageResource(R.drawable.svg_private_mode_image_receiver_unopen);
                    textView.setOnClickListener(this::onMarkUnreadClick);
                    break;
                case READ:
                    textView.setText(R.string.reread);
                    imageIcon.setImageResource(R.drawable.svg_private_mode_image_receiver_open);
                    textView.setOnLongClickListener(this::onMarkReadLongClick);
                    break;
                case READ_AGAIN:
                    textView.setText(R.string.tap_to_view_again);
                    imageIcon.setImageResource(R.drawable.svg_private_mode_image_receiver_open);
                    break;
            }
        }
    }

    /**
     * The message is marked read only through sendReadState, which calls super.markAsRead when the
     * user opens the image.
     */
    @Override
    public void markAsRead(ImMessage message) {
        //disable markAsRead
    }

    /**
     * send read state
     */
    public final void sendReadState(State targetState) {
        ImMessage message = currentMessage;
        String imageUrl = message.getString("image_url", "");
        // With no image URL nothing happens: no state change, no reply and no viewer.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        IM im = IM.getInstance(BaseApp.context);
        // uid is -1 when receiverInfo is null; it goes to the state reply lookup, the viewer and
        // analytics.
        int uid = receiverInfo != null ? receiverInfo.getUid() : -1;
        ImMessage msg = im.getSafeImageState(uid);
        // The reply is typed 32 and points back to this message by uuid and by custom image id,
        // the two keys StateListener matches on.
        msg.putInt("type", 32);
        msg.putString("reply_msg_id", message.getUuid());
        msg.putString("reply_custom_image_msg_id", message.getString("custom_image_msg_id", ""));

        State currentState = targetState;
        // Moves one step: UNREAD becomes READ and READ becomes READ_AGAIN, while READ_AGAIN has no
        // next state and throws. Example: a tap on an unread image passes UNREAD, so READ is
        // stored locally and sent.
        targetState = State.UNREAD == targetState ? State.READ : targetState == State.READ ? State.READ_AGAIN : null;
        if (targetState == null) {
            throw new IllegalArgumentException("error state:" + currentState);
        }
        // The local message is updated and redrawn before the reply is sent and the viewer opens.
        message.putString("state", targetState.name());
        msg.putString("state", targetState.name());
        updateView();
        im.sendMessage(msg);
        super.markAsRead(message);
        Direct direct = message.getDirection();
        PictureViewActivity.start(activity, true, false, direct == Direct.RECEIVE, uid, message.getChannel().name(), message.getUuid(), imageUrl);
        SensorsTracker.getInstance().trackPrivateModePhotoClick(uid);
        // The photo click is counted as 1 for a first open from UNREAD and as 2 otherwise.
        SensorsTracker.getInstance().trackPhotoClick(uid, currentState!=State.UNREAD?2:1);
    }

    @SensorsDataInstrumented
    private void onMarkUnreadClick(View v) {
        sendReadState(State.UNREAD);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private boolean onMarkReadLongClick(View v) {
        sendReadState(State.READ);
        return true;
    }

    /**
     * The constant names are what gets stored and sent under "state", so renaming one stops
     * updateView from reading existing values.
     */
    public enum State {
        UNREAD,
        READ,
        READ_AGAIN;

        public static State[] all() {
            return new State[]{UNREAD, READ, READ_AGAIN};
        }
    }

    /**
     * Holds the holder weakly and removes itself from the message store once the holder has been
     * collected.
     */
    public static class StateListener implements MessageDispatcher.MessageCallback {
        public final WeakReference<SafeImageMessageViewHolder> holderRef;

        public StateListener(SafeImageMessageViewHolder holder) {
            this.holderRef = new WeakReference<>(holder);
        }

        @Override
        public void onMessage(@NotNull ImMessage message) {
            SafeImageMessageViewHolder holder = holderRef.get();
            if (holder == null) {
                IM.getInstance(BaseApp.context).getMessageStore().removeListener(this);
            } else {
                int msgType = MessageTypes.getNormalType(message);
                // Only type 32 replies whose state is a State name are applied.
                if (MessageTypes.isType32(msgType)) {
                    String state = message.getString("state", "");
                    if (isStateName(state)) {
                        // The uuid and custom image id of the bound message are compared against
                        // the reply's reference keys.
                        String currentMsgUuid = SafeImageMessageViewHolder.getMessage(holder).getUuid();
                        String currentMsgCustomUuid = SafeImageMessageViewHolder.getMessage(holder).getString("custom_image_msg_id", "");
                        String replyMsgId = message.getString("reply_msg_id", "");
                        String replyCustomMsgUuid = message.getString("reply_custom_image_msg_id", "");
                        // A reply matches by message uuid or by custom image id. An empty custom
                        // id never counts as a match.
                        if (TextUtils.equals(currentMsgUuid, replyMsgId) || !TextUtils.isEmpty(replyCustomMsgUuid) && replyCustomMsgUuid.equals(currentMsgCustomUuid)) {
                            // The received state name is stored as it came, and updateView redraws
                            // from it.
                            SafeImageMessageViewHolder.getMessage(holder).putString("state", state);
                            SafeImageMessageViewHolder.refreshView(holder);
                        }
                    }
                }

            }
        }
    }

    public static ImMessage getMessage(SafeImageMessageViewHolder holder) {
        return holder.currentMessage;
    }

    public static void refreshView(SafeImageMessageViewHolder holder) {
        holder.updateView();
    }

    /**
     * Checks a name against every State constant, so only values that State.valueOf in updateView
     * accepts are ever stored.
     */
    private static boolean isStateName(String name) {
        for (State s : State.all()) {
            if (s.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
