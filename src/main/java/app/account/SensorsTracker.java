/*
 * Sends in-app analytics through the SensorsDataAPI analytics SDK. initSensors configures and
 * starts the SDK, then registers the app name as a super property that is attached to later
 * events. identifyUser binds a user id and profile. Almost every track method builds a JSONObject
 * of properties and hands it to trackEvent, which passes the event name and keys through toKey and
 * normalizeKeys before calling the SDK. All calls after start-up reach the SDK through
 * SensorsDataAPI.sharedInstance(), which initSensors sets up with startWithConfigOptions, so
 * initSensors is meant to run first.
 */
package app.account;

import android.app.Application;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;

import app.device.CommonUtils;

import com.lorrelix.social.xjfad.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 埋点跟踪
 */
public class SensorsTracker {

    /**
     * Single shared tracker, created lazily by getInstance; it is public, so anything that
     * reassigns it changes what later getInstance calls return.
     */
    public static SensorsTracker instance;

    /**
     * Creates the tracker on the first call and returns that same object afterwards, as long as
     * the field is not reset; there is no locking around the null check.
     */
    public static SensorsTracker getInstance() {
        if (instance == null) {
            instance = new SensorsTracker();
        }
        return instance;
    }

    /**
     * Configures the SDK: auto-tracks app start and exit (type 3, as noted), caps the local event
     * cache at 8 * 1024 * 1024 = 8,388,608 bytes, turns SDK logging off, and turns on
     * screen-orientation and crash tracking. It then starts the SDK and registers the app name.
     */
    public void initSensors(Application app) {
            // The server address comes from the system property app.sensors.url when it is set,
            // otherwise from the built-in default, so the endpoint can be changed without editing
            // this line.
            SAConfigOptions options = new SAConfigOptions(System.getProperty("app.sensors.url", "http://sa.tracking.example:8106/sa?project=YOUR_PROJECT"));
            // 3 = 启动 + 退出 自动埋点
            options.setAutoTrackEventType(3).setMaxCacheSize( 8 * 1024 * 1024 )
                    .enableLog( false ).enableTrackScreenOrientation( true ).enableTrackAppCrash();
            // Start must come before registerAppNameProperty, because that method fetches
            // sharedInstance() to register the super property.
            SensorsDataAPI.startWithConfigOptions( app, options );
        registerAppNameProperty();
    }

    /**
     * Reads the app_name string resource through BaseApp.appContext and registers it as a super
     * property under the key AppName. If anything in the put throws, for example a null context,
     * the exception is swallowed and nothing is registered.
     */
    public final void registerAppNameProperty() {
        JSONObject properties = new JSONObject();
        try {
            properties.put(toKey("AppName"), BaseApp.appContext.getString(R.string.app_name));
        } catch (Exception ex) {
        }
        // An empty object means the put above failed, so registration is skipped rather than
        // registering nothing.
        if (properties.length() > 0) {
            final SensorsDataAPI sensors = SensorsDataAPI.sharedInstance();
            sensors.registerSuperProperties(properties);
        }
    }

    /**
     * Logs the SDK in with the numeric uid as a string, then sets profile fields copied from
     * accountInfo. Note the key mapping: sex goes to gender, born to birthday, and isBind to
     * phone. If accountInfo is null, the put for icon throws a NullPointerException, which the
     * catch absorbs, and the finally block still sends a profile holding only uid.
     */
    public void identifyUser(int uid, AccountInfo accountInfo) {
        final SensorsDataAPI sensors = SensorsDataAPI.sharedInstance();
        // String concatenation turns the int into the login id, e.g. uid 1024 becomes "1024".
        sensors.login("" + uid);
        JSONObject profileProperties = new JSONObject();
        try {
            profileProperties.put("uid", uid);
            profileProperties.put("icon", accountInfo.icon);
            profileProperties.put("nickname", accountInfo.nickname);
            profileProperties.put("gender", accountInfo.sex);
            profileProperties.put("birthday", accountInfo.born);
            profileProperties.put("phone", accountInfo.isBind);
            profileProperties.put("sign", accountInfo.sign);
        } catch (Exception ex) {
        } finally {
            // Runs in finally so the profile is sent even when a put fails partway; whatever keys
            // were added before the failure are kept.
            sensors.profileSet(normalizeKeys(profileProperties));
        }
    }

    /**
     * Central sender used by every track method below. A null attr sends the bare event; otherwise
     * it sends a copy whose keys went through normalizeKeys. Every exception is swallowed, so
     * tracking never throws into UI code.
     */
    public void trackEvent(String event, JSONObject attr) {
        try {
            final SensorsDataAPI sensors = SensorsDataAPI.sharedInstance();
            if (attr != null) {
                sensors.track(toKey(event), normalizeKeys(attr));
            } else {
                sensors.track(toKey(event));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the key unchanged for any non-null string; a null key becomes the four-character
     * string "null" through concatenation.
     */
    public String toKey(String key) {
        return "" + key;
    }

    /**
     * Copies every key and value into a new object, with each key mapped through toKey. An empty
     * input gives an empty object. If iteration or a put throws, including a null attr, the keys
     * copied so far are returned.
     */
    public JSONObject normalizeKeys(JSONObject attr) {
        JSONObject newAttr = new JSONObject();
        try {
            Iterator<String> ite = attr.keys();
            while (ite.hasNext()) {
                String key = ite.next();
                newAttr.put(toKey(key), attr.get(key));
            }
        } catch (Exception ex) {
        }
        return newAttr;
    }


    /**
     * Reports the install event through the SDK's trackInstallation, with a fixed DownloadChannel
     * property. Unlike trackEvent, a failure here prints its stack trace instead of being silently
     * dropped.
     */
    public void trackAppInstall() {
        try {
            final SensorsDataAPI sensors = SensorsDataAPI.sharedInstance();
            JSONObject properties = new JSONObject();
            // The channel value is a fixed literal, so every install reports the same channel
            // regardless of where the build was actually obtained.
            properties.put(toKey("DownloadChannel"), "vivo");
            sensors.trackInstallation(toKey("AppInstall"), properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void trackLoginPage() {
        // Event with no properties, sent through trackEvent's null-attr branch.
        trackEvent("login_page", null);
    }

    /**
     * Records which login method was tapped, under login_type; the matching success event below
     * uses the same key, so clicks and successes can be compared by type.
     */
    public void trackLoginClick(String type) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("login_type", type);
        } catch (Exception ex) {
        }
        trackEvent("login_click", properties);
    }

    /**
     * Same login_type key as trackLoginClick, fired once login has succeeded.
     */
    public void trackLoginSuccess(String type) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("login_type", type);
        } catch (Exception ex) {
        }
        trackEvent("login_success", properties);
    }

    /**
     * The gender is sent as the raw int the caller passes; this method does no mapping.
     */
    public void trackGenderSelect(int gender) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("gender", gender);
        } catch (Exception ex) {
        }
        trackEvent("gender_select", properties);
    }

    public void trackPageViewSawaLaw() {
        trackEvent("page_view_sawa_law", null);
    }

    public void trackCharmPage() {
        trackEvent("charm_page", null);
    }

    /**
     * The title argument is stored under the key message_id.
     */
    public void trackClickSawaMessage(String title) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("message_id", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("click_sawa_message", properties);
    }

    /**
     * 打招呼
     */
    public void trackSayHello(int uid, int payStatus, boolean success) {
        // The payStatus argument is stored under the key content. favorite_type is read from
        // preferences under a key built from the current user id and the target uid, e.g. user 7
        // greeting uid 42 reads "7_save_favorite_type_42". A put failure is printed, and the event
        // is still sent with the keys added so far.
        JSONObject properties = new JSONObject();
        try {
            properties.put("say_hello_target", uid);
            properties.put("content", payStatus);
            properties.put("say_hello_result", success);
            properties.put("favorite_type", CommonUtils.getPrefString(AccountManager.getInstance().getUserId() + "_save_favorite_type_" + uid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("say_hello", properties);
    }

    /**
     * 滑动：滑动场景中的行为记录
     */
    public void trackSlipMatched() {
        trackEvent("slip_matched", null);
    }

    /**
     * Keys map as follows: onlyReal goes to result, tag to reason, and hotIdList to position. The
     * open flag does not become a property; it selects the event name instead.
     */
    public void trackRealSlip(boolean open, String hotIdList, boolean onlyReal, String tag) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("result", onlyReal);
            properties.put("reason", tag);
            properties.put("position", hotIdList);
        } catch (Exception ex) {
        }
        // open=true sends open_real_slip, and false sends close_real_slip, with the same property
        // set in both cases.
        String eventName = open ? "open_real_slip" : "close_real_slip";
        trackEvent(eventName, properties);
    }

    /**
     * num is stored as slip_id and status as result.
     */
    public void trackVirtualSlip(int num, int status) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("slip_id", num);
            properties.put("result", status);
        } catch (Exception ex) {
        }
        trackEvent("virtual_slip", properties);
    }

    public void trackVoiceEditPage() {
        trackEvent("VoiceEditPage", null);
    }


    /**
     * Takes both ids from the shared PhoneCallManager at the moment of the call: getToUid goes to
     * caller_id and getFromUid to listener_id. Unlike the methods below, this one does not check
     * the call state.
     */
    public void trackVoiceCallAccepted() {
        PhoneCallManager manager = PhoneCallManager.getInstance();
        JSONObject properties = new JSONObject();
        try {
            properties.put("caller_id", manager.getToUid());
            properties.put("listener_id", manager.getFromUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("voice_call_accepted", properties);
    }

    public void trackVoiceCallMinimize() {
        PhoneCallManager manager = PhoneCallManager.getInstance();
        // Only a connected call is reported; in any other state the method returns without sending
        // anything.
        if (PhoneCallManager.State.CONNECTED == manager.getState()) {//通话中
            int myuid = AccountManager.getInstance().getUserId();
            JSONObject properties = new JSONObject();
            try {
                properties.put("caller_id", manager.getToUid());
                properties.put("listener_id", manager.getFromUid());
                // min_id is the current user, recorded as the side that minimized the call.
                properties.put("min_id", myuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            trackEvent("voice_call_minimize", properties);
        }
    }

    /**
     * Same connected-only guard and id mapping as the minimize event, plus the current user as
     * return_id and the caller-supplied from string as return_position.
     */
    public void trackVoiceCallReturn(String from) {
        PhoneCallManager manager = PhoneCallManager.getInstance();
        if (PhoneCallManager.State.CONNECTED == manager.getState()) {//通话中
            int myuid = AccountManager.getInstance().getUserId();
            JSONObject properties = new JSONObject();
            try {
                properties.put("caller_id", manager.getToUid());
                properties.put("listener_id", manager.getFromUid());
                properties.put("return_id", myuid);
                properties.put("return_position", from);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            trackEvent("voice_call_return", properties);
        }
    }

    public void trackVoiceCallHangUp() {
        PhoneCallManager manager = PhoneCallManager.getInstance();
        if (PhoneCallManager.State.CONNECTED == manager.getState()) {//通话中挂断
            int myuid = AccountManager.getInstance().getUserId();
            // Integer division by 1000 truncates, so a duration of 65,999 becomes 65, not 66.
            int callDuration = (int) (manager.getCallDuration() / 1000);
            JSONObject properties = new JSONObject();
            try {
                properties.put("caller_id", manager.getToUid());
                properties.put("listener_id", manager.getFromUid());
                // hangup_id records that the current user ended a connected call; hang-ups in any
                // other state send no event at all.
                properties.put("hangup_id", myuid);
                properties.put("time_period", callDuration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            trackEvent("voice_call_hangUp", properties);
        }
    }

    /**
     * The from argument is stored under the key reason.
     */
    public void trackRealManVerificationStopped(String from) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("reason", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("real_man_verification_stopped", properties);
    }

    public void trackRealManRegisterPage() {
        trackEvent("real_man_register_page", null);
    }

    public void trackRegisterInformationComplete() {
        trackEvent("register_information_complete", null);
    }

    public void trackRegisterInformationPage() {
        trackEvent("register_information_page", null);
    }

    /**
     * result is the boolean outcome, and from is stored under fail_reason even when result is
     * true.
     */
    public void trackRegisterVerificationResult(boolean result, String from) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("result", result);
            properties.put("fail_reason", from);
        } catch (Exception ex) {
        }
        trackEvent("register_verification_result", properties);
    }

    public void trackRegisterClickVerification() {
        trackEvent("register_click_verification", null);
    }

    public void trackRegisterClickWhyFail() {
        trackEvent("register_click_why_fail", null);
    }

    public void trackRegisterVerificationPhotoUploadClick() {
        trackEvent("register_verification_photo_upload_click", null);
    }

    /**
     * 回应 who likes me
     * photo_id：照片对应的id
     * her_choice：对方的选择
     */
    public void trackAnswerWhoLikesMe(int photoid, boolean result) {
        // Sends the photo id and the boolean choice under the keys the method comment lists.
        JSONObject properties = new JSONObject();
        try {
            properties.put("photo_id", photoid);
            properties.put("her_choice", result);
        } catch (Exception ex) {
        }
        // Swallows any put failure and still sends the event with whatever keys were added.
        trackEvent("answer_who_likes_me", properties);
    }

    public void trackWhoLikesMeVersion2() {
        trackEvent("who_likes_me_version2", null);
    }

    /**
     * Records which photo was clicked, under the same photo_id key that answer_who_likes_me uses.
     */
    public void trackClickPhotoWhoLikesMe(int photoid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("photo_id", photoid);
        } catch (Exception ex) {
        }
        trackEvent("click_photo_who_likes_me", properties);
    }

    /**
     * Sends the target user and the old and new emotion texts, so one event captures the whole
     * change.
     */
    public void trackChangeEmotion(int uid, String emotionOld, String emotionNew) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("emotion_user", uid);
            properties.put("emotion_old", emotionOld);
            properties.put("emotion_new", emotionNew);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("change_emotion", properties);
    }

    /**
     * is_succeed carries the success flag, and emotion carries the submitted text, whether or not
     * it succeeded.
     */
    public void trackAddEmotion(int uid, boolean success, String emotionText) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("emotion_user", uid);
            properties.put("is_succeed", success);
            properties.put("emotion", emotionText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("add_emotion", properties);
    }

    /**
     * target goes to emotion_user, bingo to emotion_is_exist, and the int clickOrder to
     * emotion_click_result. Unlike its neighbours, a put failure here is neither printed nor
     * logged.
     */
    public void trackEmotionClick(int target, boolean bingo, int clickOrder) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("emotion_user", target);
            properties.put("emotion_is_exist", bingo);
            properties.put("emotion_click_result", clickOrder);
        } catch (JSONException e) {
        }
        trackEvent("emotion_click", properties);
    }

    public void trackEmotionExplanationClick() {
        trackEvent("emotion_explanation_click", null);
    }

    /**
     * buttonIndex is sent as the raw int; this method does not define which button each index
     * means.
     */
    public void trackMatchWindowClick(int buttonIndex) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("click_button", buttonIndex);
        } catch (Exception ex) {
        }
        trackEvent("match_window_click", properties);
    }

    /**
     * All four edit-favourite methods send the selection count under the same key, tag_nums, and
     * differ only in event name.
     */
    public void trackEditFavouriteMusic(int selectNums) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("tag_nums", selectNums);
        } catch (Exception ex) {
        }
        trackEvent("edit_favourite_music", properties);
    }

    public void trackEditFavouriteMovie(int selectNums) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("tag_nums", selectNums);
        } catch (Exception ex) {
        }
        trackEvent("edit_favourite_movie", properties);
    }

    public void trackEditFavouriteSport(int selectNums) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("tag_nums", selectNums);
        } catch (Exception ex) {
        }
        trackEvent("edit_favourite_sport", properties);
    }

    public void trackEditFavouriteAnimal(int selectNums) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("tag_nums", selectNums);
        } catch (Exception ex) {
        }
        trackEvent("edit_favourite_animal", properties);
    }


    /**
     * This method and the window events after it carry no properties, so only the event name and
     * any super properties reach the SDK.
     */
    public void trackFemalePhotoReviewPassWindow() {
        trackEvent("female_photo_review_pass_window", null);
    }

    public void trackFemalePhotoReviewPassWindowClick() {
        trackEvent("female_photo_review_pass_window_click", null);
    }

    public void trackFemale15MoreLikeWindow() {
        trackEvent("female_15_more_like_window", null);
    }

    public void trackFemale80MoreLikeWindow() {
        trackEvent("female_80_more_like_window", null);
    }

    public void trackFemaleOncheckWindow() {
        trackEvent("female_oncheck_window", null);
    }

    public void trackFemaleMaxLike() {
        trackEvent("female_max_like", null);
    }

    public void trackPhotoReviewFailWindow() {
        trackEvent("photo_review_fail_window", null);
    }

    public void trackMale15MoreLikeWindow() {
        trackEvent("male_15_more_like_window", null);
    }

    public void trackMale80MoreLikeWindow() {
        trackEvent("male_80_more_like_window", null);
    }

    public void trackMaleMaxLike() {
        trackEvent("male_max_like", null);
    }

    public void trackMaleOncheckWindow() {
        trackEvent("male_oncheck_window", null);
    }

    public void trackTooManyLikeWindow() {
        trackEvent("too_many_like_window", null);
    }

    /**
     * noticeopen_id is the current user from AccountManager, and noticeuser_id is the uid passed
     * in.
     */
    public void trackCallNoticeOpen(int uid) {
        int myuid = AccountManager.getInstance().getUserId();
        JSONObject properties = new JSONObject();
        try {
            properties.put("noticeopen_id", myuid);
            properties.put("noticeuser_id", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("call_notice_open", properties);
    }


    /**
     * The selectNums argument is stored under the key question_id.
     */
    public void trackEditQuestion(int selectNums) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("question_id", selectNums);
        } catch (Exception ex) {
        }
        trackEvent("edit_question", properties);

    }

    public void trackChangeNickname() {
        trackEvent("change_nickname", null);
    }

    public void trackChangeSign() {
        trackEvent("change_sign", null);
    }

    public void trackChangeBirthday() {
        trackEvent("change_birthday", null);
    }

    /**
     * The four note events all send the passed uid as note_id.
     */
    public void trackClickNote(int uid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("note_id", uid);
        } catch (Exception ex) {
        }
        trackEvent("click_note", properties);
    }

    public void trackClickNoteName(int uid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("note_id", uid);
        } catch (Exception ex) {
        }
        trackEvent("click_note_name", properties);
    }

    /**
     * The event names here are camelCase, completeNote and completeNoteName, unlike the snake_case
     * click_note events, so queries must use these exact strings.
     */
    public void trackCompleteNote(int uid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("note_id", uid);
        } catch (Exception ex) {
        }
        trackEvent("completeNote", properties);
    }


    public void trackCompleteNoteName(int uid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("note_id", uid);
        } catch (Exception ex) {
        }
        trackEvent("completeNoteName", properties);
    }

    /**
     * Records two flags: triggerJob under company, and triggerIndustry under industry.
     */
    public void trackEditWorkInformation(boolean triggerJob, boolean triggerIndustry) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("company", triggerJob);
            properties.put("industry", triggerIndustry);
        } catch (Exception ex) {
        }
        trackEvent("edit_work_information", properties);
    }


    /**
     * The msg text is sent under the key which_massage, exactly as spelled.
     */
    public void trackClickOfficialMessage(String msg) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("which_massage", msg);
        } catch (Exception ex) {
        }
        trackEvent("click_official_message", properties);
    }

    /**
     * A put failure is printed, and the event is still sent.
     */
    public void trackSelfIntroductionClick(int clickId) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("click_id", clickId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("self_introduction_click", properties);
    }

    /**
     * 相机人脸摄影页面，返回的结果
     *
     * @param reason 失败原因
     */
    public void trackVerificationResult(boolean result, String reason) {
        // The reason is stored under fail_reason even when result is true.
        JSONObject properties = new JSONObject();
        try {
            properties.put("result", result);
            properties.put("fail_reason", reason);
        } catch (Exception ex) {
        }
        trackEvent( "verification_result", properties);
    }

    /**
     * 进入相机人像验证界面
     */
    public void trackEnterCameraVerification() {
        trackEvent("enter_camera_verification", null);
    }

    /**
     * 进入验证页面
     */
    public void trackEnterVerificationPage() {
        trackEvent( "enter_verification_page", null);
    }

    /**
     * 照片上传结果
     *
     * @param time   上传照片结果
     * @param result 失败原因
     */
    public void trackPhotoResult(int time, String result) {
        // The int time argument goes to photo_result, and the result string goes to error_reason.
        JSONObject properties = new JSONObject();
        try {
            properties.put("photo_result", time);
            properties.put("error_reason", result);
        } catch (Exception ex) {
        }
        trackEvent("photo_result", properties);
    }

    /**
     * 真人验证弹窗
     */
    public void trackRealManVerificationWindow() {
        trackEvent("real_man_verification_window", null);
    }

    /**
     * num is stored as view_photo_nums when the user leaves the page.
     */
    public void trackExitWhoLikesMe(int num){
        JSONObject properties = new JSONObject();
        try {
            properties.put("view_photo_nums", num);
        } catch (Exception ex) {
        }
        trackEvent("exit_who_likes_me", properties);
    }


    /**
     * Adds the current user id from AccountManager, alongside the first-time flag passed in.
     */
    public void trackArabicTantanUploadEnter(boolean b) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("uid", AccountManager.getInstance().getUserId());
            properties.put("is_first_time", b);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("arabic_tantan_upload_enter", properties);
    }

    /**
     * Carries only the current user id, matching the uid key of the enter event above.
     */
    public void trackArabicTantanUploadExit() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("uid", AccountManager.getInstance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("arabic_tantan_upload_exit", properties);
    }

    /**
     * Sends the swiped user, the like flag and the dwell time together for a single swipe.
     */
    public void trackArabicTantanSlip(int uid, boolean isSlideRight, int time) {
        JSONObject properties = new JSONObject();
        try {
            //滑动用户的id
            properties.put("slip_user_id", uid);
            //是否喜欢
            properties.put("be_liked", isSlideRight);
            //停留时间
            properties.put("time_period", time);
        } catch (Exception ex) {
        }
        trackEvent("arabic_tantan_slip", properties);
    }


    /**
     * sendid goes to send_id.
     */
    public void  trackPrivateModePictureReport(int sendid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("send_id", sendid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_picture_report", properties);
    }


    /**
     * The report type is stored under report_id, the same key trackReportUser uses for a user id.
     */
    public void  trackPrivateModeReport(int type) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("report_id", type);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_report", properties);

    }



    /**
     * The send and cancel events use receive_id for the other user, while the read event uses
     * send_uid; all three store the duration under time_peroid.
     */
    public void trackSendVoiceMessage(int receiveId, int time) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("receive_id", receiveId);
            properties.put("time_peroid", time);
        } catch (Exception ex) {
        }
        trackEvent("send_voice_message", properties);
    }

    /**
     * sendId goes to send_uid.
     */
    public void trackReadVoiceMessage(int sendId, int time) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("send_uid", sendId);
            properties.put("time_peroid", time);
        } catch (Exception ex) {
        }
        trackEvent( "read_voice_message", properties);
    }

    /**
     * Same keys as send_voice_message, under the cancel event name.
     */
    public void trackVoiceMessageCancel(int receiveId, int time) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("receive_id", receiveId);
            properties.put("time_peroid", time);
        } catch (Exception ex) {
        }
        trackEvent("voice_message_cancel", properties);

    }

    /**
     * The private-mode and normal-mode send and click events below share a pattern: send events
     * store the receiving user as accept_id, and click events store the sender as send_id.
     */
    public void  trackPrivateModeVoiceSend(int acceptid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", acceptid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_voice_send", properties);
    }

    public void  trackPrivateModeVoiceClick(int sendid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("send_id", sendid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_voice_click", properties);
    }


    public void  trackNormalModeReceivePrivateMessage(int uid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", uid);
        } catch (Exception ex) {
        }
        trackEvent("normal_mode_receive_private_message", properties);
    }


    /**
     * fail_reason is sent as the raw int type passed in.
     */
    public void  trackPrivateModeCloseFail(int uid,int type) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", uid);
            properties.put("fail_reason", type);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_close_fail", properties);
    }


    public void  trackPrivateModePhotoClick(int sendid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("send_id", sendid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_photo_click", properties);
    }

    public void  trackPrivateModePhotoSend(int acceptid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", acceptid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_photo_send", properties);
    }


    public void  trackNormalModeVoiceClick(int sendid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("send_id", sendid);
        } catch (Exception ex) {
        }
        trackEvent("normal_mode_voice_click", properties);
    }


    public void  trackNormalModeVoiceSend(int acceptid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", acceptid);
        } catch (Exception ex) {
        }
        trackEvent("normal_mode_voice_send", properties);
    }


    public void  trackNormalModePhotoSend(int acceptid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", acceptid);
        } catch (Exception ex) {
        }
        trackEvent("normal_mode_photo_send", properties);
    }

    public void trackNormalModeReport(int type) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("report_id", type);
        } catch (Exception ex) {
        }
        trackEvent("normal_mode_report", properties);
    }


    /**
     * Same accept_id key as the mode-specific photo-send events, without a mode in the event name.
     */
    public void  trackPhotoSend(int acceptid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", acceptid);
        } catch (Exception ex) {
        }
        trackEvent("photo_send", properties);
    }



    /**
     * These click_real events and the verification clicks after them send no properties.
     */
    public void  trackClickRealWhoLikesMe() {
        trackEvent("click_real_wholikesme", null);
    }

    public void trackClickRealCharmPage() {
        trackEvent("click_real_charmpage", null);
    }

    public void trackClickRealHomePage() {
        trackEvent("click_real_homepage", null);
    }

    public void trackClickRealOnlyReal() {
        trackEvent("click_real_onlyreal", null);
    }

    public void trackClickRealRealCommunity() {
        trackEvent("click_real_realcommunity", null);
    }

    public void trackClickReupload() {
        trackEvent("click_reupload", null);
    }

    public void trackClickVerification() {
        trackEvent("click_verification", null);
    }

    public void trackClickVerificationStart() {
        trackEvent("click_verification_start", null);
    }

    /**
     * Sends the numeric error code and the message text together; the success event below has no
     * properties.
     */
    public void trackConnectAgoraFail(int errorCode, String errorMsg) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("error_code", errorCode);
            properties.put("error_msg", errorMsg);
        } catch (Exception ex) {
        }
        trackEvent("ConnecAgoraFail", properties);
    }

    public void trackConnectAgoraSuccess() {
        trackEvent("ConnectAgoraSucc", null);
    }

    /**
     * The enter and exit events carry no properties, so their timing comes only from what the SDK
     * records for each event.
     */
    public void trackEnterVipCustomerService() {
        trackEvent("enter_VIP_customer_service", null);
    }

    public void trackExitVipCustomerService() {
        trackEvent("exit_VIP_customer_service", null);
    }


    /**
     * Keys map as follows: from goes to from, cause to reason, and erroInfo to extra.
     */
    public void trackUploadPhotoFailed(String from, String cause, String erroInfo) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("from", from);
            properties.put("reason", cause);
            properties.put("extra", erroInfo);
        } catch (Exception ex) {
        }
        trackEvent( "upload_photo_failed", properties);
    }



    /**
     * errorid is stored as fail_reason, using the same key as the close-failure event.
     */
    public void  trackPrivateModeOpenFail(int acceptid,int errorid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id", acceptid);
            properties.put("fail_reason", errorid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_open_fail", properties);
    }


    /**
     * The open and close events both carry only the other user under accept_id.
     */
    public void  trackPrivateModeOpen(int acceptid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id",acceptid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_open", properties);
    }


    public void  trackPrivateModeClose(int acceptid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("accept_id",acceptid);
        } catch (Exception ex) {
        }
        trackEvent("private_mode_close", properties);
    }




    /**
     * 进入对话页面
     *
     * @param serialId 对话对应id
     * @param chatType 是否为私密模式
     */
    public void trackEnterDialog(int serialId, boolean chatType) {
        // The exit_dialog event uses the same two keys, so enter and exit events can be paired by
        // chat_id.
        JSONObject properties = new JSONObject();
        try {
            properties.put("chat_id", serialId);
            properties.put("is_private_mode", chatType);
        } catch (Exception ex) {
        }
        trackEvent( "enter_dialog", properties);
    }

    /**
     * 退出对话页面
     *
     * @param serialId 对话对应id
     * @param chatType 是否为私密模式
     */
    public void trackExitDialog(int serialId, boolean chatType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("chat_id", serialId);
            properties.put("is_private_mode", chatType);
        } catch (Exception ex) {
        }
        trackEvent("exit_dialog", properties);
    }

    /**
     * 照片点击统计
     */
    public void trackPhotoClick(int speakId, int times) {
        // speakId is stored under send_id, and times is sent as given.
        JSONObject properties = new JSONObject();
        try {
            properties.put("send_id", speakId);
            properties.put("times", times);
        } catch (Exception ex) {
        }
        trackEvent("photo_click", properties);
    }


    /**
     * The edit and upload events carry no properties.
     */
    public void  trackPhotoEdit() {
        trackEvent("photo_edit", null);
    }

    public void  trackPhotoUpload() {
        trackEvent("photo_upload", null);
    }

    /**
     * sendid goes to send_id, the key the private-mode picture report also uses.
     */
    public void  trackPhotoReport(int sendid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("send_id",sendid);
        } catch (Exception ex) {
        }
        trackEvent("photo_report", properties);
    }


    /**
     * uid is stored under report_id.
     */
    public void  trackReportUser(int uid) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("report_id",uid);
        } catch (Exception ex) {
        }
        trackEvent("report_user", properties);
    }


    /**
     * The sign-up start and success events carry no properties.
     */
    public void trackMobileSignUp() {
        trackEvent("mobile_sign_up", null);
    }


    public void trackMobileSignUpSuccess() {
        trackEvent("mobile_sign_up_success", null);
    }


    /**
     * Same result and fail_reason keys as the other verification-result events, under the
     * click_senior_verification name.
     */
    public void trackClickSeniorVerification(boolean result, String reason) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("result",result);
            properties.put("fail_reason",reason);
        } catch (Exception ex) {
        }
        trackEvent("click_senior_verification", properties);
    }
}
