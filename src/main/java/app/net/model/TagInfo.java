package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 评价标签信息
 */
public class TagInfo {

    /**
     * 标签类型
     */
    @SerializedName(value = "type")
    public int type;

    /**
     * 选中个数
     */
    @SerializedName(value = "count")
    public int count;

    /**
     * 标签
     */
    @SerializedName(value = "tag")
    public String tag;

    /**
     * 是否自定义标签
     */
    @SerializedName(value = "is_customize")
    public boolean isCustomize;

    /**tag文字颜色值 */
    @SerializedName(value = "color")
    public int color;
}
