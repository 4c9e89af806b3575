/*
 * Shows a system row that tells the user the conversation has entered safe mode or left it, based
 * on the message's "safe_mode" value.
 */
package app.chat.message.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lorrelix.social.xjfad.R;

import app.im.api.Conversation2;
import app.im.api.ImMessage;
import chat.message.adapter.MessageListAdapter;

public class SafeModeViewHolder extends MessageListAdapter.MessageViewHolder {

    public final TextView statusText;

    public SafeModeViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
        super(activity, conversation, itemView);
        statusText = itemView.findViewById(R.id.safe_mode_text);
    }

    @Override
    public void bind(ImMessage message, ImMessage next, ImMessage prev) {
        super.bind(message, next, prev);
        // A missing key reads as -1. Only an explicit 0 shows the "cancel" text, and any other
        // value, including -1, shows "enter safe mode".
        int status = message.getInt("safe_mode", -1);
        statusText.setText(status != 0 ? R.string.enter_safe_mode : R.string.cancel_safe_mode);
    }
}
