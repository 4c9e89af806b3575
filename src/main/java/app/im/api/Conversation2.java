/*
 * Conversation with an integer id and a message list that may be null.
 */
package app.im.api;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface Conversation2 {

    int getId();

    @Nullable
    List<ImMessage> getMessages();
}
