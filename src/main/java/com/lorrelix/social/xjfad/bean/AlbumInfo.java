/*
 * Holds one photo post from a user's album, mapped from JSON by Gson and carried between
 * components as a Parcelable whose constructor reads back the six fields in the order
 * writeToParcel writes them.
 */
package com.lorrelix.social.xjfad.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 相册动态
 */
public class AlbumInfo implements Parcelable {

    @SerializedName("album_id")
    public int albumId;//动态id
    @SerializedName("photo")
    public String photo;//动态图片
    @SerializedName("like_num")
    public int likeNum;//点赞数量
    @SerializedName("status")
    public int status;//动态状态
    @SerializedName("is_like")
    public boolean isLike;//was liked
    @SerializedName("has_more")
    public boolean hasMore;//是否有更多数据,false代表数据已加载完毕

    public AlbumInfo() {
    }

    /**
     * Must stay in step with writeToParcel: albumId, photo, likeNum and status, then the two flags
     * as one byte each, where nonzero means true.
     */
    public AlbumInfo(Parcel in) {
        albumId = in.readInt();
        photo = in.readString();
        likeNum = in.readInt();
        status = in.readInt();
        isLike = in.readByte() != 0;
        hasMore = in.readByte() != 0;
    }

    public static final Creator<AlbumInfo> CREATOR = new Creator<AlbumInfo>() {
        @Override
        public AlbumInfo createFromParcel(Parcel in) {
            return new AlbumInfo(in);
        }

        @Override
        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlbumInfo albumInfo = (AlbumInfo) o;
        return albumId == albumInfo.albumId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(albumId);
        dest.writeString(photo);
        dest.writeInt(likeNum);
        dest.writeInt(status);
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeByte((byte) (hasMore ? 1 : 0));
    }
}
