// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.HQVoiceMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;

/**
 * IM client. It keeps a local store (messages, conversations, unread state) per user in memory, the
 * messages' local state also in the app's files, and
 * leaves the network to a {@link RongTransport} (default {@link InMemoryTransport}; with the setting
 * app.im.url, a {@link WebSocketTransport} to that address). Every call runs
 * in order on one worker thread, and callbacks and listeners are called on that thread, but for
 * connect's callbacks and the connection status listener, which are called later on the main
 * thread, as the SDK does. A connection the network lost is connected again by itself (after 1, 2,
 * 4... up to 32 seconds), reporting each state, until a connect, disconnect or logout.
 *
 * <p>Hooks for a transport: {@link #deliverMessage}, {@link #deliverExpansion}, {@link #deliverRecall},
 * {@link #notifyConnectionStatus}; {@link #setTransport} installs one, {@link #awaitIdle} waits for the
 * worker to run everything queued so far.
 */
public class RongIMClient {

    private static final String TAG = "RongIMClient";
    private static final RongIMClient INSTANCE = new RongIMClient();

    private static volatile Context appContext;
    private static volatile String appKey;
    private static volatile ConnectionStatusListener connectionStatusListener;
    private static volatile OnReceiveMessageWrapperListener receiveMessageListener;
    private static volatile OnRecallMessageListener recallMessageListener;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "RongIMClient");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread workerThread;
    private final Map<String, LocalStore> stores = new HashMap<>();
    private RongTransport transport = new InMemoryTransport();
    /** Store of the user of the last connect; open until logout, also while disconnected. */
    private volatile LocalStore db;
    /** Id of the connected user, null while not connected. */
    private volatile String connectedUserId;
    /** Token of the last connect, kept for connecting again; null after disconnect or logout. */
    private volatile String token;
    /** Set while connecting again: the history handed over brings the messages missed meanwhile. */
    private volatile boolean reconnecting;
    private volatile ConnectionStatusListener.ConnectionStatus status =
            ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private volatile MessageExpansionListener expansionListener;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    // ---- errors and statuses ----

    public enum ErrorCode {
        UNKNOWN(-1, "unknown error"),
        NOT_CONNECTED(30001, "not connected"),
        RC_NET_UNAVAILABLE(30002, "network unavailable"),
        RC_CONN_TOKEN_INCORRECT(31004, "token incorrect"),
        RC_CONNECT_TIMEOUT(31010, "connect timeout"),
        PARAMETER_ERROR(33003, "parameter error"),
        MESSAGE_NOT_FOUND(33004, "message not found");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        /** The code with this value, UNKNOWN for any other value. */
        public static ErrorCode valueOf(int value) {
            for (ErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return UNKNOWN;
        }
    }

    /** Why a connect failed; values are shared with {@link ErrorCode}. */
    public enum ConnectionErrorCode {
        UNKNOWN(ErrorCode.UNKNOWN),
        RC_NET_UNAVAILABLE(ErrorCode.RC_NET_UNAVAILABLE),
        RC_CONN_TOKEN_INCORRECT(ErrorCode.RC_CONN_TOKEN_INCORRECT),
        RC_CONNECT_TIMEOUT(ErrorCode.RC_CONNECT_TIMEOUT);

        private final ErrorCode code;

        ConnectionErrorCode(ErrorCode code) {
            this.code = code;
        }

        public int getValue() {
            return code.getValue();
        }

        public static ConnectionErrorCode valueOf(ErrorCode code) {
            for (ConnectionErrorCode c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return UNKNOWN;
        }
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS,
        DATABASE_OPEN_ERROR
    }

    // ---- callbacks and listeners ----

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback {
        /** The local store of the user has been opened (before onSuccess). */
        public abstract void onDatabaseOpened(DatabaseOpenStatus status);

        /** Connected as the user the token names. */
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);
    }

    public abstract static class SendImageMessageCallback implements IRongCallback.ISendMediaMessageCallback {
        @Override
        public void onCanceled(Message message) {
        }
    }

    public abstract static class OnReceiveMessageWrapperListener {
        /**
         * @param left    messages still waiting behind this one in the same batch
         * @param offline whether it was waiting for this user while not connected
         */
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    public interface OnRecallMessageListener {
        boolean onMessageRecalled(Message message, RecallNotificationMessage notification);
    }

    /** Expansion changes made by the other side of a conversation. */
    public interface MessageExpansionListener {
        void onMessageExpansionUpdate(Map<String, String> update, Message message);

        void onMessageExpansionRemove(List<String> keys, Message message);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            NETWORK_UNAVAILABLE(-1, "network unavailable"),
            CONNECTED(0, "connected"),
            CONNECTING(1, "connecting"),
            UNCONNECTED(2, "disconnected"),
            KICKED_OFFLINE_BY_OTHER_CLIENT(3, "logged in on another device"),
            TOKEN_INCORRECT(4, "token incorrect"),
            CONN_USER_BLOCKED(6, "user blocked"),
            SIGN_OUT(12, "signed out"),
            SUSPEND(13, "connection suspended"),
            TIMEOUT(14, "connect timeout");

            private final int value;
            private final String message;

            ConnectionStatus(int value, String message) {
                this.value = value;
                this.message = message;
            }

            public int getValue() {
                return value;
            }

            public String getMessage() {
                return message;
            }
        }

        void onChanged(ConnectionStatus status);
    }

    // ---- setup and connection ----

    public static void init(Context context, String key) {
        appContext = context == null ? null : context.getApplicationContext();
        appKey = key;
        String url = System.getProperty("app.im.url");
        if (url != null && !url.isEmpty()) {
            setTransport(new WebSocketTransport(url));
        }
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        receiveMessageListener = listener;
    }

    public static void setOnRecallMessageListener(OnRecallMessageListener listener) {
        recallMessageListener = listener;
    }

    public void setMessageExpansionListener(MessageExpansionListener listener) {
        expansionListener = listener;
    }

    /**
     * Replaces the transport. The current session ends and the local stores are dropped, as they
     * belong to the old transport's messages.
     */
    public static void setTransport(final RongTransport newTransport) {
        INSTANCE.run(() -> {
            INSTANCE.closeSession(null);
            INSTANCE.db = null;
            INSTANCE.stores.clear();
            INSTANCE.transport = newTransport;
        });
    }

    public RongTransport getTransport() {
        return transport;
    }

    /** The connected user, or null. */
    public String getCurrentUserId() {
        return connectedUserId;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /**
     * Connects with the token; the transport names the user. A connect that took longer than
     * timeLimit seconds (when above 0) fails with RC_CONNECT_TIMEOUT.
     */
    public static void connect(final String token, final int timeLimit, final ConnectCallback callback) {
        final RongIMClient client = INSTANCE;
        client.run(() -> {
            client.closeSession(null);
            client.token = null;
            client.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
            long start = System.currentTimeMillis();
            String userId;
            try {
                userId = client.transport.connect(appKey, token, client);
            } catch (RongTransport.Failure failure) {
                ConnectionErrorCode code = ConnectionErrorCode.valueOf(failure.getCode());
                client.setStatus(code == ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT
                        ? ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT
                        : ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                if (callback != null) onMain(() -> callback.onError(code));
                return;
            }
            // The limit is checked only once the transport has answered, so a connect that hangs
            // never fails here; the SDK reports RC_CONNECT_TIMEOUT as soon as the limit has
            // passed.
            if (timeLimit > 0 && System.currentTimeMillis() - start > timeLimit * 1000L) {
                client.transport.disconnect(userId);
                client.setStatus(ConnectionStatusListener.ConnectionStatus.TIMEOUT);
                if (callback != null) onMain(() -> callback.onError(ConnectionErrorCode.RC_CONNECT_TIMEOUT));
                return;
            }
            LocalStore store = client.stores.get(userId);
            if (store == null) {
                store = new LocalStore(userId, appContext == null ? null
                        : new java.io.File(appContext.getFilesDir(), appKey + "/" + userId + "/storage.json"));
                client.stores.put(userId, store);
            }
            client.db = store;
            client.connectedUserId = userId;
            client.token = token;
            client.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
            // the status listener hears of it after the caller has had the answer (and what that posted)
            onMain(() -> {
                if (callback != null) callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
                if (callback != null) callback.onSuccess(userId);
                client.report(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            });
        });
    }

    /** Connects again with the last connect's token after the network lost the connection. */
    private void reconnect(final String lastToken, final int tries) {
        if (lastToken == null || !lastToken.equals(token) || connectedUserId != null) {
            return; // connected, disconnected or logged out meanwhile
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        try {
            reconnecting = true;
            connectedUserId = transport.connect(appKey, lastToken, this);
            setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        } catch (RongTransport.Failure failure) {
            if (failure.getCode() == ErrorCode.RC_CONN_TOKEN_INCORRECT) {
                token = null;
                setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            } else {
                setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                reconnectLater(lastToken, tries + 1);
            }
        } finally {
            reconnecting = false;
        }
    }

    private void reconnectLater(String lastToken, int tries) {
        worker.schedule(() -> run(() -> reconnect(lastToken, tries)), Math.min(32, 1L << tries), TimeUnit.SECONDS);
    }

    private static void onMain(Runnable r) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
    }

    /** Ends the connection; the local store stays readable until logout. */
    public void disconnect() {
        run(() -> {
            token = null;
            closeSession(ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
        });
    }

    /** Ends the connection and closes the local store. */
    public void logout() {
        run(() -> {
            token = null;
            closeSession(null);
            db = null;
            setStatus(ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
        });
    }

    private void closeSession(ConnectionStatusListener.ConnectionStatus newStatus) {
        String userId = connectedUserId;
        if (userId != null) {
            connectedUserId = null;
            transport.disconnect(userId);
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        report(newStatus);
    }

    private void report(ConnectionStatusListener.ConnectionStatus newStatus) {
        ConnectionStatusListener listener = connectionStatusListener;
        if (listener != null) {
            onMain(() -> listener.onChanged(newStatus));
        }
    }

    // ---- sending ----

    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData are ignored here; the SDK uses them for the push notification
        // an offline recipient gets.
        run(() -> send(message, callback, null));
    }

    /** Uploads the image's local file (its address becomes the remote uri), then sends. */
    public void sendImageMessage(final Message message, String pushContent, String pushData,
                                 final SendImageMessageCallback callback) {
        // pushContent and pushData are ignored here too, unlike the SDK.
        run(() -> send(message, callback, callback));
    }

    /** Uploads the media file (image local uri, voice local path), then sends. */
    public void sendMediaMessage(final Message message, String pushContent, String pushData,
                                 final IRongCallback.ISendMediaMessageCallback callback) {
        // pushContent and pushData are ignored here too, unlike the SDK.
        run(() -> send(message, callback, callback));
    }

    private void send(final Message message, IRongCallback.ISendMessageCallback callback,
                      final IRongCallback.ISendMediaMessageCallback media) {
        LocalStore store = db;
        if (store == null || message == null || message.getContent() == null) {
            if (message != null) message.setSentStatus(Message.SentStatus.FAILED);
            if (callback != null) callback.onError(message, store == null ? ErrorCode.NOT_CONNECTED : ErrorCode.PARAMETER_ERROR);
            return;
        }
        message.setSenderUserId(store.userId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentStatus(Message.SentStatus.SENDING);
        store.add(message);
        if (callback != null) callback.onAttached(message);
        try {
            String userId = connectedUserId;
            if (userId == null) {
                throw new RongTransport.Failure(ErrorCode.NOT_CONNECTED, "not connected");
            }
            if (media != null) {
                upload(userId, message, media);
            }
            transport.send(userId, message);
            message.setSentStatus(Message.SentStatus.SENT);
            store.keep(message);
            if (callback != null) callback.onSuccess(message);
        } catch (RongTransport.Failure failure) {
            Log.w(TAG, "send failed: " + failure.getMessage());
            message.setSentStatus(Message.SentStatus.FAILED);
            store.keep(message);
            if (callback != null) callback.onError(message, failure.getCode());
        }
    }

    private void upload(String userId, final Message message,
                        final IRongCallback.ISendMediaMessageCallback media) throws RongTransport.Failure {
        MessageContent content = message.getContent();
        // progress is reported on the main thread, as the SDK does (the app updates LiveData from it)
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        RongTransport.Progress progress = percent -> main.post(() -> media.onProgress(message, percent));
        if (content instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) content;
            if (image.getRemoteUri() == null) {
                if (image.getLocalUri() == null) {
                    throw new RongTransport.Failure(ErrorCode.PARAMETER_ERROR, "image without file");
                }
                image.setRemoteUri(transport.upload(userId, message, image.getLocalUri(), progress));
            }
        } else if (content instanceof HQVoiceMessage) {
            HQVoiceMessage voice = (HQVoiceMessage) content;
            if (voice.getFileUrl() == null) {
                if (voice.getLocalPath() == null) {
                    throw new RongTransport.Failure(ErrorCode.PARAMETER_ERROR, "voice without file");
                }
                Uri remote = transport.upload(userId, message, voice.getLocalPath(), progress);
                voice.setFileUrl(remote);
            }
        }
    }

    /**
     * Stores messages as they are (direction, status, times), e.g. history brought over from another
     * IM, without sending them or telling listeners.
     */
    public void batchInsertMessage(final List<Message> messages, final ResultCallback<Boolean> callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
                return;
            }
            for (Message message : messages) {
                store.add(message);
                store.keep(message);
            }
            try {
                // Unlike the SDK, whose batch insertion only writes the local database, the
                // messages are also handed to the transport.
                transport.insert(store.userId, messages);
            } catch (RongTransport.Failure failure) {
                Log.w(TAG, "insertion not kept: " + failure.getMessage());
            }
            if (callback != null) callback.onSuccess(true);
        });
    }

    // ---- local store ----

    /**
     * Up to count messages older than the message with local id oldestMessageId (-1: the newest),
     * oldest first.
     */
    public void getHistoryMessages(final Conversation.ConversationType type, final String targetId,
                                   final int oldestMessageId, final int count,
                                   final ResultCallback<List<Message>> callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                callback.onSuccess(store.history(type, targetId, oldestMessageId, count));
            }
        });
    }

    /**
     * One page of conversations, newest first: those whose last message is older than timeStamp
     * (0: from the newest), at most count.
     */
    public void getConversationListByPage(final ResultCallback<List<Conversation>> callback,
                                          final long timeStamp, final int count,
                                          final Conversation.ConversationType... types) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                callback.onSuccess(store.conversations(timeStamp, count, types));
            }
        });
    }

    /** The conversation, or null when it is not on the list. */
    public void getConversation(final Conversation.ConversationType type, final String targetId,
                                final ResultCallback<Conversation> callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                callback.onSuccess(store.conversation(type, targetId));
            }
        });
    }

    public void getUnreadCount(final Conversation.ConversationType type, final String targetId,
                               final ResultCallback<Integer> callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                callback.onSuccess(store.unreadCount(type, targetId));
            }
        });
    }

    /** Marks the conversation's received messages sent up to timestamp as read. */
    public void clearMessagesUnreadStatus(final Conversation.ConversationType type, final String targetId,
                                          final long timestamp, final OperationCallback callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                store.clearUnread(type, targetId, timestamp);
                if (connectedUserId != null) {
                    try {
                        // Unlike the SDK, where this call only clears the local unread state, the
                        // read mark is also sent through the transport.
                        transport.markRead(connectedUserId, type, targetId, timestamp);
                    } catch (RongTransport.Failure failure) {
                        Log.w(TAG, "read state not sent: " + failure.getMessage());
                    }
                }
                if (callback != null) callback.onSuccess();
            }
        });
    }

    /** Takes the conversation off the list (true when it was on it); its messages stay. */
    public void removeConversation(final Conversation.ConversationType type, final String targetId,
                                   final ResultCallback<Boolean> callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                boolean removed = store.removeConversation(type, targetId);
                if (callback != null) callback.onSuccess(removed);
            }
        });
    }

    /** Deletes messages by local id; true when any was found. */
    public void deleteMessages(final int[] messageIds, final ResultCallback<Boolean> callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                List<String> uIds = new java.util.ArrayList<>();
                for (int id : messageIds) {
                    if (store.byId(id) != null) uIds.add(store.byId(id).getUId());
                }
                boolean deleted = store.delete(messageIds);
                // Unlike the SDK, which deletes these messages only locally, the transport is told
                // of the deletion too.
                forget(uIds);
                if (callback != null) callback.onSuccess(deleted);
            }
        });
    }

    /** Deletes every message of the conversation. */
    public void deleteMessages(final Conversation.ConversationType type, final String targetId,
                               final ResultCallback<Boolean> callback) {
        run(() -> {
            LocalStore store = db;
            if (store == null) {
                if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                List<String> uIds = new java.util.ArrayList<>();
                for (Message m : store.history(type, targetId, 0, Integer.MAX_VALUE)) {
                    uIds.add(m.getUId());
                }
                store.deleteAll(type, targetId);
                // The transport is told of this deletion as well, unlike the SDK, which deletes
                // only locally.
                forget(uIds);
                if (callback != null) callback.onSuccess(true);
            }
        });
    }

    /** Sets the local extra of a stored message. */
    public void setMessageExtra(final int messageId, final String extra, final ResultCallback<Boolean> callback) {
        run(() -> {
            LocalStore store = db;
            Message message = store == null ? null : store.byId(messageId);
            if (message == null) {
                if (callback != null) callback.onError(store == null ? ErrorCode.NOT_CONNECTED : ErrorCode.MESSAGE_NOT_FOUND);
            } else {
                message.setExtra(extra);
                store.keep(message);
                if (callback != null) callback.onSuccess(true);
            }
        });
    }

    /**
     * Merges the pairs into the expansion of the stored message with this uId and sends them to the
     * other side of its conversation. The message must allow expansion.
     */
    public void updateMessageExpansion(final Map<String, String> update, final String uId,
                                       final OperationCallback callback) {
        run(() -> {
            LocalStore store = db;
            String userId = connectedUserId;
            Message message = store == null ? null : store.byUid(uId);
            if (store == null || userId == null || message == null || !message.isCanIncludeExpansion()) {
                if (callback != null) {
                    callback.onError(store == null || userId == null ? ErrorCode.NOT_CONNECTED
                            : message == null ? ErrorCode.MESSAGE_NOT_FOUND : ErrorCode.PARAMETER_ERROR);
                }
                return;
            }
            // No limit on the number or size of keys and values is checked here, unlike the SDK,
            // which rejects expansions past its limits.
            mergeExpansion(message, update);
            try {
                transport.sendExpansion(userId, message, new HashMap<>(update));
                if (callback != null) callback.onSuccess();
            } catch (RongTransport.Failure failure) {
                if (callback != null) callback.onError(failure.getCode());
            }
        });
    }

    /** Tells the transport about deleted messages (a server that keeps history no longer hands them over). */
    private void forget(List<String> uIds) {
        if (connectedUserId != null && !uIds.isEmpty()) {
            try {
                transport.delete(connectedUserId, uIds);
            } catch (RongTransport.Failure failure) {
                Log.w(TAG, "deletion not sent: " + failure.getMessage());
            }
        }
    }

    private static void mergeExpansion(Message message, Map<String, String> update) {
        Map<String, String> expansion = message.getExpansion() == null
                ? new HashMap<>() : message.getExpansion();
        expansion.putAll(update);
        message.setExpansion(expansion);
    }

    // ---- incoming traffic (called by the transport) ----

    /**
     * A message for the connected user, as its sender sent it (targetId the addressee). It is stored
     * (a second copy with a known uId is ignored) and given to the receive listener. For a private
     * conversation the target becomes the sender; a message the user sent from elsewhere stays SEND.
     */
    public void deliverMessage(final Message message, final int left, final boolean offline) {
        run(() -> {
            message.setReceivedStatus(new Message.ReceivedStatus(0));
            message.setReceivedTime(System.currentTimeMillis());
            if (!receive(message)) {
                return;
            }
            OnReceiveMessageWrapperListener listener = receiveMessageListener;
            if (listener != null) {
                // hasPackage is always false here; in the SDK it is true while further offline
                // packages are still to come.
                listener.onReceived(message, left, false, offline);
            }
        });
    }

    /**
     * Messages of the user's conversations kept by the server (e.g. handed over at connect), stored as
     * received ones are, with their read flags, without telling listeners.
     */
    public void deliverHistory(final List<Message> messages) {
        final boolean missed = reconnecting;
        run(() -> {
            OnReceiveMessageWrapperListener listener = receiveMessageListener;
            for (Message message : messages) {
                message.setReceivedTime(message.getSentTime());
                // after connecting again, what came meanwhile is received as offline messages
                if (receive(message) && missed && listener != null
                        && message.getMessageDirection() == Message.MessageDirection.RECEIVE && !message.getReceivedStatus().isRead()) {
                    listener.onReceived(message, 0, false, true);
                }
            }
        });
    }

    /** Stores a message that came in (false when it is known already or nobody is connected). */
    private boolean receive(Message message) {
        LocalStore store = db;
        if (connectedUserId == null || store == null || store.byUid(message.getUId()) != null) {
            return false;
        }
        boolean own = store.userId.equals(message.getSenderUserId());
        message.setSentStatus(Message.SentStatus.SENT);
        if (own) {
            message.setMessageDirection(Message.MessageDirection.SEND);
        } else {
            message.setMessageDirection(Message.MessageDirection.RECEIVE);
            if (message.getConversationType() == null
                    || message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                message.setTargetId(message.getSenderUserId());
            }
        }
        message.setMessageId(0);
        store.add(message);
        return true;
    }

    /** The other side changed the expansion of the message with this uId. */
    public void deliverExpansion(final String uId, final Map<String, String> update) {
        run(() -> {
            LocalStore store = db;
            Message message = store == null || connectedUserId == null ? null : store.byUid(uId);
            if (message == null) {
                return;
            }
            mergeExpansion(message, update);
            MessageExpansionListener listener = expansionListener;
            if (listener != null) {
                listener.onMessageExpansionUpdate(update, message);
            }
        });
    }

    /** The sender recalled the message with this uId: its content becomes a recall notification. */
    public void deliverRecall(final String uId, final String operatorId, final long recallTime) {
        run(() -> {
            LocalStore store = db;
            Message message = store == null || connectedUserId == null ? null : store.byUid(uId);
            if (message == null) {
                return;
            }
            RecallNotificationMessage notification = new RecallNotificationMessage(operatorId, recallTime,
                    RongWire.typeOf(message.getContent()));
            message.setContent(notification);
            OnRecallMessageListener listener = recallMessageListener;
            if (listener != null) {
                listener.onMessageRecalled(message, notification);
            }
        });
    }

    /**
     * The transport's view of the connection changed; a lost session ends unless it is
     * CONNECTED/CONNECTING, and one the network lost is connected again.
     */
    public void notifyConnectionStatus(final ConnectionStatusListener.ConnectionStatus newStatus) {
        run(() -> {
            if (newStatus != ConnectionStatusListener.ConnectionStatus.CONNECTED
                    && newStatus != ConnectionStatusListener.ConnectionStatus.CONNECTING) {
                connectedUserId = null;
            }
            setStatus(newStatus);
            if (newStatus == ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
                reconnectLater(token, 0);
            }
        });
    }

    // ---- worker ----

    /** Waits until everything queued on the worker so far has run; false on timeout. */
    public boolean awaitIdle(long timeoutMillis) {
        if (Thread.currentThread() == workerThread) {
            return true;
        }
        CountDownLatch latch = new CountDownLatch(1);
        worker.execute(latch::countDown);
        try {
            return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void run(final Runnable task) {
        worker.execute(() -> {
            workerThread = Thread.currentThread();
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "task failed", e);
            }
        });
    }

    /** Context given to init, for transports that need one. */
    public static Context getContext() {
        return appContext;
    }

    /** App key given to init. */
    public static String getAppKey() {
        return appKey;
    }
}
