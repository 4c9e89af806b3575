/*
 * Gson model holding one url string from a JSON reply.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 链接返回结构
 * 
 */
public class UrlInfo {

    @SerializedName(value = "url")
    public String url;
}
