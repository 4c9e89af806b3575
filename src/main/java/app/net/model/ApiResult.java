/*
 * Generic response envelope that Gson fills from a JSON reply: an int status, an optional message
 * and an optional payload of type T.
 */
package app.net.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * 接口通用返回结构
 */
public class ApiResult<T> {
    /**
     * Read from the JSON key "result", not "code", and toString prints it under that same name.
     */
    @SerializedName(value = "result")
    public int code;

    @SerializedName(value = "message")
    @Nullable
    public String message;

    @SerializedName(value = "data")
    @Nullable
    public T data;

    @NotNull
    @Override
    public String toString() {
        return "ApiResult{" +
                "result=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
