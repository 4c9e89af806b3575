/*
 * Gson model pairing an image string with a remark string from a JSON reply.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 图片及备注
 * 
 */
public class ImageRemark {
    @SerializedName(value = "remark")
    public String remark;

    @SerializedName(value = "image")
    public String image;
}
