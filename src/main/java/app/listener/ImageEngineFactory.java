/*
 * Supplies PictureSelector's image loading through Glide. createEngine builds a single
 * GlideImageEngine on its first call and returns that same instance afterwards. The picker then
 * calls its load methods, which differ in how the image is decoded and sized: full size for single
 * images, a fixed center-cropped bitmap for folder covers and thumbnails for the grid. The preview
 * load also reports progress to the picker and picks, from the bitmap's shape, which of two views
 * shows it.
 */
package app.listener;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * PictureSelector's image loading, done with Glide.
 */
public final class ImageEngineFactory {

    /**
     * Set on the first createEngine call and kept for the life of the process.
     */
    private static ImageEngine engine;

    private ImageEngineFactory() {
    }

    /**
     * The shared engine; it holds no state, so one instance serves every picker.
     */
    public static ImageEngine createEngine() {
        if (engine == null) {
            engine = new GlideImageEngine();
        }
        return engine;
    }

    public static final class GlideImageEngine implements ImageEngine {

        @Override
        public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
            Glide.with(context).load(url).into(imageView);
        }

        /**
         * Preview: a long image goes to the subsampling view (scrollable, zoomable), any other
         * image to the plain ImageView.
         */
        @Override
        public void loadImage(@NonNull Context context, @NonNull String url, @NonNull final ImageView imageView,
                              final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
            // asBitmap is used because the decision below needs the decoded width and height.
            // CustomViewTarget ties the request to imageView, so Glide manages it with that view
            // even when the bitmap ends up in longImageView.
            Glide.with(context).asBitmap().load(url).into(new CustomViewTarget<ImageView, Bitmap>(imageView) {
                @Override
                protected void onResourceLoading(@Nullable Drawable placeholder) {
                    // The callback may be null, so every use of it is guarded.
                    if (callback != null) {
                        callback.onShowLoading();
                    }
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    if (callback != null) {
                        callback.onHideLoading();
                    }
                    // With no subsampling view given, every image goes to the plain ImageView,
                    // whatever its proportions.
                    boolean longImage = longImageView != null
                            && MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                    if (longImage) {
                        longImageView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        longImageView.setQuickScaleEnabled(true);
                        longImageView.setZoomEnabled(true);
                        longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                        // cachedBitmap hands over the bitmap Glide already decoded instead of
                        // asking the view to decode the url again.
                        longImageView.setImage(ImageSource.cachedBitmap(resource),
                                new ImageViewState(0, new PointF(0, 0), 0));
                    } else {
                        // Both views are set on every load, because a reused preview page may
                        // still have the other view visible from its previous image.
                        if (longImageView != null) {
                            longImageView.setVisibility(View.GONE);
                        }
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(resource);
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // A failure only ends the loading indicator and leaves both views as they
                    // were.
                    if (callback != null) {
                        callback.onHideLoading();
                    }
                }

                @Override
                protected void onResourceCleared(@Nullable Drawable placeholder) {
                }
            });
        }

        @Override
        public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
            // asBitmap makes an animated image show a still first frame as the folder cover,
            // decoded at a fixed 180x180 and center-cropped to fill the view.
            Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView);
        }

        @Override
        public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
            // Without asBitmap, a GIF in the grid can still play, only scaled to a 200x200
            // center-cropped thumbnail.
            Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView);
        }
    }
}
