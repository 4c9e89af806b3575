/*
 * Gson model holding one flag read from the "is_exit" key.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 退出状态返回结构
 */
public class ExitInfo {
    @SerializedName(value = "is_exit")
    public boolean isExit;
}
