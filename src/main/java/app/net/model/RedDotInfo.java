/*
 * Gson model with a has_red flag, a count read from the "number" key and an icon string.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 获取红点接口信息
 *
 */
public class RedDotInfo {

    @SerializedName(value = "has_red")
    public boolean hasRed;

    /**
     * 数量
     */
    @SerializedName(value = "number")
    public int number;

    //图标
    @SerializedName(value = "icon")
    public String icon;

}
