/*
 * Reads voice clip details from a wrapped SDK message, choosing the local file or the server URL
 * by message direction. Bodies that are not voice bodies get defaults: duration 1 and Uri.EMPTY.
 * getText exposes the chosen URI as a string.
 */
package app.chat.message;

import android.net.Uri;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.lorrelix.fadfad.im.Direct;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

import app.im.api.AudioMessage;

public final  class VoiceMessage extends EaseMessage implements AudioMessage {
    public VoiceMessage(@NotNull EMMessage message){
        super(message);
    }

    @Override
    public int getDuration() {
        EMMessageBody body = getMessage2().getBody();
        // Duration comes from the body's getLength; the value 1 is returned only when the body is
        // not a voice body.
        int duration = 1;
        if (body instanceof EMVoiceMessageBody) {
            duration = ((EMVoiceMessageBody) body).getLength();
        }
        return duration;
    }

    @NotNull
    @Override
    public Uri getUri() {
        EMMessageBody message2 = getMessage2().getBody();
        if (message2 instanceof EMVoiceMessageBody) {
            Direct direction = getDirection();
            Uri localUri;
            // The sender plays the clip from its local URI, while a receiver parses the remote
            // URL; other direction values throw NoWhenBranchMatchedException.
            switch (direction) {
                case SEND:
                    localUri = ((EMVoiceMessageBody) message2).getLocalUri();
                    break;
                case RECEIVE:
                    localUri = Uri.parse(((EMVoiceMessageBody) message2).getRemoteUrl());
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            return localUri;
        } else {
            Uri uri = Uri.EMPTY;
            return uri;
        }
    }

    @NotNull
    @Override
    public String getText() {
        // The text is the chosen audio URI, so it depends on the message direction.
        return getUri().toString();
    }
}
