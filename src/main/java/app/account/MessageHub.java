/*
 * Routes JSON frames from HallWebSocket to listeners keyed by message id, and runs a heartbeat.
 * Socket connection and message callbacks are posted to a main-looper handler as what 1 and 2, so
 * session handling and dispatch run on the main thread. When connected it sends the session key as
 * id 1; an incoming id 2 starts a heartbeat (what 3) that repeats every 15 seconds until the
 * connection reports failure. Id 4 goes to onPing, and other ids go to the registered listeners.
 * Outgoing frames are {msg_id, seq, body}, and seq increases with each frame.
 */
package app.account;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.device.CommonUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageHub {
    public static MessageHub instance;

    public static MessageHub getInstance() {
        if (instance == null) {
            instance = new MessageHub();
        }
        return instance;
    }

    public interface MessageListener {
        void onMessage(int msgId, String body);
    }

    /**
     * Maps a message id to its listener set; sets are created on demand and stay even when empty.
     */
    public SparseArray<Set<MessageListener>> listeners = new SparseArray<>();
    /**
     * Goes up with every frame built, whether or not the socket accepts it.
     */
    public int seq;

    public Handler handler;

    public class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    //会话更新
                    handleSession((Boolean) msg.obj);
                    break;
                }
                case 2: {
                    //服务器消息
                    dispatchJson((String) msg.obj);
                    break;
                }
                case 3: {
                    sendHeartbeatMessage();
                    // Sends first, then schedules the next beat, so the loop repeats every 15000
                    // ms until stopHeartbeat removes the pending message.
                    handler.sendEmptyMessageDelayed(3, 15000);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public MessageHub() {
        handler = new MessageHandler(Looper.getMainLooper());

        // Socket callbacks are only posted to the handler here, so they may arrive on any thread.
        HallWebSocket.getInstance().setConnectionListener(this::postSessionChanged);
        HallWebSocket.getInstance().setMessageListener(this::postSessionKey);
    }

    private void postSessionChanged(boolean sessionOk) {
        Message msg = Message.obtain(handler, 1, sessionOk);
        handler.sendMessage(msg);
    }

    private void postSessionKey(String jsonObj) {
        Message msg = Message.obtain(handler, 2, jsonObj);
        handler.sendMessage(msg);
    }

    /**
     * One listener may register for several ids; the HashSet ignores a repeat registration under
     * the same id.
     */
    public void addListener(@NonNull MessageListener listener, int... msgIDS) {
        if (msgIDS == null || msgIDS.length <= 0) {
            throw new IllegalArgumentException("at least one cmd");
        }
        if (listener == null) {
            throw new IllegalArgumentException("handler can't be null");
        }
        for (int id : msgIDS) {
            Set<MessageListener> listeners = this.listeners.get(id);
            if (listeners == null) {
                listeners = new HashSet<>();
                this.listeners.put(id, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener from every id's set, leaving the empty sets in place.
     */
    public void removeListener(MessageListener listener) {
        if (listeners != null) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                int key = listeners.keyAt(i);
                Set<MessageListener> lms = listeners.get(key);
                if(lms != null && lms.size() > 0){
                    lms.remove(listener);
                }
            }
        }
    }

    public final void sendHeartbeatMessage() {
        send(3, new JSONObject().toString());
    }

    /**
     * Ids of 0 or below are rejected. Example: send(3, "{}") sends
     * {"msg_id":3,"seq":n,"body":"{}"} and returns whatever the socket's send returns.
     */
    public boolean send(int msgID, String message) {
        CommonUtils.checkMainThread();
        if (msgID <= 0) return false;
        JSONObject json = new JSONObject();
        try {
            json.put("msg_id", msgID);
            json.put("seq", seq++);
            json.put("body", message);
            return HallWebSocket.getInstance().send(json.toString());
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * Any failure here is swallowed, so no session frame is sent.
     */
    public final void sendSessionKey() {
        try {
            String session = AccountManager.getInstance().getSessionKey();
            JSONObject json = new JSONObject();
            json.put("session_key", session);
            send(1, json.toString());
        } catch (Exception ex) {
        }
    }

    public final void dispatch(int msgID, String body) {
        if (msgID == 2) {
            startHeartbeat();
        } else if (msgID == 4) {
            onPing();
        } else {
            Set<MessageListener> listeners = this.listeners.get(msgID);
            if (listeners != null && listeners.size() > 0) {
                // Iterates over a copy, so a listener can add or remove listeners during dispatch
                // without causing ConcurrentModificationException.
                Iterator<MessageListener> iterator = new HashSet<>(listeners).iterator();
                while (iterator.hasNext()) {
                    MessageListener listener = iterator.next();
                    listener.onMessage(msgID, body);
                }
            }
        }
    }

    /**
     * Malformed JSON, or a frame missing msg_id or body, is dropped without notice.
     */
    public final void dispatchJson(String data) {
        CommonUtils.checkMainThread();
        try {
            JSONObject json = new JSONObject(data);
            int msgID = json.getInt("msg_id");
            String body = json.getString("body");
            dispatch(msgID, body);
        } catch (Exception ex) {
        }
    }

    public final void handleSession(boolean ok) {
        CommonUtils.checkMainThread();
        if (ok) {
            sendSessionKey();
        } else {
            stopHeartbeat();
        }
    }

    /**
     * The first beat is sent right away rather than after 15 seconds.
     */
    public final void startHeartbeat() {
        handler.sendEmptyMessage(3);
    }

    public final void stopHeartbeat() {
        handler.removeMessages(3);
    }

    public final void onPing() {
    }
}
