/*
 * A result callback for uploading message extras that only writes log lines, and only when RongIM
 * reports debug mode. It logs the success flag or the error code and passes nothing further on.
 */
package app.chat.message2;

import android.util.Log;

import com.lorrelix.fadfad.im.rong.RongIM;

import io.rong.imlib.RongIMClient;

import org.jetbrains.annotations.Nullable;

public final class UploadExtraCallback extends RongIMClient.ResultCallback<Boolean> {

    @Override
    public void onSuccess(@Nullable Boolean result) {
        if (RongIM.INSTANCE.isDebug()) {
            Log.d("RongMessage", "upload message extra " + result);
        }
    }

    @Override
    public void onError(@Nullable RongIMClient.ErrorCode errorCode) {
        if (RongIM.INSTANCE.isDebug()) {
            Log.d("RongMessage", "upload message extra " + errorCode);
        }
    }

}
