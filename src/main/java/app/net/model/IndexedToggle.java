/*
 * Gson model of an open or closed flag for an index, where TYPE_ONE and TYPE_TWO name the values 1
 * and 2.
 */
package app.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 是否开启某1或2信息
 */
public class IndexedToggle {
    public static int TYPE_ONE = 1;
    public static int TYPE_TWO = 2;

    //1或2
    @SerializedName(value = "index")
    public int index;

    //是否打开
    @SerializedName(value = "is_open")
    public boolean isOpen;

}
