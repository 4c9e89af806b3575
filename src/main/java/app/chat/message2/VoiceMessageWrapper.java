/*
 * Presents a Rong HQVoiceMessage as an AudioMessage. A sent message points to its local path and a
 * received one to its file URL. Uri.EMPTY is returned whenever the content is not an
 * HQVoiceMessage or the chosen value is null.
 */
package app.chat.message2;

import android.net.Uri;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.HQVoiceMessage;

import org.jetbrains.annotations.NotNull;

import app.im.api.AudioMessage;

public final class VoiceMessageWrapper extends RongMessage implements AudioMessage {

    public VoiceMessageWrapper(@NotNull final Message message) {
        super(message);
    }

    @NotNull
    @Override
    public Uri getUri() {
        final MessageContent messageContent = getMessage().getContent();
        if (messageContent instanceof HQVoiceMessage) {
            // A direction that matches neither case leaves the switch and reaches the Uri.EMPTY
            // return below.
            switch (getDirection()) {
                case SEND:
                    return ((HQVoiceMessage) messageContent).getLocalPath() != null ? ((HQVoiceMessage) messageContent).getLocalPath() : Uri.EMPTY;
                case RECEIVE:
                    return ((HQVoiceMessage) messageContent).getFileUrl() != null ? ((HQVoiceMessage) messageContent).getFileUrl() : Uri.EMPTY;
            }
        }
        return Uri.EMPTY;
    }

    @Override
    public int getDuration() {
        final MessageContent messageContent = getMessage().getContent();
        // Content that is not an HQVoiceMessage reports a duration of 1 rather than 0.
        return messageContent instanceof HQVoiceMessage
                ? ((HQVoiceMessage) messageContent).getDuration()
                : 1;
    }

    @NotNull
    @Override
    public String getText() {
        // The text form is the chosen audio URI, so it follows the same direction-based choice as
        // getUri.
        return getUri().toString();
    }

}
