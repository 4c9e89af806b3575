// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib;

import android.net.Uri;

import java.util.Collection;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * The network side of {@link RongIMClient}, which keeps messages and conversations in its own local
 * store per user. Install one with {@link RongIMClient#setTransport}; the default is
 * {@link InMemoryTransport}. Every method is called on the client's worker thread and may block.
 * Incoming traffic goes back through the client's deliver* methods (deliverMessage,
 * deliverExpansion, deliverRecall, notifyConnectionStatus).
 */
public interface RongTransport {

    /**
     * Opens a session for the token, which the client does not look into, and returns the id of the
     * user the token names. Messages waiting for that user may be handed to {@code client} from here
     * on (the client processes them after the connect has finished).
     */
    String connect(String appKey, String token, RongIMClient client) throws Failure;

    /** Ends the session of this user; nothing more is delivered for it. */
    void disconnect(String userId);

    /**
     * Uploads a media file of an outgoing message and returns the address the receiver can fetch it
     * from, reporting progress 0..100.
     */
    Uri upload(String userId, Message message, Uri local, Progress progress) throws Failure;

    /** Hands an outgoing message (stored, with uId and sentTime) to its receiver. */
    void send(String userId, Message message) throws Failure;

    /** Hands an expansion update of a message (by its uId) to the other side of its conversation. */
    void sendExpansion(String userId, Message message, Map<String, String> update) throws Failure;

    /** The user has read the conversation's received messages sent up to the timestamp (for a server that keeps read state). */
    default void markRead(String userId, Conversation.ConversationType type, String targetId, long timestamp)
            throws Failure {
    }

    /** The app put these messages in the user's local store (for a server that keeps the local history). */
    default void insert(String userId, java.util.List<Message> messages) throws Failure {
    }

    /** The user deleted these messages (by uId) (for a server that keeps history). */
    default void delete(String userId, Collection<String> uIds) throws Failure {
    }

    interface Progress {
        void onProgress(int percent);
    }

    /** A failed transport call, with the error the client reports to its caller. */
    class Failure extends Exception {
        private final RongIMClient.ErrorCode code;

        public Failure(RongIMClient.ErrorCode code, String message) {
            super(message);
            this.code = code;
        }

        public RongIMClient.ErrorCode getCode() {
            return code;
        }
    }
}
