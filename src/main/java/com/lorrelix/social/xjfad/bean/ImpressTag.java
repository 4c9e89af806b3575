package com.lorrelix.social.xjfad.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 印象标签: a tag other users gave this user and how many gave it; the home page passes the list
 * as JSON to the word cloud.
 */
public class ImpressTag implements Parcelable {

    @SerializedName("tag")
    public String tag;//标签
    @SerializedName("count")
    public int count;//选中个数

    public ImpressTag() {
    }

    /**
     * Read order must match writeToParcel: tag, count.
     */
    public ImpressTag(Parcel in) {
        tag = in.readString();
        count = in.readInt();
    }

    /**
     * Parcel finds this CREATOR field by name, so it must stay public static final and keep this
     * name.
     */
    public static final Creator<ImpressTag> CREATOR = new Creator<ImpressTag>() {
        @Override
        public ImpressTag createFromParcel(Parcel in) {
            return new ImpressTag(in);
        }

        @Override
        public ImpressTag[] newArray(int size) {
            return new ImpressTag[size];
        }
    };

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeInt(count);
    }
}
