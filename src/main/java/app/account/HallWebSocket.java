/*
 * Keeps one app-wide WebSocket to the hall server open while an account is set. The instance
 * observes the account LiveData: a non-null account triggers connect, deferred to the first
 * activity creation when no activity is current, and a null account disconnects. OkHttp callbacks
 * reach this object through a DelegatingWebSocketListener built around it; notifyConnected and
 * scheduleReconnect update the connected and connecting flags and inform the ConnectionListener. A
 * closed or failed socket is reopened after 400 ms while an account is still present.
 */
package app.account;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;

import androidx.lifecycle.Observer;

import app.listener.ActivityLifecycleAdapter;
import app.listener.DelegatingWebSocketListener;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as both the socket listener and the account observer, so all connection state lives in
 * these fields.
 */
public class HallWebSocket extends WebSocketListener implements Observer<AccountInfo> {
    @Nullable
    public static HallWebSocket instance;
    public boolean initialized;
    public boolean connecting;
    public boolean connected;
    public WebSocket socket;
    public OkHttpClient httpClient;
    public DelegatingWebSocketListener socketListener;
    public Handler handler = new Handler(Looper.getMainLooper());
    public ConnectionListener connectionListener;
    public MessageListener messageListener;
    public Application.ActivityLifecycleCallbacks activityCallbacks;

    public interface MessageListener {
        void onText(String text);
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);
    }

    /**
     * The first call also subscribes to account changes, and observeForever then delivers any
     * current account at once, which can start a connection.
     */
    @NotNull
    public static HallWebSocket getInstance() {
        if (instance == null) {
            instance = new HallWebSocket();
        }
        if (!instance.initialized) {
            instance.register();
        }
        return instance;
    }

    /**
     * Returns early while a socket is open or a handshake is pending, so repeated account updates
     * or queued retries never open a second socket.
     */
    public final void connect() {
        if (isConnected() || isConnecting()) return;
        connecting = true;
        if (socketListener != null) {
            socketListener.setDelegate(null); // detach the previous listener
        }
        // The client is built once and reused for every reconnect, with 3-second timeouts.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .readTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .build();
        }
        // A new listener is made for each socket, so a delegate cleared on an earlier one leaves
        // this socket's callbacks working.
        socketListener = new DelegatingWebSocketListener(this);
        // The address comes from the app.hall.url system property, falling back to the built-in
        // URL.
        Request request = new Request.Builder().url(System.getProperty("app.hall.url", "wss://hall.example:8888/hall")).build();
        socket = httpClient.newWebSocket(request, socketListener);
    }

    public final void disconnect() {
        if (isConnected()) {
            socketListener.setDelegate(null); // detach so the close does not reconnect
            socket.close(1000, "normal lottery_result_close webSocket");
            socket = null;
            connected = false;
            connecting = false;
        }
        // Runs even when not connected, so logging out during the 400 ms back-off cancels the
        // queued reconnect.
        handler.removeCallbacksAndMessages(null);
    }

    public final void register() {
        if (initialized) return;
        initialized = true;
        AccountManager.getInstance().getAccountLiveData().observeForever(this);
    }

    public final boolean isConnected() {
        return socket != null && connected;
    }

    public final boolean isConnecting() {
        return connecting;
    }

    /**
     * Drops empty text and anything that arrives after the connected flag has been cleared.
     */
    public final void dispatchMessage(String content) {
        if (!TextUtils.isEmpty(content) && isConnected()) {
            if (messageListener != null) {
                messageListener.onText(content);
            }
        }
    }

    public final void notifyConnected() {
        this.connected = true;
        this.connecting = false;
        // Removes any reconnect still queued, so a successful open is not followed by a redundant
        // connect.
        handler.removeCallbacksAndMessages(null);
        if (connectionListener != null) {
            connectionListener.onConnectionChanged(true);
        }
    }

    @Override
    public void onChanged(AccountInfo accountInfo) {
        if (accountInfo == null) {
            disconnect();
        } else {
            if (BaseApp.currentActivity == null) {
                if (activityCallbacks == null) {
                    activityCallbacks = new ActivityLifecycleAdapter() {
                        @Override
                        public void onActivityCreated(@NotNull Activity activity, Bundle savedInstanceState) {
                            // Unregistering first makes the callback fire only once.
                            BaseApp.app.unregisterActivityLifecycleCallbacks(this);
                            HallWebSocket.this.connect();
                            HallWebSocket.this.activityCallbacks = null;
                        }
                    };
                    BaseApp.app.registerActivityLifecycleCallbacks(activityCallbacks);
                }
            } else {
                connect();
            }
        }
    }

    /**
     * Example: the server closes, onClosing answers with code 1000, onClosed lands here, and
     * connect runs 400 ms later if an account is still set.
     */
    public final void scheduleReconnect() {
        this.connected = false;
        this.connecting = false;
        if (connectionListener != null) {
            connectionListener.onConnectionChanged(false);
        }
        // The account is read at failure time, so a logout before this point stops reconnecting.
        AccountInfo accountInfo = AccountManager.getInstance().getAccountLiveData().getValue();
        if (accountInfo != null) {
            handler.postDelayed(this::connect, 400L);
        }
    }

    /**
     * Nothing is queued: the caller gets false when the socket is not connected or the text is
     * empty.
     */
    public boolean send(String text) {
        if (isConnected() && !TextUtils.isEmpty(text)) {
            socket.send(text);
            return true;
        }
        return false;
    }

    @Override
    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
        notifyConnected();
    }

    @Override
    public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        scheduleReconnect();
    }

    @Override
    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
        scheduleReconnect();
    }

    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
        dispatchMessage(text);
    }

    /**
     * Binary frames are ignored; only text frames reach the MessageListener.
     */
    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {

    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }
}
