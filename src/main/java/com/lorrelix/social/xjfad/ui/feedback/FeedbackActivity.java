/*
 * Collects a feedback message with up to two optional pictures, and lists previously fetched
 * feedback entries. A picked picture comes back through onActivityResult and is uploaded at once.
 * The returned URL is stored in uploadedUrls under the slot's request code, which enables the send
 * button and supplies the picture list for submitFeedback. The submit progress bar doubles as the
 * in-flight flag read by submitFeedback and onBackPressed. Each network callback is wrapped with
 * add(...) and starts by checking isAlive(), so a result arriving after the activity has ended
 * does nothing.
 */
package com.lorrelix.social.xjfad.ui.feedback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.lorrelix.social.xjfad.R;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.listener.ImageEngineFactory;
import app.listener.SimpleTextWatcher;
import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;
import app.net.model.FeedbackItem;
import app.account.SensorsTracker;
import app.device.DeviceUtils;
import app.device.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    public TextView sendButton;
    public EditText contentEdit;
    public ProgressBar submitProgress;
    public FeedbackImageAdapter adapter;
    public ImageView pictureOne;
    public ImageView pictureTwo;
    public ProgressBar uploadProgressOne;
    public ProgressBar uploadProgressTwo;
    /**
     * Keyed by request code (300 or 301), so uploading again into the same slot replaces that
     * slot's URL instead of adding another one.
     */
    public final SparseArray<String> uploadedUrls = new SparseArray<>();
    /**
     * Grows by one for every upload attempt, successful or not, and is read only in onDestroy.
     */
    public final List<String> localPaths = new ArrayList<>();

    @Override
    public void initActivity(Bundle savedInstanceState) {
        setContentView(2131558437);
        StatusBarUtils.setRootViewFitsSystemWindows(this, true);
        StatusBarUtils.setStatusBarDarkTheme(this, true);

        // Must run before loadFeedbackItems, because the items callback writes into the adapter
        // created here.
        findViews();

        // 获取反馈选项内容
        loadFeedbackItems();
    }

    private void findViews() {
        ImageView ivBack = findViewById(R.id.back);
        sendButton = findViewById(R.id.send_button);
        contentEdit = findViewById(R.id.edit_content);
        submitProgress = findViewById(R.id.submit_progress);
        RecyclerView recyclerView = findViewById(R.id.items_recycler_view);
        pictureOne = findViewById(R.id.picture_one);
        pictureTwo = findViewById(R.id.picture_two);
        uploadProgressOne = findViewById(R.id.upload_progress_one);
        uploadProgressTwo = findViewById(R.id.upload_progress_two);

        sendButton.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        pictureOne.setOnClickListener(this);
        pictureTwo.setOnClickListener(this);
        // The button state is re-evaluated on every text change; the other trigger is a newly
        // stored upload URL in onImageUploaded.
        contentEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new FeedbackImageAdapter(this));
    }

    /**
     * Sending is enabled when the trimmed text is non-empty or at least one picture URL is stored.
     * For example, "   " with no uploads leaves the button disabled, while the same text with one
     * uploaded picture enables it.
     */
    public final void updateSendButton() {
        String content = contentEdit.getText().toString();
        boolean buttonEnabled = !TextUtils.isEmpty(content.trim()) || uploadedUrls.size() > 0;
        sendButton.setEnabled(buttonEnabled);
    }

    @Override
    public void onClick(View view) {
        // request codes 300 and 301 stand for the first and the second picture slot
        switch (view.getId()) {
            case R.id.back:
                finish();
                overridePendingTransition(2130772025, 2130772005);
                break;
            case R.id.send_button:
                submitFeedback();
                break;
            case R.id.picture_one:
                openGallery2(300);
                break;
            case R.id.picture_two:
                openGallery2(301);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(2130772025, 2130772005);
    }

    @Override
    public void onBackPressed() {
        // While a submission is pending, the back key only shows a toast, so the user cannot leave
        // before onSubmitResult hides the bar.
        if (submitProgress.getVisibility() == View.VISIBLE) {
            DeviceUtils.showShortToast(this, 2131886268);
        } else {
            super.onBackPressed();
        }
    }

    public final void loadFeedbackItems() {
        ApiRequests.MiscApi m = null;
        m.fetchCategories(add((WeakBiConsumer<Integer, List<FeedbackItem>>) (i, data) -> onItemsLoaded(i, data)));
    }

    /**
     * The list is replaced only when the call returned code 0 with a non-empty list; any other
     * result keeps what the adapter already shows.
     */
    private void onItemsLoaded(Integer i, List data) {
        if (!isAlive()) return;

        if (i == 0 && data != null && data.size() > 0) {
            adapter.setItems(data);
        }
    }

    public final void submitFeedback() {
        String content = contentEdit.getText().toString();
        // Unlike updateSendButton, this check needs text even when pictures are uploaded, and it
        // does not trim, so a whitespace-only message passes here.
        if (TextUtils.isEmpty(content)) {
            DeviceUtils.showLongToast(BaseApp.appContext, 2131886691);
            return;
        }
        // Submission goes ahead only while the bar is INVISIBLE. It is shown here and hidden again
        // in onSubmitResult, so a second tap during a pending request returns without sending.
        if (submitProgress.getVisibility() != View.INVISIBLE) {
            return;
        } else {
            submitProgress.setVisibility(View.VISIBLE);
        }
        List<String> pictureUrls = new ArrayList<>();
        // SparseArray iterates by ascending key, so when both slots hold a URL, the first slot's
        // (300) comes before the second's (301).
        for (int i = 0; i < uploadedUrls.size(); i++) {
            pictureUrls.add(uploadedUrls.get(uploadedUrls.keyAt(i)));
        }
        // Sends the text, the picture URLs, the device model, a fixed string and the app channel;
        // the result code arrives in onSubmitResult.
        ApiRequests.UserApi.submitComplaint(content, pictureUrls, Build.MODEL, "0.1.1", BaseApp.getChannel(),
                add((WeakConsumer<Integer>) (i) -> onSubmitResult(i)));
    }

    private void onSubmitResult(Integer i) {
        if (!isAlive()) return;
        submitProgress.setVisibility(View.INVISIBLE);
        // Only code 0 counts as success and clears the text; on failure the text is kept. The
        // stored picture URLs stay in either case.
        if (i == 0) {
            DeviceUtils.showShortToast(this, 2131886266);
            contentEdit.setText("");
        } else {
            DeviceUtils.showShortToast(this, 2131886261);
        }
    }

    /**
     * Opens the gallery for a single image compressed at quality 50, tagging the result with the
     * slot's request code so onActivityResult knows which slot to fill.
     */
    public final void openGallery2(int requestCode) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Results for any other request code are left to the base class.
        if (requestCode == 300 || requestCode == 301) {
            handleGalleryResult(data, requestCode);
        }
    }

    public final void handleGalleryResult(Intent data, int requestCode) {
        // Only the first selected item is used; a null or empty list ends here without any
        // message.
        List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
        if (images != null && images.size() > 0) {
            LocalMedia media = images.get(0);
            if (media != null) {
                String picPath = CommonUtils.getMediaPath(media);
                // An empty resolved path shows a toast and reports the media description to the
                // tracker instead of uploading.
                if (TextUtils.isEmpty(picPath)) {
                    DeviceUtils.showLongToast(BaseApp.appContext, 2131886583);
                    SensorsTracker.getInstance().trackUploadPhotoFailed("feedback", "path empty", CommonUtils.mediaToString(media));
                } else {
                    CommonUtils.doNothing(picPath);
                    uploadImage(picPath, requestCode);
                }
            } else {
                SensorsTracker.getInstance().trackUploadPhotoFailed("feedback", "media empty", "");
            }
        }
    }

    public final void uploadImage(final String path, final int requestCode) {
        // Shows the slot's spinner and detaches its click listener before the request starts, so
        // the slot cannot be picked again until onImageUploaded reattaches it.
        showUploadProgress(requestCode);
        // The path is recorded before the result is known, so onDestroy passes it for deletion
        // whether the upload succeeds or not.
        localPaths.add(path);
        ApiRequests.UserApi.uploadAvatarFile(path,
                add((WeakBiConsumer<Integer, String>) (i, url) -> onUploadFailed(path, requestCode, i, url)));
    }

    public final void showUploadProgress(int requestCode) {
        ImageView imageView;
        // Any code other than 300 is treated as the second slot.
        if (requestCode == 300) {
            uploadProgressOne.setVisibility(View.VISIBLE);
            imageView = pictureOne;
        } else {
            uploadProgressTwo.setVisibility(View.VISIBLE);
            imageView = pictureTwo;
        }
        imageView.setOnClickListener(null);
    }

    /**
     * Runs for every upload result, not only failures. A non-zero code shows a toast and reports
     * the path, code and URL to the tracker; every result then goes on to onImageUploaded.
     */
    private void onUploadFailed(String path, int requestCode, Integer i, String url) {
        if (!isAlive()) return;

        if (i != 0) {
            DeviceUtils.showLongToast(BaseApp.appContext, 2131886861);
            SensorsTracker.getInstance().trackUploadPhotoFailed("feedback", "upload failed", "path:" + path + ",ret:" + i + ",url:" + url);
        }
        onImageUploaded(requestCode, i, url, path);
    }

    public final void onImageUploaded(int requestCode, int i, String url, String path) {
        // Codes other than 300 or 301 leave both views null, so only the URL bookkeeping below
        // takes place.
        ProgressBar progressBar = null;
        ImageView imageView = null;
        if (requestCode == 300) {
            imageView = pictureOne;
            progressBar = uploadProgressOne;
        } else if (requestCode == 301) {
            imageView = pictureTwo;
            progressBar = uploadProgressTwo;
        }
        // The URL is stored whenever it is non-empty, whatever the result code. An empty URL
        // leaves any earlier URL for this slot in place.
        if (!TextUtils.isEmpty(url)) {
            uploadedUrls.put(requestCode, url);
            updateSendButton();
        }
        if (progressBar != null && imageView != null) {
            progressBar.setVisibility(View.INVISIBLE);
            imageView.setOnClickListener(this);
            // The local file becomes the slot's thumbnail only for code 0. On failure the spinner
            // is hidden and the slot becomes clickable again with its previous image.
            if (i == 0) {
                Glide.with(BaseApp.appContext)
                        .load(new File(path))
                        .into(imageView);
                imageView.setColorFilter(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy() and hands over every path recorded by uploadImage,
        // including repeats if the same file was uploaded twice.
        for (String path : localPaths) {
            CommonUtils.deleteFilePath(path);
        }
    }

    /**
     * Holds the fetched FeedbackItem list and binds each row through FeedbackItemHolder.
     */
    public class FeedbackImageAdapter extends RecyclerView.Adapter<FeedbackItemHolder> {

        public final LayoutInflater inflater;
        public final List<FeedbackItem> items;

        public FeedbackImageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();
        }

        /**
         * A null or empty list is ignored, so an empty response never wipes entries already shown.
         */
        public void setItems(List<FeedbackItem> data) {
            if (data != null && data.size() > 0) {
                items.clear();
                items.addAll(data);
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public FeedbackItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(2131558529, parent, false);
            return new FeedbackItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FeedbackItemHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class FeedbackItemHolder extends RecyclerView.ViewHolder {

        public final TextView titleText;
        public final TextView detailText;
        public final TextView tagText;
        public final ImageView imageOne;
        public final ImageView imageTwo;
        public final Context context;

        public FeedbackItemHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.edit_content);
            detailText = itemView.findViewById(R.id.reply_content);
            tagText = itemView.findViewById(R.id.tag);
            imageOne = itemView.findViewById(R.id.picture_one);
            imageTwo = itemView.findViewById(R.id.picture_two);
            context = itemView.getContext();
        }

        /**
         * Shows the entry's content, at most its first two images, the reply, and createAt in
         * tagText; an empty text field or image path hides its view with GONE.
         */
        public void bind(FeedbackItem item) {
            if (!TextUtils.isEmpty(item.content)) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(item.content);
            } else {
                titleText.setVisibility(View.GONE);
            }

            List<String> images = item.images;
            // With an images list of size 1, the first slot gets images.get(0) and the second gets
            // null, so only imageOne is shown.
            String imageOnePath = images != null && images.size() > 0 ? images.get(0) : null;
            String imageTwoPath = images != null && images.size() > 1 ? images.get(1) : null;

            // Recycled holders may still carry listeners from an earlier item, so both are cleared
            // before deciding which image slots to show.
            imageOne.setOnClickListener(null);
            imageTwo.setOnClickListener(null);

            if (TextUtils.isEmpty(imageOnePath)) {
                imageOne.setVisibility(View.GONE);
            } else {
                final String path = imageOnePath;
                imageOne.setOnClickListener(view -> {
                    previewImage(path);
                });
                imageOne.setVisibility(View.VISIBLE);
                Glide.with(context).load(imageOnePath).into(imageOne);
            }

            if (TextUtils.isEmpty(imageTwoPath)) {
                imageTwo.setVisibility(View.GONE);
            } else {
                final String path = imageTwoPath;
                imageTwo.setOnClickListener(view -> {
                    previewImage(path);
                });
                imageTwo.setVisibility(View.VISIBLE);
                Glide.with(context).load(imageTwoPath).into(imageTwo);
            }

            if (TextUtils.isEmpty(item.reply)) {
                detailText.setVisibility(View.GONE);
            } else {
                detailText.setVisibility(View.VISIBLE);
                detailText.setText(item.reply);
            }

            tagText.setText(item.createAt);
        }

        /**
         * Wraps the single image path in a one-element LocalMedia list and opens PictureSelector's
         * external preview at index 0.
         */
        public final void previewImage(String localPath) {
            List<LocalMedia> images = new ArrayList<>();
            LocalMedia media = new LocalMedia();
            media.setPath(localPath);
            images.add(media);
            PictureSelector.create(FeedbackActivity.this)
                    .themeStyle(2131952333)
                    .imageEngine(ImageEngineFactory.createEngine())
                    .synOrAsy(true)
                    .openExternalPreview(0, images);
        }
    }
}
