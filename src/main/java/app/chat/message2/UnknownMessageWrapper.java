/*
 * Wraps a Rong Message as an ImMessage whose text is a fixed placeholder label, ignoring the
 * content.
 */
package app.chat.message2;

import io.rong.imlib.model.Message;

import org.jetbrains.annotations.NotNull;

import app.im.api.ImMessage;

public final class UnknownMessageWrapper extends RongMessage implements ImMessage {

    public UnknownMessageWrapper(@NotNull final Message message) {
        super(message);
    }

    @NotNull
    @Override
    public String getText() {
        return "[Unknown Message]";
    }

}
