/*
 * Fills the plain-text section of a chat row, on top of what MediaMessageViewHolder draws. Text
 * messages and type-29 messages show their own text, with the flag icon shown only for a special
 * payload. Every other type shows a bold "unsupported message" string instead. Clicks on the label
 * go to the shared holder click handler, and the error view is kept hidden whenever progress is
 * shown.
 */
package app.chat.message.holder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.bean.AccountInfo;

import app.im.api.Conversation2;
import app.im.api.ImMessage;
import chat.message.MessageTypes;

import org.jetbrains.annotations.NotNull;

public class DefaultMessageViewHolder extends MediaMessageViewHolder {

    public final TextView labelText;
    public final ImageView statusIcon;

    public DefaultMessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        // The section is made visible first and looked up again afterwards, so the child lookups
        // run against the view that now carries this id.
        itemView.findViewById(R.id.text_placeholder_stub).setVisibility(View.VISIBLE);
        View textView = itemView.findViewById(R.id.text_placeholder_stub);
        labelText = textView.findViewById(R.id.placeholder_text);
        statusIcon = textView.findViewById(R.id.flag);
        // The holder itself handles the click, so the base class onClick runs first and the
        // analytics hook in this class runs after it.
        labelText.setOnClickListener(this);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo senderInfo, @NotNull AccountInfo receiverInfo) {
        super.bindContent(message, senderInfo, receiverInfo);
        int msgType = MessageTypes.getNormalType(message);
        if (MessageTypes.isTextMessage(msgType) || MessageTypes.isType29(msgType)) {
            // The style is set on every bind because a recycled row may still be bold from an
            // unsupported message it showed before.
            labelText.setTypeface(labelText.getTypeface(), Typeface.NORMAL);
            labelText.setText(message.getText());
            // The flag shows only for a special payload; otherwise it is GONE, so it takes no
            // space in the bubble.
            statusIcon.setVisibility(MessageTypes.isSpecialPayload(message) ? View.VISIBLE : View.GONE);
        } else {
            // Bold marks the fallback text. The flag is hidden, because an unsupported message has
            // no payload state to show.
            labelText.setTypeface(labelText.getTypeface(), Typeface.BOLD);
            labelText.setText(R.string.unsupported_message);
            statusIcon.setVisibility(View.GONE);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        super.onClick(v);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void showProgress(ProgressBar loadingView, TextView errorView, int statusCode) {
        super.showProgress(loadingView, errorView, statusCode);
        // This runs after the base class, so the error view stays hidden for text rows whatever
        // status code the base class acted on.
        errorView.setVisibility(View.GONE);
    }
}
