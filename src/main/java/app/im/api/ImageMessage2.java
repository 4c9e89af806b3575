/*
 * Image message with non-null preview and original Uris, plus an integer height and width.
 */
package app.im.api;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

/**
 * 发送图片
 */
public interface ImageMessage2 extends ImMessage {

    @NotNull
    Uri getPreviewUri();

    @NotNull
    Uri getOriginalUri();

    int getHeight();

    int getWidth();
}
