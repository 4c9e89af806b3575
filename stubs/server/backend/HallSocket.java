// Stand-in for the app's backend (its real server can't be had), written from the app's calls;
// not the server's own source.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The hall socket (ws://127.0.0.1:PORT/hall) as app.account.HallWebSocket and MessageHub speak
 * it: every frame is {"msg_id": int, "seq": int, "body": string}.
 * <ul>
 * <li>app → 1 {"session_key": k}: a known key binds the socket to its account and is answered 2
 * (the app then starts its heartbeat); an unknown one is answered 1029.</li>
 * <li>app → 3 heartbeat (every 15 s): answered 4 (ping, which the app takes without a reply); if
 * the bound key no longer works the answer is 1029.</li>
 * <li>server → 1027 chat ban, 1029 session expired (the app logs in again from its stored key),
 * 1037 audit status, 1039 like-me info: body {"data": "&lt;payload JSON as a string&gt;"}, the
 * form PersonalHomeActivity and CvUserManager read. Sent with {@link #push}.</li>
 * </ul>
 * A key that stops working (new login elsewhere, Store.endSession) gets 1029 on its sockets. A
 * socket left without a working key is closed (code 4001) {@link #RETRY_SECONDS} later: the app
 * keeps an open socket when it logs in again, and only a reconnect makes it present its new key.
 * Connections opened at /im instead belong to the IM relay ({@link ImRelay}).
 */
public class HallSocket extends WebSocketServer {
    public static final int MSG_SESSION = 1;
    public static final int MSG_SESSION_OK = 2;
    public static final int MSG_HEARTBEAT = 3;
    public static final int MSG_PING = 4;
    public static final int MSG_CHAT_BAN = 1027;
    public static final int MSG_SESSION_EXPIRED = 1029;
    public static final int MSG_AUDIT = 1037;
    public static final int MSG_LIKE_ME = 1039;
    public static final int RETRY_SECONDS = 5;

    /** The account and key a socket was bound with. */
    private static final class Binding {
        final int uid;
        final String key;

        Binding(int uid, String key) {
            this.uid = uid;
            this.key = key;
        }
    }

    private final Backend backend;
    private final Map<WebSocket, Binding> bound = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backend-hall-timer");
        t.setDaemon(true);
        return t;
    });
    private volatile Exception startError;
    private int seq;

    HallSocket(Backend backend, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.backend = backend;
        setReuseAddr(true);
        setDaemon(true);
        backend.store().onSessionEnd(this::sessionEnded);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("hall socket did not start");
        if (startError != null) throw new IllegalStateException("hall socket: " + startError, startError);
    }

    /**
     * Sends a server message to every socket of the user; payload (a JSON string, or any object,
     * which Gson writes) goes as the "data" string of the body. Returns the number of sockets
     * reached (0 = user not connected).
     */
    public int push(int uid, int type, Object payload) {
        String data = payload == null ? "{}" : payload instanceof String ? (String) payload : backend.gson().toJson(payload);
        JsonObject body = new JsonObject();
        body.addProperty("data", data);
        int n = 0;
        for (Map.Entry<WebSocket, Binding> e : bound.entrySet()) {
            if (e.getValue().uid == uid && send(e.getKey(), type, body.toString())) n++;
        }
        return n;
    }

    /** Uids with a bound socket. */
    public List<Integer> connectedUsers() {
        List<Integer> list = new ArrayList<>();
        for (Binding b : bound.values()) if (!list.contains(b.uid)) list.add(b.uid);
        return list;
    }

    public boolean isConnected(int uid) {
        for (Binding b : bound.values()) if (b.uid == uid) return true;
        return false;
    }

    private synchronized boolean send(WebSocket ws, int type, String body) {
        if (!ws.isOpen()) return false;
        JsonObject frame = new JsonObject();
        frame.addProperty("msg_id", type);
        frame.addProperty("seq", seq++);
        frame.addProperty("body", body);
        ws.send(frame.toString());
        return true;
    }

    private void expire(WebSocket ws) {
        bound.remove(ws);
        send(ws, MSG_SESSION_EXPIRED, "{\"data\":\"{}\"}");
        timer.schedule(() -> {
            if (ws.isOpen() && !bound.containsKey(ws)) ws.close(4001, "session invalid");
        }, RETRY_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        timer.shutdownNow();
        super.stop(timeout);
    }

    private void sessionEnded(int uid, String key) {
        for (Map.Entry<WebSocket, Binding> e : bound.entrySet()) {
            if (e.getValue().key.equals(key)) expire(e.getKey());
        }
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        if (backend.im.owns(ws)) {
            backend.im.onMessage(ws, text);
            return;
        }
        int type;
        String body;
        try {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            type = frame.get("msg_id").getAsInt();
            body = frame.has("body") && !frame.get("body").isJsonNull() ? frame.get("body").getAsString() : "{}";
        } catch (RuntimeException e) {
            return; // not a frame of this protocol
        }
        switch (type) {
            case MSG_SESSION: {
                String key = null;
                try {
                    JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                    if (o.has("session_key") && !o.get("session_key").isJsonNull()) key = o.get("session_key").getAsString();
                } catch (RuntimeException ignore) {
                }
                Account a = backend.store().bySession(key);
                if (a == null) {
                    expire(ws);
                } else {
                    bound.put(ws, new Binding(a.uid, key));
                    // 2 starts the app's heartbeat loop: once per connection
                    if (ws.getAttachment() == null) {
                        ws.setAttachment(Boolean.TRUE);
                        send(ws, MSG_SESSION_OK, "{}");
                    }
                    backend.log("hall: uid " + a.uid + " connected");
                }
                break;
            }
            case MSG_HEARTBEAT: {
                Binding b = bound.get(ws);
                if (b != null && backend.store().bySession(b.key) == null) {
                    expire(ws);
                } else {
                    send(ws, MSG_PING, "{}");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        if (handshake.getResourceDescriptor().startsWith("/im")) backend.im.open(ws);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        backend.im.close(ws);
        Binding b = bound.remove(ws);
        if (b != null) backend.log("hall: uid " + b.uid + " disconnected");
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) { // the server itself (e.g. the port is taken)
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        setConnectionLostTimeout(60);
        started.countDown();
    }
}
