package app.downtime;

import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.bean.AlbumInfo;
import com.lorrelix.social.xjfad.bean.AlbumResult;
import com.lorrelix.social.xjfad.bean.Contact;
import com.lorrelix.social.xjfad.bean.Lang;
import com.lorrelix.social.xjfad.bean.Notes;
import com.lorrelix.social.xjfad.bean.RealUsers;
import com.lorrelix.social.xjfad.bean.SuperVerify;
import com.lorrelix.social.xjfad.bean.TipsMap;
import com.lorrelix.social.xjfad.bean.UploadResult;
import com.lorrelix.social.xjfad.bean.UserQA;
import com.lorrelix.social.xjfad.bean.UserSubInfo;
import com.lorrelix.social.xjfad.bean.VoiceData;

import app.net.model.ApiResult;
import app.net.model.AppVersionInfo;
import app.net.model.AttractionInfo;
import app.net.model.BizTokenInfo;
import app.net.model.ChannelToken;
import app.net.model.ChatPermission;
import app.net.model.FeedbackItem;
import app.net.model.ImageRemark;
import app.net.model.IndexedToggle;
import app.net.model.ExitInfo;
import app.net.model.PagedList;
import app.net.model.RedDotInfo;
import app.net.model.RealNameStatus;
import app.net.model.TagLists;
import app.net.model.TimestampInfo;
import app.net.model.UrlInfo;
import app.net.model.UserLevelInfo;
import app.net.model.UserMapInfo;
import app.net.model.UserWrapper;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * 服务器接口
 */
@SuppressWarnings("WeakerAccess")
public interface ApiService {

    /**
     * 获取短信验证码
     *
     * @param mobile      mobile
     * @param countryCode countryCode
     * @param mode        type
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/get_code/")
    Call<ApiResult<Void>> getVerifyCode(
            @Field("mobile")
            long mobile,
            @Field("country_code")
            String countryCode,
            @Field("type")
            int mode
    );

    /**
     * 手机登录
     *
     * @param mobile       mobile
     * @param code         验证码
     * @param deviceJson   device
     * @param country_code country_code
     * @param deviceUuid   device_uuid
     * @param sdcardUuid   sdcard_uuid
     * @param uuid         uuid
     * @param mac          mac
     * @param versionCode  version_code
     * @param model        model
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/mobile_login/")
    Call<ApiResult<UserWrapper<AccountInfo>>> loginWithMobile(
            @Field("mobile")
            long mobile,
            @Field("code")
            int code,
            @Field("device")
            String deviceJson,
            @Field("country_code")
            String country_code,
            @Field("device_uuid")
            String deviceUuid,
            @Field("sdcard_uuid")
            String sdcardUuid,
            @Field("uuid")
            String uuid,
            @Field("mac")
            String mac,
            @Field("version_code")
            int versionCode,
            @Field("model")
            String model
    );

    /**
     * 账号登录
     *
     * @param displayUid   displayUid 显示的唯一id
     * @param password     password 密码
     * @param country_code country_code
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/account_login/")
    Call<ApiResult<UserWrapper<AccountInfo>>> loginWithAccount(
            @Field("display_uid")
            long displayUid,
            @Field("password")
            String password,
            @Field("country_code")
            String country_code,
            @Field("device_uuid")
            String deviceUuid,
            @Field("sdcard_uuid")
            String sdcardUuid,
            @Field("uuid")
            String uuid,
            @Field("mac")
            String mac,
            @Field("version_code")
            int versionCode,
            @Field("device")
            String deviceJson,
            @Field("model")
            String model);

    /**
     * 填写常规信息
     *
     * @param sessionKey   sessionKey
     * @param countryName  countryName
     * @param nickname     nickname
     * @param born         born
     * @param countryAlpha countryAlpha
     * @param icon         icon
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/fill_info/")
    Call<ApiResult<Void>> fillInfo(
            @Field("session_key") String sessionKey,
            @Field("country_name") String countryName,
            @Field("nickname") String nickname,
            @Field("born") String born,
            @Field("country_alpha") String countryAlpha,
            @Field("icon") String icon

    );

    /**
     * 获取我的信息
     *
     * @param sessionKey  sessionKey
     * @param deviceUuid  device_uuid
     * @param sdcardUuid  sdcard_uuid
     * @param uuid        uuid
     * @param mac         mac
     * @param versionCode version_code
     * @param model       model
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/get_my_info/")
    Call<ApiResult<UserWrapper<AccountInfo>>> getMyInfo(
            @Field("session_key") String sessionKey,
            @Field("device_uuid") String deviceUuid,
            @Field("sdcard_uuid") String sdcardUuid,
            @Field("uuid") String uuid,
            @Field("mac") String mac,
            @Field("version_code") int versionCode,
            @Field("model") String model
    );

    /**
     * 个人喜好
     *
     * @param sessionKey sessionKey
     * @param category   category
     * @param value      value
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/save_favorite/")
    Call<ApiResult<Void>> saveFavorites(
            @Field("session_key") String sessionKey,
            @Field("category") String category,
            @Field("value") List<String> value
    );

    /**
     * 个人特征
     *
     * @param sessionKey   sessionKey
     * @param photos       photos
     * @param signature    signature 签名
     * @param countryName  countryName
     * @param nickname     nickname
     * @param born         born
     * @param sex          sex
     * @param countryAlpha countryAlpha
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/save_info/")
    Call<ApiResult<AttractionInfo>> saveInfo(
            @Field("session_key") String sessionKey,
            @Field("photos") String photos,
            @Field("signature") String signature,
            @Field("country_name") String countryName,
            @Field("nickname") String nickname,
            @Field("born") String born,
            @Field("sex") int sex,
            @Field("country_alpha") String countryAlpha
    );

    /**
     * 更换工作，职业
     *
     * @param sessionKey sessionKey
     * @param career     career 职业
     * @param company    company 工作
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/save_job/")
    Call<ApiResult<Void>> saveJob(
            @Field("session_key") String sessionKey,
            @Field("industry") String career,
            @Field("company") String company
    );

    /**
     * 设置性别
     *
     * @param sessionKey sessionKey
     * @param gender     gender
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/user/update_gender/")
    Call<ApiResult<UrlInfo>> updateGender(
            @Field("session_key") String sessionKey,
            @Field("sex") int gender
    );

    /**
     * 设置密码
     *
     * @param sessionKey sessionKey
     * @param password   password 密码
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/set_password/")
    Call<ApiResult<Void>> setPassword(
            @Field("session_key") String sessionKey,
            @Field("password") String password
    );

    /**
     * 编辑密码
     *
     * @param sessionKey     sessionKey
     * @param prePassword    prePassword 原密码
     * @param targetPassword targetPassword 目标密码
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/edit_password/")
    Call<ApiResult<Void>> editPassword(
            @Field("session_key") String sessionKey,
            @Field("old_password") String prePassword,
            @Field("new_password") String targetPassword
    );

    /**
     * 找回密码
     *
     * @param mobile      mobile
     * @param code        code
     * @param countryCode countryCode
     * @param password    password
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/retrieve_password/")
    Call<ApiResult<Void>> retrievePassword(
            @Field("mobile")
            long mobile,
            @Field("code")
            int code,
            @Field("country_code")
            String countryCode,
            @Field("password")
            String password
    );

    /**
     * 搜索用户
     *
     * @param sessionKey sessionKey
     * @param id         keyword
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/search/")
    Call<ApiResult<UserWrapper<AccountInfo>>> searchUsers(
            @Field("session_key") String sessionKey,
            @Field("keyword") String id
    );

    /**
     * 上传并保存照片
     *
     * @param photo photo 照片
     * @return json
     */
    @Multipart
    @POST("/api/user/upload_and_save_photo/")
    Call<ApiResult<UploadResult>> uploadAndSavePhoto(
            @Part List<MultipartBody.Part> photo
    );

    /**
     * 上传图片
     *
     * @param photo photo 照片
     * @return json
     */
    @Multipart
    @POST("/api/user/upload_image/")
    Call<ApiResult<UrlInfo>> uploadImage(
            @Part List<MultipartBody.Part> photo
    );

    /**
     * 上传私密图片
     *
     * @param photo photo
     * @return json
     */
    @Multipart
    @POST("/api/user/upload_private_image/")
    Call<ApiResult<UrlInfo>> uploadPrivateImage(
            @Part List<MultipartBody.Part> photo
    );

    /**
     * 上传私图举报
     *
     * @param sessionKey sessionKey
     * @param reportUid  reportUid 目标id
     * @param image      image
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/report_private_image/")
    Call<ApiResult<Void>> reportPrivateImage(
            @Field("session_key") String sessionKey,
            @Field("report_uid") int reportUid,
            @Field("image") String image
    );

    /**
     * 上传音频
     *
     * @param audios audios
     * @return json
     */
    @Multipart
    @POST("/api/user/upload_audio/")
    Call<ApiResult<UrlInfo>> uploadAudio(
            @Part List<MultipartBody.Part> audios
    );

    /**
     * 新增音频
     *
     * @param sessionKey sessionKey
     * @param audioTime  audioTime 音频时长
     * @param audioUrl   audioUrl 音频url
     * @param voiceBg    voiceBg
     * @param voiceMode  gate
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/voice/add/")
    Call<ApiResult<AttractionInfo>> addVoice(
            @Field("session_key") String sessionKey,
            @Field("voice_time") int audioTime,
            @Field("voice_url") String audioUrl,
            @Field("voice_bg") String voiceBg,
            @Field("gate") int voiceMode
    );

    /**
     * 查看用户基本信息
     *
     * @param sessionKey sessionKey
     * @param to_uid     to_uid
     * @param vid        vid
     * @param language   language
     * @return UserSubInfo
     */
    @FormUrlEncoded
    @POST("/api/user/get_user_sub_info/")
    Call<ApiResult<UserSubInfo>> getUserSubInfo(
            @Field("session_key") String sessionKey,
            @Field("uid") int to_uid,
            @Field("vid") int vid,
            @Field("language") String language
    );

    /**
     * uid 可为数组批量获取用户信息
     *
     * @param sessionKey sessionKey
     * @param userId     userId
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/get_user_list/")
    Call<ApiResult<UserMapInfo>> getUserList(
            @Field("session_key") String sessionKey,
            @Field("uid") List<Integer> userId
    );

    /**
     * 删除好友
     *
     * @param sessionKey sessionKey
     * @param friendUid  friendUid 好友id
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/friend/delete/")
    Call<ApiResult<Void>> deleteFriend(@Field("session_key") String sessionKey,
                                       @Field("friend_uid") int friendUid
    );

    /**
     * 搜索好友
     *
     * @param sessionKey sessionKey
     * @param id         keyword
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/friend/search/")
    Call<ApiResult<PagedList<Contact>>> searchFriends(
            @Field("session_key") String sessionKey,
            @Field("keyword") String id
    );

    /**
     * 好友列表
     *
     * @param sessionKey sessionKey
     * @param offset     offset
     * @param limit      limit
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/friend/friend_list/")
    Call<ApiResult<PagedList<Contact>>> getFriendList(
            @Field("session_key") String sessionKey,
            @Field("offset") int offset,
            @Field("limit") int limit
    );

    /**
     * 编辑语音顺序
     *
     * @param sessionKey sessionKey
     * @param voices     voices
     * @param del_vids   del_vids
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/voice/edit_voice_sort/")
    Call<ApiResult<Void>> editVoiceSort(
            @Field("session_key") String sessionKey,
            @Field("vids") List<Integer> voices,
            @Field("del_vids") List<Integer> del_vids
    );

    /**
     * 获取吸引力信息
     *
     * @param sessionkey sessionKey
     * @return UserLevelInfo
     */
    @FormUrlEncoded
    @POST("/api/user/get_attraction_info/")
    Call<ApiResult<UserLevelInfo>> getAttractionInfo(
            @Field("session_key") String sessionkey
    );

    /**
     * 推荐列表
     *
     * @param sessionKey sessionKey
     * @param limit      limit
     * @param voices     uid
     * @param recommend  recommend_uid
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/set/recommend/")
    Call<ApiResult<PagedList<VoiceData>>> getRecommendVoices(
            @Field("session_key") String sessionKey,
            @Field("limit") int limit,
            @Field("uid") List<Integer> voices,
            @Field("recommend_uid") int recommend

    );

    /**
     * 微信登录
     *
     * @param wechatCode  微信登录 code 值
     * @param state       state
     * @param device      device
     * @param deviceUuid  device_uuid
     * @param sdcardUuid  sdcard_uuid
     * @param uuid        uuid
     * @param mac         mac
     * @param versionCode version_code
     * @param model       model
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/wechat_login/")
    Call<ApiResult<UserWrapper<AccountInfo>>> loginWithWechat(
            @Field("code")
            String wechatCode,
            @Field("state")
            String state,
            @Field("device")
            String device,
            @Field("device_uuid")
            String deviceUuid,
            @Field("sdcard_uuid")
            String sdcardUuid,
            @Field("uuid")
            String uuid,
            @Field("mac")
            String mac,
            @Field("version_code")
            int versionCode,
            @Field("model")
            String model
    );


    /**
     * 点赞
     *
     * @param sessionKey sessionKey
     * @param to_uid     to_uid
     * @param isLike     isLike
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/set/do_like/")
    Call<ApiResult<UserWrapper<Contact>>> doLike(
            @Field("session_key") String sessionKey,
            @Field("to_uid") int to_uid,
            @Field("is_like") boolean isLike
    );

    /**
     * 我点的赞
     *
     * @param sessionKey sessionKey
     * @param to_uid     to_uid
     * @param isLike     isLike
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/set/do_my_like/")
    Call<ApiResult<UserWrapper<Contact>>> doMyLike(
            @Field("session_key") String sessionKey,
            @Field("to_uid") int to_uid,
            @Field("is_like") boolean isLike
    );

    /**
     * 查看各项“红点”计数
     *
     * @param sessionKey sessionKey
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/set/get_my_like_info/")
    Call<ApiResult<RedDotInfo>> getMyLikeInfo(@Field("session_key") String sessionKey
    );

    /**
     * 点赞列表
     *
     * @param sessionKey sessionKey
     * @param limit      limit
     * @param offset     offset
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/set/get_like_list2/")
    Call<ApiResult<PagedList<VoiceData>>> getLikeList(
            @Field("session_key") String sessionKey,
            @Field("limit") int limit,
            @Field("offset") int offset
    );

    /**
     * 查看点赞列表中的用户
     *
     * @param sessionKey sessionKey
     * @param uids       uid
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/set/watch_like_list/")
    Call<ApiResult<Void>> watchLikeList(
            @Field("session_key") String sessionKey,
            @Field("uid") List<Integer> uids
    );

    /**
     * 举报
     *
     * @param sessionKey sessionKey
     * @param report_uid report_uid 目标id
     * @param types      types
     * @param remark     remark
     * @param new_images new_images
     * @param rid        rid
     * @param chat_id    chat_id
     * @param category   sub
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/user/report/")
    Call<ApiResult<Void>> reportUser(
            @Field("session_key") String sessionKey,
            @Field("report_uid") int report_uid,
            @Field("types") String types,
            @Field("remark") String remark,
            @Field("new_images") List<String> new_images,
            @Field("rid") int rid,
            @Field("chat_id") int chat_id,
            @Field("sub")
            int category
    );

    /**
     * Like every endpoint in this interface, the path starts with a slash, so Retrofit resolves it
     * against the host root of the base URL and drops any path the base URL carries. The fields
     * are form-encoded. A null argument is left out of the body rather than sent as an empty
     * value, so a null session key or package name sends the request without that field. In other
     * methods here, a List passed to a field sends the field name once per element, in list order,
     * and an empty list sends nothing for it. Ints and booleans are sent as their string forms,
     * e.g. true becomes "true". The response body is parsed into an ApiResult wrapping ExitInfo by
     * the Gson converter that ApiClient registers.
     */
    @FormUrlEncoded
    @POST("/api/sys/check_package/")
    Call<ApiResult<ExitInfo>> checkPackage(
            @Field("session_key")
            String sessionKey,
            @Field("package")
            String packageName);

    /**
     * 处理接听电话请求
     *
     * @param sessionKey sessionKey
     * @param id         id
     * @return ChannelToken
     */
    @FormUrlEncoded
    @POST("/api/user/answer_phone/")
    Call<ApiResult<ChannelToken>> answerPhone(
            @Field("session_key")
            String sessionKey,
            @Field("to_uid")
            int id
    );

    /**
     * 请求语音通话
     *
     * @param sessionKey sessionKey
     * @param id         id
     * @return ChannelToken
     */
    @FormUrlEncoded
    @POST("/api/user/call_phone/")
    Call<ApiResult<ChannelToken>> callPhone(
            @Field("session_key")
            String sessionKey,
            @Field("to_uid")
            int id
    );

    /**
     * 拒绝语音通话
     *
     * @param sessionKey sessionKey
     * @param to_uid     to_uid
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/user/refuse_phone/")
    Call<ApiResult<Void>> refusePhone(
            @Field("session_key")
            String sessionKey,
            @Field("to_uid")
            int to_uid
    );

    /**
     * 我的语音列表
     *
     * @param sessionKey sessionKey
     * @return json
     */
    @FormUrlEncoded
    @POST("/api/voice/get_my_voice_list/")
    Call<ApiResult<PagedList<VoiceData>>> getMyVoiceList(@Field("session_key") String sessionKey
    );

    /**
     * 添加标签
     *
     * @param sessionKey 验证密钥
     * @param tag        标签
     * @param action     type
     * @param to_uid     需要设置标签的用户ID
     * @return 返回标签集合
     */
    @FormUrlEncoded
    @POST("/api/tag/add/")
    Call<ApiResult<TagLists>> addTag(@Field("session_key") String sessionKey,
                                     @Field("to_uid") int to_uid,
                                     @Field("tag") String tag,
                                     @Field("type") int action);

    /**
     * 更新标签
     *
     * @param sessionKey 验证密钥
     * @param tag        标签
     * @param action     type
     * @param to_uid     需要设置标签的用户ID
     * @return 返回标签集合
     */
    @FormUrlEncoded
    @POST("/api/tag/update/")
    Call<ApiResult<TagLists>> updateTag(@Field("session_key") String sessionKey,
                                        @Field("to_uid") int to_uid,
                                        @Field("tag") String tag,
                                        @Field("type") int action);

    /**
     * 获取我所有的标签
     *
     * @param sessionKey 验证密钥
     * @return 返回标签集合
     */
    @FormUrlEncoded
    @POST("/api/tag/my_all_tag/")
    Call<ApiResult<TagLists>> getAllTags(@Field("session_key") String sessionKey
    );

    /**
     * 获取某个人的标签
     *
     * @param sessionKey 验证密钥
     * @param to_uid     查看的用户的ID
     * @return 返回标签集合
     */
    @FormUrlEncoded
    @POST("/api/tag/tag_info/")
    Call<ApiResult<TagLists>> getTagInfo(@Field("session_key") String sessionKey,
                                         @Field("to_uid") int to_uid);

    /**
     * @param sessionKey 验证密钥
     * @param to_uid     查看的用户的ID
     * @param remark     备注
     * @return ApiResult<Void>
     */
    @FormUrlEncoded
    @POST("/api/customize/remark_update/")
    Call<ApiResult<Void>> updateRemark(@Field("session_key") String sessionKey,
                                       @Field("to_uid") int to_uid,
                                       @Field("remark") String remark);

    /**
     * @param sessionKey 验证密钥
     * @param to_uid     查看的用户的ID
     * @param notes      备注内容
     * @return ApiResult<Void>
     */
    @FormUrlEncoded
    @POST("/api/customize/notes_update/")
    Call<ApiResult<Void>> updateNotes(@Field("session_key") String sessionKey,
                                      @Field("to_uid") int to_uid,
                                      @Field("notes") String notes);

    /**
     * 获取备注
     *
     * @param sessionKey 验证密钥
     * @param to_uid     备注对象的用户ID
     * @return Notes 备注结构体
     */
    @FormUrlEncoded
    @POST("/api/customize/notes_get/")
    Call<ApiResult<Notes>> getNotes(@Field("session_key") String sessionKey,
                                    @Field("to_uid") int to_uid);


    /**
     * 发送消息相关的事件
     *
     * @param sessionKey sessionKey
     * @param eventJson  eventJson
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/sys/im_event/")
    Call<ApiResult<Void>> sendImEvents(
            @Field("session_key") String sessionKey,
            @Field("events") String eventJson
    );

    /**
     * @param mid mid
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/sys/open_google_msg/")
    Call<ApiResult<Void>> openGoogleMsg(
            @Field("mid")
            int mid
    );

    /**
     * 申请安全聊天
     *
     * @param sessionKey sessionKey
     * @param touid      目标用户 id
     * @param uuid       uuid
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/chat/apply_safe/")
    Call<ApiResult<Void>> applySafeChat(
            @Field("session_key") String sessionKey,
            @Field("to_uid") int touid,
            @Field("uuid") String uuid
    );

    /**
     * 取消安全聊天申请
     *
     * @param sessionKey sessionKey
     * @param toUid      目标用户 id
     * @param uuid       uuid
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/chat/cancel_apply/")
    Call<ApiResult<Void>> cancelSafeApply(
            @Field("session_key") String sessionKey,
            @Field("to_uid") int toUid,
            @Field("uuid") String uuid
    );

    /**
     * 处理安全聊天申请
     *
     * @param sessionKey sessionKey
     * @param touid      另一个用户 id
     * @param reply      reply
     * @param uuid       uuid
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/chat/reply_safe/")
    Call<ApiResult<Void>> replySafeChat(
            @Field("session_key") String sessionKey,
            @Field("to_uid") int touid,
            @Field("reply") int reply,
            @Field("uuid") String uuid
    );

    /**
     * 设置私聊模式
     *
     * @param sessionKey sessionKey
     * @param toUid      目标用户的 id
     * @param mode       私聊模式
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/user/chat_safe_mode/")
    Call<ApiResult<Void>> setChatSafeMode(
            @Field("session_key") String sessionKey,
            @Field("to_uid") int toUid,
            @Field("mode") int mode
    );

    /**
     * 获取聊天双方属性数据
     *
     * @param sessionKey sessionKey
     * @param toUid      目标用户的 id
     * @return ChatPermission
     */
    @FormUrlEncoded
    @POST("/api/user/chat_info/")
    Call<ApiResult<ChatPermission>> getChatInfo(
            @Field("session_key") String sessionKey,
            @Field("to_uid") int toUid
    );

    /**
     * 获取提示
     *
     * @param sessionKey sessionKey
     * @param key        key
     * @param language   language
     * @return TipsMap
     */
    @FormUrlEncoded
    @POST("/api/tips/get/")
    Call<ApiResult<TipsMap>> getTips(
            @Field("session_key")
            String sessionKey,
            @Field("key")
            String key,
            @Field("language")
            String language);

    /**
     * 获取用户开关设置
     *
     * @param sessionKey sessionKey
     * @return PagedList
     */
    @FormUrlEncoded
    @POST("/api/set/get_switch/")
    Call<ApiResult<PagedList<IndexedToggle>>> getSwitches(
            @Field("session_key")
            String sessionKey
    );

    /**
     * 设置用户开关设置
     *
     * @param sessionKey sessionKey
     * @param index      索引
     * @param isOpen     isOpen
     * @return PagedList
     */
    @FormUrlEncoded
    @POST("/api/set/set_switch2/")
    Call<ApiResult<PagedList<IndexedToggle>>> setSwitch(
            @Field("session_key")
            String sessionKey,
            @Field("index")
            int index,
            @Field("is_open")
            boolean isOpen
    );

    /**
     * 获取 BizToken
     *
     * @param sessionKey sessionKey
     * @return BizTokenInfo
     */
    @FormUrlEncoded
    @POST("/api/face/get_biz_token/")
    Call<ApiResult<BizTokenInfo>> getBizToken(
            @Field("session_key")
            String sessionKey
    );

    /**
     * 人脸识别校验
     *
     * @param sessionKey  sessionKey
     * @param bizToken    bizToken
     * @param megliveData meglive_data
     * @return RealNameStatus
     */
    @FormUrlEncoded
    @POST("/api/face/verify/")
    Call<ApiResult<RealNameStatus>> verifyFace(
            @Field("session_key")
            String sessionKey,
            @Field("biz_token")
            String bizToken,
            @Field("meglive_data")
            String megliveData
    );

    /**
     * 用户反馈
     *
     * @param sessionKey sessionKey
     * @param content    content
     * @param images     images
     * @param model      model
     * @param version    version
     * @param uuid       uuid
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/feedback/submit/")
    Call<ApiResult<Void>> submitFeedback(
            @Field("session_key")
            String sessionKey,
            @Field("content")
            String content,
            @Field("images")
            List<String> images,
            @Field("model")
            String model,
            @Field("version")
            String version,
            @Field("uuid")
            String uuid
    );

    /**
     * 获取用户反馈
     *
     * @param sessionKey sessionKey
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/feedback/list/")
    Call<ApiResult<PagedList<FeedbackItem>>> getFeedbacks(
            @Field("session_key")
            String sessionKey
    );

    /**
     * 添加个人相册
     *
     * @param photos photos
     * @return ApiResult
     */
    @Multipart
    @POST("/api/image/upload_album_photo/")
    Call<ApiResult<AlbumResult>> uploadAlbumPhoto(
            @Part List<MultipartBody.Part> photos
    );

    /**
     * 获取个人相册
     *
     * @param sessionKey sessionKey
     * @param offset     offset
     * @param limit      limit
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/album/get_my_show_albums/")
    Call<ApiResult<PagedList<AlbumInfo>>> getMyShowAlbums(
            @Field("session_key")
            String sessionKey,
            @Field("offset")
            int offset,
            @Field("limit")
            int limit
    );

    /**
     * 删除所有相册
     *
     * @param sessionKey sessionKey
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/album/delete_all/")
    Call<ApiResult<Void>> deleteAllAlbums(
            @Field("session_key")
            String sessionKey
    );

    /**
     * 获取用户所有喜欢的照片
     *
     * @param sessionKey sessionKey
     * @return RealUsers
     */
    @FormUrlEncoded
    @POST("/api/set/get_favorite_photos/")
    Call<ApiResult<RealUsers>> getFavoritePhotos(
            @Field("session_key")
            String sessionKey
    );

    /**
     * 获取指南相册
     *
     * @param sessionKey sessionKey
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/user/get_guide_photos/")
    Call<ApiResult<PagedList<ImageRemark>>> getGuidePhotos(
            @Field("session_key")
            String sessionKey
    );

    /**
     * 查询官方语言
     *
     * @param uid 用户 ID
     * @return Lang
     */
    @FormUrlEncoded
    @POST("/api/sys/language/")
    Call<ApiResult<Lang>> getLanguage(
            @Field("uid")
            int uid
    );

    /**
     * 申请超级认证接口
     *
     * @param sessionKey sessionKey
     * @param language   语言编码
     * @return SuperVerify
     */
    @FormUrlEncoded
    @POST("/api/face/get_senior_verify/")
    Call<ApiResult<SuperVerify>> getSeniorVerify(
            @Field("session_key")
            String sessionKey,
            @Field("language")
            String language
    );

    /**
     * 检查是否能点赞
     *
     * @param sessionKey sessionKey
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/set/check_do_like/")
    Call<ApiResult<Void>> checkDoLike(
            @Field("session_key")
            String sessionKey
    );

    /**
     * 设置个人问题
     *
     * @param sessionKey sessionKey
     * @param idx        问题的 id
     * @param value      value
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/user/set_personal_answer/")
    Call<ApiResult<Void>> setPersonalAnswer(
            @Field("session_key")
            String sessionKey,
            @Field("id")
            int idx,
            @Field("answer")
            String value
    );

    /**
     * 删除个人问题
     *
     * @param sessionKey sessionKey
     * @param idx        问题的 id
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/user/del_personal_answer/")
    Call<ApiResult<Void>> deletePersonalAnswer(
            @Field("session_key")
            String sessionKey,
            @Field("id")
            int idx
    );

    /**
     * 获取个人问题
     *
     * @param sessionKey sessionKey
     * @param language   language
     * @return PagedList
     */
    @FormUrlEncoded
    @POST("/api/user/get_personal_answer/")
    Call<ApiResult<PagedList<UserQA>>> getPersonalAnswers(
            @Field("session_key")
            String sessionKey,
            @Field("language")
            String language
    );

    /**
     * 关注某人
     *
     * @param sessionKey sessionKey
     * @param to_uid     要关注用户的id
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/follow/add_star/")
    Call<ApiResult<Void>> addStar(
        @Field("session_key")
        String sessionKey,
        @Field("follow_uid")
        int to_uid
    );

    /**
     * 取消关注
     *
     * @param sessionKey sessionKey
     * @param to_uid     目标用户id
     * @return ApiResult
     */
    @FormUrlEncoded
    @POST("/api/follow/delete_star/")
    Call<ApiResult<Void>> deleteStar(
        @Field("session_key")
        String sessionKey,
        @Field("follow_uid")
        int to_uid
    );

    /**
     * Sends the target user's id under the wire name uid, although the parameter is named to_uid.
     * answerPhone and getTagInfo send the same kind of id as to_uid, so copying one of those
     * declarations here would change the request. The int goes out as its decimal string, e.g.
     * 1024 becomes uid=1024. The response is an ApiResult wrapping a PagedList of VoiceData.
     */
    @FormUrlEncoded
    @POST("/api/voice/get_user_voice/")
    Call<ApiResult<PagedList<VoiceData>>> getUserVoices(
        @Field("session_key")
        String sessionKey,
        @Field("uid")
        int to_uid
    );

    /**
     * 检查更新
     *
     * @param sessionKey sessionKey
     * @param appCode    APP 版本号
     * @param device     device
     * @param uuid       uuid
     * @param model      设备型号
     * @return AppVersionInfo
     */
    @FormUrlEncoded
    @POST("/api/sys/check_update/")
    Call<ApiResult<AppVersionInfo>> checkUpdate(
        @Field("session_key")
        String sessionKey,
        @Field("version_code")
        int appCode,
        @Field("device")
        String device,
        @Field("uuid")
        String uuid,
        @Field("model")
        String model
    );

    /**
     * 获取时间戳
     *
     * @param url URL
     * @return TimestampInfo
     */
    @GET
    Call<TimestampInfo> fetchUrl(
        @Url
        String url
    );
}
