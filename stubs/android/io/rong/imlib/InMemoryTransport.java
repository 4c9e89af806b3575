// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.rong.imlib.model.Message;

/**
 * Default transport: a message server inside the process. Every user has an inbox of JSON envelopes
 * (see {@link RongWire}); what is sent to a user who is connected is delivered at once, otherwise on
 * that user's next connect. Media files stay where they are (the upload returns the local address).
 *
 * <p>Tokens have the form {@code <userId>:<secret>} (see {@link #issueToken}); the user id before
 * the last ':' is the user the token names. Anything else is rejected as an incorrect token.
 */
public class InMemoryTransport implements RongTransport {

    private final Map<String, Deque<JSONObject>> inboxes = new HashMap<>();
    private final Map<String, RongIMClient> online = new HashMap<>();

    /** A token this transport accepts for the user. */
    public static String issueToken(String userId) {
        return userId + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The user a token names, or null when it is not of this transport's form. */
    public static String userIdOf(String token) {
        if (token == null) {
            return null;
        }
        int colon = token.lastIndexOf(':');
        if (colon <= 0 || colon == token.length() - 1) {
            return null;
        }
        return token.substring(0, colon);
    }

    @Override
    public synchronized String connect(String appKey, String token, RongIMClient client) throws Failure {
        String userId = userIdOf(token);
        if (userId == null) {
            throw new Failure(RongIMClient.ErrorCode.RC_CONN_TOKEN_INCORRECT, "token incorrect");
        }
        online.put(userId, client);
        Deque<JSONObject> inbox = inboxes.remove(userId);
        if (inbox != null) {
            while (!inbox.isEmpty()) {
                dispatch(client, inbox.poll(), inbox.size(), true);
            }
        }
        return userId;
    }

    @Override
    public synchronized void disconnect(String userId) {
        online.remove(userId);
    }

    @Override
    public Uri upload(String userId, Message message, Uri local, Progress progress) throws Failure {
        String scheme = local.getScheme();
        if ((scheme == null || "file".equals(scheme)) && local.getPath() != null
                && !new File(local.getPath()).isFile()) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, "no file " + local);
        }
        // Progress goes straight to 100 with no steps in between, unlike the SDK, whose upload
        // reports its progress as it goes.
        progress.onProgress(100);
        return local;
    }

    @Override
    public void send(String userId, Message message) throws Failure {
        String to = message.getTargetId();
        if (to == null || to.equals(userId)) {
            return;
        }
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("kind", "message");
            envelope.put("message", RongWire.encode(message));
            route(to, envelope);
        } catch (JSONException e) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, e.getMessage());
        }
    }

    @Override
    public void sendExpansion(String userId, Message message, Map<String, String> update) throws Failure {
        String to = message.getTargetId();
        if (to == null || to.equals(userId)) {
            return;
        }
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("kind", "expansion");
            envelope.put("uId", message.getUId());
            envelope.put("update", new JSONObject(update));
            route(to, envelope);
        } catch (JSONException e) {
            throw new Failure(RongIMClient.ErrorCode.PARAMETER_ERROR, e.getMessage());
        }
    }

    private synchronized void route(String to, JSONObject envelope) {
        RongIMClient client = online.get(to);
        if (client != null) {
            dispatch(client, envelope, 0, false);
        } else {
            Deque<JSONObject> inbox = inboxes.get(to);
            if (inbox == null) {
                inbox = new ArrayDeque<>();
                inboxes.put(to, inbox);
            }
            inbox.add(envelope);
        }
    }

    private static void dispatch(RongIMClient client, JSONObject envelope, int left, boolean offline) {
        try {
            if ("expansion".equals(envelope.getString("kind"))) {
                client.deliverExpansion(envelope.getString("uId"),
                        RongWire.toMap(envelope.getJSONObject("update")));
            } else {
                client.deliverMessage(RongWire.decode(envelope.getJSONObject("message")), left, offline);
            }
        } catch (JSONException e) {
            android.util.Log.w("InMemoryTransport", "dropped envelope " + envelope, e);
        }
    }
}
