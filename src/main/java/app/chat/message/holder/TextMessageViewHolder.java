/*
 * Draws the text bubble for two message types, and refuses all others by throwing. Type-22
 * messages show a fixed "foreign message" text and a background picked by direction. Type-23
 * messages show their "duration" value as minutes and seconds on the send-style background. Both
 * show the flag icon only for a special payload.
 */
package app.chat.message.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;

import app.im.api.Conversation2;
import app.im.api.ImMessage;
import chat.message.MessageTypes;

import org.jetbrains.annotations.NotNull;

public class TextMessageViewHolder extends MediaMessageViewHolder {

    public final TextView contentText;
    public final LinearLayout contentLayout;
    public final ImageView statusIcon;

    public TextMessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        // The section is made visible first and looked up again afterwards, so the child lookups
        // run against the view that now carries this id.
        itemView.findViewById(R.id.text_stub).setVisibility(View.VISIBLE);
        View textView = itemView.findViewById(R.id.text_stub);
        contentText = textView.findViewById(R.id.text);
        contentLayout = textView.findViewById(R.id.content);
        statusIcon = textView.findViewById(R.id.flag);
        contentText.setOnClickListener(this);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo senderInfo, @NotNull AccountInfo receiverInfo) {
        super.bindContent(message, senderInfo, receiverInfo);
        int msgType = MessageTypes.getNormalType(message);
        if (MessageTypes.isType22(msgType) || MessageTypes.isType23(msgType)) {
            if (MessageTypes.isType22(msgType)) {
                // 文本消息
                Direct direction = message.getDirection();
                // Only RECEIVE and SEND are handled. Any other direction keeps whatever text and
                // background the recycled view already had.
                if (direction == Direct.RECEIVE) {
                    contentText.setText(R.string.foreign_message);
                    contentLayout.setBackgroundResource(R.drawable.bg_msg_receive);
                } else if (direction == Direct.SEND) {
                    contentText.setText(R.string.foreign_message_send);
                    contentLayout.setBackgroundResource(R.drawable.bg_msg_send);
                }
            } else {
                int duration = message.getInt("duration", 0);
                // Duration is in whole seconds, split as minutes and remainder. For example, 125
                // gives 2 and 5 to the resource format, and a missing key gives 0 and 0.
                String durationText = BaseApp.app.getString(R.string.time_second, duration / 60, duration % 60);
                contentText.setText(durationText);
                contentLayout.setBackgroundResource(R.drawable.bg_msg_send);
            }
            statusIcon.setVisibility(MessageTypes.isSpecialPayload(message) ? View.VISIBLE : View.GONE);
        } else {
            // The adapter must only route type 22 or 23 here. Any other type fails loudly at bind
            // time instead of showing stale content.
            throw new IllegalStateException("TextMessageViewHolder can't use non text type msg");
        }
    }

    @Override
    public void showProgress(ProgressBar loadingView, TextView errorView, int statusCode) {
        super.showProgress(loadingView, errorView, statusCode);
        errorView.setVisibility(View.GONE);
    }
}
