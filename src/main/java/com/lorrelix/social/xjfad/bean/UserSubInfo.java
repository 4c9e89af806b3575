/*
 * Holds another user's profile as returned in JSON, with nested photos, impression tags, a voice
 * clip, a job map, interest lists and question answers, and passes it between components as a
 * Parcelable. writeToParcel and the Parcel constructor must agree field by field: Parcelable lists
 * go through writeList and readList, the string lists and the UserQA list through their dedicated
 * Parcel calls, and the job map is written by hand as a count followed by key and value pairs.
 */
package com.lorrelix.social.xjfad.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserSubInfo implements Parcelable {

  @SerializedName("born")
  public String born;//出生
  @SerializedName("display_uid")
  public int displayUid;
  @SerializedName("icon")
  public String icon;//头像
  @SerializedName("nickname")
  public String nickname;//昵称
  @SerializedName("sex")//1为男；2为女
  public int sex;
  @SerializedName("signature")
  public String signature;
  @SerializedName("uid")
  public int uid;
  @SerializedName("audit")
  public int audit;//审核状态
  @SerializedName("has_album")
  public boolean hasAlbum;//是否有相册动态，true为有
  @SerializedName("is_real")
  public boolean isReal;//是否通过认证
  @SerializedName("voice")
  public VoiceData voice;//是否青春驿站声音
  @SerializedName("remain")
  public int remain;//照片墙剩余张数
  @SerializedName("voice_count")
  public int voiceCount;
  @SerializedName("can_tag")
  public int canTag;//是否可以留下和别人一样的印象 1.不可打 2.可打 3.已打过
  @SerializedName("is_person")
  public boolean isPerson;//是否真人认证过
  @SerializedName("remark")
  public String remark;//备注

  @SerializedName("photos")
  public List<Photo> photos;//照片墙
  @SerializedName("list")//印象标签，10个
  public List<ImpressTag> impressTags;//印象标签，10个

  @SerializedName("job")
  public Map<String, String> jobs;//职业
  @SerializedName("music")
  public List<String> music;//音乐
  @SerializedName("movie")
  public List<String> movies;//电影
  @SerializedName("animal")
  public List<String> animals;//动物
  @SerializedName("sport")
  public List<String> sports;//运动
  @SerializedName("personal_answer")
  public List<UserQA> personalAnswers;//答题
  @SerializedName("is_friend")
  public boolean isFriend;//is your friend? or do you like me
  @SerializedName("like_count")
  public int likeCount;//被喜欢数
  @SerializedName("bio")
  public String bio;//个人简介



  public UserSubInfo() {
  }

  public UserSubInfo(Parcel in) {
    uid = in.readInt();
    nickname = in.readString();
    icon = in.readString();
    sex = in.readInt();
    born = in.readString();
    displayUid = in.readInt();
    signature = in.readString();
    // The list is created before readList fills it, so after unparceling photos and impressTags
    // are non-null lists.
    photos = new ArrayList<>();
    in.readList(photos, Photo.class.getClassLoader());
    audit = in.readInt();
    hasAlbum = in.readByte() != 0;
    isReal = in.readByte() != 0;
    voice = in.readParcelable(VoiceData.class.getClassLoader());
    remain = in.readInt();
    voiceCount = in.readInt();
    impressTags = new ArrayList<>();
    in.readList(impressTags, ImpressTag.class.getClassLoader());
    canTag = in.readInt();
    // A count of 0 stands for both a null and an empty map, so jobs stays null after reading
    // either case. Each pair is read as key then value, and a pair with a null key or value is
    // skipped, which leaves the map smaller than the count.
    int size = in.readInt();
    if(size >0){
      jobs = new HashMap<>(size);
      for(int x = 0; x < size; x++){
        String key = in.readString();
        String value = in.readString();
        if(key != null && value != null){
          jobs.put(key,value);
        }
      }
    }
    // createStringArrayList returns null for a list written as null, so these four fields can
    // still be null after reading.
    music = in.createStringArrayList();
    movies = in.createStringArrayList();
    animals = in.createStringArrayList();
    sports = in.createStringArrayList();
    personalAnswers = in.createTypedArrayList(UserQA.CREATOR);
    isFriend = in.readByte() != 0;
    isPerson = in.readByte() != 0;
    remark = in.readString();
    likeCount = in.readInt();
    bio = in.readString();
  }

  public static final Creator<UserSubInfo> CREATOR = new Creator<UserSubInfo>() {
    @Override
    public UserSubInfo createFromParcel(Parcel in) {
      return new UserSubInfo(in);
    }

    @Override
    public UserSubInfo[] newArray(int size) {
      return new UserSubInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Same rule as the account record: sex 1 needs isReal, and any other value accepts isReal or
   * isPerson.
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
    dest.writeString(nickname);
    dest.writeString(icon);
    dest.writeInt(sex);
    dest.writeString(born);
    dest.writeInt(displayUid);
    dest.writeString(signature);
    dest.writeList(photos);
    dest.writeInt(audit);
    dest.writeByte((byte) (hasAlbum ? 1 : 0));
    dest.writeByte((byte) (isReal ? 1 : 0));
    // writeParcelable stores the class name before the fields, and readParcelable resolves it with
    // VoiceData's class loader; a null voice is written and read back as null.
    dest.writeParcelable(voice, flags);
    dest.writeInt(remain);
    dest.writeInt(voiceCount);
    dest.writeList(impressTags);
    dest.writeInt(canTag);
    // The size goes first so the reader knows how many pairs follow; HashMap iteration order does
    // not matter because the reader puts each pair back by its key.
    if(jobs != null && jobs.size() > 0){
      dest.writeInt(jobs.size());
      final Set<Map.Entry<String, String>> entries = jobs.entrySet();
      for (Map.Entry<String, String> entry: entries){
        dest.writeString(entry.getKey());
        dest.writeString(entry.getValue());
      }
    }else {
      dest.writeInt(0);
    }
    dest.writeStringList(music);
    dest.writeStringList(movies);
    dest.writeStringList(animals);
    dest.writeStringList(sports);
    // Items are written without class names and read back through UserQA.CREATOR, so every element
    // has to be a UserQA.
    dest.writeTypedList(personalAnswers);
    dest.writeByte((byte) (isFriend ? 1 : 0));
    dest.writeByte((byte) (isPerson ? 1 : 0));
    dest.writeString(remark);
    dest.writeInt(likeCount);
    dest.writeString(bio);
  }
}
