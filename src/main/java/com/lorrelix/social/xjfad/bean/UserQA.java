package com.lorrelix.social.xjfad.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 个人问答: one question of the personal Q&A and this user's answer to it.
 */
public class UserQA implements Parcelable {

    @SerializedName("id")
    public int id;//问题id
    @SerializedName("question")
    public String question;//问题
    @SerializedName("answer")
    public String answer;//回答
    @SerializedName("tips")
    public String tips;

    public UserQA() {
    }

    /**
     * Read order must match writeToParcel: id, question, answer, tips.
     */
    public UserQA(Parcel in) {
        id = in.readInt();
        // readString gives back null for a null written by writeString, so missing texts stay
        // null.
        question = in.readString();
        answer = in.readString();
        tips = in.readString();
    }

    /**
     * Parcel looks up CREATOR by this name, so it must stay public static final.
     */
    public static final Creator<UserQA> CREATOR = new Creator<UserQA>() {
        @Override
        public UserQA createFromParcel(Parcel in) {
            return new UserQA(in);
        }

        @Override
        public UserQA[] newArray(int size) {
            return new UserQA[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(question);
        dest.writeString(answer);
        dest.writeString(tips);
    }
}
