/*
 * Plain holder for a media Uri with its width and height; the empty constructor leaves the Uri
 * null and both sizes 0.
 */
package app.net.model;

import android.net.Uri;

/**
 * 单个媒体item
 * 
 */
public class MediaItem {
    public Uri uri;
    public int width;
    public int height;

    public MediaItem() {
    }

    public MediaItem(Uri uri, int width, int height) {
        this.uri = uri;
        this.width = width;
        this.height = height;
    }
}
