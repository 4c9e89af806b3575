/*
 * Adapts a Rong Conversation to the app's Conversation2 interface. The numeric id comes from
 * parsing the conversation's target id, and messages are looked up in the RongIM cache under that
 * id.
 */
package app.chat.message2;

import com.lorrelix.fadfad.im.rong.RongIM;

import io.rong.imlib.model.Conversation;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.im.api.Conversation2;
import app.im.api.ImMessage;

public final class ConversationWrapper implements Conversation2 {
    @NotNull
    public final Conversation conversation;

    public ConversationWrapper(@NotNull Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public int getId() {
        // Throws NumberFormatException if the target id is not a decimal int; for example, a
        // target id of "42" gives 42. getMessages and toString both depend on this parse.
        return Integer.parseInt(conversation.getTargetId());
    }

    @Override
    @Nullable
    public List<ImMessage> getMessages() {
        // Can return null, as the annotation allows, when the cache has nothing under this id.
        return RongIM.INSTANCE.getCachedMessages(getId());
    }

    @NotNull
    public final Conversation getConversation() {
        return conversation;
    }

    @NotNull
    @Override
    public String toString() {
        return String.valueOf(getId());
    }

}
