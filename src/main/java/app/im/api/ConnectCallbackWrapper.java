/*
 * Wraps a ConnectCallback and forwards every event unchanged, except success. On success it first
 * records the current channel as the user's last-used channel in ImManager's preferences.
 * ImManager.connect hands this wrapper to the migration calls, so after a successful run
 * needsMigration returns false for the same user and channel.
 */
package app.im.api;

import com.lorrelix.fadfad.im.Channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ConnectCallbackWrapper implements ConnectCallback {

    private final ConnectCallback listener;

    public ConnectCallbackWrapper(ConnectCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onFailure(@NotNull Channel channel, int code, @Nullable String message) {
        this.listener.onFailure(channel, code, message);
    }

    @Override
    public void onProgress(int progress, int total) {
        this.listener.onProgress(progress, total);
    }

    @Override
    public void onDisconnected(@NotNull Channel channel, int code, @Nullable String message) {
        this.listener.onDisconnected(channel, code, message);
    }

    @Override
    public void onSuccess() {
        ImManager.saveCurrentChannel(ImManager.INSTANCE, ImManager.getUserId(ImManager.INSTANCE), ImManager.INSTANCE.getChannel());
        this.listener.onSuccess();
    }
}
