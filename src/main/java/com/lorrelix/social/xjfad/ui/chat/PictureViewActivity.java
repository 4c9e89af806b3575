/*
 * Full-screen viewer for one chat picture, opened through start with the picture URL and message
 * details passed as intent extras. initView copies those extras into the public fields, marks the
 * window secure, lays the content under a transparent status bar and calls loadImage. loadImage
 * drives a Glide request into an anonymous ImageViewTarget that toggles the progress bar, reports
 * timing through reportLoadTime when stats are on, and arms tap-to-retry after a failed load. When
 * the reporter flag is set, the save button opens a ConfirmDialog whose confirm choice submits the
 * sender uid and image URL, then toasts the outcome. The static accessors are how the anonymous
 * target reaches the activity's views and methods.
 */
package com.lorrelix.social.xjfad.ui.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakConsumer;
import app.account.AccountManager;
import app.account.SensorsTracker;
import app.device.DeviceUtils;
import app.device.CommonUtils;
import app.ui.ConfirmDialog;

import org.json.JSONObject;

public class PictureViewActivity extends BaseActivity {

    public ImageView imageView;
    public ProgressBar loadingBar;
    /**
     * False, which is also the default when the extra is absent, makes loadImage skip Glide's
     * memory cache for this picture.
     */
    public boolean useCache;
    /**
     * Gates reportLoadTime: when false, no load_image_consume event is sent at all.
     */
    public boolean reportStats;
    /**
     * 0 when the launching intent carried no uid extra.
     */
    public int sendUid;
    public String msgId;
    public String imageUrl;
    public String channel;


    /**
     * The extra keys here must match the ones initView reads. reporter is not stored in a field;
     * it only decides whether the save button is visible.
     */
    public static void start(Activity activity, boolean reporter, boolean useCache,
                             boolean reportStats, int sendUid, String channel,
                             String msgId, String imageUrl)
    {
        Intent intent = new Intent(activity, PictureViewActivity.class);
        intent.putExtra("reporter", reporter);
        intent.putExtra("cache", useCache);
        intent.putExtra("stats", reportStats);
        intent.putExtra("uid", sendUid);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("url", imageUrl);
        intent.putExtra("channel", channel);
        activity.startActivity(intent);
    }

    /**
     * result 0 counts as success and fires two tracking events before the success toast; any other
     * value, such as -1, shows the failure toast. result is unboxed by the comparison, so it must
     * be non-null. The isAlive check drops the toast once the activity is gone.
     */
    private void onSaveResult(Integer result) {
        if (isAlive()) {
            int messageRes;
            if (result == 0) {
                SensorsTracker.getInstance().trackPhotoReport(sendUid);
                SensorsTracker.getInstance().trackPrivateModePictureReport(sendUid);
                messageRes = R.string.report_success;
            } else {
                messageRes = R.string.report_fail;
            }
            DeviceUtils.showLongToast(BaseApp.app, messageRes);
        }
    }

    @SensorsDataInstrumented
    private void onSaveDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) { //取消
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_POSITIVE) { //确认
            dialog.dismiss();
            ApiRequests.ReportApi.submitAppeal(
                    sendUid,
                    imageUrl,
                    add((WeakConsumer<Integer>) (result) -> {
                        onSaveResult(result);
                    }));
        }
        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
    }

    /**
     * Static accessors like this one let the ImageViewTarget created in loadImage reach the
     * activity's fields and methods.
     */
    public static ProgressBar getLoadingBar(PictureViewActivity activity) {
        return activity.loadingBar;
    }

    public static void reportLoadResult(PictureViewActivity activity, long startTime, int result, String error) {
        activity.reportLoadTime(startTime, result, error);
    }

    public static ImageView getImageView(PictureViewActivity activity) {
        return activity.imageView;
    }

    public static void reloadImage(PictureViewActivity activity, String url) {
        activity.loadImage(url);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        final Window window = getWindow();
        if (window != null) {
            // keep the viewed picture out of screenshots and recent-apps previews
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        StatusBarUtils.setFitsSystemWindows(this, false);
        StatusBarUtils.setTransparent(this);
        StatusBarUtils.setLightMode(this, false);
        setContentView(R.layout.activity_picture_viewer);
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        final View saveButton = findViewById(R.id.picture_save_button);
        // Content no longer fits system windows, so the save button gets a status-bar margin to
        // stay clear of the status bar.
        CommonUtils.applyStatusBarMargin(this, saveButton);
        Intent intent = getIntent();
        // Each extra falls back to false, 0 or null when the intent lacks it.
        boolean reporter = intent.getBooleanExtra("reporter", false);
        useCache = intent.getBooleanExtra("cache", false);
        reportStats = intent.getBooleanExtra("stats", false);
        sendUid = intent.getIntExtra("uid", 0);
        msgId = intent.getStringExtra("msg_id");
        imageUrl = intent.getStringExtra("url");
        channel = intent.getStringExtra("channel");
        // INVISIBLE rather than GONE keeps the button's layout space when reporting is off.
        saveButton.setVisibility(reporter ? View.VISIBLE : View.INVISIBLE);
        saveButton.setOnClickListener(v -> showSaveDialog(v));
        imageView = findViewById(R.id.image);
        loadingBar = findViewById(R.id.loading_view);
        // Must run after imageView and loadingBar are assigned, because the target and its
        // callbacks use both. The url extra must be non-null, since Uri.parse rejects null.
        loadImage(imageUrl);
    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public final void loadImage(final String url) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                .asDrawable();
        requestBuilder.load(Uri.parse(url));
        // With useCache false, only the memory cache is bypassed; DiskCacheStrategy.ALL still
        // keeps both source and decoded data on disk.
        if (!useCache) {
            requestBuilder = requestBuilder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL);
        }
        // Captured before the request starts so that the reported im_start_ts to im_end_ts span
        // covers the whole load. A retry calls loadImage again and takes a fresh start time.
        final long startTime = System.currentTimeMillis();
        // Clears any retry listener left by an earlier failed load before the new request begins.
        imageView.setOnClickListener(null);
        requestBuilder
                .placeholder(R.drawable.placeholder_bkg)
                .into(new ImageViewTarget<Drawable>(imageView) {
                    @SensorsDataInstrumented
                    private void onRetryClick(String retryUrl, View clickedView) {
                        reloadImage(PictureViewActivity.this, retryUrl);
                        SensorsDataAutoTrackHelper.trackViewOnClick(clickedView);
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        // Glide's ImageViewTarget clears the view with a null resource inside
                        // super.onLoadStarted, which runs setResource and hides the bar. Showing
                        // the bar after super keeps it visible; reversing the order would hide it
                        // again.
                        super.onLoadStarted(placeholder);
                        getLoadingBar(PictureViewActivity.this).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void setResource(@Nullable Drawable resource) {
                        // Hides the bar every time Glide hands the target a drawable, including
                        // the null it sets while clearing.
                        getLoadingBar(PictureViewActivity.this).setVisibility(View.GONE);
                        view.setImageDrawable(resource);
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        super.onResourceReady(resource, transition);
                        // Reports result 0 with a null error and removes any retry tap, so a
                        // loaded picture does not react to taps.
                        reportLoadResult(PictureViewActivity.this, startTime, 0, null);
                        getImageView(PictureViewActivity.this).setOnClickListener(null);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        getLoadingBar(PictureViewActivity.this).setVisibility(View.GONE);
                        reportLoadResult(PictureViewActivity.this, startTime, -1, "load failed");
                        if (!url.startsWith("file")) {
                            // A tap reruns loadImage with the same url through reloadImage, which
                            // clears this listener again at the start.
                            getImageView(PictureViewActivity.this).setOnClickListener((clickedView) -> onRetryClick(url, clickedView));
                        }
                    }
                });
    }

    /**
     * Sends one load_image_consume event per load outcome when reportStats is on. org.json's put
     * with a null value removes the key, so on success im_error is absent, as are msgId or channel
     * when null. Any exception is swallowed, so a tracking failure never affects the viewer.
     */
    public final void reportLoadTime(long start, int result, String error) {
        if (reportStats) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("im_send_id", sendUid);
                jsonObject.put("im_receive_id", AccountManager.getInstance().getUserId());
                jsonObject.put("im_msg_id", msgId);
                jsonObject.put("im_network", CommonUtils.getNetworkType2(BaseApp.app));
                jsonObject.put("im_start_ts", start);
                jsonObject.put("im_end_ts", System.currentTimeMillis());
                jsonObject.put("im_result", result);
                jsonObject.put("im_error", error);
                jsonObject.put("im_image_url", imageUrl);
                jsonObject.put("im_channel", channel);
                SensorsTracker.getInstance().trackEvent("load_image_consume", jsonObject);
            } catch (Exception e) {
            }
        }
    }

    @SensorsDataInstrumented
    private void showSaveDialog(View view) {
        // The dialog's callback routes every button press to onSaveDialogClick, which decides what
        // happens.
        new ConfirmDialog(this, (dialogInterface, i) -> onSaveDialogClick(dialogInterface, i)).show();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }
}
