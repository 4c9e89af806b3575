package app.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 反馈列表项
 *
 */
public class FeedbackItem {
    //创建时间
    @SerializedName(value = "create_at")
    public String createAt;

    /**
     * 反馈内容
     */
    @SerializedName(value = "content")
    public String content;

    /**
     * 回复内容
     */
    @SerializedName(value = "reply")
    public String reply;

    /**
     * 反馈图片
     */
    @SerializedName(value = "images")
    public List<String> images;
}
