/*
 * Gson model of a user's level reply: current, next and full level names, a level icon, total and
 * current experience, new_like and rank counts, and a map of task flags.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * 获取用户当前等级/经验等信息返回结构
 *
 */
public class UserLevelInfo {

    @SerializedName(value = "level_name")
    public String levelName;

    @SerializedName(value = "total_exp")
    public int totalExp;

    @SerializedName(value = "new_like")
    public int newLike;

    @SerializedName(value = "now_exp")
    public int nowExp;

    /**
     * Gson builds this from each key under task_info with its Boolean value; if the key is absent
     * the field stays null.
     */
    @SerializedName(value = "task_info")
    public Map<String, Boolean> taskInfo;

    @SerializedName(value = "next_level_name")
    public String nextLevelName;

    @SerializedName(value = "level_full_name")
    public String levelFullName;

    @SerializedName(value = "level_icon")
    public String levelIcon;

    @SerializedName(value = "rank")
    public int rank;
}
