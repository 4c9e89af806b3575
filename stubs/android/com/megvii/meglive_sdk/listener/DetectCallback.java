// Stand-in for the Megvii MegLive liveness SDK's DetectCallback (com.megvii.meglive_sdk), a vendor
// SDK that no package registry serves. Written from the app's callers (SuperVerifyFragment).
package com.megvii.meglive_sdk.listener;

/** Answer of {@code MegLiveManager.startDetect}. */
public interface DetectCallback {
    /**
     * @param errorCode 1000 when detection succeeded, an error code otherwise
     * @param data      the liveness result, to be checked by the server together with the token
     */
    void onDetectFinish(String token, int errorCode, String errorMessage, String data);
}
