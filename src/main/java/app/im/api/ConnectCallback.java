/*
 * Receives the outcome of the run that ImManager.connect starts: progress counts, a failure or a
 * disconnection with a code and an optional error, or success.
 */
package app.im.api;

import com.lorrelix.fadfad.im.Channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConnectCallback {

    void onFailure(@NotNull Channel channel, int code, @Nullable String error);

    void onProgress(int progress, int total);

    /**
     * 连接中断
     */
    void onDisconnected(@NotNull Channel channel, int code, @Nullable String error);

    void onSuccess();
}
