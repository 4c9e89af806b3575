/*
 * Glide bitmap transformation that blurs each loaded image with a fixed radius of 20 through
 * CommonUtils.blurBitmap, sized to the requested output width and height, and keeping only the
 * application context of whatever context it is built with.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import app.device.CommonUtils;

import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

public class BlurTransformation extends BitmapTransformation {
    public Context appContext;

    public BlurTransformation(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void updateDiskCacheKey(@NotNull MessageDigest messageDigest) {

    }

    @Override
    public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return CommonUtils.blurBitmap(appContext, toTransform, 20f, outWidth, outHeight);
    }
}
