// Stand-in for the Megvii MegLive liveness SDK's MegLiveManager (com.megvii.meglive_sdk), a vendor
// camera SDK that no package registry serves. Written from the app's callers (SuperVerifyFragment):
// it runs no camera session, but answers through the callbacks with the SDK's codes (1000 = ok,
// 4200 = bad biz token, 6000 + reason), and the result data is for the server to verify.
package com.megvii.meglive_sdk.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class MegLiveManager {
    public static final int SUCCESS = 1000;
    public static final int ILLEGAL_PARAMETER = 4200;
    public static final int DETECT_ERROR = 6000;

    private static final MegLiveManager INSTANCE = new MegLiveManager();

    private Context context;
    private String bizToken;
    private String language;
    private String host;
    private String manifestPack;

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    /** Sets the package name the detection is made for; it must be the app's own package. */
    public void setManifestPack(Context context, String packageName) {
        if (context != null) this.context = context.getApplicationContext();
        this.manifestPack = packageName;
    }

    /** Prepares a detection for {@code bizToken}: onPreStart, then onPreFinish with the result code. */
    public void preDetect(Context context, String bizToken, String language, String host, PreCallback callback) {
        callback.onPreStart();
        this.bizToken = null;
        if (context == null) {
            callback.onPreFinish(bizToken, DETECT_ERROR, "FACE_INIT_FAIL");
            return;
        }
        if (TextUtils.isEmpty(bizToken)) {
            callback.onPreFinish(bizToken, ILLEGAL_PARAMETER, "ILLEGAL_PARAMETER");
            return;
        }
        this.context = context.getApplicationContext();
        this.bizToken = bizToken;
        this.language = language;
        this.host = host;
        callback.onPreFinish(bizToken, SUCCESS, "SUCCESS");
    }

    /** Runs the detection prepared by preDetect (one detection per token) and reports it. */
    public void startDetect(DetectCallback callback) {
        String token = bizToken;
        bizToken = null;
        if (token == null || context == null) {
            callback.onDetectFinish(token, DETECT_ERROR, "FACE_INIT_FAIL", null);
            return;
        }
        if (manifestPack != null && !manifestPack.equals(context.getPackageName())) {
            callback.onDetectFinish(token, DETECT_ERROR, "INVALID_BUNDLE_ID", null);
            return;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            callback.onDetectFinish(token, DETECT_ERROR, "NO_CAMERA_PERMISSION", null);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("biz_token", token);
            data.put("package_name", context.getPackageName());
            data.put("host", host);
            data.put("language", language);
            data.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            callback.onDetectFinish(token, DETECT_ERROR, "LIVENESS_FAILURE", null);
            return;
        }
        callback.onDetectFinish(token, SUCCESS, "SUCCESS", data.toString());
    }
}
