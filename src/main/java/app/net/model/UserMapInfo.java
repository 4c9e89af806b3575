/*
 * Gson model mapping integer keys, parsed from the JSON object's string keys, to Contact entries.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;
import com.lorrelix.social.xjfad.bean.Contact;

import java.util.HashMap;

/**
 * user_map接口返回结构公用类
 * 
 */
public class UserMapInfo {

    @SerializedName("user_map")
    public HashMap<Integer, Contact> userMap;
}
