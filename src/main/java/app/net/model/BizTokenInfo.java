/*
 * Gson model holding one string read from the "biz_token" key.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 获取bizToken接口返回结构
 */
public class BizTokenInfo {
    @SerializedName(value = "biz_token")
    public String bizToken;

}
