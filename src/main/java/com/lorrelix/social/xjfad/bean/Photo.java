package com.lorrelix.social.xjfad.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 照片墙的一张照片
 */
public class Photo implements Parcelable {

    @Expose
    @SerializedName("url")
    public String url;//照片地址
    @Expose
    @SerializedName("is_real")
    public boolean real;//是否通过真人认证
    /**
     * Local file of a photo picked on this device, set until (and after) its upload; transient, so
     * it is never sent to the server.
     */
    public transient String path;

    public Photo() {
    }

    /**
     * Read order must match writeToParcel: url, real, path.
     */
    public Photo(Parcel in) {
        url = in.readString();
        // Any non-zero byte reads as true; writeToParcel writes 1 or 0.
        real = in.readByte() != 0;
        path = in.readString();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeByte((byte) (real ? 1 : 0));
        // path is written even though it is transient: transient only keeps it out of Gson, so the
        // path survives parceling between screens.
        dest.writeString(path);
    }
}
