// Stand-in for the native core of Hyphenate's IM SDK (its native library has no build for this host),
// written from the SDK's JNI signatures and the app's calls; not the SDK's own source.
package shadows;

import android.net.Uri;

import com.hyphenate.chat.adapter.EMABase;
import com.hyphenate.chat.adapter.EMACallback;
import com.hyphenate.chat.adapter.EMAChatClient;
import com.hyphenate.chat.adapter.EMAChatConfig;
import com.hyphenate.chat.adapter.EMAChatManager;
import com.hyphenate.chat.adapter.EMAChatManagerListener;
import com.hyphenate.chat.adapter.EMAConnectionListener;
import com.hyphenate.chat.adapter.EMAConversation;
import com.hyphenate.chat.adapter.EMAError;
import com.hyphenate.chat.adapter.message.EMAFileMessageBody;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMAMessage;
import com.hyphenate.chat.adapter.message.EMAMessageBody;
import com.hyphenate.chat.adapter.message.EMATextMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import io.rong.imlib.RongTransport;
import io.rong.imlib.WebSocketTransport;

/**
 * Stand-in for the native core of Hyphenate's IM SDK (io.hyphenate:hyphenate-chat 3.9.2 is served
 * and kept; its native library has no build for this host), as Robolectric shadows of the SDK's JNI
 * classes (com.hyphenate.chat.adapter.*, listed in robolectric.properties). The SDK's Java layer runs
 * as it is on top. Only the natives the app's Ease layer reaches are here: log-in and log-out, one
 * user's conversations and messages (text, image, voice, attributes, read state), sending, read
 * acks and importing. The server is the backend's IM relay (setting app.im.url, ops ease_*): it
 * checks the log-in, relays messages and keeps the user's history (with what was read, deleted or
 * imported on the device), which it hands over at log-in as the SDK's local database would have it.
 */
public final class EaseNative {

    private static final int ERROR_SERVER_NOT_REACHABLE = 300;

    private static String user;
    private static Server server;
    /** The logged-in user's conversations by id, messages oldest first. */
    private static final Map<String, List<EMAMessage>> conversations = new LinkedHashMap<>();
    private static final List<EMAChatManagerListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<EMAConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /** Server calls run in order, off the caller's thread, as the SDK's own network thread does. */
    private static ExecutorService worker = Executors.newSingleThreadExecutor();

    private EaseNative() {
    }

    private static <T extends Base> T shadow(Object real) {
        return Shadow.extract(real);
    }

    private static synchronized List<EMAMessage> conversation(String id, boolean create) {
        List<EMAMessage> list = conversations.get(id);
        if (list == null && create) {
            list = new ArrayList<>();
            conversations.put(id, list);
        }
        return list;
    }

    private static synchronized void store(EMAMessage message) {
        Message m = shadow(message);
        List<EMAMessage> list = conversation(m.str("conversationId"), true);
        for (EMAMessage old : list) {
            if (m.str("msgId").equals(((Message) shadow(old)).str("msgId"))) return;
        }
        int at = list.size();
        while (at > 0 && ((Message) shadow(list.get(at - 1))).time() > m.time()) at--;
        list.add(at, message);
    }

    private static synchronized EMAMessage find(String msgId) {
        for (List<EMAMessage> list : conversations.values()) {
            for (EMAMessage message : list) {
                if (((Message) shadow(message)).str("msgId").equals(msgId)) return message;
            }
        }
        return null;
    }

    private static EMAConversation conversationObject(String id) {
        EMAConversation c = new EMAConversation();
        ((Base) shadow(c)).s.put("id", id);
        return c;
    }

    private static void tellServer(String op, Object... pairs) {
        Server s = server;
        if (s == null) return;
        worker.execute(() -> {
            try {
                s.request(op, pairs);
            } catch (RongTransport.Failure e) {
                android.util.Log.w("EaseNative", op + " failed: " + e.getMessage());
            }
        });
    }

    // ---- the wire form of the relay: {msgId, from, to, time, content, attrs} ----

    private static JSONObject encode(EMAMessage message) throws JSONException {
        Message m = shadow(message);
        JSONObject content = new JSONObject();
        EMAMessageBody body = m.bodies.isEmpty() ? null : m.bodies.get(0);
        Base b = body == null ? null : shadow(body);
        if (body instanceof EMATextMessageBody) {
            content.put("type", "text").put("content", b.str("text"));
        } else if (body instanceof EMAImageMessageBody) {
            String remote = b.str("remotePath");
            content.put("type", "image").put("remoteUri", remote)
                    .put("thumUri", b.s.containsKey("thumbnailRemotePath") ? b.str("thumbnailRemotePath") : remote);
        } else if (body instanceof EMAVoiceMessageBody) {
            content.put("type", "hqvoice").put("fileUrl", b.str("remotePath")).put("duration", b.s.get("duration"));
        }
        // the sender's local file, which the SDK's database keeps with the message
        if (body instanceof EMAFileMessageBody) content.put("localUri", b.str("localPath"));
        JSONObject attrs = new JSONObject();
        for (Map.Entry<String, Object> e : m.attrs.entrySet()) attrs.put(e.getKey(), e.getValue());
        return new JSONObject().put("msgId", m.str("msgId")).put("from", m.str("from")).put("to", m.str("to"))
                .put("time", m.time()).put("content", content).put("attrs", attrs);
    }

    private static EMAMessage decode(JSONObject wire, boolean read) throws JSONException {
        JSONObject content = wire.getJSONObject("content");
        String type = content.optString("type");
        EMAMessageBody body;
        if (type.equals("image")) {
            EMAImageMessageBody image = new EMAImageMessageBody("", "");
            image.setRemotePath(content.optString("remoteUri"));
            image.setThumbnailRemotePath(content.optString("thumUri", content.optString("remoteUri")));
            body = image;
        } else if (type.equals("hqvoice")) {
            EMAVoiceMessageBody voice = new EMAVoiceMessageBody("", content.optInt("duration"));
            voice.setRemotePath(content.optString("fileUrl"));
            body = voice;
        } else {
            body = new EMATextMessageBody(content.optString("content"));
        }
        String from = wire.getString("from");
        String to = wire.getString("to");
        boolean received = to.equals(user);
        if (!received && body instanceof EMAFileMessageBody) ((EMAFileMessageBody) body).setLocalPath(content.optString("localUri"));
        EMAMessage message = received ? EMAMessage.createReceiveMessage(from, to, body, 0)
                : EMAMessage.createSendMessage(from, to, body, 0);
        Message m = shadow(message);
        m.s.put("msgId", wire.getString("msgId"));
        m.s.put("timestamp", wire.getLong("time"));
        m.s.put("status", 2);
        m.s.put("read", !received || read);
        m.s.put("acked", !received && read);
        JSONObject attrs = wire.optJSONObject("attrs");
        if (attrs != null) {
            for (Iterator<String> it = attrs.keys(); it.hasNext(); ) {
                String key = it.next();
                m.attrs.put(key, attrs.get(key));
            }
        }
        return message;
    }

    /** The relay connection of the logged-in user. */
    private static final class Server extends WebSocketTransport {
        Server(String url) {
            super(url);
        }

        @Override
        protected JSONObject request(String op, Object... pairs) throws RongTransport.Failure {
            return super.request(op, pairs);
        }

        @Override
        protected void onFrame(String op, JSONObject frame) throws JSONException {
            if (op.equals("ease_message")) {
                EMAMessage message = decode(frame.getJSONObject("message"), false);
                store(message);
                for (EMAChatManagerListener l : listeners) {
                    l.onReceiveMessages(new ArrayList<>(Collections.singletonList(message)));
                }
            } else if (op.equals("ease_read")) {
                EMAMessage message = find(frame.getString("msgId"));
                if (message == null) return;
                ((Base) shadow(message)).s.put("acked", true);
                for (EMAChatManagerListener l : listeners) {
                    l.onReceiveHasReadAcks(new ArrayList<>(Collections.singletonList(message)));
                }
            }
        }
    }

    // ---- shadows ----

    /** State of one native object, shared by the Java objects that copy it. */
    @Implements(value = EMABase.class, isInAndroidSdk = false)
    public static class Base {
        Map<String, Object> s = new HashMap<>();

        String str(String key) {
            Object v = s.get(key);
            return v == null ? null : String.valueOf(v);
        }

        int num(String key) {
            Object v = s.get(key);
            return v == null ? 0 : ((Number) v).intValue();
        }

        boolean flag(String key) {
            return Boolean.TRUE.equals(s.get(key));
        }

        void copy(Object other) {
            s = ((Base) shadow(other)).s;
        }

        @Implementation
        protected int _hashCode() {
            return System.identityHashCode(s);
        }

        @Implementation
        protected boolean _equals(EMABase other) {
            return other != null && ((Base) shadow(other)).s == s;
        }
    }

    @Implements(value = EMAError.class, isInAndroidSdk = false)
    public static class ErrorInfo extends Base {
        @Implementation
        protected int nativeErrCode() {
            return num("code");
        }

        @Implementation
        protected String nativeErrMsg() {
            return str("message");
        }
    }

    @Implements(value = EMAChatConfig.class, isInAndroidSdk = false)
    public static class ChatConfig extends Base {
        @Implementation
        protected void nativeInit(String resourcePath, String workPath, String appKey) {
            // Keeps only the app key. The SDK's core uses resourcePath and workPath for its files
            // and local database, but this stub ignores both and writes nothing to disk.
            s.put("appKey", appKey);
        }

        @Implementation
        protected void nativesetAppKey(String key) {
            s.put("appKey", key);
        }

        @Implementation
        protected String nativegetAppKey() {
            return str("appKey");
        }

        /** Messages made on this device (another SDK's history): kept, and handed to the server as such. */
        @Implementation
        protected void nativeImportMessages(List<EMAMessage> messages) throws JSONException {
            JSONArray wire = new JSONArray();
            for (EMAMessage message : messages) {
                store(message);
                wire.put(encode(message));
            }
            tellServer("ease_import", "messages", wire);
        }
    }

    @Implements(value = EMAChatClient.class, isInAndroidSdk = false)
    public static class ChatClient extends Base {
        @Resetter
        public static synchronized void reset() {
            user = null;
            server = null;
            conversations.clear();
            listeners.clear();
            connectionListeners.clear();
            worker.shutdownNow();
            worker = Executors.newSingleThreadExecutor();
        }

        @Implementation
        protected static long native_create(EMAChatConfig config) {
            // Returns the fixed handle 1, where the SDK's core creates a native client and returns
            // its own handle. Every client here shares the static state of EaseNative instead.
            return 1;
        }

        @Implementation
        protected void native_login(String name, String password, boolean autoLogin, boolean token, EMAError error) {
            Base e = shadow(error);
            // Log-in reaches the IM relay named by the app.im.url system property, not the SDK's
            // own servers. Without that property, log-in fails at once with
            // ERROR_SERVER_NOT_REACHABLE and no network call is made.
            String url = System.getProperty("app.im.url");
            if (url == null) {
                e.s.put("code", ERROR_SERVER_NOT_REACHABLE);
                e.s.put("message", "no IM server (app.im.url)");
                return;
            }
            Server s = new Server(url);
            try {
                JSONObject reply = s.request("ease_connect", "user", name, "password", password);
                JSONArray history = reply.getJSONArray("history");
                synchronized (EaseNative.class) {
                    user = name;
                    server = s;
                    conversations.clear();
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject item = history.getJSONObject(i);
                        store(decode(item.getJSONObject("message"), item.optBoolean("read")));
                    }
                }
            } catch (RongTransport.Failure f) {
                s.disconnect(name);
                int code = f.getCode().getValue();
                e.s.put("code", code == 202 ? 202 : ERROR_SERVER_NOT_REACHABLE);
                e.s.put("message", f.getMessage());
                return;
            } catch (JSONException x) {
                e.s.put("code", ERROR_SERVER_NOT_REACHABLE);
                e.s.put("message", x.getMessage());
                return;
            }
            for (EMAConnectionListener l : connectionListeners) l.onConnected();
        }

        @Implementation
        protected void native_logout() {
            Server s;
            String name;
            synchronized (EaseNative.class) {
                s = server;
                name = user;
                server = null;
                user = null;
                conversations.clear();
            }
            if (s != null) s.disconnect(name);
        }

        @Implementation
        protected boolean native_isLoggedIn() {
            return user != null;
        }

        @Implementation
        protected boolean native_isConnected() {
            // True from a successful log-in until logout or reset, because only those clear
            // server. Unlike the SDK, the state of the connection itself is never checked.
            return server != null;
        }

        @Implementation
        protected boolean native_isLogout() {
            return user == null;
        }

        @Implementation
        protected void native_addConnectionListener(EMAConnectionListener listener) {
            connectionListeners.add(listener);
        }

        @Implementation
        protected void native_removeConnectionListener(EMAConnectionListener listener) {
            connectionListeners.remove(listener);
        }
    }

    @Implements(value = EMAChatManager.class, isInAndroidSdk = false)
    public static class ChatManager extends Base {
        @Implementation
        protected void nativeAddListener(EMAChatManagerListener listener) {
            listeners.add(listener);
        }

        @Implementation
        protected void nativeRemoveListener(EMAChatManagerListener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected void nativeClearListeners() {
            listeners.clear();
        }

        /** Stores the message and sends it (media uploaded first); the message's callback hears the result. */
        @Implementation
        protected void nativeSendMessage(EMAMessage message) {
            Message m = shadow(message);
            m.s.put("status", 1);
            store(message);
            Server s = server;
            worker.execute(() -> {
                EMACallback callback = (EMACallback) m.s.get("callback");
                try {
                    if (s == null) throw new RongTransport.Failure(null, "not logged in");
                    for (EMAMessageBody body : m.bodies) {
                        Base b = shadow(body);
                        String local = b.str("localPath");
                        if (body instanceof EMAFileMessageBody && b.str("remotePath") == null && local != null) {
                            Uri uri = Uri.parse(local);
                            String path = uri.getScheme() == null ? local : uri.getPath();
                            // Media goes through the relay's upload, not the SDK's file server.
                            // The resulting URL becomes remotePath, so a body that already has a
                            // remotePath is not uploaded again.
                            b.s.put("remotePath", s.upload(user, null, Uri.fromFile(new File(path)), p -> { }).toString());
                        }
                    }
                    s.request("ease_send", "message", encode(message));
                    m.s.put("status", 2);
                    if (callback != null) callback.onSuccess();
                } catch (RongTransport.Failure | JSONException e) {
                    m.s.put("status", 3);
                    // Every failure reaches the callback as ERROR_SERVER_NOT_REACHABLE, including
                    // the "not logged in" case, an upload failure and a JSON error. The SDK
                    // reports these as separate error codes.
                    if (callback != null) callback.onError(ERROR_SERVER_NOT_REACHABLE, e.getMessage());
                }
            });
        }

        @Implementation
        protected void nativeSendReadAckForMessage(EMAMessage message) {
            tellServer("ease_read", "msgId", ((Message) shadow(message)).str("msgId"));
        }

        @Implementation
        protected EMAMessage nativeGetMessage(String msgId) {
            return find(msgId);
        }

        @Implementation
        protected EMAConversation nativeConversationWithType(String id, int type, boolean create) {
            return conversation(id, create) == null ? null : conversationObject(id);
        }

        @Implementation
        protected List<EMAConversation> nativeGetConversations() {
            List<EMAConversation> list = new ArrayList<>();
            synchronized (EaseNative.class) {
                for (String id : conversations.keySet()) list.add(conversationObject(id));
            }
            return list;
        }

        @Implementation
        protected List<EMAConversation> nativeLoadAllConversationsFromDB() {
            // No database is read. This gives the same in-memory conversations as
            // nativeGetConversations, which log-in filled from the relay's history.
            return nativeGetConversations();
        }

        @Implementation
        protected void nativeRemoveConversation(String id, boolean deleteMessages) {
            List<EMAMessage> list;
            synchronized (EaseNative.class) {
                list = conversations.remove(id);
            }
            if (list != null && deleteMessages) {
                JSONArray ids = new JSONArray();
                for (EMAMessage message : list) ids.put(((Message) shadow(message)).str("msgId"));
                tellServer("ease_delete", "msgIds", ids);
            }
        }
    }

    @Implements(value = EMAConversation.class, isInAndroidSdk = false)
    public static class Conversation extends Base {
        private List<EMAMessage> messages() {
            List<EMAMessage> list = conversation(str("id"), false);
            return list == null ? new ArrayList<>() : list;
        }

        @Implementation
        protected void nativeInit(EMAConversation other) {
            copy(other);
        }

        @Implementation
        protected String nativeConversationId() {
            return str("id");
        }

        @Implementation
        protected int nativeUnreadMessagesCount() {
            int n = 0;
            synchronized (EaseNative.class) {
                for (EMAMessage message : messages()) {
                    if (!((Base) shadow(message)).flag("read")) n++;
                }
            }
            return n;
        }

        @Implementation
        protected boolean nativeMarkMessageAsRead(String msgId, boolean read) {
            EMAMessage message = find(msgId);
            if (message != null) ((Base) shadow(message)).s.put("read", read);
            if (message != null && read) tellServer("ease_seen", "msgIds", new JSONArray().put(msgId));
            return message != null;
        }

        @Implementation
        protected boolean nativeMarkAllMessagesAsRead(boolean read) {
            JSONArray ids = new JSONArray();
            synchronized (EaseNative.class) {
                for (EMAMessage message : messages()) {
                    ((Base) shadow(message)).s.put("read", read);
                    ids.put(((Base) shadow(message)).str("msgId"));
                }
            }
            if (read) tellServer("ease_seen", "msgIds", ids);
            return true;
        }

        @Implementation
        protected EMAMessage nativeLatestMessage() {
            synchronized (EaseNative.class) {
                List<EMAMessage> list = messages();
                return list.isEmpty() ? null : list.get(list.size() - 1);
            }
        }

        /** Up to count messages before (direction 0) or after the one with startId, or the latest ones. */
        @Implementation
        protected List<EMAMessage> nativeLoadMoreMessages(String startId, int count, int direction) {
            synchronized (EaseNative.class) {
                List<EMAMessage> list = messages();
                int at = -1;
                for (int i = 0; i < list.size() && startId != null && !startId.isEmpty(); i++) {
                    if (((Base) shadow(list.get(i))).str("msgId").equals(startId)) at = i;
                }
                if (startId != null && !startId.isEmpty() && at < 0) return new ArrayList<>();
                if (direction == 1 && at >= 0) {
                    return new ArrayList<>(list.subList(at + 1, Math.min(list.size(), at + 1 + count)));
                }
                int end = at < 0 ? list.size() : at;
                return new ArrayList<>(list.subList(Math.max(0, end - count), end));
            }
        }

        @Implementation
        protected boolean nativeUpdateMessage(EMAMessage message) {
            // Only reports whether a message with that id is stored, and writes nothing. The SDK's
            // core saves the changed message to its database instead.
            return find(((Message) shadow(message)).str("msgId")) != null;
        }

        @Implementation
        protected boolean nativeRemoveMessage(String msgId) {
            EMAMessage message = find(msgId);
            if (message == null) return false;
            synchronized (EaseNative.class) {
                messages().remove(message);
            }
            tellServer("ease_delete", "msgIds", new JSONArray().put(msgId));
            return true;
        }

        @Implementation
        protected boolean nativeClearAllMessages() {
            nativeRemoveConversationMessages();
            return true;
        }

        private void nativeRemoveConversationMessages() {
            JSONArray ids = new JSONArray();
            synchronized (EaseNative.class) {
                for (EMAMessage message : messages()) ids.put(((Message) shadow(message)).str("msgId"));
                messages().clear();
            }
            tellServer("ease_delete", "msgIds", ids);
        }
    }

    @Implements(value = EMAMessage.class, isInAndroidSdk = false)
    public static class Message extends Base {
        List<EMAMessageBody> bodies = new ArrayList<>();
        Map<String, Object> attrs = new LinkedHashMap<>();

        long time() {
            Object v = s.get("timestamp");
            return v == null ? 0 : ((Number) v).longValue();
        }

        private static EMAMessage create(String from, String to, EMAMessageBody body, int chatType, int direction) {
            EMAMessage message = new EMAMessage();
            Message m = shadow(message);
            long now = System.currentTimeMillis();
            m.s.put("msgId", UUID.randomUUID().toString());
            m.s.put("from", from);
            m.s.put("to", to);
            m.s.put("conversationId", direction == 0 ? to : from);
            m.s.put("direction", direction);
            m.s.put("chatType", chatType);
            m.s.put("timestamp", now);
            m.s.put("localTime", now);
            m.s.put("read", direction == 0);
            if (body != null) m.bodies.add(body);
            return message;
        }

        @Implementation
        protected static EMAMessage nativeCreateSendMessage(String from, String to, EMAMessageBody body, int chatType) {
            return create(from, to, body, chatType, 0);
        }

        @Implementation
        protected static EMAMessage nativeCreateReceiveMessage(String from, String to, EMAMessageBody body, int chatType) {
            return create(from, to, body, chatType, 1);
        }

        @Implementation
        protected void nativeInit(EMAMessage other) {
            Message o = shadow(other);
            s = o.s;
            bodies = o.bodies;
            attrs = o.attrs;
        }

        @Implementation
        protected String nativeMsgId() {
            return str("msgId");
        }

        @Implementation
        protected void nativeSetMsgId(String id) {
            s.put("msgId", id);
        }

        @Implementation
        protected String nativeFrom() {
            return str("from");
        }

        @Implementation
        protected void nativeSetFrom(String from) {
            s.put("from", from);
        }

        @Implementation
        protected String nativeTo() {
            return str("to");
        }

        @Implementation
        protected void nativeSetTo(String to) {
            s.put("to", to);
        }

        @Implementation
        protected String nativeConversationId() {
            return str("conversationId");
        }

        @Implementation
        protected void nativeSetConversationId(String id) {
            s.put("conversationId", id);
        }

        @Implementation
        protected int nativeStatus() {
            return num("status");
        }

        @Implementation
        protected void nativeSetStatus(int status) {
            s.put("status", status);
        }

        @Implementation
        protected boolean nativeIsRead() {
            return flag("read");
        }

        @Implementation
        protected void nativeSetIsRead(boolean read) {
            s.put("read", read);
        }

        @Implementation
        protected boolean nativeIsAcked() {
            return flag("acked");
        }

        @Implementation
        protected void nativeSetIsAcked(boolean acked) {
            s.put("acked", acked);
        }

        @Implementation
        protected boolean nativeIsDeliverAcked() {
            return flag("delivered");
        }

        @Implementation
        protected void nativeSetIsDeliverAcked(boolean delivered) {
            s.put("delivered", delivered);
        }

        @Implementation
        protected long nativeTimeStamp() {
            return time();
        }

        @Implementation
        protected void nativeSetTimeStamp(long time) {
            s.put("timestamp", time);
        }

        @Implementation
        protected long nativeGetLocalTime() {
            Object v = s.get("localTime");
            return v == null ? 0 : ((Number) v).longValue();
        }

        @Implementation
        protected void nativeSetLocalTime(long time) {
            s.put("localTime", time);
        }

        @Implementation
        protected int nativeDirection() {
            return num("direction");
        }

        @Implementation
        protected void nativeSetDirection(int direction) {
            s.put("direction", direction);
        }

        @Implementation
        protected int nativeChatType() {
            return num("chatType");
        }

        @Implementation
        protected void nativeSetChatType(int type) {
            s.put("chatType", type);
        }

        @Implementation
        protected int nativeProgress() {
            return num("progress");
        }

        @Implementation
        protected void nativeSetProgress(int progress) {
            s.put("progress", progress);
        }

        @Implementation
        protected void nativeSetCallback(EMACallback callback) {
            s.put("callback", callback);
        }

        @Implementation
        protected List<EMAMessageBody> nativeBodies() {
            return new ArrayList<>(bodies);
        }

        @Implementation
        protected void nativeAddBody(EMAMessageBody body) {
            bodies.add(body);
        }

        @Implementation
        protected void nativeClearBodies() {
            bodies.clear();
        }

        @Implementation
        protected Map<String, Object> nativeExt() {
            return new HashMap<>(attrs);
        }

        @Implementation
        protected void nativeSetAttribute(String key, int value) {
            attrs.put(key, value);
        }

        @Implementation
        protected void nativeSetAttribute(String key, String value) {
            attrs.put(key, value);
        }

        @Implementation
        protected void nativeSetAttribute(String key, boolean value) {
            attrs.put(key, value);
        }

        @Implementation
        protected void nativeSetAttribute(String key, long value) {
            attrs.put(key, value);
        }

        @Implementation
        protected boolean nativeGetIntAttribute(String key, int fallback, AtomicInteger out) {
            Object v = attrs.get(key);
            if (!(v instanceof Number)) return false;
            out.set(((Number) v).intValue());
            return true;
        }

        @Implementation
        protected boolean nativeGetLongAttribute(String key, long fallback, AtomicLong out) {
            Object v = attrs.get(key);
            if (!(v instanceof Number)) return false;
            out.set(((Number) v).longValue());
            return true;
        }

        @Implementation
        protected boolean nativeGetStringAttribute(String key, String fallback, StringBuilder out) {
            Object v = attrs.get(key);
            if (!(v instanceof String)) return false;
            out.append(v);
            return true;
        }

        @Implementation
        protected boolean nativeGetBooleanAttribute(String key, boolean fallback, AtomicBoolean out) {
            Object v = attrs.get(key);
            if (!(v instanceof Boolean)) return false;
            out.set((Boolean) v);
            return true;
        }
    }

    @Implements(value = EMAMessageBody.class, isInAndroidSdk = false)
    public static class Body extends Base {
        @Implementation
        protected int nativeType() {
            return num("type");
        }
    }

    @Implements(value = EMATextMessageBody.class, isInAndroidSdk = false)
    public static class TextBody extends Body {
        @Implementation
        protected void nativeInit(String text) {
            s.put("type", 0);
            s.put("text", text);
        }

        @Implementation
        protected void nativeInit(EMATextMessageBody other) {
            copy(other);
        }

        @Implementation
        protected String nativeText() {
            return str("text");
        }

        @Implementation
        protected void nativeSetText(String text) {
            s.put("text", text);
        }
    }

    @Implements(value = EMAFileMessageBody.class, isInAndroidSdk = false)
    public static class FileBody extends Body {
        @Implementation
        protected void nativeInit(String localPath, int type) {
            s.put("type", type);
            s.put("localPath", localPath);
        }

        @Implementation
        protected void nativeInit(EMAFileMessageBody other) {
            copy(other);
        }

        @Implementation
        protected String nativedisplayName() {
            return str("displayName");
        }

        @Implementation
        protected void nativesetDisplayName(String name) {
            s.put("displayName", name);
        }

        @Implementation
        protected String nativelocalPath() {
            return str("localPath");
        }

        @Implementation
        protected void nativesetLocalPath(String path) {
            s.put("localPath", path);
        }

        @Implementation
        protected String nativeremotePath() {
            return str("remotePath");
        }

        @Implementation
        protected void nativesetRemotePath(String path) {
            s.put("remotePath", path);
        }

        @Implementation
        protected String nativesecretKey() {
            return str("secretKey");
        }

        @Implementation
        protected void nativesetSecretKey(String key) {
            s.put("secretKey", key);
        }

        @Implementation
        protected long nativefileLength() {
            Object v = s.get("fileLength");
            return v == null ? 0 : ((Number) v).longValue();
        }

        @Implementation
        protected void nativesetFileLength(long length) {
            s.put("fileLength", length);
        }

        @Implementation
        protected int nativedownloadStatus() {
            return num("downloadStatus");
        }

        @Implementation
        protected void nativesetDownloadStatus(int status) {
            s.put("downloadStatus", status);
        }
    }

    @Implements(value = EMAImageMessageBody.class, isInAndroidSdk = false)
    public static class ImageBody extends FileBody {
        @Implementation
        protected void nativeInit(String localPath, String thumbnailPath) {
            s.put("type", 1);
            s.put("localPath", localPath);
            s.put("thumbnailLocalPath", thumbnailPath);
        }

        @Implementation
        protected void nativeInit(EMAImageMessageBody other) {
            copy(other);
        }

        /** The thumbnail the core makes of an image it sends: here the image itself. */
        @Implementation
        protected String nativethumbnailLocalPath() {
            String thumbnail = str("thumbnailLocalPath");
            return thumbnail == null || thumbnail.isEmpty() ? str("localPath") : thumbnail;
        }

        @Implementation
        protected void nativesetThumbnailLocalPath(String path) {
            s.put("thumbnailLocalPath", path);
        }

        @Implementation
        protected String nativethumbnailRemotePath() {
            return str("thumbnailRemotePath");
        }

        @Implementation
        protected void nativesetThumbnailRemotePath(String path) {
            s.put("thumbnailRemotePath", path);
        }

        @Implementation
        protected void nativesetSize(int width, int height) {
            s.put("width", width);
            s.put("height", height);
        }

        @Implementation
        protected int nativewidth() {
            return num("width");
        }

        @Implementation
        protected int nativeheight() {
            return num("height");
        }
    }

    @Implements(value = EMAVoiceMessageBody.class, isInAndroidSdk = false)
    public static class VoiceBody extends FileBody {
        @Implementation
        protected void nativeInit(String localPath, int duration) {
            // Unlike the SDK's core, which reads the file, this stub stores the given duration as
            // it is.
            s.put("type", 4);
            s.put("localPath", localPath);
            s.put("duration", duration);
        }

        @Implementation
        protected void nativeInit(EMAVoiceMessageBody other) {
            copy(other);
        }

        @Implementation
        protected int nativeDuration() {
            return num("duration");
        }

        @Implementation
        protected void nativeSetDuration(int duration) {
            s.put("duration", duration);
        }
    }
}
