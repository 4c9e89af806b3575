package app.chat.message;

import com.hyphenate.chat.EMMessage;

import org.jetbrains.annotations.NotNull;

import app.im.api.ImMessage;

/**
 * Fallback wrapper for messages of any other type; its text is a fixed placeholder label.
 */
public final class UnknownMessage extends EaseMessage implements ImMessage {
    public UnknownMessage(@NotNull EMMessage message) {
        super(message);
    }

    @NotNull
    @Override
    public String getText() {
        return "[Unknown Message]";
    }
}
