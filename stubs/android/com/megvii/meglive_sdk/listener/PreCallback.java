// Stand-in for the Megvii MegLive liveness SDK's PreCallback (com.megvii.meglive_sdk), a vendor
// SDK that no package registry serves. Written from the app's callers (SuperVerifyFragment).
package com.megvii.meglive_sdk.listener;

/** Answers of {@code MegLiveManager.preDetect}. */
public interface PreCallback {
    void onPreStart();

    /** @param errorCode 1000 when pre-detection succeeded, an error code otherwise */
    void onPreFinish(String token, int errorCode, String errorMessage);
}
