/*
 * Adapts an SDK conversation to the Conversation2 interface, turning its string id into an int
 * that keys the message cache lookup and the printed form.
 */
package app.chat.message;

import com.hyphenate.chat.EMConversation;
import com.lorrelix.fadfad.im.ease.EaseIM;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.im.api.Conversation2;
import app.im.api.ImMessage;

public class ConversationWrapper implements Conversation2 {
    @NotNull
    public final EMConversation conversation;

    public ConversationWrapper(@NotNull EMConversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public int getId() {
        // Only a decimal integer string parses, e.g. "1024" gives 1024; anything else throws
        // NumberFormatException here and in getMessages and toString.
        String s = this.conversation.conversationId();
        return Integer.parseInt(s);
    }

    @Nullable
    @Override
    public List<ImMessage> getMessages() {
        return EaseIM.INSTANCE.getMessageCache(getId());
    }

    @NotNull
    public final EMConversation getConversation() {
        return conversation;
    }

    @NotNull
    @Override
    public String toString() {
        return String.valueOf(getId());
    }
}
