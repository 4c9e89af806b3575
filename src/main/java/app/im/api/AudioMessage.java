/*
 * Chat message that carries a non-null audio Uri and an integer duration.
 */
package app.im.api;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

public interface AudioMessage extends ImMessage {
    @NotNull
    Uri getUri();

    int getDuration();
}
