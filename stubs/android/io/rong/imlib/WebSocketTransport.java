// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Transport to an IM server over a WebSocket (the backend stand-in's relay, setting app.im.url):
 * JSON frames with "op"; requests carry an "id" and are answered {"op":"reply","id","code"}. The
 * server checks the token, keeps the history (handed over at connect, read flags included) and
 * relays messages ("message") and expansion updates ("expansion"). Media files are uploaded through
 * the socket and sent as the server's addresses.
 */
public class WebSocketTransport implements RongTransport {

    private static final long TIMEOUT_SECONDS = 10;

    private final String url;
    private final OkHttpClient http = new OkHttpClient();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Object[]> pending = new ConcurrentHashMap<>();
    private volatile WebSocket socket;
    private volatile RongIMClient client;

    public WebSocketTransport(String url) {
        this.url = url;
    }

    @Override
    public String connect(String appKey, String token, RongIMClient client) throws Failure {
        this.client = client;
        JSONObject reply = request("connect", "token", token);
        try {
            JSONArray history = reply.getJSONArray("history");
            List<Message> messages = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.getJSONObject(i);
                Message message = RongWire.decode(item.getJSONObject("message"));
                if (item.optBoolean("read")) message.getReceivedStatus().setRead();
                messages.add(message);
            }
            client.deliverHistory(messages);
            return reply.getString("userId");
        } catch (JSONException e) {
            throw new Failure(RongIMClient.ErrorCode.UNKNOWN, e.getMessage());
        }
    }

    @Override
    public void disconnect(String userId) {
        WebSocket ws = socket;
        socket = null;
        if (ws != null) ws.close(1000, "disconnect");
    }

    @Override
    public Uri upload(String userId, Message message, Uri local, Progress progress) throws Failure {
        String path = local.getPath();
        if (path == null || !new File(path).isFile()) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, "no file " + local);
        }
        try {
            String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.') + 1) : "";
            byte[] data = Files.readAllBytes(new File(path).toPath());
            JSONObject reply = request("upload", "ext", ext, "data", Base64.getEncoder().encodeToString(data));
            progress.onProgress(100);
            return Uri.parse(reply.getString("url"));
        } catch (IOException | JSONException e) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, e.getMessage());
        }
    }

    @Override
    public void send(String userId, Message message) throws Failure {
        try {
            request("send", "message", RongWire.encode(message));
        } catch (JSONException e) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, e.getMessage());
        }
    }

    @Override
    public void sendExpansion(String userId, Message message, Map<String, String> update) throws Failure {
        request("expansion", "uId", message.getUId(), "update", new JSONObject(update));
    }

    @Override
    public void markRead(String userId, Conversation.ConversationType type, String targetId, long timestamp)
            throws Failure {
        request("read", "targetId", targetId, "time", timestamp);
    }

    @Override
    public void insert(String userId, List<Message> messages) throws Failure {
        try {
            JSONArray list = new JSONArray();
            for (Message m : messages) {
                boolean received = m.getMessageDirection() == Message.MessageDirection.RECEIVE;
                list.put(RongWire.encode(m).put("senderUserId", received ? m.getTargetId() : userId)
                        .put("targetId", received ? userId : m.getTargetId()));
            }
            request("insert", "messages", list);
        } catch (JSONException e) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, e.getMessage());
        }
    }

    @Override
    public void delete(String userId, Collection<String> uIds) throws Failure {
        request("delete", "uIds", new JSONArray(uIds));
    }

    /** Sends a request (op and key/value pairs) and waits for its reply; a code other than 0 fails. */
    protected JSONObject request(String op, Object... pairs) throws Failure {
        int id = ids.incrementAndGet();
        Object[] slot = {new CountDownLatch(1), null};
        pending.put(id, slot);
        try {
            JSONObject frame = new JSONObject().put("op", op).put("id", id);
            for (int i = 0; i < pairs.length; i += 2) frame.put((String) pairs[i], pairs[i + 1]);
            if (!open().send(frame.toString())) {
                throw new Failure(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE, "socket closed");
            }
            if (!((CountDownLatch) slot[0]).await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new Failure(RongIMClient.ErrorCode.RC_CONNECT_TIMEOUT, op + " timed out");
            }
            JSONObject reply = (JSONObject) slot[1];
            if (reply == null) {
                throw new Failure(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE, "connection lost");
            }
            int code = reply.optInt("code", -1);
            if (code != 0) {
                throw new Failure(RongIMClient.ErrorCode.valueOf(code), reply.optString("message", op + " failed"));
            }
            return reply;
        } catch (JSONException e) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failure(RongIMClient.ErrorCode.UNKNOWN, "interrupted");
        } finally {
            pending.remove(id);
        }
    }

    /** The open socket, opened now when there is none. */
    private synchronized WebSocket open() throws Failure {
        if (socket != null) {
            return socket;
        }
        final CountDownLatch opened = new CountDownLatch(1);
        final boolean[] ok = {false};
        WebSocket ws = http.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                ok[0] = true;
                opened.countDown();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                receive(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null); // the server closes (it stops): close too, then onClosed
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                lost(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                opened.countDown();
                lost(webSocket);
            }
        });
        try {
            if (!opened.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) || !ok[0]) {
                ws.cancel();
                throw new Failure(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE, "can't reach " + url);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failure(RongIMClient.ErrorCode.UNKNOWN, "interrupted");
        }
        socket = ws;
        return ws;
    }

    private void receive(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            String op = frame.optString("op");
            RongIMClient c = client;
            if (op.equals("reply")) {
                Object[] slot = pending.get(frame.optInt("id"));
                if (slot != null) {
                    slot[1] = frame;
                    ((CountDownLatch) slot[0]).countDown();
                }
            } else if (op.equals("message") && c != null) {
                c.deliverMessage(RongWire.decode(frame.getJSONObject("message")), 0, false);
            } else if (op.equals("expansion") && c != null) {
                c.deliverExpansion(frame.getString("uId"), RongWire.toMap(frame.getJSONObject("update")));
            } else {
                onFrame(op, frame);
            }
        } catch (JSONException e) {
            android.util.Log.w("WebSocketTransport", "dropped frame " + text, e);
        }
    }

    /** A pushed frame of another op (a subclass speaking more of the server's protocol). */
    protected void onFrame(String op, JSONObject frame) throws JSONException {
    }

    /** The socket closed: waiting requests fail; a session that was up is reported lost. */
    private void lost(WebSocket ws) {
        boolean wasCurrent;
        synchronized (this) {
            wasCurrent = socket == ws;
            if (wasCurrent) socket = null;
        }
        for (Object[] slot : pending.values()) {
            ((CountDownLatch) slot[0]).countDown();
        }
        RongIMClient c = client;
        if (wasCurrent && c != null) {
            c.notifyConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
        }
    }
}
