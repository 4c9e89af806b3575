/*
 * Forwards each OkHttp WebSocket callback to a replaceable delegate listener, and drops the event
 * when no delegate is set. A socket can be opened once with this wrapper while the code handling
 * its events is swapped through setDelegate, or silenced by setting null. Every callback copies
 * the field into a local first, so the null check and the forwarded call use the same listener
 * even if the field is replaced between them.
 */
package app.listener;

import androidx.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;

public class DelegatingWebSocketListener extends WebSocketListener {
    public WebSocketListener delegate;

    public DelegatingWebSocketListener(WebSocketListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Passing null makes all later events be ignored until a new delegate is set.
     */
    public void setDelegate(WebSocketListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
        WebSocketListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onOpen(webSocket, response);
        }
    }

    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
        WebSocketListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onMessage(webSocket, text);
        }
    }

    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
        WebSocketListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onMessage(webSocket, bytes);
        }
    }

    @Override
    public void onClosing(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        WebSocketListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onClosing(webSocket, code, reason);
        }
    }

    @Override
    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        WebSocketListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onClosed(webSocket, code, reason);
        }
    }

    @Override
    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
        // response may be null when the failure happened without an HTTP response, and it is
        // passed on unchanged.
        WebSocketListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onFailure(webSocket, t, response);
        }
    }
}
