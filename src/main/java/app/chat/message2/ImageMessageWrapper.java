/*
 * Exposes a Rong image message through ImageMessage2 by choosing a URI from the ImageMessage
 * content. For the preview, a sent message uses the local URI and a received one the remote URI.
 * Any missing value or non-image content falls back to Uri.EMPTY. The original URI is taken from
 * message extras instead when the inherited getBoolean reports the thumb_by_extra flag.
 */
package app.chat.message2;

import android.net.Uri;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.jetbrains.annotations.NotNull;

import app.im.api.ImageMessage2;

public final class ImageMessageWrapper extends RongMessage implements ImageMessage2 {

    public ImageMessageWrapper(@NotNull final Message message) {
        super(message);
    }

    @NotNull
    @Override
    public Uri getPreviewUri() {
        final MessageContent messageContent = getMessage().getContent();
        if (messageContent instanceof io.rong.message.ImageMessage) {
            // A direction that matches neither case leaves the switch and reaches the Uri.EMPTY
            // return below.
            switch (getDirection()) {
                case SEND:
                    return ((io.rong.message.ImageMessage) messageContent).getLocalUri() != null ? ((io.rong.message.ImageMessage) messageContent).getLocalUri() : Uri.EMPTY;
                case RECEIVE:
                    return ((io.rong.message.ImageMessage) messageContent).getRemoteUri() != null ? ((io.rong.message.ImageMessage) messageContent).getRemoteUri() : Uri.EMPTY;
            }
        }
        return Uri.EMPTY;
    }

    @NotNull
    @Override
    public Uri getOriginalUri() {
        // The thumbnail may be carried in the message extra instead of the content
        if (getBoolean("thumb_by_extra", false)) {
            // If the flag is set but thumb_uri is absent, the default is the text form of
            // Uri.EMPTY, so the content is never consulted.
            return Uri.parse(getString("thumb_uri", Uri.EMPTY.toString()));
        }
        final MessageContent messageContent = getMessage().getContent();
        if (messageContent instanceof io.rong.message.ImageMessage) {
            // Unlike getPreviewUri, both directions read the same thumbnail URI here.
            switch (getDirection()) {
                case SEND:
                    return ((io.rong.message.ImageMessage) messageContent).getThumUri() != null ? ((io.rong.message.ImageMessage) messageContent).getThumUri() : Uri.EMPTY;
                case RECEIVE:
                    return ((io.rong.message.ImageMessage) messageContent).getThumUri() != null ? ((io.rong.message.ImageMessage) messageContent).getThumUri() : Uri.EMPTY;
            }
        }
        return Uri.EMPTY;
    }

    /**
     * Reports a fixed 0 whatever the image content holds, and getHeight does the same.
     */
    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @NotNull
    @Override
    public String getText() {
        // The text form follows getPreviewUri, so it changes with the message direction.
        return getPreviewUri().toString();
    }

}
