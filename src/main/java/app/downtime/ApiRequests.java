/*
 * Wraps the app's Retrofit ApiService in static helpers, grouped into nested classes by feature.
 * Each helper gets the service through getApi and usually adds the session key from
 * AccountManager. It then enqueues the call and turns the outcome into a callback. The callback
 * receives -2 when the call itself fails, -1 when no parsed body arrives, and otherwise the
 * server's code, together with the unpacked payload or null. The only shared state is
 * pendingCallbacks, which fetchAccountWithCache uses to merge lookups of the same account that
 * overlap in time. A few helpers return their Call so callers can cancel it, and checkStatus
 * blocks until the answer arrives.
 */
package app.downtime;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.lorrelix.social.xjfad.base.BaseApp;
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
import com.lorrelix.social.xjfad.manager.LangManager;

import app.account.AccountManager;
import app.net.model.ApiResult;
import app.net.model.AppVersionInfo;
import app.net.model.AttractionInfo;
import app.net.model.BizTokenInfo;
import app.net.model.ChannelToken;
import app.net.model.ChatPermission;
import app.net.model.ExitInfo;
import app.net.model.FeedbackItem;
import app.net.model.ImageRemark;
import app.net.model.IndexedToggle;
import app.net.model.PagedList;
import app.net.model.RealNameStatus;
import app.net.model.RedDotInfo;
import app.net.model.TagLists;
import app.net.model.TimestampInfo;
import app.net.model.UrlInfo;
import app.net.model.UserLevelInfo;
import app.net.model.UserMapInfo;
import app.net.model.UserWrapper;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;
import app.ui.lifecycle.WeakTriConsumer;
import app.device.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

/**
 * Has no instance state. Every member is static, and the nested classes only group the helpers, so
 * nothing here needs constructing or tearing down.
 */
public class ApiRequests {
    /**
     * Reads the key from the AccountManager singleton each time it is called. Every request
     * therefore carries the key that is current when the request is built, and a logout or new
     * login between two calls changes what the next request sends.
     */
    public static String getSessionKey() {
        return AccountManager.getInstance().getSessionKey();
    }

    /**
     * Delegates to createClient on every call instead of keeping a service in a field. Whether one
     * service instance is reused across requests is decided inside ApiClient.getService.
     */
    public static ApiService getApi() {
        return createClient();
    }

    /**
     * Passes the application context from BaseApp, so any component can call this without handing
     * over its own context. It relies on BaseApp.appContext already being set when the first
     * request is made.
     */
    public static ApiService createClient() {
        return ApiClient.getService(BaseApp.appContext);
    }

    /**
     * Alias of getSessionKey that the helpers below use. Both end in AccountManager, so changing
     * that source changes the key on every authenticated request in this file.
     */
    public static String currentSessionKey() {
        return getSessionKey();
    }

    /**
     * Maps an account id to the callbacks waiting on an in-flight fetchAccountWithCache lookup. An
     * entry exists only from the first request for that id until its response arrives. SparseArray
     * is not synchronized, so every read and write, including the one made in the response
     * callback, has to happen on a single thread.
     */
    public static final SparseArray<List<WeakBiConsumer<Integer, AccountInfo>>> pendingCallbacks = new SparseArray<>();

    /**
     * Returns the same map as a raw SparseArray. Code reading it must cast entries back to the
     * callback list type, and the compiler cannot check that cast.
     */
    public static SparseArray getCallbacks() {
        return pendingCallbacks;
    }

    /**
     * Groups calls that are not tied to one feature: cancellation, migration and version checks,
     * language, server time, feedback categories and event logging.
     */
    static public class MiscApi {
        /**
         * 取消请求
         */
        public static void clearCache() {
            // Acts on the ApiClient instance itself, not on a service obtained through getApi. The
            // call does not depend on the session or on any state in this class.
            ApiClient.getInstance(BaseApp.appContext).cancelRequests();
        }

        /**
         * 检测数据迁移
         *
         * @param callback 迁移结果回调
         */
        public static void checkMigration(WeakBiConsumer<Integer, Boolean> callback) {
            // Sends the absolute path of the app's internal files directory together with the
            // session key. The path is read from the application context at call time.
            String path = BaseApp.appContext.getFilesDir().getPath();
            ApiService api = getApi();
            api.checkPackage(currentSessionKey(), path).enqueue(new Callback<ApiResult<ExitInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<ExitInfo>> call, @NotNull Throwable throwable) {
                    // A failed call reports -2 with false, which is the same boolean a server
                    // answer without isExit produces. Only the code tells the two cases apart.
                    callback.accept(-2, false);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<ExitInfo>> call, @NotNull Response<ApiResult<ExitInfo>> response) {
                    ApiResult<ExitInfo> result = response.body();
                    // The boolean is true only when the body, its data and data.isExit are all
                    // present and set. For example, a body with code 0 and null data gives (0,
                    // false), and a missing body gives (-1, false).
                    callback.accept(result == null ? -1 : result.code, result != null && result.data != null && result.data.isExit);
                }
            });
        }

        /**
         * 检测客户端/服务器配置
         *
         * @param callback 客户端/服务端配置回调
         */
        public static void fetchAppConfig(WeakBiConsumer<Integer, AppVersionInfo> callback) {
            // Describes this install to the server with the version name from BaseApp, the literal
            // platform string and Build.MODEL. The fixed 2 is passed to checkUpdate unchanged.
            String name = BaseApp.getVersionName();
            ApiService api = getApi();
            api.checkUpdate(currentSessionKey(), 2, "android", name, Build.MODEL).enqueue(new Callback<ApiResult<AppVersionInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<AppVersionInfo>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<AppVersionInfo>> call, @NotNull Response<ApiResult<AppVersionInfo>> response) {
                    ApiResult<AppVersionInfo> result = response.body();
                    // The payload is forwarded whatever the code is. A caller must check the code
                    // before trusting a non-null AppVersionInfo.
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 获取语言设置
         *
         * @param callback 语言设置回调
         */
        public static Call<ApiResult<Lang>> fetchLanguage(WeakBiConsumer<LangManager.Lang, Call<ApiResult<Lang>>> callback) {
            // Sends no session key, so this works before login. The fixed 0 goes to getLanguage
            // unchanged. The Call is returned so the caller can cancel it, and the same Call
            // reaches the callback so a caller holding several can tell which one answered.
            ApiService api = getApi();
            Call<ApiResult<Lang>> call = api.getLanguage(0);
            call.enqueue(new Callback<ApiResult<Lang>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Lang>> call, @NotNull Throwable t) {
                    // Retrofit reports a cancelled call through onFailure as well, so cancelling
                    // also arrives here as a null language.
                    callback.accept(null, call);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Lang>> call, @NotNull Response<ApiResult<Lang>> response) {
                    ApiResult<Lang> result = response.body();
                    String lang = result != null && result.data != null ? result.data.getLang() : null;
                    // A null here covers three cases alike: a missing body, missing data, or a
                    // data object whose language string is null.
                    if (lang == null) {
                        callback.accept(null, call);
                    } else {
                        // The string is lower-cased before comparison, so "Chinese" and "CHINESE"
                        // both map to CHINESE. Every other non-null value, for example "ug" or
                        // "english", maps to UG, so no server value produces a third language.
                        lang = lang.toLowerCase();
                        callback.accept("chinese".equals(lang) ? LangManager.Lang.CHINESE : LangManager.Lang.UG, call);
                    }
                }
            });
            // The returned object is the one that was enqueued. Cancelling it still runs the
            // callback, through onFailure, with a null language.
            return call;
        }

        /**
         * 获取服务端时间
         *
         * @param callback 服务端时间回调
         */
        public static void fetchServerTime(WeakBiConsumer<Integer, Integer> callback) {
            // Uses fetchUrl with a full address instead of a path on ApiService. The system
            // property app.time.url overrides the built-in default. The reply is a bare
            // TimestampInfo with no ApiResult envelope, so no server code exists to forward.
            ApiClient.getService(BaseApp.appContext).fetchUrl(System.getProperty("app.time.url", "https://open3.service.example/api/sys/ts/")).enqueue(new Callback<TimestampInfo>() {
                @Override
                public void onFailure(@NotNull Call<TimestampInfo> call, @NotNull Throwable throwable) {
                    callback.accept(-2, 0);
                }

                @Override
                public void onResponse(@NotNull Call<TimestampInfo> call, @NotNull Response<TimestampInfo> response) {
                    TimestampInfo result = response.body();
                    // Success is reported as 0, not as a server code. An unsuccessful HTTP status
                    // or a missing body gives -1, and a missing body also gives timestamp 0. For
                    // example, a 200 reply with timestamp 12345 gives (0, 12345). Callers must
                    // check the code before using the timestamp.
                    callback.accept(!response.isSuccessful() || result == null ? -1 : 0, result == null ? 0 : result.timestamp);
                }
            });
        }

        /**
         * 获取反馈分类
         *
         * @param callback 反馈分类回调
         */
        public static void fetchCategories(WeakBiConsumer<Integer, List<FeedbackItem>> callback) {
            ApiService api = getApi();
            // The request carries no page argument, and only the list is forwarded from the paged
            // wrapper. hasMore and other paging fields never reach the caller.
            Call<ApiResult<PagedList<FeedbackItem>>> call = api.getFeedbacks(currentSessionKey());
            call.enqueue(new Callback<ApiResult<PagedList<FeedbackItem>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<PagedList<FeedbackItem>>> call, @NotNull Throwable t) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<PagedList<FeedbackItem>>> call, @NotNull Response<ApiResult<PagedList<FeedbackItem>>> response) {
                    ApiResult<PagedList<FeedbackItem>> result = response.body();
                    // A missing body or missing data gives a null list, never an empty one.
                    // Callers must null-check before iterating.
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 记录谷歌消息打开
         *
         * @param id 谷歌消息id
         */
        public static void logOpenGoogle(int id) {
            // Runs as fire-and-forget. No session key is attached and no callback is taken, so the
            // outcome is only logged and nothing in the app reacts to a failure.
            Call<ApiResult<Void>> call = getApi().openGoogleMsg(id);
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable t) {
                    Log.d("open_google_msg", "error", t);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    // Logs the Retrofit Response object itself. The log shows the HTTP-level
                    // reply, not the parsed ApiResult.
                    Log.d("open_google_msg", "response:" + response);
                }
            });
        }

        /**
         * Uses execute, which blocks the calling thread until the server answers or the call
         * fails. Android rejects network I/O on the main thread, so this must run on a background
         * thread. The json string is sent as given together with the session key.
         */
        public static int checkStatus(String json) {
            try {
                ApiService api = getApi();
                // The raw Response and ApiResult types skip generic checks. That is harmless
                // because only the code field is read, never the payload.
                Response r = api.sendImEvents(currentSessionKey(), json).execute();
                ApiResult result = (ApiResult) r.body();
                return result == null ? -1 : result.code;
            } catch (Exception e) {
                // Every exception collapses to -2. That includes I/O errors, a cancelled call and
                // a main-thread network error, which is a RuntimeException. The value matches the
                // failure code the asynchronous helpers use.
                return -2;
            }
        }
    }

    /**
     * Groups calls made before or during sign-in. Only loginByCode and fetchTips attach the
     * current session key; the others send none.
     */
    static public class LoginApi {
        /**
         * 获取验证码
         *
         * @param phone       手机号
         * @param countryCode 国家码
         * @param language    语言
         * @param callback    结果回调
         */
        public static void updateLanguage(long phone, String countryCode, int language, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls getVerifyCode with phone, countryCode and language and no session key, so the
            // request works while logged out. The callback only gets a code.
            api.getVerifyCode(phone, countryCode, language).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    // Unlike most helpers here, the HTTP status is checked. An error status and a
                    // missing body both report -1, and only a body from a successful reply passes
                    // its server code on.
                    callback.accept(!response.isSuccessful() || result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 获取提示语
         *
         * @param language 语言
         * @param callback 提示语回调
         */
        public static void fetchTips(String language, WeakBiConsumer<Integer, HashMap<String, String>> callback) {
            // The saved app language is mapped to the server's string: UG becomes "ug", and any
            // other value, including null when nothing was saved, becomes "chinese". It is sent
            // alongside the caller's language argument, so the request carries two language
            // values.
            LangManager.Lang savedLang = LangManager.instance.getSavedLang(BaseApp.appContext);
            String lang = savedLang == LangManager.Lang.UG ? "ug" : "chinese";
            ApiService api = getApi();
            api.getTips(currentSessionKey(), language, lang).enqueue(new Callback<ApiResult<TipsMap>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<TipsMap>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<TipsMap>> call, @NotNull Response<ApiResult<TipsMap>> response) {
                    ApiResult<TipsMap> result = response.body();
                    // The tips map comes from data.getTips(). A missing body or missing data gives
                    // null, not an empty map.
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.getTips());
                }
            });
        }

        /**
         * 使用手机号登录
         *
         * @param deviceId    设备id
         * @param imei        设备imei
         * @param mac         设备mac地址
         * @param androidId   android id
         * @param phone       手机号
         * @param countryCode 国家码
         * @param code        验证码
         * @param callback    结果回调
         */
        public static void loginByPhone(String deviceId, String imei, String mac, String androidId, long phone, int countryCode, String code, WeakTriConsumer<Integer, String, AccountInfo> callback) {
            ApiService api = getApi();
            // Sends the phone, country code and verification code with the device identifiers. The
            // platform string, the fixed 2 and Build.MODEL complete the form. No session key is
            // attached.
            api.loginWithMobile(phone, countryCode, "android", code, deviceId, imei, mac, androidId, 2, Build.MODEL).enqueue(new Callback<ApiResult<UserWrapper<AccountInfo>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Throwable throwable) {
                    // A failed call gives -2 with a null message, so no server explanation is
                    // available to show in that case.
                    callback.accept(-2, null, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Response<ApiResult<UserWrapper<AccountInfo>>> response) {
                    // The locals start at code -1 with a null message and account, and the body
                    // overwrites them field by field. For example, code 0, a message and data
                    // holding a user give (0, message, user), while data without a user gives
                    // (code, message, null).
                    ApiResult<UserWrapper<AccountInfo>> result = response.body();
                    String message = null;
                    AccountInfo info = null;
                    int code = -1;
                    if (result != null) {
                        code = result.code;
                        message = result.message;
                        if (result.data != null) {
                            info = result.data.user;
                        }
                    }
                    callback.accept(code, message, info);
                }
            });
        }

        /**
         * 使用账号登录
         *
         * @param deviceId  设备id
         * @param imei      设备imei
         * @param mac       设备mac地址
         * @param androidId android id
         * @param account   账号
         * @param password  密码
         * @param callback  结果回调
         */
        public static void loginByEmail(String deviceId, String imei, String mac, String androidId, long account, String password, String psw, WeakTriConsumer<Integer, String, AccountInfo> callback) {
            ApiService api = getApi();
            // The account is sent as a long. Both password and psw are forwarded, in that order,
            // ahead of the device identifiers. The fixed 2 comes before the platform string here,
            // the reverse of loginByPhone.
            api.loginWithAccount(account, password, psw, deviceId, imei, mac, androidId, 2, "android", Build.MODEL).enqueue(new Callback<ApiResult<UserWrapper<AccountInfo>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Response<ApiResult<UserWrapper<AccountInfo>>> response) {
                    // Unpacks the result exactly as loginByPhone does. All four login helpers
                    // therefore report results the same way: -2 on failure, and -1 with a null
                    // message and account when no body arrives.
                    ApiResult<UserWrapper<AccountInfo>> result = response.body();
                    String message = null;
                    AccountInfo info = null;
                    int code = -1;
                    if (result != null) {
                        code = result.code;
                        message = result.message;
                        if (result.data != null) {
                            info = result.data.user;
                        }
                    }
                    callback.accept(code, message, info);
                }
            });
        }

        /**
         * 使用sessionKey登录
         *
         * @param deviceId  设备id
         * @param imei      设备imei
         * @param mac       设备mac地址
         * @param androidId android id
         * @param callback  结果回调
         */
        public static void loginByCode(String deviceId, String imei, String mac, String androidId, WeakTriConsumer<Integer, String, AccountInfo> callback) {
            ApiService api = getApi();
            // Sends the stored session key to getMyInfo with the device identifiers. The result
            // depends on AccountManager already holding a key; no phone, account or password is
            // sent.
            api.getMyInfo(currentSessionKey(), deviceId, imei, mac, androidId, 2, Build.MODEL).enqueue(new Callback<ApiResult<UserWrapper<AccountInfo>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Response<ApiResult<UserWrapper<AccountInfo>>> response) {
                    // Same unpacking as the other logins. Callers can recognise a rejected key
                    // only through the server's code and message.
                    ApiResult<UserWrapper<AccountInfo>> result = response.body();
                    String message = null;
                    AccountInfo info = null;
                    int code = -1;
                    if (result != null) {
                        code = result.code;
                        message = result.message;
                        if (result.data != null) {
                            info = result.data.user;
                        }
                    }
                    callback.accept(code, message, info);
                }
            });
        }

        /**
         * 使用第三方账号登录
         *
         * @param unionId   第三方账号唯一id
         * @param nickname  第三方账号昵称
         * @param deviceId  设备id
         * @param imei      设备imei
         * @param mac       设备mac地址
         * @param androidId android id
         * @param callback  结果回调
         */
        public static void loginByThirdParty(String unionId, String nickname, String deviceId, String imei, String mac, String androidId, WeakTriConsumer<Integer, String, AccountInfo> callback) {
            ApiService api = getApi();
            // Sends the third-party union id and nickname through loginWithWechat. The platform
            // string, the device fields, the fixed 2 and Build.MODEL are arranged as in
            // loginByPhone.
            api.loginWithWechat(unionId, nickname, "android", deviceId, imei, mac, androidId, 2, Build.MODEL).enqueue(new Callback<ApiResult<UserWrapper<AccountInfo>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Response<ApiResult<UserWrapper<AccountInfo>>> response) {
                    // Same unpacking as the other logins. A body without data still passes its
                    // code and message on, with a null account.
                    ApiResult<UserWrapper<AccountInfo>> result = response.body();
                    String message = null;
                    AccountInfo info = null;
                    int code = -1;
                    if (result != null) {
                        code = result.code;
                        message = result.message;
                        if (result.data != null) {
                            info = result.data.user;
                        }
                    }
                    callback.accept(code, message, info);
                }
            });
        }
    }

    /**
     * Groups friend list, account lookup and contact search calls. fetchAccountWithCache is the
     * only helper in this file that reads or writes pendingCallbacks.
     */
    static public class AccountApi {
        /**
         * 删除好友
         *
         * @param accountId 账号id
         * @param callback  结果回调
         */
        public static void cancelRequest(int accountId, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls deleteFriend for accountId and reports only the code. Nothing is cached here,
            // so updating any local contact list is left to the caller.
            api.deleteFriend(currentSessionKey(), accountId).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    // Retrofit leaves the body null for non-2xx statuses, so those replies also
                    // arrive as -1 even though isSuccessful is not checked.
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 获取好友列表
         *
         * @param page     页号
         * @param pageSize 页大小
         * @param callback 好友列表回调
         */
        public static void fetchContactsPage(int page, int pageSize, WeakTriConsumer<Integer, Boolean, List<Contact>> callback) {
            ApiService api = getApi();
            // page and pageSize go to getFriendList unchanged. The caller keeps its own page
            // counter and uses the forwarded hasMore flag to decide whether to ask again.
            api.getFriendList(currentSessionKey(), page, pageSize).enqueue(new Callback<ApiResult<PagedList<Contact>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<PagedList<Contact>>> call, @NotNull Throwable throwable) {
                    // A failed call also reports hasMore as false, so a caller that pages until
                    // hasMore turns false stops after a network error.
                    callback.accept(-2, false, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<PagedList<Contact>>> call, @NotNull Response<ApiResult<PagedList<Contact>>> response) {
                    ApiResult<PagedList<Contact>> result = response.body();
                    // Passes three values: the code, hasMore (false whenever body or data is
                    // missing) and the list. For example, data with hasMore true and 20 contacts
                    // gives (0, true, 20 contacts), and a missing body gives (-1, false, null).
                    callback.accept(result == null ? -1 : result.code, result != null && result.data != null && result.data.hasMore, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 获取账号信息，同一账号的并发请求只发一次，结果分发给所有等待的回调
         *
         * @param accountId 账号id
         * @param callback  账号信息回调
         */
        public static void fetchAccountWithCache(int accountId, WeakBiConsumer<Integer, AccountInfo> callback) {
            // Looks up the waiting list for accountId. A non-null list means a request for this id
            // is already in flight, so this caller only joins it and no second request is sent.
            List<WeakBiConsumer<Integer, AccountInfo>> callbacks = (List<WeakBiConsumer<Integer, AccountInfo>>) getCallbacks().get(accountId);
            if (callbacks == null) {
                // This is the first caller for this id. The empty list is registered before the
                // request starts so that later callers find it. The id is sent as text through
                // fetchAccountByKey; for example, 42 becomes "42".
                callbacks = new ArrayList<>();
                getCallbacks().put(accountId, callbacks);
                fetchAccountByKey("" + accountId, (code, info) -> {
                    // The entry is read and removed before any callback runs. A callback that asks
                    // for the same account again therefore starts a new request instead of adding
                    // to the list being iterated. A finished result is never reused by a later
                    // lookup.
                    List<WeakBiConsumer<Integer, AccountInfo>> pending = (List<WeakBiConsumer<Integer, AccountInfo>>) getCallbacks().get(accountId);
                    getCallbacks().remove(accountId);
                    // Every waiter receives the same code and AccountInfo, including -2 or -1 with
                    // null. For example, callers A and B asking for id 42 before the answer both
                    // get the result of one network request.
                    for (WeakBiConsumer<Integer, AccountInfo> pendingCallback : pending) {
                        pendingCallback.accept(code, info);
                    }
                });
            }
            // Each caller, the first included, is appended after the request is enqueued. The
            // first caller is served only if the response is delivered after this method returns,
            // for example when responses are posted to the same thread that calls this method.
            callbacks.add(callback);
        }

        /**
         * 获取联系人列表
         *
         * @param accountIds 账号id列表
         * @param callback   联系人列表回调
         */
        public static void fetchContactsByIds(List<Integer> accountIds, WeakBiConsumer<Integer, List<Contact>> callback) {
            ApiService api = getApi();
            // Sends the whole id list in one request, and the reply is a map keyed by user rather
            // than a list.
            Call<ApiResult<UserMapInfo>> call = api.getUserList(currentSessionKey(), accountIds);
            call.enqueue(new Callback<ApiResult<UserMapInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserMapInfo>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserMapInfo>> call, @NotNull Response<ApiResult<UserMapInfo>> response) {
                    ApiResult<UserMapInfo> result = response.body();
                    UserMapInfo data = result == null ? null : result.data;
                    int code = result == null ? -1 : result.code;
                    // Null data, a null map and an empty map all give a null list, never an empty
                    // one, while the code is still forwarded.
                    if (data == null || data.userMap == null || data.userMap.size() <= 0) {
                        callback.accept(code, null);
                    } else {
                        // Copies the map's values into a new list and drops the keys. The order
                        // follows the map's iteration, not the order of accountIds, so callers
                        // that need the request order must re-sort.
                        callback.accept(code, new ArrayList<>(data.userMap.values()));
                    }
                }
            });
        }

        /**
         * 过滤查询好友
         *
         * @param keyword  关键字
         * @param callback 账号列表回调
         */
        public static void fetchContactsByKeyword(String keyword, WeakBiConsumer<Integer, List<Contact>> callback) {
            ApiService api = getApi();
            // Sends the keyword exactly as given. Trimming and handling of an empty keyword are
            // left to the caller. Paging fields of the reply are dropped and only the list is
            // forwarded.
            api.searchFriends(currentSessionKey(), keyword).enqueue(new Callback<ApiResult<PagedList<Contact>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<PagedList<Contact>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<PagedList<Contact>>> call, @NotNull Response<ApiResult<PagedList<Contact>>> response) {
                    ApiResult<PagedList<Contact>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 精准搜索用户
         *
         * @param key      关键字
         * @param callback 账号信息回调
         */
        public static void fetchAccountByKey(String key, WeakBiConsumer<Integer, AccountInfo> callback) {
            ApiService api = getApi();
            // Runs an exact search by a string key. fetchAccountWithCache calls this with a
            // numeric id turned into text, so one endpoint serves both id lookups and user
            // searches.
            api.searchUsers(currentSessionKey(), key).enqueue(new Callback<ApiResult<UserWrapper<AccountInfo>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserWrapper<AccountInfo>>> call, @NotNull Response<ApiResult<UserWrapper<AccountInfo>>> response) {
                    ApiResult<UserWrapper<AccountInfo>> result = response.body();
                    // The account is taken from the UserWrapper. A body whose data lacks a user
                    // gives the server code with a null account, which callers must handle even
                    // when the code reports success.
                    AccountInfo info = result == null || result.data == null ? null : result.data.user;
                    int code = result == null ? -1 : result.code;
                    callback.accept(code, info);
                }
            });
        }
    }

    /**
     * Groups tag calls. Each helper here forwards the server's TagLists payload unchanged, whether
     * the call reads or submits.
     */
    static public class StatusApi {
        /**
         * 添加标签
         *
         * @param statusId 标签id
         * @param language 语言
         * @param callback 标签列表回调
         */
        public static void fetchDetail(int statusId, String language, int source, WeakBiConsumer<Integer, TagLists> callback) {
            ApiService api = getApi();
            // Calls addTag with statusId, language and the extra source value, in that order. The
            // TagLists in the reply is forwarded.
            api.addTag(currentSessionKey(), statusId, language, source).enqueue(new Callback<ApiResult<TagLists>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<TagLists>> call, @NonNull Throwable t) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<TagLists>> call, @NonNull Response<ApiResult<TagLists>> response) {
                    ApiResult<TagLists> result = response.body();
                    // data is forwarded without looking inside. A success code may still come with
                    // null TagLists if the server sent no data.
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 获取标签列表
         *
         * @param callback 标签列表回调
         */
        public static void fetchStatus(WeakBiConsumer<Integer, TagLists> callback) {
            ApiService api = getApi();
            // Sends only the session key. The whole TagLists object comes back, with no paging.
            api.getAllTags(currentSessionKey()).enqueue(new Callback<ApiResult<TagLists>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<TagLists>> call, @NonNull Throwable t) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<TagLists>> call, @NonNull Response<ApiResult<TagLists>> response) {
                    ApiResult<TagLists> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 获取标签信息
         *
         * @param id       标签id
         * @param callback 标签列表回调
         */
        public static void fetchStatusById(int id, WeakBiConsumer<Integer, TagLists> callback) {
            ApiService api = getApi();
            // Asks getTagInfo for one tag by id, but the payload is still a full TagLists object.
            api.getTagInfo(currentSessionKey(), id).enqueue(new Callback<ApiResult<TagLists>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<TagLists>> call, @NonNull Throwable t) {
                    // A failed call reports -1 here, the value the response branch uses for a
                    // missing body. Callers of this method cannot tell a network error from an
                    // empty reply by the code alone.
                    callback.accept(-1, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<TagLists>> call, @NonNull Response<ApiResult<TagLists>> response) {
                    ApiResult<TagLists> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 提交标签
         *
         * @param status   标签
         * @param json     申请信息
         * @param id       标签id
         * @param callback 标签列表回调
         */
        public static void submitStatus(int status, String json, int id, WeakBiConsumer<Integer, TagLists> callback) {
            ApiService api = getApi();
            // The arguments reach updateTag in this method's order: status, json, id. json is sent
            // as a raw string, so the caller must serialize the application data before calling.
            api.updateTag(currentSessionKey(), status, json, id).enqueue(new Callback<ApiResult<TagLists>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<TagLists>> call, @NonNull Throwable t) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<TagLists>> call, @NonNull Response<ApiResult<TagLists>> response) {
                    ApiResult<TagLists> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }
    }

    /**
     * Groups calls about one other account: safe-chat requests and settings, notes and remarks,
     * call tokens, stars and a private image upload.
     */
    static public class NoteApi {
        /**
         * Calls cancelSafeApply with accountId and the nickname argument, and reports only the
         * code.
         */
        public static void updateNickname(int accountId, String nickname, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            api.cancelSafeApply(currentSessionKey(), accountId, nickname).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 设置聊天安全模式
         *
         * @param accountId 账号id
         * @param enabled   是否开启
         * @param callback  结果回调
         */
        public static void updateSetting(int accountId, boolean enabled, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // The boolean becomes 1 or 0 for setChatSafeMode; for example, true sends 1.
            api.setChatSafeMode(currentSessionKey(), accountId, enabled ? 1 : 0).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 获取账号安全权限信息
         *
         * @param accountId 账号id
         * @param callback  账号安全权限信息回调
         */
        public static void fetchAccount(int accountId, WeakBiConsumer<Integer, ChatPermission> callback) {
            ApiService api = getApi();
            // Asks getChatInfo for accountId. The ChatPermission payload is forwarded even when
            // the code reports an error.
            api.getChatInfo(currentSessionKey(), accountId).enqueue(new Callback<ApiResult<ChatPermission>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<ChatPermission>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<ChatPermission>> call, @NotNull Response<ApiResult<ChatPermission>> response) {
                    ApiResult<ChatPermission> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 获取备注信息
         *
         * @param id       备注id
         * @param callback 备注信息回调
         */
        public static Call<ApiResult<Notes>> fetchNotes(int id, WeakBiConsumer<Integer, String> callback) {
            ApiService api = getApi();
            // The enqueued Call is returned so a screen can cancel a lookup it no longer needs.
            // The callback gets only the text from data.getNotes(), or null when body or data is
            // missing.
            Call<ApiResult<Notes>> call = api.getNotes(currentSessionKey(), id);
            call.enqueue(new Callback<ApiResult<Notes>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Notes>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Notes>> call, @NotNull Response<ApiResult<Notes>> response) {
                    ApiResult<Notes> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.getNotes());
                }
            });
            return call;
        }

        /**
         * Sends 2 when the flag is true and 1 when it is false, not 1 and 0 as updateSetting does.
         * tag is forwarded to replySafeChat unchanged.
         */
        public static void updateVisibility(int accountId, boolean visibility, String tag, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            api.replySafeChat(currentSessionKey(), accountId, visibility ? 2 : 1, tag).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * Calls answerPhone for accountId and returns a ChannelToken, after checking that its
         * channel can be used.
         */
        public static void fetchLocation(int accountId, WeakBiConsumer<Integer, ChannelToken> callback) {
            ApiService api = getApi();
            api.answerPhone(currentSessionKey(), accountId).enqueue(new Callback<ApiResult<ChannelToken>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<ChannelToken>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<ChannelToken>> call, @NonNull Response<ApiResult<ChannelToken>> response) {
                    ApiResult<ChannelToken> result = response.body();
                    // A token whose channel is null or empty becomes null while the code still
                    // passes. A null token with a success code therefore means the server answered
                    // without a usable channel.
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null || TextUtils.isEmpty(result.data.channel) ? null : result.data);
                }
            });
        }

        /**
         * Calls refusePhone for accountId and reports only the code.
         */
        public static void deleteItem(int accountId, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            api.refusePhone(currentSessionKey(), accountId).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    // Tests the HTTP status explicitly. Because Retrofit leaves the body null on
                    // error statuses, the result is -1 either way.
                    if (!response.isSuccessful() || result == null) {
                        callback.accept(-1);
                    } else {
                        callback.accept(result.code);
                    }
                }
            });
        }

        public static void updateText(int accountId, String tag, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls applySafeChat with accountId and tag, and reports only the code.
            api.applySafeChat(currentSessionKey(), accountId, tag).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static Call<ApiResult<ChannelToken>> fetchLocationAsync(int accountId, WeakBiConsumer<Integer, ChannelToken> callback) {
            ApiService api = getApi();
            // Unpacks the result as fetchLocation does, but for callPhone. The Call is returned so
            // an outgoing attempt can be cancelled, and cancelling still runs onFailure, which
            // reports -2 and null.
            Call<ApiResult<ChannelToken>> call = api.callPhone(currentSessionKey(), accountId);
            call.enqueue(new Callback<ApiResult<ChannelToken>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<ChannelToken>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<ChannelToken>> call, @NotNull Response<ApiResult<ChannelToken>> response) {
                    ApiResult<ChannelToken> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null || TextUtils.isEmpty(result.data.channel) ? null : result.data);
                }
            });
            return call;
        }

        public static void toggleFollow(boolean checked, int tag, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // One entry point for both directions: checked picks addStar and unchecked picks
            // deleteStar, each with tag as the target and the same callback handling.
            Call<ApiResult<Void>> call = checked ? api.addStar(currentSessionKey(), tag) : api.deleteStar(currentSessionKey(), tag);
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 更新备注信息（异步）
         *
         * @param id       备注id
         * @param notes    备注信息
         * @param callback 结果回调
         */
        public static Call<ApiResult<Void>> updateTextAsync(int id, String notes, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls updateNotes with id and the new text, and returns the Call. Cancelling it
            // reports -2 through onFailure.
            Call<ApiResult<Void>> call = api.updateNotes(currentSessionKey(), id, notes);
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
            return call;
        }

        public static void removeTag(int accountId, String remark, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls updateRemark with accountId and remark, and reports only the code.
            api.updateRemark(currentSessionKey(), accountId, remark).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 上传图片
         *
         * @param imgPath  图片地址
         * @param callback 图片地址回调
         */
        public static void uploadImage(String imgPath, WeakBiConsumer<Integer, String> callback) {
            // Builds a two-part form. session_key goes as text, and file carries the image
            // contents under a name that CommonUtils.urlEncode makes from the full path.
            MediaType type = MediaType.parse("multipart/form-data;charset=UTF-8");
            File file = new File(imgPath);
            // RequestBody.create reads the file only when the request is written. A missing or
            // unreadable path therefore shows up later, through onFailure, as -2, not as an
            // exception here.
            RequestBody body = RequestBody.create(file, type);
            MultipartBody multipartBody = new MultipartBody.Builder().addFormDataPart("session_key", currentSessionKey()).addFormDataPart("file", CommonUtils.urlEncode(imgPath), body).build();
            // Only the parts list goes to uploadPrivateImage; the built MultipartBody itself is
            // not sent.
            List<MultipartBody.Part> parts = multipartBody.parts();
            ApiService api = getApi();
            api.uploadPrivateImage(parts).enqueue(new Callback<ApiResult<UrlInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UrlInfo>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UrlInfo>> call, @NotNull Response<ApiResult<UrlInfo>> response) {
                    ApiResult<UrlInfo> result = response.body();
                    // The callback gets only the url from the UrlInfo, or null when body or data
                    // is missing.
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.url);
                }
            });
        }
    }

    /**
     * Groups like and voice calls and notification switches. markWatched is the only helper here
     * that takes no callback.
     */
    static public class ContactApi {
        public static void requestDeletion(WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls checkDoLike with only the session key, and reports only the code.
            api.checkDoLike(currentSessionKey()).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void fetchContactById(int accountId, boolean checked, WeakBiConsumer<Integer, Contact> callback) {
            ApiService api = getApi();
            // Calls doMyLike with accountId and the boolean as given. The Contact is taken out of
            // the UserWrapper, so data without a user gives the code with a null contact.
            api.doMyLike(currentSessionKey(), accountId, checked).enqueue(new Callback<ApiResult<UserWrapper<Contact>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserWrapper<Contact>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserWrapper<Contact>>> call, @NotNull Response<ApiResult<UserWrapper<Contact>>> response) {
                    ApiResult<UserWrapper<Contact>> result = response.body();
                    Contact contact = result == null || result.data == null ? null : result.data.user;
                    int code = result == null ? -1 : result.code;
                    callback.accept(code, contact);
                }
            });
        }

        public static void fetchContactByUid(int accountId, boolean checked, WeakBiConsumer<Integer, Contact> callback) {
            ApiService api = getApi();
            // Same as fetchContactById except that it calls doLike instead of doMyLike. The
            // boolean is passed unchanged, not turned into a number.
            api.doLike(currentSessionKey(), accountId, checked).enqueue(new Callback<ApiResult<UserWrapper<Contact>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UserWrapper<Contact>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UserWrapper<Contact>>> call, @NotNull Response<ApiResult<UserWrapper<Contact>>> response) {
                    ApiResult<UserWrapper<Contact>> result = response.body();
                    Contact contact = result == null || result.data == null ? null : result.data.user;
                    int code = result == null ? -1 : result.code;
                    callback.accept(code, contact);
                }
            });
        }

        public static void updateContactGroups(List<Integer> sortedList, List<Integer> unsortedList, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Sends both lists to editVoiceSort in the order given. Any reordering must be done by
            // the caller before this call.
            api.editVoiceSort(currentSessionKey(), sortedList, unsortedList).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 获取未读消息
         *
         * @param callback 未读消息回调
         */
        public static void fetchProfile(WeakBiConsumer<Integer, RedDotInfo> callback) {
            ApiService api = getApi();
            // Calls getMyLikeInfo with the session key. The RedDotInfo payload is forwarded as-is.
            api.getMyLikeInfo(currentSessionKey()).enqueue(new Callback<ApiResult<RedDotInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<RedDotInfo>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<RedDotInfo>> call, @NotNull Response<ApiResult<RedDotInfo>> response) {
                    ApiResult<RedDotInfo> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 获取留言列表
         *
         * @param callback 留言列表回调
         */
        public static void fetchVoiceList(WeakBiConsumer<Integer, List<VoiceData>> callback) {
            ApiService api = getApi();
            // Takes no page argument and forwards only the list, so paging fields of the reply are
            // dropped.
            api.getMyVoiceList(currentSessionKey()).enqueue(new Callback<ApiResult<PagedList<VoiceData>>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<PagedList<VoiceData>>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<PagedList<VoiceData>>> call, @NonNull Response<ApiResult<PagedList<VoiceData>>> response) {
                    ApiResult<PagedList<VoiceData>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 获取通知列表
         *
         * @param callback 通知列表回调
         */
        public static void fetchNotifications(WeakBiConsumer<Integer, List<IndexedToggle>> callback) {
            ApiService api = getApi();
            // Calls getSwitches. Each IndexedToggle in the returned list comes straight from the
            // paged wrapper.
            api.getSwitches(currentSessionKey()).enqueue(new Callback<ApiResult<PagedList<IndexedToggle>>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<PagedList<IndexedToggle>>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<PagedList<IndexedToggle>>> call, @NonNull Response<ApiResult<PagedList<IndexedToggle>>> response) {
                    ApiResult<PagedList<IndexedToggle>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 获取留言页码
         *
         * @param page     页码
         * @param pageSize 每页数量
         * @param callback 留言列表回调
         */
        public static void fetchVoicePage(int page, int pageSize, WeakBiConsumer<Integer, List<VoiceData>> callback) {
            ApiService api = getApi();
            // page and pageSize go to getLikeList unchanged. Unlike fetchContactsPage, hasMore is
            // not forwarded.
            api.getLikeList(currentSessionKey(), page, pageSize).enqueue(new Callback<ApiResult<PagedList<VoiceData>>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<PagedList<VoiceData>>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<PagedList<VoiceData>>> call, @NonNull Response<ApiResult<PagedList<VoiceData>>> response) {
                    ApiResult<PagedList<VoiceData>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 获取留言批量
         *
         * @param loadMode  加载模式
         * @param voiceIds  留言id列表
         * @param batchSize 批量大小
         * @param callback  留言列表回调
         */
        public static void fetchVoiceBatch(int loadMode, List<Integer> voiceIds, int batchSize, WeakTriConsumer<Integer, String, List<VoiceData>> callback) {
            ApiService api = getApi();
            // Sends loadMode, the voice id list and batchSize to getRecommendVoices in that order.
            api.getRecommendVoices(currentSessionKey(), loadMode, voiceIds, batchSize).enqueue(new Callback<ApiResult<PagedList<VoiceData>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<PagedList<VoiceData>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<PagedList<VoiceData>>> call, @NotNull Response<ApiResult<PagedList<VoiceData>>> response) {
                    ApiResult<PagedList<VoiceData>> result = response.body();

                    // Also forwards the server message, so the caller can show it with an error
                    // code. A missing body gives (-1, null, null).
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.message, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 提交留言记录
         *
         * @param audioName 音频名称
         * @param audioType 音频类型
         * @param id        留言记录id
         * @param callback  结果回调
         */
        public static void fetchRecord(String audioName, int audioType, int id, WeakTriConsumer<Integer, String, AttractionInfo> callback) {
            ApiService api = getApi();
            // The arguments are reordered for addVoice: audioType comes before audioName, and an
            // empty string fills the fourth slot before id.
            api.addVoice(currentSessionKey(), audioType, audioName, "", id).enqueue(new Callback<ApiResult<AttractionInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<AttractionInfo>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<AttractionInfo>> call, @NotNull Response<ApiResult<AttractionInfo>> response) {
                    ApiResult<AttractionInfo> result = response.body();
                    // The code, message and AttractionInfo each come straight from the body. Only
                    // a missing body turns all three into -1, null, null.
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.message, result == null ? null : result.data);
                }
            });
        }

        /**
         * 设置通知开关
         *
         * @param type     开关id
         * @param enabled  是否开启
         * @param callback 开关列表回调
         */
        public static void fetchFollowers(int type, boolean enabled, WeakBiConsumer<Integer, List<IndexedToggle>> callback) {
            ApiService api = getApi();
            // Calls setSwitch with type and the boolean as given. The reply's list of toggles is
            // forwarded, so the caller can replace its whole list with the server's state.
            api.setSwitch(currentSessionKey(), type, enabled).enqueue(new Callback<ApiResult<PagedList<IndexedToggle>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<PagedList<IndexedToggle>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<PagedList<IndexedToggle>>> call, @NotNull Response<ApiResult<PagedList<IndexedToggle>>> response) {
                    ApiResult<PagedList<IndexedToggle>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        public static void uploadAvatar(String avatarPath, WeakBiConsumer<Integer, String> callback) {
            // Takes the session key straight from AccountManager, the same source
            // currentSessionKey uses. The file part is named with the raw avatarPath, with no
            // urlEncode, and the form is posted through uploadAudio.
            String sessionKey = AccountManager.getInstance().getSessionKey();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            MediaType type = MediaType.parse("multipart/form-data;charset=UTF-8");
            File file = new File(avatarPath);
            RequestBody requestBody = RequestBody.create(file, type);
            builder.addFormDataPart("session_key", sessionKey);
            builder.addFormDataPart("file", avatarPath, requestBody);
            MultipartBody body = builder.build();
            // As in the other uploads, only the parts list goes to the service. The file is read
            // when the request is written, so a bad path reports -2.
            List<MultipartBody.Part> parts = body.parts();
            ApiService api = getApi();
            api.uploadAudio(parts).enqueue(new Callback<ApiResult<UrlInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UrlInfo>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UrlInfo>> call, @NotNull Response<ApiResult<UrlInfo>> response) {
                    ApiResult<UrlInfo> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.url);
                }
            });
        }

        /**
         * 标记已读
         *
         * @param userIds 用户id列表
         */
        public static void markWatched(List<Integer> userIds) {
            ApiService api = getApi();
            // Calls watchLikeList with the user ids. The outcome goes only to the log under
            // likeme_watched, so a failure is neither reported nor retried.
            api.watchLikeList(currentSessionKey(), userIds).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    Log.d("likeme_watched", "result:-2");
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    // Logs -1 for a missing body and otherwise the server code. A failed call logs
                    // -2 in onFailure.
                    Log.d("likeme_watched", "result:" + (result == null ? -1 : result.code));
                }
            });
        }
    }

    /**
     * Groups report submissions. Each helper reports only a code.
     */
    static public class ReportApi {
        /**
         * 举报
         *
         * @param type          类型
         * @param id            id
         * @param title         标题
         * @param urls          图片链接
         * @param reason        原因
         * @param productLine   产品线
         * @param fragmentIndex 片段索引
         * @param callback      结果回调
         */
        public static void submitReport(int type, String id, String title, List<String> urls, int reason, int productLine, int fragmentIndex, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Forwards every parameter to reportUser in this method's order, with the urls list
            // passed as given.
            api.reportUser(currentSessionKey(), type, id, title, urls, reason, productLine, fragmentIndex).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<Void>> call, @NotNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<Void>> call, @NotNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void submitAppeal(int reason, String id, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls reportPrivateImage with reason and then id, and reports only the code.
            api.reportPrivateImage(currentSessionKey(), reason, id).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }
    }

    /**
     * Groups identity verification calls: token, status, uploads and face check.
     */
    static public class VerifyApi {
        /**
         * 获取验证token
         *
         * @param callback 回调
         */
        public static void fetchVerifyInfo(WeakBiConsumer<Integer, BizTokenInfo> callback) {
            ApiService api = getApi();
            // Calls getBizToken with only the session key. The BizTokenInfo is forwarded even with
            // an error code.
            api.getBizToken(currentSessionKey()).enqueue(new Callback<ApiResult<BizTokenInfo>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<BizTokenInfo>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<BizTokenInfo>> call, @NonNull Response<ApiResult<BizTokenInfo>> response) {
                    ApiResult<BizTokenInfo> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        public static Call<?> fetchRealUsers(WeakBiConsumer<Integer, RealUsers> callback) {
            ApiService api = getApi();
            // Calls getFavoritePhotos and returns the Call with a wildcard type. Callers can
            // cancel it but cannot read a typed result from it.
            Call<ApiResult<RealUsers>> call = api.getFavoritePhotos(currentSessionKey());
            call.enqueue(new Callback<ApiResult<RealUsers>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<RealUsers>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<RealUsers>> call, @NotNull Response<ApiResult<RealUsers>> response) {
                    ApiResult<RealUsers> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
            return call;
        }

        /**
         * 超级验证
         *
         * @param callback 验证回调
         */
        public static void fetchSuperVerify(WeakBiConsumer<Integer, SuperVerify> callback) {
            // Maps the saved language as fetchTips does: UG becomes "ug" and anything else
            // "chinese". This value is the only language the request carries.
            LangManager.Lang savedLang = LangManager.instance.getSavedLang(BaseApp.appContext);
            String lang = savedLang == LangManager.Lang.UG ? "ug" : "chinese";
            ApiService api = getApi();
            api.getSeniorVerify(currentSessionKey(), lang).enqueue(new Callback<ApiResult<SuperVerify>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<SuperVerify>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<SuperVerify>> call, @NotNull Response<ApiResult<SuperVerify>> response) {
                    ApiResult<SuperVerify> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 上传验证图片
         *
         * @param imgPath    图片路径
         * @param imgQuality 图片质量
         * @param callback   回调
         */
        public static void uploadVerifyImage(String imgPath, int imgQuality, int imgWidth, WeakBiConsumer<Integer, Boolean> callback) {
            // Builds a four-part form in this order: type (imgQuality as decimal text),
            // session_key, file (urlEncode name) and gate (imgWidth as text). For example,
            // imgQuality 1 with imgWidth 0 sends type "1" and gate "0".
            MediaType type = MediaType.parse("multipart/form-data;charset=UTF-8");
            File file = new File(imgPath);
            RequestBody body = RequestBody.create(file, type);
            MultipartBody multipartBody = new MultipartBody.Builder().addFormDataPart("type", "" + imgQuality).addFormDataPart("session_key", currentSessionKey()).addFormDataPart("file", CommonUtils.urlEncode(imgPath), body).addFormDataPart("gate", "" + imgWidth).build();
            List<MultipartBody.Part> parts = multipartBody.parts();
            ApiService api = getApi();
            api.uploadAndSavePhoto(parts).enqueue(new Callback<ApiResult<UploadResult>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UploadResult>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, false);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UploadResult>> call, @NotNull Response<ApiResult<UploadResult>> response) {
                    ApiResult<UploadResult> result = response.body();
                    // The boolean is true only when body and data are present and data.isReal()
                    // returns true. A failed call gives (-2, false).
                    callback.accept(result == null ? -1 : result.code, result != null && result.data != null && result.data.isReal());
                }
            });
        }

        /**
         * 默认上传验证图片
         *
         * @param imgPath    图片路径
         * @param imgQuality 图片质量
         * @param callback   回调
         */
        public static void uploadVerifyDefault(String imgPath, int imgQuality, WeakBiConsumer<Integer, Boolean> callback) {
            // Passes 0 as imgWidth, so the gate part is sent as "0".
            uploadVerifyImage(imgPath, imgQuality, 0, callback);
        }

        /**
         * 获取验证详情
         *
         * @param id       id
         * @param number   电话号码
         * @param callback 回调
         */
        public static void fetchVerifyDetail(String id, String number, WeakBiConsumer<Integer, RealNameStatus> callback) {
            ApiService api = getApi();
            // Calls verifyFace with id and then number, and forwards the RealNameStatus.
            api.verifyFace(currentSessionKey(), id, number).enqueue(new Callback<ApiResult<RealNameStatus>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<RealNameStatus>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<RealNameStatus>> call, @NonNull Response<ApiResult<RealNameStatus>> response) {
                    ApiResult<RealNameStatus> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

    }

    /**
     * Groups profile, album, password and account calls for the signed-in user.
     */
    static public class UserApi {
        public static void deactivateAccount(WeakConsumer<Integer> callback) {
            // Calls deleteAllAlbums with only the session key, and reports only the code.
            Call<ApiResult<Void>> call = getApi().deleteAllAlbums(currentSessionKey());
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void blockUser(int accountId, WeakConsumer<Integer> callback) {
            // Calls deletePersonalAnswer with accountId, and reports only the code.
            Call<ApiResult<Void>> call = getApi().deletePersonalAnswer(currentSessionKey(), accountId);
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 获取用户详情
         *
         * @param callback 用户详情回调
         */
        public static void fetchUserDetail(WeakBiConsumer<Integer, UserLevelInfo> callback) {
            ApiService api = getApi();
            // Calls getAttractionInfo. The result is a UserLevelInfo, not an AttractionInfo.
            api.getAttractionInfo(currentSessionKey()).enqueue(new Callback<ApiResult<UserLevelInfo>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<UserLevelInfo>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<UserLevelInfo>> call, @NonNull Response<ApiResult<UserLevelInfo>> response) {
                    ApiResult<UserLevelInfo> result = response.body();
                    UserLevelInfo userLevelInfo = result == null ? null : result.data;
                    // The HTTP status is checked here, so a non-2xx reply gives -1. The payload,
                    // which is null in that case, is still passed along.
                    callback.accept(!response.isSuccessful() || result == null ? -1 : result.code, userLevelInfo);
                }
            });
        }

        /**
         * 获取用户问答列表
         *
         * @param callback 用户问答列表回调
         */
        public static void fetchUserQA(WeakBiConsumer<Integer, List<UserQA>> callback) {
            // Maps the saved language as fetchTips does and sends it to getPersonalAnswers. Only
            // the list is forwarded.
            LangManager.Lang savedLang = LangManager.instance.getSavedLang(BaseApp.appContext);
            String lang = savedLang == LangManager.Lang.UG ? "ug" : "chinese";
            ApiService api = getApi();
            api.getPersonalAnswers(currentSessionKey(), lang).enqueue(new Callback<ApiResult<PagedList<UserQA>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<PagedList<UserQA>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<PagedList<UserQA>>> call, @NotNull Response<ApiResult<PagedList<UserQA>>> response) {
                    ApiResult<PagedList<UserQA>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        public static void fetchUserList(WeakBiConsumer<Integer, List<ImageRemark>> callback) {
            // Calls getGuidePhotos with only the session key, and forwards the ImageRemark list
            // from the paged wrapper.
            ApiService api = getApi();
            api.getGuidePhotos(currentSessionKey()).enqueue(new Callback<ApiResult<PagedList<ImageRemark>>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<PagedList<ImageRemark>>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<PagedList<ImageRemark>>> call, @NonNull Response<ApiResult<PagedList<ImageRemark>>> response) {
                    ApiResult<PagedList<ImageRemark>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 获取相册列表
         *
         * @param accountId 账号id
         * @param callback  相册列表回调
         */
        public static void fetchAlbums(int accountId, WeakTriConsumer<Integer, Boolean, List<AlbumInfo>> callback) {
            ApiService api = getApi();
            // Calls getMyShowAlbums with accountId and the fixed value 20. Unlike most list
            // helpers here, hasMore is forwarded.
            api.getMyShowAlbums(currentSessionKey(), accountId, 20).enqueue(new Callback<ApiResult<PagedList<AlbumInfo>>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<PagedList<AlbumInfo>>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, false, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<PagedList<AlbumInfo>>> call, @NotNull Response<ApiResult<PagedList<AlbumInfo>>> response) {
                    ApiResult<PagedList<AlbumInfo>> result = response.body();
                    // Same three-value shape as fetchContactsPage: a missing body gives (-1,
                    // false, null).
                    callback.accept(result == null ? -1 : result.code, result != null && result.data != null && result.data.hasMore, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 获取用户订阅信息
         *
         * @param accountId 用户id
         * @param counter   计数器
         * @param callback  用户订阅信息回调
         */
        public static void fetchSubscription(int accountId, int counter, WeakBiConsumer<Integer, UserSubInfo> callback) {
            // Maps the saved language as fetchTips does. The request sends accountId, counter and
            // that language after the session key.
            LangManager.Lang savedLang = LangManager.instance.getSavedLang(BaseApp.appContext);
            String lang = savedLang == LangManager.Lang.UG ? "ug" : "chinese";
            ApiService api = getApi();
            api.getUserSubInfo(currentSessionKey(), accountId, counter, lang).enqueue(new Callback<ApiResult<UserSubInfo>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<UserSubInfo>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<UserSubInfo>> call, @NonNull Response<ApiResult<UserSubInfo>> response) {
                    ApiResult<UserSubInfo> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 获取用户留言列表
         *
         * @param accountId 用户id
         * @param callback  用户留言列表回调
         */
        public static void fetchUserVoices(int accountId, WeakBiConsumer<Integer, List<VoiceData>> callback) {
            ApiService api = getApi();
            // Calls getUserVoices for accountId. Only the list is forwarded; a missing body or
            // data gives null.
            api.getUserVoices(currentSessionKey(), accountId).enqueue(new Callback<ApiResult<PagedList<VoiceData>>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<PagedList<VoiceData>>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<PagedList<VoiceData>>> call, @NonNull Response<ApiResult<PagedList<VoiceData>>> response) {
                    ApiResult<PagedList<VoiceData>> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.list);
                }
            });
        }

        /**
         * 修改密码
         *
         * @param oldPsw   旧密码
         * @param newPsw   新密码
         * @param callback 结果回调
         */
        public static void updateUserInfo(String oldPsw, String newPsw, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Sends the old and the new password to editPassword in that order, and reports only
            // the code.
            api.editPassword(currentSessionKey(), oldPsw, newPsw).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void updateAccountSettings(long country, int info, String password, String phone, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Sends no session key. The arguments reach retrievePassword in this method's order:
            // country as a long, info, password, and phone as a string.
            api.retrievePassword(country, info, password, phone).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void updateTags(String category, List<String> tags, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Sends category and the tag list to saveFavorites unchanged, and reports only the
            // code.
            api.saveFavorites(currentSessionKey(), category, tags).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void updateContact(String preference, String nickname, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls saveJob with preference and then nickname, and reports only the code.
            api.saveJob(currentSessionKey(), preference, nickname).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void removeFriend(int accountId, String remark, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Calls setPersonalAnswer with accountId and remark, and reports only the code.
            api.setPersonalAnswer(currentSessionKey(), accountId, remark).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void submitBindRequest(String unionId, String nickname, String avatarUrl, String gender, String country, int province, String city, WeakBiConsumer<Integer, AttractionInfo> callback) {
            ApiService api = getApi();
            // Forwards all seven profile fields to saveInfo in this method's order. province is
            // the only numeric one.
            api.saveInfo(currentSessionKey(), unionId, nickname, avatarUrl, gender, country, province, city).enqueue(new Callback<ApiResult<AttractionInfo>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<AttractionInfo>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<AttractionInfo>> call, @NonNull Response<ApiResult<AttractionInfo>> response) {
                    ApiResult<AttractionInfo> result = response.body();
                    AttractionInfo info = result == null ? null : result.data;
                    // Checks the HTTP status as fetchUserDetail does: a non-2xx reply gives -1
                    // with whatever payload the body held.
                    callback.accept(!response.isSuccessful() || result == null ? -1 : result.code, info);
                }
            });
        }

        public static void deleteAccount(String phone, WeakConsumer<Integer> callback) {
            // Calls setPassword with the session key and phone, and reports only the code.
            Call<ApiResult<Void>> call = getApi().setPassword(currentSessionKey(), phone);
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        /**
         * 提交反馈信息
         *
         * @param content 内容
         * @param tag     标签
         * @param problem 问题
         * @param contact 联系用户
         * @param loc     位置
         */
        public static void submitComplaint(String content, List<String> tag, String problem, String contact, String loc, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // Sends content, the tag list, problem, contact and loc to submitFeedback in that
            // order.
            Call<ApiResult<Void>> call = api.submitFeedback(currentSessionKey(), content, tag, problem, contact, loc);
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    // An unsuccessful HTTP status and a missing body both give -1.
                    int code = !response.isSuccessful() || result == null ? -1 : result.code;
                    callback.accept(code);
                }
            });
        }

        public static void submitRating(String score1, String score2, String note, String score3, String id, WeakConsumer<Integer> callback) {
            ApiService api = getApi();
            // The arguments are reordered for fillInfo: score2, note, score3 and id come first,
            // and score1 goes last. Changing this line must keep that mapping.
            api.fillInfo(currentSessionKey(), score2, note, score3, id, score1).enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<Void>> call, @NonNull Throwable throwable) {
                    callback.accept(-2);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<Void>> call, @NonNull Response<ApiResult<Void>> response) {
                    ApiResult<Void> result = response.body();
                    callback.accept(result == null ? -1 : result.code);
                }
            });
        }

        public static void fetchNickname(int file, WeakBiConsumer<Integer, String> callback) {
            ApiService api = getApi();
            // Calls updateGender with the int argument. The callback gets the url from the
            // UrlInfo, or null.
            api.updateGender(currentSessionKey(), file).enqueue(new Callback<ApiResult<UrlInfo>>() {
                @Override
                public void onFailure(@NonNull Call<ApiResult<UrlInfo>> call, @NonNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NonNull Call<ApiResult<UrlInfo>> call, @NonNull Response<ApiResult<UrlInfo>> response) {
                    ApiResult<UrlInfo> result = response.body();
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.url);
                }
            });
        }

        /**
         * 上传相册图片
         *
         * @param filePath 文件路径
         * @param callback 相册图片回调
         */
        public static void uploadAlbumPhoto(String filePath, WeakBiConsumer<Integer, AlbumResult> callback) {
            // Builds the same session_key and file form as NoteApi.uploadImage, with the file name
            // from urlEncode. The service is uploadAlbumPhoto.
            MediaType type = MediaType.parse("multipart/form-data;charset=UTF-8");
            File file = new File(filePath);
            RequestBody body = RequestBody.create(file, type);
            MultipartBody multipartBody = new MultipartBody.Builder().addFormDataPart("session_key", currentSessionKey()).addFormDataPart("file", CommonUtils.urlEncode(filePath), body).build();
            List<MultipartBody.Part> parts = multipartBody.parts();
            ApiService api = getApi();
            api.uploadAlbumPhoto(parts).enqueue(new Callback<ApiResult<AlbumResult>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<AlbumResult>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<AlbumResult>> call, @NotNull Response<ApiResult<AlbumResult>> response) {
                    ApiResult<AlbumResult> result = response.body();
                    // The whole AlbumResult is forwarded, not a single field. A missing body gives
                    // (-1, null).
                    callback.accept(result == null ? -1 : result.code, result == null ? null : result.data);
                }
            });
        }

        /**
         * 上传头像文件
         *
         * @param filePath 文件路径
         * @param callback 头像文件回调
         */
        public static void uploadAvatarFile(String filePath, WeakBiConsumer<Integer, String> callback) {
            // Same two-part form as uploadAlbumPhoto, sent through the service's uploadImage call.
            // The callback receives only the url.
            MediaType type = MediaType.parse("multipart/form-data;charset=UTF-8");
            File file = new File(filePath);
            RequestBody body = RequestBody.create(file, type);
            MultipartBody multipartBody = new MultipartBody.Builder().addFormDataPart("session_key", currentSessionKey()).addFormDataPart("file", CommonUtils.urlEncode(filePath), body).build();
            List<MultipartBody.Part> parts = multipartBody.parts();
            ApiService api = getApi();
            api.uploadImage(parts).enqueue(new Callback<ApiResult<UrlInfo>>() {
                @Override
                public void onFailure(@NotNull Call<ApiResult<UrlInfo>> call, @NotNull Throwable throwable) {
                    callback.accept(-2, null);
                }

                @Override
                public void onResponse(@NotNull Call<ApiResult<UrlInfo>> call, @NotNull Response<ApiResult<UrlInfo>> response) {
                    ApiResult<UrlInfo> result = response.body();
                    // A missing body or missing data gives a null url with -1 or the server code.
                    callback.accept(result == null ? -1 : result.code, result == null || result.data == null ? null : result.data.url);
                }
            });
        }
    }
}
