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
        String message2;
        // A body that is not a text body yields "" instead of throwing.
        EMMessageBody message3 = getMessage2().getBody();
        if (message3 instanceof EMTextMessageBody) {
            message2 = ((EMTextMessageBody) message3).getMessage();
        } else {
            message2 = "";
        }
        return message2;
    }
}
