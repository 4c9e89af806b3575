/*
 * Gson model of chat permissions: chat and greet flags plus a safe-mode level.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 查询聊天权限
 *
 */
public class ChatPermission {
    /**
     * 安全模式等级
     * 0表示未开启安全模式
     */
    @SerializedName(value = "safe_mode")
    public int safeModeLevel;

    @SerializedName(value = "can_chat")
    public boolean canChat;

    @SerializedName(value = "can_greet")
    public boolean canGreet;

    /**
     * Any nonzero level, negative ones included, counts as safe mode.
     */
    public boolean isSafeMode() {
        return safeModeLevel != 0;
    }
}
