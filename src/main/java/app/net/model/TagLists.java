package app.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 评价标签列表
 *
 */
public class TagLists {

    /**
     * 正面列表
     */
    @SerializedName(value = "good_list")
    public List<TagInfo> goodList;

    /**
     * 负面列表
     */
    @SerializedName(value = "bad_list")
    public List<TagInfo> badList;

    /**
     * 我的标签
     */
    @SerializedName(value = "my_tag")
    public TagInfo myTag;
}
