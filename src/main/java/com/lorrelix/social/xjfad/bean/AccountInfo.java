/*
 * Holds the signed-in user's own account record, filled from JSON by Gson through the
 * SerializedName keys and passed between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor carry the same 28 fields in one fixed order, each boolean as a single byte,
 * so a field added or moved must change in both places at the same position. Helpers derive values
 * from the raw fields: the authentication check depends on sex, and the display name prefers the
 * remark over the nickname.
 */
package com.lorrelix.social.xjfad.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * 用户自己的基本信息
 */
public class AccountInfo implements Parcelable {

  @SerializedName("born")
  public String born;//出生
  @SerializedName("display_uid")
  public int displayUid;
  @SerializedName("icon")
  public String icon;//头像
  @SerializedName("is_bind")
  public boolean isBind;//是否绑定手机
  @SerializedName("is_star")
  public boolean isStar;//是否为vip用户
  @SerializedName("nickname")
  public String nickname;//昵称
  @SerializedName("session_key")
  public String sessionKey;
  @SerializedName("sex")//1为男；2为女
  public int sex;
  @SerializedName("signature")
  public String signature;
  @SerializedName("sign")
  public int sign;//签到
  @SerializedName("uid")
  public int uid;
  @SerializedName("audit")
  public int audit;//审核状态
  @SerializedName("is_real")
  public boolean isReal;//是否人脸认证过
  @SerializedName("is_person")
  public boolean isPerson;//是否真人认证过
  @SerializedName("is_pass")
  public boolean isPass;//公安认证
  @SerializedName("new_step")
  public String newStep;//下一步
  @SerializedName("last_ts")
  public int lastTs;//当月最后一天变头像时间戳(单位s)
  @SerializedName("is_ban")
  public boolean isBan;//是否封禁
  @SerializedName("is_ban_chat")
  public boolean isBanChat;//是否封禁聊天
  @SerializedName("is_super_admin")
  public boolean isSuperAdmin;//是否是管理员
  @SerializedName("vid")
  public int vid;
  @SerializedName("remark")
  public String remark;
  @SerializedName("has_vip")
  public boolean hasVip;
  @SerializedName("im")
  public int im;//即时通讯
  @SerializedName("rc_token")
  public String rcToken;//融云聊天认证
  @SerializedName("is_create")
  public boolean isCreate;//是否是新人
  @SerializedName("like_count")
  public int likeCount;//被喜欢数
  @SerializedName("bio")
  public String bio;//个人简介

  /**
   * Leaves every field at its default (null, 0 or false) for Gson or callers to fill in.
   */
  public AccountInfo() { }

  /**
   * Reads fields in exactly the order writeToParcel writes them; any mismatch makes every later
   * read pick up the wrong value. A boolean comes back true for any nonzero byte.
   */
  public AccountInfo(Parcel in) {
    sessionKey = in.readString();
    uid = in.readInt();
    icon = in.readString();
    nickname = in.readString();
    sex = in.readInt();
    born = in.readString();
    isBind = in.readByte() != 0;
    displayUid = in.readInt();
    lastTs = in.readInt();
    isBan = in.readByte() != 0;
    isBanChat = in.readByte() != 0;
    isSuperAdmin = in.readByte() != 0;
    sign = in.readInt();
    isStar = in.readByte() != 0;
    signature = in.readString();
    newStep = in.readString();
    isPerson = in.readByte() != 0;
    isReal = in.readByte() != 0;
    isPass = in.readByte() != 0;
    audit = in.readInt();
    vid = in.readInt();
    remark = in.readString();
    hasVip = in.readByte() != 0;
    im = in.readInt();
    rcToken = in.readString();
    isCreate = in.readByte() != 0;
    likeCount = in.readInt();
    bio = in.readString();
  }

  @Override
  public int describeContents() {
    // Zero because no field holds a file descriptor.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(sessionKey);
    parcel.writeInt(uid);
    parcel.writeString(icon);
    parcel.writeString(nickname);
    parcel.writeInt(sex);
    parcel.writeString(born);
    parcel.writeByte((byte) (isBind ? 1 : 0));
    parcel.writeInt(displayUid);
    parcel.writeInt(lastTs);
    parcel.writeByte((byte) (isBan ? 1 : 0));
    parcel.writeByte((byte) (isBanChat ? 1 : 0));
    parcel.writeByte((byte) (isSuperAdmin ? 1 : 0));
    parcel.writeInt(sign);
    parcel.writeByte((byte) (isStar ? 1 : 0));
    parcel.writeString(signature);
    parcel.writeString(newStep);
    parcel.writeByte((byte) (isPerson ? 1 : 0));
    parcel.writeByte((byte) (isReal ? 1 : 0));
    parcel.writeByte((byte) (isPass ? 1 : 0));
    parcel.writeInt(audit);
    parcel.writeInt(vid);
    parcel.writeString(remark);
    parcel.writeByte((byte) (hasVip ? 1 : 0));
    parcel.writeInt(im);
    parcel.writeString(rcToken);
    parcel.writeByte((byte) (isCreate ? 1 : 0));
    parcel.writeInt(likeCount);
    parcel.writeString(bio);
  }

  /**
   * Android finds this public static field by the name CREATOR to rebuild an AccountInfo from a
   * Parcel; it delegates to the Parcel constructor.
   */
  public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
    @Override
    public AccountInfo createFromParcel(Parcel in) {
      return new AccountInfo(in);
    }

    @Override
    public AccountInfo[] newArray(int size) {
      return new AccountInfo[size];
    }
  };


  /**
   * 是否是VIP用户
   */
  public boolean isStar() {
    return isStar;
  }

  public int getUid() {
    return uid;
  }

  /**
   * Sex 1 counts as authenticated only with isReal; every other value, including an unset 0, also
   * accepts isPerson. Example: sex 2 with isReal false and isPerson true gives true, while the
   * same flags with sex 1 give false.
   */
  public boolean isAuthenticated() {
    if (sex == 1) {
      return isReal;
    } else {
      return isReal || isPerson;
    }
  }

  /**
   * TextUtils.isEmpty treats both null and "" as empty, so remark "" falls back to the nickname,
   * while remark "Bob" with nickname "Ann" returns "Bob". The result is null when the remark is
   * empty and the nickname is null.
   */
  public String getDisplayName(){
    String name;
    if(TextUtils.isEmpty(remark)) {
      name = nickname;
    }else {
      name = remark;
    }
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AccountInfo that = (AccountInfo) o;
    return uid == that.uid &&
            sex == that.sex &&
            isBind == that.isBind &&
            displayUid == that.displayUid &&
            lastTs == that.lastTs &&
            isBan == that.isBan &&
            isBanChat == that.isBanChat &&
            isSuperAdmin == that.isSuperAdmin &&
            sign == that.sign &&
            isStar == that.isStar &&
            isPerson == that.isPerson &&
            isReal == that.isReal &&
            isPass == that.isPass &&
            audit == that.audit &&
            vid == that.vid &&
            hasVip == that.hasVip &&
            im == that.im &&
            isCreate == that.isCreate &&
            likeCount == that.likeCount &&
            Objects.equals(sessionKey, that.sessionKey) &&
            Objects.equals(icon, that.icon) &&
            Objects.equals(nickname, that.nickname) &&
            Objects.equals(born, that.born) &&
            Objects.equals(signature, that.signature) &&
            Objects.equals(newStep, that.newStep) &&
            Objects.equals(remark, that.remark) &&
            Objects.equals(rcToken, that.rcToken) &&
            Objects.equals(bio, that.bio);
  }

  @Override
  public int hashCode() {
    // Hashes the same 28 fields that equals compares, so equal records always share a hash code.
    return Objects.hash(sessionKey, uid, icon, nickname, sex, born, isBind, displayUid, lastTs, isBan, isBanChat, isSuperAdmin, sign, isStar, signature, newStep, isPerson, isReal, isPass, audit, vid, remark, hasVip, im, rcToken, isCreate, likeCount, bio);
  }

  @NotNull
  @Override
  public String toString() {
    // Prints only the uid, for example AccountInfo{uid=42}, so the session key, tokens and profile
    // text never appear in this output.
    return "AccountInfo{" +
            "uid=" + uid +
            '}';
  }
}
