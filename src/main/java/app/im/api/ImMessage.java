/*
 * Common view of a chat message from either backend. It exposes uuid and id, type, timestamp,
 * text, direction and channel, plus a LiveData for send-status changes. Typed get and put
 * accessors hold extra values by key, and each getter takes a default value.
 */
package app.im.api;

import androidx.lifecycle.LiveData;

import com.lorrelix.fadfad.im.Channel;
import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.fadfad.im.MsgType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImMessage {

    @NotNull
    String getUuid();

    int getId();

    @NotNull
    MsgType getMsgType();

    /**
     * 消息时间
     */
    long getTimestamp();

    @NotNull
    String getText();

    /**
     * 消息方向（发出或者接收）
     *
     * @return 消息方向
     */
    @NotNull
    Direct getDirection();

    /**
     * 发送状态更新回调
     */
    @NotNull
    LiveData<MessageStatus> getStatus();

    @Nullable
    String getString(@NotNull String key, @Nullable String defaultValue);

    void putString(@NotNull String key, @Nullable String value);

    int getInt(@NotNull String key, int defaultValue);

    void putInt(@NotNull String key, int value);

    boolean getBoolean(@NotNull String key, boolean defaultValue);

    void putBoolean(@NotNull String key, boolean value);

    @NotNull
    Channel getChannel();
}
