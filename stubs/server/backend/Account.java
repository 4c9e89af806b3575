// Stand-in for the app's backend (its real server can't be had), written from the app's calls;
// not the server's own source.
package backend;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One account. The serialized fields carry exactly the JSON keys of the app's
 * com.lorrelix.social.xjfad.bean.AccountInfo, so an Account is sent as the app's own account
 * ({"user": account}); server-only state is transient (Gson skips it). Endpoint groups add fields
 * here (serialized ones with the app's key names). Change accounts only from endpoints (they run
 * one at a time) or under the Store's lock.
 *
 * <p>Setup steps ({@link #newStep}, read by AccountManager.isProfileComplete and NewerActivity):
 * a non-empty step means setup is not finished and the app opens NewerActivity at that page:
 * "gender" (also any unknown value) → "slide" → "verify" → "profile" → null (done).
 */
public class Account {
    public static final String STEP_GENDER = "gender";
    public static final String STEP_SLIDE = "slide";
    public static final String STEP_VERIFY = "verify";
    public static final String STEP_PROFILE = "profile";

    @SerializedName("born") public String born;
    @SerializedName("display_uid") public int displayUid;
    @SerializedName("icon") public String icon;
    @SerializedName("is_bind") public boolean isBind;          // a phone number is bound
    @SerializedName("is_star") public boolean isStar;          // VIP
    @SerializedName("nickname") public String nickname;
    @SerializedName("session_key") public String sessionKey;   // the current one (Store.login)
    @SerializedName("sex") public int sex;                     // 1 man, 2 woman, 0 not chosen
    @SerializedName("signature") public String signature;
    @SerializedName("sign") public int sign;
    @SerializedName("uid") public int uid;
    @SerializedName("audit") public int audit;
    @SerializedName("is_real") public boolean isReal;
    @SerializedName("is_person") public boolean isPerson;
    @SerializedName("is_pass") public boolean isPass;
    @SerializedName("new_step") public String newStep;
    @SerializedName("last_ts") public int lastTs;
    @SerializedName("is_ban") public boolean isBan;
    @SerializedName("is_ban_chat") public boolean isBanChat;
    @SerializedName("is_super_admin") public boolean isSuperAdmin;
    @SerializedName("vid") public int vid;
    @SerializedName("remark") public String remark;
    @SerializedName("has_vip") public boolean hasVip;
    @SerializedName("im") public int im;                       // 0 Hyphenate (EASE), else RongCloud
    @SerializedName("rc_token") public String rcToken;         // "<uid>:<secret>", new at each login
    @SerializedName("is_create") public boolean isCreate;      // created by this login
    @SerializedName("like_count") public int likeCount;
    @SerializedName("bio") public String bio;

    // ---- server-only state ----
    public transient String countryCode;   // digits, no '+'
    public transient long phone;           // 0 = no phone bound
    transient String passwordSalt;
    transient String passwordHash;          // null = no password set
    transient long bannedUntil;             // epoch ms (Store clock), 0 = not banned
    public transient long createdAt;
    /** device_uuid values this account has logged in from with a code (or WeChat). */
    public final transient Set<String> devices = new LinkedHashSet<>();
    /** The verification (face) photo's address, saved by user/upload_and_save_photo; null = none.
     *  face/get_senior_verify answers it as "photo", face/get_biz_token needs it. */
    public transient String verifyPhoto;

    public boolean hasPassword() {
        return passwordHash != null;
    }

    /** Setup finished (no step left). */
    public boolean isSetUp() {
        return newStep == null || newStep.isEmpty();
    }

    @Override
    public String toString() {
        return "uid=" + uid + " display_uid=" + displayUid
                + (phone != 0 ? " phone=+" + countryCode + " " + phone : "")
                + " nickname=" + nickname + " sex=" + sex + " step=" + newStep
                + (hasPassword() ? " password" : "") + (sessionKey != null ? " session" : "");
    }
}
