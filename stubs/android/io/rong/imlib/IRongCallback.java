// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib;

import io.rong.imlib.model.Message;

/** Send callbacks; RongIMClient calls them on its worker thread. */
public interface IRongCallback {

    interface ISendMessageCallback {
        /** The message has been stored locally (it has its messageId) and is being sent. */
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }

    interface ISendMediaMessageCallback extends ISendMessageCallback {
        /** Upload progress of the media file, 0..100. */
        void onProgress(Message message, int progress);

        void onCanceled(Message message);
    }
}
