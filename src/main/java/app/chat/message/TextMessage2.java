/*
 * Exposes the string carried by a text body of the wrapped SDK message as the ImMessage text.
 */
package app.chat.message;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;

import org.jetbrains.annotations.NotNull;

import app.im.api.ImMessage;

/**
 * Text message view over an EMMessage; its text is the message text.
 */
public final class TextMessage2 extends EaseMessage implements ImMessage {
    public TextMessage2(@NotNull EMMessage message) {
        super(message);
    }

    @NotNull
    @Override
    public String getText() {
        EMMessageBody body = getMessage2().getBody();
        // Any other body kind, or a null body, fails this check and yields the empty string
        // instead of throwing.
        if (body instanceof EMTextMessageBody) {
            return ((EMTextMessageBody) body).getMessage();
        }
        return "";
    }
}
