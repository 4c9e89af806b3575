/*
 * Wraps a Rong Message with any kind of content as a TextMessage2, using the content's toString as
 * its text.
 */
package app.chat.message2;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.jetbrains.annotations.NotNull;

import app.im.api.TextMessage2;

public final class GenericMessageWrapper extends RongMessage implements TextMessage2 {

    public GenericMessageWrapper(@NotNull final Message message) {
        super(message);
    }

    @NotNull
    @Override
    public String getText() {
        final MessageContent messageContent = getMessage().getContent();
        // A message with no content gives an empty string rather than null, which keeps the
        // NotNull contract.
        return messageContent != null ? messageContent.toString() : "";
    }

}
