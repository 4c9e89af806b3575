/*
 * Callback that is handed a non-null list of loaded messages.
 */
package app.im.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface MessageListCallback {
    void onMessagesLoaded(@NotNull List<? extends ImMessage> messages);
}
