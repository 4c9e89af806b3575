/*
 * Runs a report form: the user toggles any of four numbered tags, types optional text and may
 * attach up to two images, then sends everything in one request. Each image slot is tied to a
 * request code, 300 or 301. That code travels from the click through the gallery picker, the
 * result callback, the upload and the preview, and also keys the uploaded URL in imagePaths.
 * Images upload as soon as they are picked, so submission only sends URLs already collected. Local
 * image paths build up in tempPaths and are deleted in onDestroy. A successful submission resets
 * the form for another report.
 */
package com.lorrelix.social.xjfad.ui.tips;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.lorrelix.social.xjfad.R;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.listener.ImageEngineFactory;
import app.listener.SimpleTextWatcher;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class TipsterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both ids come from the launch extras and default to 0 when absent; a userId of 0 also skips
     * the report tracking call after a successful submit.
     */
    public int userId;
    public int targetId;
    /**
     * Mirrors the input box through the text watcher, so submitTips never has to read the view.
     */
    public String contentText = "";

    public TextView tagOne;
    public TextView tagTwo;
    public TextView tagThree;
    public TextView tagFour;
    public TextView submitButton;
    public EditText contentInput;
    public ProgressBar submitProgress;

    public ImageView imageOne;
    public ImageView imageTwo;
    public ProgressBar progressOne;
    public ProgressBar progressTwo;

    /**
     * Holds tag numbers 1 to 4; its size alone decides whether the submit button is enabled.
     */
    public Set<Integer> selectedTags;
    /**
     * Keyed by slot request code (300 or 301) and valued by the uploaded image URL; picking a slot
     * again overwrites its entry instead of adding a second one.
     */
    public final SparseArray<String> imagePaths = new SparseArray<>();
    /**
     * Every local path passed to uploadImage, kept until onDestroy; resetForm leaves it untouched.
     */
    public final List<String> tempPaths = new ArrayList<>();

    /**
     * Passes the reported user and the related target as extras that initView reads back.
     */
    public static void launch(Activity activity, int userId, int targetId) {
        Intent intent = new Intent(activity, TipsterActivity.class);
        intent.putExtra("extra_uid", userId);
        intent.putExtra("extra_rid", targetId);
        activity.startActivity(intent);
    }

    /**
     * Routes every tag, image slot, the back arrow and the submit button to this activity's
     * onClick, so all interaction goes through one handler.
     */
    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        StatusBarUtils.setImmersive(this, true);
        StatusBarUtils.setDarkMode(this, true);
        setContentView(2131558459);
        Intent intent = getIntent();
        userId = intent.getIntExtra("extra_uid", 0);
        targetId = intent.getIntExtra("extra_rid", 0);
        // Created before any listener is attached, so it exists before a click can reach onClick.
        selectedTags = new HashSet<>();
        ImageView backButton = findViewById(R.id.back);
        tagOne = findViewById(2131362413);
        tagTwo = findViewById(2131361865);
        tagThree = findViewById(2131361909);
        tagFour = findViewById(2131362167);
        contentInput = findViewById(2131362370);
        submitButton = findViewById(2131361965);
        submitProgress = findViewById(2131362422);
        imageOne = findViewById(2131362169);
        imageTwo = findViewById(2131362170);
        progressOne = findViewById(2131362423);
        progressTwo = findViewById(2131362424);
        backButton.setOnClickListener(this);
        tagOne.setOnClickListener(this);
        tagTwo.setOnClickListener(this);
        tagThree.setOnClickListener(this);
        tagFour.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        imageOne.setOnClickListener(this);
        imageTwo.setOnClickListener(this);
        contentInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contentText = s.toString();
            }
        });
    }

    /**
     * Only successful picks for the two slot codes are handled; a cancelled picker leaves the slot
     * as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 300 || requestCode == 301)) {
            handlePickResult(data, requestCode);
        }
    }

    /**
     * Removes the local files collected during uploads when the screen goes away, whether or not a
     * report was sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (String path : tempPaths) {
            CommonUtils.deleteFilePath(path);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Stays -1 for views that are not tags, which sends the click to the image-slot checks
        // below instead of the tag set.
        int tag = -1;
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == 2131362413) {
            tag = 1;
            v.setSelected(!v.isSelected());
        } else if (id == 2131361865) {
            tag = 2;
            v.setSelected(!v.isSelected());
        } else if (id == 2131361909) {
            tag = 3;
            v.setSelected(!v.isSelected());
        } else if (id == 2131362167) {
            tag = 4;
            v.setSelected(!v.isSelected());
        } else if (id == 2131361965) {
            submitTips();
        }
        // The view's selected state was toggled just above, so it now decides add or remove: a
        // first click on the second tag selects it and adds 2, a second click removes 2.
        if (tag != -1) {
            if (v.isSelected()) {
                selectedTags.add(tag);
            } else {
                selectedTags.remove(tag);
            }
        } else {
            if (id == 2131362169) {
                openGallery(300);
            } else if (id == 2131362170) {
                openGallery(301);
            }
        }
        // Runs after every click, including back and submit, so the button always matches the
        // current tag set.
        updateSubmitState();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Builds the payload from current state. Selected tags become a JSON array string such as
     * "[1,3]" in HashSet iteration order, or an empty string when none are chosen. Image URLs are
     * read from imagePaths in ascending key order, so slot 300 comes before slot 301. The button
     * is swapped for a spinner until onSubmitResult either restores it or resets the form.
     */
    public final void submitTips() {
        String tags = "";
        if (selectedTags.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Integer integer : selectedTags) {
                jsonArray.put(integer.intValue());
            }
            tags = jsonArray.toString();
        }
        List<String> imageList = new ArrayList<>();
        for (int i = 0; i < imagePaths.size(); i++) {
            int key = imagePaths.keyAt(i);
            imageList.add(imagePaths.get(key));
        }
        submitProgress.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.INVISIBLE);
        // The two zero arguments are passed unchanged; the result callback acts only if the
        // activity is still alive.
        ApiRequests.ReportApi.submitReport(userId, tags, contentText, imageList, targetId,
                0, 0, add((WeakConsumer<Integer>) ret -> onSubmitResult(ret)));
    }

    /**
     * A ret of 0 means success and clears the form for a new report; any other value brings the
     * button back so the user can retry with the same input.
     */
    private void onSubmitResult(Integer ret) {
        if (!isAlive()) {
            return;
        }
        if (ret == 0) {
            DeviceUtils.showLongToast(getApplicationContext(), 2131886828);
            if (userId != 0) {
                SensorsTracker.getInstance().trackReportUser(userId);
            }
            resetForm();
        } else {
            submitProgress.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            DeviceUtils.showLongToast(getApplicationContext(), 2131886826);
        }
    }

    /**
     * Returns every view and field to its starting state. The button is disabled because no tag
     * stays selected. Uploaded URLs are dropped, but tempPaths is kept, so those files are still
     * deleted in onDestroy.
     */
    public final void resetForm() {
        tagOne.setSelected(false);
        tagTwo.setSelected(false);
        tagThree.setSelected(false);
        tagFour.setSelected(false);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        contentInput.setText("");
        submitProgress.setVisibility(View.GONE);
        selectedTags.clear();
        contentText = "";
        imagePaths.clear();
        // Both slots go back to the placeholder with a white tint; showImageResult clears that
        // tint with a transparent filter once a preview loads.
        imageOne.setImageResource(2131231223);
        imageTwo.setImageResource(2131231223);
        imageOne.setColorFilter(Color.WHITE);
        imageTwo.setColorFilter(Color.WHITE);
    }

    /**
     * Text and images are optional: a non-empty tag set is the only condition for enabling
     * submission.
     */
    public final void updateSubmitState() {
        if (selectedTags.size() > 0) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Opens a single-image picker with compression on at quality 50; the result comes back to
     * onActivityResult under requestCode, which names the slot.
     */
    public final void openGallery(int requestCode) {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineFactory.createEngine())
                .selectionMode(PictureConfig.SINGLE)
                .isCompress(true)
                .compressQuality(50)
                .synOrAsy(true)
                .compressFocusAlpha(false)
                .forResult(requestCode);
    }

    /**
     * Only the first item is used, which matches the single selection mode. An empty result
     * returns silently. A missing path shows a toast and is tracked, and a null item is only
     * tracked.
     */
    public final void handlePickResult(Intent data, int requestCode) {
        // 图片选择结果回调
        List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
        if (selectList == null || selectList.size() <= 0) {
            return;
        }
        LocalMedia localMedia = selectList.get(0);
        if (localMedia != null) {
            String path = CommonUtils.getMediaPath(localMedia);
            if (TextUtils.isEmpty(path)) {
                DeviceUtils.showLongToast(BaseApp.context, 2131886583);
                SensorsTracker.getInstance().trackUploadPhotoFailed("report", "path empty", CommonUtils.mediaToString(localMedia));
            } else {
                CommonUtils.doNothing(path);
                uploadImage(path, requestCode);
            }
        } else {
            SensorsTracker.getInstance().trackUploadPhotoFailed("report", "media empty", "");
        }
    }

    /**
     * Records the path for later deletion before starting, shows the slot's spinner and uploads
     * the file. The callback captures path and requestCode so the right slot is updated when the
     * result arrives.
     */
    public final void uploadImage(String path, int requestCode) {
        tempPaths.add(path);
        showUploadProgress(requestCode);
        ApiRequests.UserApi.uploadAvatarFile(path, add((WeakBiConsumer<Integer, String>) (ret, url) -> onUploadResult(path, requestCode, ret, url)));
    }

    /**
     * A failure is toasted and tracked with path, code and URL, but showImageResult still runs so
     * the slot's spinner hides and its click listener returns.
     */
    private void onUploadResult(String path, int requestCode, Integer ret, String url) {
        if (!isAlive()) {
            return;
        }
        if (ret != 0) {
            DeviceUtils.showLongToast(BaseApp.context, 2131886861);
            SensorsTracker.getInstance().trackUploadPhotoFailed("report", "upload failed", "path:" + path + ",ret:" + ret + ",url:" + url);
        }
        showImageResult(requestCode, ret, url, path);
    }

    /**
     * Any code other than 300 is treated as slot two. Removing the click listener blocks a second
     * pick on the same slot while its upload is running.
     */
    public final void showUploadProgress(int requestCode) {
        ImageView image = null;
        if (requestCode == 300) {
            progressOne.setVisibility(View.VISIBLE);
            image = imageOne;
        } else {
            progressTwo.setVisibility(View.VISIBLE);
            image = imageTwo;
        }
        image.setOnClickListener(null);
    }

    /**
     * Shows the result in the slot named by requestCode. A non-empty URL is stored whatever ret
     * is, while the preview changes only when ret is 0. The preview is loaded from the local file,
     * not from the uploaded URL.
     */
    public final void showImageResult(int requestCode, int ret, String url, String path) {
        ProgressBar progress = null;
        ImageView image = null;
        if (requestCode == 300) {
            image = imageOne;
            progress = progressOne;
        } else if (requestCode == 301) {
            image = imageTwo;
            progress = progressTwo;
        }
        if (!TextUtils.isEmpty(url)) {
            imagePaths.put(requestCode, url);
        }
        // An unknown request code leaves both null, so no view is touched, but the submit state is
        // still refreshed below.
        if (progress != null && image != null) {
            progress.setVisibility(View.INVISIBLE);
            image.setOnClickListener(this);
            if (ret == 0) {
                Glide.with(this).load(new File(path)).into(image);
                // Clears the white tint carried over from the placeholder, so the preview shows in
                // its own colours.
                image.setColorFilter(Color.TRANSPARENT);
            }
        }
        updateSubmitState();
    }
}
