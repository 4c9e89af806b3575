// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

/**
 * Voice clip sent as a file: localPath is the recording on the sending device, fileUrl where the
 * upload put it (set by RongIMClient.sendMediaMessage); duration in seconds.
 */
public class HQVoiceMessage extends MessageContent {
    private Uri localPath;
    private Uri fileUrl;
    private int duration;
    private String extra;

    public static HQVoiceMessage obtain(Uri localPath, int duration) {
        HQVoiceMessage message = new HQVoiceMessage();
        message.localPath = localPath;
        message.duration = duration;
        return message;
    }

    public Uri getLocalPath() {
        return localPath;
    }

    public void setLocalPath(Uri localPath) {
        this.localPath = localPath;
    }

    public Uri getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(Uri fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "HQVoiceMessage{local=" + localPath + ", file=" + fileUrl + ", duration=" + duration + "}";
    }
}
