/*
 * Holds one user's recorded voice clip together with the poster's basic profile, mapped from JSON
 * by Gson and passed between components as a Parcelable that writes and reads its 14 fields in one
 * shared order.
 */
package com.lorrelix.social.xjfad.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VoiceData implements Parcelable {

    /**
     * When reading, Gson fills uid from either the "uid" key or the "voice_uid" key, but when
     * writing it uses "uid" only.
     */
    @SerializedName(value = "uid", alternate = {"voice_uid"})
    public int uid;
    @SerializedName("icon")
    public String icon;
    @SerializedName("sex")
    public int sex;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("born")
    public String born;
    @SerializedName("photo")
    public String photo;
    @SerializedName("is_real")
    public boolean isReal;//是否认证过
    @SerializedName("is_person")
    public boolean isPerson;//是否认证过
    @SerializedName("vid")
    public int vid;
    @SerializedName("voice_time")
    public int voiceTime;
    @SerializedName("voice_url")
    public String voiceUrl;
    @SerializedName("is_new")
    public boolean isNew;
    @SerializedName("is_watch")
    public boolean isWatch;
    @SerializedName("create_at")
    public String createAt;

    public VoiceData() {
    }

    /**
     * Reads back in the order writeToParcel uses, uid first and createAt last; a boolean is a
     * single byte, and any nonzero value is true.
     */
    public VoiceData(Parcel in) {
        uid = in.readInt();
        icon = in.readString();
        sex = in.readInt();
        nickname = in.readString();
        born = in.readString();
        photo = in.readString();
        isReal = in.readByte() != 0;
        isPerson = in.readByte() != 0;
        vid = in.readInt();
        voiceTime = in.readInt();
        voiceUrl = in.readString();
        isNew = in.readByte() != 0;
        isWatch = in.readByte() != 0;
        createAt = in.readString();
    }

    /**
     * readParcelable in UserSubInfo looks this field up by name to rebuild the nested voice clip.
     */
    public static final Creator<VoiceData> CREATOR = new Creator<VoiceData>() {
        @Override
        public VoiceData createFromParcel(Parcel in) {
            return new VoiceData(in);
        }

        @Override
        public VoiceData[] newArray(int size) {
            return new VoiceData[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero since no field is a file descriptor.
        return 0;
    }

    /**
     * A sex of 1 needs isReal; any other value, 0 included, passes with either isReal or isPerson,
     * so sex 2 with only isPerson set returns true.
     */
    public boolean isAuthenticated(){
        if(sex == 1){
            return isReal;
        }else {
            return isReal||isPerson;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(icon);
        dest.writeInt(sex);
        dest.writeString(nickname);
        dest.writeString(born);
        dest.writeString(photo);
        dest.writeByte((byte) (isReal ? 1 : 0));
        dest.writeByte((byte) (isPerson ? 1 : 0));
        dest.writeInt(vid);
        dest.writeInt(voiceTime);
        dest.writeString(voiceUrl);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByte((byte) (isWatch ? 1 : 0));
        dest.writeString(createAt);
    }
}
