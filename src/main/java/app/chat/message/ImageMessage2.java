/*
 * Reads image details from a wrapped SDK message whose body should be an image body, choosing
 * local or remote sources by the message direction inherited from EaseMessage. Any other body kind
 * gets neutral values: Uri.EMPTY for the URIs and 1 for width and height, so callers never get
 * null from these getters. getText reuses the preview URI, so its value follows the same direction
 * choice.
 */
package app.chat.message;

import android.net.Uri;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.lorrelix.fadfad.im.Direct;

import java.io.File;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;


public final class ImageMessage2 extends EaseMessage implements app.im.api.ImageMessage2 {
    public ImageMessage2(@NotNull EMMessage message) {
        super(message);
    }

    @NotNull
    @Override
    public String getText() {
        // The text is the preview URI, so it follows the same send/receive choice and is
        // "" when the URI is empty.
        return getPreviewUri().toString();
    }

    @NotNull
    @Override
    public Uri getPreviewUri() {
        EMMessageBody message2 = getMessage2().getBody();
        if (message2 instanceof EMImageMessageBody) {
            Direct direction = getDirection();
            Uri localUri;
            // Sent images are previewed from the sender's local file and received ones from the
            // server URL; any other direction value throws NoWhenBranchMatchedException.
            switch (direction) {
                case SEND:
                    localUri = ((EMImageMessageBody) message2).getLocalUri();
                    if (localUri == null) {
                        localUri = Uri.EMPTY;
                    }
                    break;
                case RECEIVE:
                    localUri = Uri.parse(((EMImageMessageBody) message2).getRemoteUrl());
                    if (localUri == null) {
                        localUri = Uri.EMPTY;
                    }
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            return localUri;
        } else {
            Uri uri = Uri.EMPTY;
            return uri;
        }
    }

    @Override
    public int getWidth() {
        EMMessageBody body = getMessage2().getBody();
        // A non-image body yields 1, not a size read from the body; for an image body the SDK's
        // stored width is returned as is.
        int width = 1;
        if (body instanceof EMImageMessageBody) {
            width = ((EMImageMessageBody) body).getWidth();
        }
        return width;
    }

    @NotNull
    @Override
    public Uri getOriginalUri() {
        EMMessageBody body = getMessage2().getBody();
        Uri uri;
        if (body instanceof EMImageMessageBody) {
            Uri uri2;
            // Despite the method name, every branch here returns a thumbnail location, not the
            // full-size image.
            switch (getDirection()) {
                case SEND:
                    uri2 = ((EMImageMessageBody)body).thumbnailLocalUri();
                    if(uri2 == null){
                        uri2 = Uri.EMPTY;
                    }
                    return uri2;
                case RECEIVE:
                    EMImageMessageBody imageMessageBody = (EMImageMessageBody)body;
                    uri2 = imageMessageBody.thumbnailLocalUri();
                    // A missing thumbnail becomes the path "", and new File("").exists() is false,
                    // so that case falls through to the remote thumbnail URL.
                    String path = null;
                    if(uri2 != null){
                        path = uri2.getPath();
                    }
                    if(path == null){
                        path = "";
                    }
                    // Use the locally stored thumbnail when it is already on disk
                    if(new File(path).exists()) {
                        return (Uri) uri2;
                    }
                    // For received messages the order is: thumbnail already on disk, then remote
                    // thumbnail URL, then Uri.EMPTY when neither exists.
                    if (imageMessageBody.getThumbnailUrl() != null) {
                        uri2 = Uri.parse(imageMessageBody.getThumbnailUrl());
                        return uri2;
                    }
                    uri2 = Uri.EMPTY;
                    return uri2;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
        uri = Uri.EMPTY;
        return uri;
    }

    @Override
    public int getHeight() {
        EMMessageBody body = getMessage2().getBody();
        // Same fallback of 1 as getWidth when the body is not an image body.
        int height = 1;
        if (body instanceof EMImageMessageBody) {
            height = ((EMImageMessageBody) body).getHeight();
        }
        return height;
    }
}
