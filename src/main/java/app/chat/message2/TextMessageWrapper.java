/*
 * Wraps a Rong Message as an ImMessage whose text is the body of a TextMessage content.
 */
package app.chat.message2;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import org.jetbrains.annotations.NotNull;

import app.im.api.ImMessage;

public final class TextMessageWrapper extends RongMessage implements ImMessage {

    public TextMessageWrapper(@NotNull final Message message) {
        super(message);
    }

    @NotNull
    @Override
    public String getText() {
        final MessageContent messageContent = getMessage().getContent();
        // Missing content, non-text content and a null body each give an empty string, so callers
        // never receive null.
        return messageContent instanceof TextMessage
                ? (((TextMessage) messageContent).getContent() != null ? ((TextMessage) messageContent).getContent() : "") : "";
    }

}
