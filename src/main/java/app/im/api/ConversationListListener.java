/*
 * Callback that is handed the loaded conversations as a non-null list.
 */
package app.im.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ConversationListListener {

    void onConversationsLoaded(@NotNull List<? extends Conversation2> conversations);
}
