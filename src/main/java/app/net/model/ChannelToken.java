/*
 * Gson model pairing a channel string with a token string, both read from a JSON reply.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 频道返回结构
 */
public class ChannelToken {

    @SerializedName(value = "channel")
    public String channel;

    @SerializedName(value = "token")
    public String token;
}
