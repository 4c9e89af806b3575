/*
 * Keeps the signed-in account in one shared instance: the cached AccountInfo, the session key and
 * a logged-in flag. The account and key are saved to private shared preferences and published
 * through LiveData. Each login path first reads device identifiers on a worker thread, then on the
 * main thread calls the matching ApiRequests login; the phone, password, session and third-party
 * paths pass their results through buildLoginCallback. init must run first, because preference
 * access and device reads use the stored application context. Profile, verification, bind and sync
 * responses change fields of the cached account in place and then save it again.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.bean.UserSubInfo;
import com.lorrelix.social.xjfad.im.IM;

import androidx.lifecycle.MutableLiveData;

import app.downtime.ApiRequests;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.net.model.AttractionInfo;
import app.net.model.RealNameStatus;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;
import app.ui.lifecycle.WeakTriConsumer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

// 统一管理账号
public class AccountManager extends RouteAction {
    /**
     * The single shared instance, created on the first getInstance call.
     */
    @SuppressLint("StaticFieldLeak")
    public static AccountManager instance;

    /**
     * Application context set by init; it stays null until init runs, so preference or device
     * access before that throws NullPointerException.
     */
    public Context context;

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from each building an instance.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    /**
     * Receives the five identifiers gathered by collectDeviceInfo, always on the main thread; the
     * login requests forward them in this same order.
     */
    public interface DeviceInfoCallback {
        void onDeviceInfo(String deviceUuid, String sdcardUuid, String appLivesUuid, String wifiAddress, String phoneNumber);
    }

    // 本地保存的sessionkey
    public String sessionKey = "";
    // 是否登陆了
    public boolean loggedIn;

    /**
     * Null when logged out or when nothing is stored. It is replaced only through saveAccountInfo;
     * other methods change its fields in place and then call saveAccountInfo to save and publish
     * them.
     */
    public AccountInfo accountInfo;

    public final Gson gson = new Gson();

    /**
     * Main-looper handler that delivers device-info results from the pool thread back to the main
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Loads stored state before subscribing, so a 1027 message that arrives right away finds the
     * restored account to mark.
     */
    public void init(@NonNull Context context) {
        this.context = context.getApplicationContext();

        loadLocalAccount();
        getSessionKey();
        // One listener is registered for both ids, and both are routed to onServerMessage.
        MessageHub.getInstance().addListener((msgId, body) -> onServerMessage(msgId, body), 1027, 1029);
    }

    /**
     * Logs in again by code with fresh identifiers. The result goes to onSessionRefreshed, which
     * only saves a non-null account; it does not change loggedIn and does not track anything.
     */
    public final void refreshSessionInfo() {
        collectDeviceInfoAsync(context, this::requestLoginByCode);
    }

    /**
     * logout calls this hook on each registered RouteAction. Here it only clears the flag; logout
     * then clears the account and key through saveAccountInfo(null).
     */
    @Override
    public void run() {
        loggedIn = false;
    }

    // 获取登陆类型
    public int getLoginType() {
        // Returns the account's sex field, or 0 when there is no account.
        return accountInfo != null ? accountInfo.sex : 0;
    }

    /**
     * The session key is read even when no account JSON is stored. Stored JSON is passed through
     * saveAccountInfo, which rewrites both preference entries and posts the account to
     * accountLiveData; an account whose JSON has no sessionKey takes the key just read. loggedIn
     * stays false here.
     */
    public final void loadLocalAccount() {
        SharedPreferences accountPref = context.getSharedPreferences("account_local_storage", Context.MODE_PRIVATE);
        if (accountPref != null) {
            String accountInfoJson = accountPref.getString("account_info_key", "");
            sessionKey = accountPref.getString("session_info_key", "");
            if (!TextUtils.isEmpty(accountInfoJson)) {
                // Gson throws on malformed JSON, and the exception leaves init unhandled.
                AccountInfo accountInfo = gson.fromJson(accountInfoJson, AccountInfo.class);
                saveAccountInfo(accountInfo);
            }
        }
    }

    /**
     * The click is tracked at once. The identifiers are read off the main thread, and the request
     * is then sent from the main thread with the callback wrapped by buildLoginCallback("phone",
     * ...).
     */
    public void loginByPhone(long phone, int countryCode, String verifyToken, @NonNull WeakTriConsumer<Integer, String, AccountInfo> callback) {
        SensorsTracker.getInstance().trackLoginClick("phone");
        collectDeviceInfoAsync(context, (deviceUuid, sdcardUuid, appLivesUuid, wifiAddress, phoneNumber) -> requestPhoneLogin(phone, countryCode, verifyToken, callback,
                deviceUuid, sdcardUuid, appLivesUuid, wifiAddress, phoneNumber));
    }

    /**
     * Same flow as loginByPhone, but the request goes to LoginApi.loginByEmail and carries the
     * password.
     */
    public void loginByPassword(long phone, String password, String verifyToken, @NonNull WeakTriConsumer<Integer, String, AccountInfo> callback) {
        SensorsTracker.getInstance().trackLoginClick("password");
        collectDeviceInfoAsync(context, (deviceUuid, sdcardUuid, appLivesUuid, wifiAddress, phoneNumber) -> requestPasswordLogin(phone, password, verifyToken, callback,
                deviceUuid, sdcardUuid, appLivesUuid, wifiAddress, phoneNumber));
    }

    // 根据sessionkey来进行登陆
    public void loginBySession(@NonNull WeakTriConsumer<Integer, String, AccountInfo> triConsumer) {
        // Throws at once when no key is stored, so callers should check hasSession first.
        if (TextUtils.isEmpty(getSessionKey())) throw new IllegalArgumentException("session key can't be null");
        // No click is tracked here, and buildLoginCallback gets a null login type.
        collectDeviceInfoAsync(context, (deviceUuid, sdcardUuid, appLives, wifiAddress, phoneNumber) -> requestSessionLogin(triConsumer,
                deviceUuid, sdcardUuid, appLives, wifiAddress, phoneNumber));
    }

    /**
     * openID and token are forwarded to LoginApi.loginByThirdParty.
     */
    public void loginByWechat(String openID, String token, @NonNull WeakTriConsumer<Integer, String, AccountInfo> callback) {
        SensorsTracker.getInstance().trackLoginClick("wechat");
        collectDeviceInfoAsync(context, (deviceUuid, sdcardUuid, appLivesUuid, wifiAddress, phoneNumber) -> requestWechatLogin(openID, token, callback,
                deviceUuid, sdcardUuid, appLivesUuid, wifiAddress, phoneNumber));
    }

    /**
     * Runs run() on every non-null RouteAction in RouteAction.instancesByClass, clears the stored
     * account and key, then clears the MiscApi cache; it returns true in every case.
     */
    public boolean logout() {
        HashMap<Class, RouteAction> map = RouteAction.instancesByClass;
        if (map != null && map.size() > 0) {
            for (Map.Entry<Class, RouteAction> action : map.entrySet()) {
                RouteAction routeAction = action.getValue();
                if (routeAction != null) {
                    routeAction.run();
                }
            }
        }

        // A null account also empties the session key, because saveAccountInfo maps null to "".
        saveAccountInfo(null);

        ApiRequests.MiscApi.clearCache();
        return true;
    }

    /**
     * The profile counts as complete only when newStep is empty. onInfoUpdated sets it to
     * null.
     */
    public boolean isProfileComplete() {
        return accountInfo != null && TextUtils.isEmpty(accountInfo.newStep);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Login counts as a success only when the code is 0 and the account is non-null. Then the user
     * is identified and tracked, logged in through IM, flagged and saved, and the caller gets code
     * 0. Any other result is passed to the caller unchanged and nothing is saved: for example,
     * code 20015 with an account arrives as (20015, icon, account).
     */
    public final WeakTriConsumer<Integer, String, AccountInfo> buildLoginCallback(String loginType, final WeakTriConsumer<Integer, String, AccountInfo> triConsumer) {
        return (error, icon, accountInfo) -> {
            int code = error;
            if (code == 0 && accountInfo != null) {
                int userId = accountInfo.getUid();
                SensorsTracker.getInstance().identifyUser(userId, accountInfo);
                SensorsTracker.getInstance().trackLoginSuccess(loginType);
                IM.getInstance(context).login(accountInfo);
                loggedIn = true;
                saveAccountInfo(accountInfo);
                if (triConsumer != null) {
                    triConsumer.accept(0, icon, accountInfo);
                }
                return;
            }
            if (triConsumer != null) {
                triConsumer.accept(error, icon, accountInfo);
            }
        };
    }

    public final void saveAccountInfo(@Nullable AccountInfo accountInfo) {
        // The key follows three rules: a null account gives "", an account with an empty key keeps
        // the current key, and otherwise the account's key is used. Example: the current key is
        // "abc" and the incoming key is "". The key stays "abc", and the next step writes "abc"
        // into the account so its saved JSON carries it.
        sessionKey = accountInfo == null ? "" : TextUtils.isEmpty(accountInfo.sessionKey) ? sessionKey : accountInfo.sessionKey;
        if (accountInfo != null && TextUtils.isEmpty(accountInfo.sessionKey)) {
            accountInfo.sessionKey = sessionKey;
        }
        String accountInfoJson = accountInfo == null ? "" : gson.toJson(accountInfo, AccountInfo.class);
        SharedPreferences accountPref = context.getSharedPreferences("account_local_storage", Context.MODE_PRIVATE);
        if (accountPref != null) {
            // Both entries are written on every save, each with its own asynchronous apply; the
            // account JSON is "" when the account is null.
            accountPref.edit().putString("account_info_key", accountInfoJson).apply();
            accountPref.edit().putString("session_info_key", sessionKey).apply();
        }
        this.accountInfo = accountInfo;
        // postValue reaches observers on the main thread whatever thread saves. Posts made in
        // quick succession may be merged, so observers can see only the latest value.
        if (accountLiveData != null) {
            accountLiveData.postValue(accountInfo);
        }
    }

    /**
     * Observers get each saved account, including null after logout.
     */
    public final MutableLiveData<AccountInfo> accountLiveData = new MutableLiveData<>();

    /**
     * Reads the identifiers on the shared pool and delivers them on the main thread. It uses the
     * context argument, not the stored field.
     */
    public final void collectDeviceInfoAsync(@NonNull final Context context, @NonNull final DeviceInfoCallback deviceInfoCallback) {
        TaskExecutor.getInstance().runAsync("read_login_id", () -> collectDeviceInfo(context, deviceInfoCallback));
    }

    /**
     * Each identifier is read in its own try block, so one failure leaves only that value empty.
     */
    private void collectDeviceInfo(@NonNull Context context, @NonNull DeviceInfoCallback deviceInfoCallback) {
        String deviceUUID = "";
        try {
            deviceUUID = CommonUtils.getDeviceUuid(context);
        } catch (Exception ignore) {
        }
        String configUUID = "";
        try {
            configUUID = CommonUtils.readConfigCache();
        } catch (Exception ignore) {
        }
        String appLifeUUID = "";
        try {
            appLifeUUID = BaseApp.getAppLifeUuid();
        } catch (Exception ignore) {
        }
        String wifiAddress = "";
        try {
            wifiAddress = CommonUtils.getMacAddress(context);
        } catch (Exception ignore) {
        }
        String phoneNumber = "0";
        try {
            // With no cached config id, the device UUID is used, or else the app-life UUID, and
            // the choice is written so later calls read it back. Example: config "", device "",
            // app-life "x" gives config "x", which is then written.
            if (TextUtils.isEmpty(configUUID)) {
                configUUID = !TextUtils.isEmpty(deviceUUID) ? deviceUUID : appLifeUUID;
                if (!TextUtils.isEmpty(configUUID)) {
                    CommonUtils.writeConfigFile(configUUID);
                }
            }
        } catch (Exception ignore) {
        }
        String configUUIDFinal = configUUID;
        Log.d("AccountManagerTag", "deviceUUID:" + deviceUUID + ", sdcardUUID:" + configUUIDFinal + ", appLifeUUID:" + appLifeUUID + ", macAddress:" + wifiAddress + ", phoneNumber:" + phoneNumber);

        // The values are copied into effectively final locals so the posted lambda can capture
        // them.
        String deviceUUIDFinal = deviceUUID;
        String appLifeUUIDFinal = appLifeUUID;
        String wifiAddressFinal = wifiAddress;
        String phoneNumberFinal = phoneNumber;
        handler.post(() -> {
            deviceInfoCallback.onDeviceInfo(deviceUUIDFinal, configUUIDFinal, appLifeUUIDFinal, wifiAddressFinal, phoneNumberFinal);
        });
    }

    /**
     * Only acts when an account is cached: the consumer gets it at once and it is then saved
     * again, which posts it to LiveData once more. With no account, the consumer is never called.
     */
    public void fetchAccountInfo(@NonNull WeakConsumer<AccountInfo> consumer) {
        if (accountInfo != null) {
            consumer.accept(accountInfo);
            saveAccountInfo(accountInfo);
        }
    }

    private void requestPhoneLogin(long phone, int countryCode, String verifyToken, @NonNull WeakTriConsumer<Integer, String, AccountInfo> callback,
                                   String deviceUUID, String sdcardUUID, String appLifeUUID, String wifiAddress, String phoneNumber) {

        ApiRequests.LoginApi.loginByPhone(deviceUUID, sdcardUUID, appLifeUUID, wifiAddress, phone, countryCode, verifyToken,
                buildLoginCallback("phone", callback));
    }

    private void requestPasswordLogin(long phone, String password, String verifyToken, @NonNull WeakTriConsumer<Integer, String, AccountInfo> callback,
                                      String deviceUUID, String sdcardUUID, String appLifeUUID, String wifiAddress, String phoneNumber) {
        ApiRequests.LoginApi.loginByEmail(deviceUUID, sdcardUUID, appLifeUUID, wifiAddress, phone, password, verifyToken,
                buildLoginCallback("password", callback));
    }

    private void requestSessionLogin(WeakTriConsumer<Integer, String, AccountInfo> triConsumer,
                                     String deviceUUID, String sdcardUUID, String appLifeUUID, String wifiAddress, String phoneNumber) {
        ApiRequests.LoginApi.loginByCode(deviceUUID, sdcardUUID, appLifeUUID, wifiAddress, buildLoginCallback(null, triConsumer));
    }

    private void requestWechatLogin(String openId, String verifyToken, @NonNull WeakTriConsumer<Integer, String, AccountInfo> callback,
                                    String deviceUUID, String sdcardUUID, String appLifeUUID, String wifiAddress, String phoneNumber) {
        ApiRequests.LoginApi.loginByThirdParty(openId, verifyToken, deviceUUID, sdcardUUID, appLifeUUID, wifiAddress,
                buildLoginCallback("wechat", callback));
    }

    /**
     * Sends the same request as requestSessionLogin, but the result skips buildLoginCallback:
     * nothing is tracked, the loggedIn flag is not changed, and only the save in
     * onSessionRefreshed happens.
     */
    private void requestLoginByCode(String deviceUUID, String sdcardUUID, String appLifeUUID, String wifiAddress, String phoneNumber) {
        ApiRequests.LoginApi.loginByCode(deviceUUID, sdcardUUID, appLifeUUID, wifiAddress, (code, ok, accountInfo) -> {
            onSessionRefreshed(code, ok, accountInfo);
        });
    }

    /**
     * The result of fetchVerifyDetail is handled by onVerifyResult.
     */
    public void verifyRealName(@NonNull String name, @NonNull String idCard, @NonNull WeakBiConsumer<Integer, RealNameStatus> errorConsumer) {
        ApiRequests.VerifyApi.fetchVerifyDetail(name, idCard, (error, status) -> onVerifyResult(errorConsumer, error, status));
    }

    private void onVerifyResult(@NonNull WeakBiConsumer<Integer, RealNameStatus> errorConsumer, Integer error, RealNameStatus status) {
        // Only a non-null status with isReal set marks the account. newStep becomes "profile" only
        // when a step was already pending, so a complete profile stays complete. The account is
        // then saved and the session refreshed. The caller always gets the raw error and status
        // afterwards.
        boolean dirty = status != null && status.isReal;
        if (accountInfo != null && dirty) {
            accountInfo.isReal = true;
            if (accountInfo.newStep != null) {
                accountInfo.newStep = "profile";
            }
            saveAccountInfo(accountInfo);
            refreshSessionInfo();
        }
        errorConsumer.accept(error, status);
    }

    /**
     * Sends the new values to UserApi.submitRating with two fields empty; the response goes to
     * onInfoUpdated.
     */
    public void updateAccountInfo(String avatar, String nickname, String birthday, @NonNull WeakConsumer<Integer> info) {
        ApiRequests.UserApi.submitRating(avatar, "", nickname, birthday, "", (error) -> onInfoUpdated(nickname, birthday, avatar, info, error));
    }

    /**
     * On success, clearing newStep makes isProfileComplete return true. An empty avatar leaves
     * the current icon in place.
     */
    private void onInfoUpdated(String nickname, String birthday, String avatar, @NonNull WeakConsumer<Integer> info, Integer error) {
        // Fields change only on code 0 with a cached account; the consumer gets the error in every
        // case, after any save.
        int code = error;
        if (code == 0) {
            if (accountInfo != null) {
                accountInfo.nickname = nickname;
                accountInfo.born = birthday;
                if (!TextUtils.isEmpty(avatar)) {
                    accountInfo.icon = avatar;
                }

                accountInfo.newStep = null;
                saveAccountInfo(accountInfo);
            }
        }
        info.accept(error);
    }

    /**
     * On success, onSlideResult stores vcode in sex, stores a non-empty token in icon and sets
     * newStep to "slide", so isProfileComplete then returns false.
     */
    public void requestSlideVerify(int vcode, @NonNull WeakConsumer<Integer> info) {
        ApiRequests.UserApi.fetchNickname(vcode, (error, token) -> onSlideResult(vcode, info, error, token));
    }

    private void onSlideResult(int vcode, @NonNull WeakConsumer<Integer> info, Integer error, String token) {
        int code = error;
        if (code == 0) {
            if (accountInfo != null) {
                accountInfo.sex = vcode;
                if (!TextUtils.isEmpty(token)) {
                    accountInfo.icon = token;
                }

                accountInfo.newStep = "slide";
                saveAccountInfo(accountInfo);
            }
        }
        info.accept(error);
    }

    public void sendBindCode(String name, String phone, String genderCode, final String countryCode, int phoneCodeType, @NonNull WeakConsumer<Integer> info) {
        ApiRequests.UserApi.submitBindRequest(name, phone, "", genderCode, countryCode, phoneCodeType, "", (error, detail) -> onBindResult(info, phone, genderCode, countryCode, phoneCodeType, error, detail));
    }

    private void onBindResult(@NonNull WeakConsumer<Integer> info, String phone, String name, String vcode, int phoneCode, Integer error, AttractionInfo attractionInfo) {
        // The caller is told before the account is updated and before the toast is shown.
        info.accept(error);

        // 提示文案的字符串资源 id
        int resId;
        int code = error;
        if (code == 0) {
            if (accountInfo != null) {
                accountInfo.signature = phone;
                accountInfo.nickname = name;
                accountInfo.born = vcode;
                accountInfo.sex = phoneCode;
                saveAccountInfo(accountInfo);
            }
            // Picks the success message. Example: code 0 with phoneCode 1 takes the else branch
            // and gets 2131886779; phoneCode 2 with a finished attraction gets 2131886145.
            if (phoneCode == 2) {
                if (attractionInfo.attraction != null && attractionInfo.attraction.isFinished) {
                    resId = 2131886145;
                } else {
                    resId = 2131886779;
                }
            } else {
                resId = 2131886779;
            }
        } else {
            // Known error codes each get their own message, and any other code uses the default.
            // Example: 10005 gives 2131886343.
            switch (code) {
                case 20067:
                    resId = 2131886223;
                    break;
                case 20015:
                    resId = 2131886800;
                    break;
                case 10005:
                    resId = 2131886343;
                    break;
                case 20107:
                    resId = 2131886133;
                    break;
                default:
                    resId = 2131886778;
                    break;
            }
        }
        // The toast uses BaseApp.instance rather than the stored context.
        DeviceUtils.showLongToast(BaseApp.instance, resId);
    }

    /**
     * Passes straight to UserApi.updateContact; no local state changes.
     */
    public void checkAccount(String phone, String countryCode, @NonNull WeakConsumer<Integer> consumer) {
        ApiRequests.UserApi.updateContact(phone, countryCode, consumer);
    }

    public LiveData<AccountInfo> getAccountLiveData() {
        return accountLiveData;
    }

    /**
     * Returns "" when no session is held.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    // 获取用户当前的userId
    public int getUserId() {
        // Returns 0 when no account is cached.
        return accountInfo != null ? accountInfo.getUid() : 0;
    }

    /**
     * The first argument goes to fetchSubscription and is later compared with getUserId(); the
     * cached account is synced only when the two match.
     */
    public void fetchUserSubInfo(int sex, int genderCode, @NonNull WeakBiConsumer<Integer, UserSubInfo> consumer) {
        ApiRequests.UserApi.fetchSubscription(sex, genderCode, (error, subInfo) -> syncUserSubInfo(consumer, sex, error, subInfo));
    }

    private void syncUserSubInfo(@NonNull WeakBiConsumer<Integer, UserSubInfo> consumer, int sex, Integer error, UserSubInfo subInfo) {
        // The consumer is called first, whatever the outcome.
        if (consumer != null) {
            consumer.accept(error, subInfo);
        }
        int code = error;
        if (code == 0) {
            int userId = getUserId();
            // A response for a different user leaves local state untouched.
            if (sex != userId) return;
            if (accountInfo != null) {
                boolean update = false;
                // Each of seven fields is compared, and the account is saved once, only if any
                // field changed. Example: if only icon differs, icon is copied and one save
                // follows.
                if (accountInfo.isReal != subInfo.isReal) {
                    accountInfo.isReal = subInfo.isReal;
                    update = true;
                }
                if (accountInfo.isPerson != subInfo.isPerson) {
                    accountInfo.isPerson = subInfo.isPerson;
                    update = true;
                }
                if (!TextUtils.equals(accountInfo.nickname, subInfo.nickname)) {
                    accountInfo.nickname = subInfo.nickname;
                    update = true;
                }
                if (!TextUtils.equals(accountInfo.icon, subInfo.icon)) {
                    accountInfo.icon = subInfo.icon;
                    update = true;
                }
                if (accountInfo.sex != subInfo.sex) {
                    accountInfo.sex = subInfo.sex;
                    update = true;
                }
                if (!TextUtils.equals(accountInfo.born, subInfo.born)) {
                    accountInfo.born = subInfo.born;
                    update = true;
                }
                if (!TextUtils.equals(accountInfo.signature, subInfo.signature)) {
                    accountInfo.signature = subInfo.signature;
                    update = true;
                }
                if (update) {
                    saveAccountInfo(accountInfo);
                }
            }
        }
    }

    /**
     * Only ids 1027 and 1029 are registered in init, so no other id reaches this method.
     */
    private void onServerMessage(int msgId, String content) {
        if (msgId == 1027) { // 被加入了小黑屋了
            if (accountInfo != null) {
                accountInfo.isBanChat = true;
                saveAccountInfo(accountInfo);
            }
        } else if (msgId == 1029) { // 用戶的sessionkey过期了,需要重新刷新
            refreshSessionInfo();
        }
    }

    /**
     * The error and icon are ignored, and a null account leaves state as it is.
     */
    private void onSessionRefreshed(Integer error, String icon, AccountInfo accountInfo) {
        if (accountInfo != null) {
            saveAccountInfo(accountInfo);
        }
    }

    /**
     * True for any non-empty key; loginBySession requires this.
     */
    public boolean hasSession() {
        return !TextUtils.isEmpty(getSessionKey());
    }
}
