/*
 * Login result: success gives the channel and user id, and failure gives the channel, a code and
 * the error text.
 */
package app.im.api;

import com.lorrelix.fadfad.im.Channel;

import org.jetbrains.annotations.NotNull;

public interface LoginCallback {

    void onSuccess(@NotNull Channel channel, int userId);

    void onFailure(@NotNull Channel channel, int code, @NotNull String error);
}
