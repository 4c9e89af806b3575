/*
 * Gson model holding one flag read from the "is_real" key.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 获取实名认证状态接口返回结构
 */
public class RealNameStatus {
    @SerializedName(value = "is_real")
    public boolean isReal;
}
