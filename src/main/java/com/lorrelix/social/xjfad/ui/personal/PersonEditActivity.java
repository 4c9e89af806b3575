/*
 * Lets the signed-in user edit a profile: a six-slot photo grid with drag-to-reorder, a signature,
 * basic info, a job, four favorite-tag groups and a question-and-answer list. The profile is
 * fetched on start and bound into views. Sub-editors are opened with startActivityForResult, and
 * onActivityResult merges their results into userInfo and rebinds the affected area. A photo
 * picked from the gallery is shown at once from its local path and uploaded in the background; it
 * then gets its URL or is removed if the upload fails. Signature and photo edits stay local until
 * saveProfile compares them with userInfo and, if they changed, submits them, sometimes after a
 * confirm dialog.
 */
package com.lorrelix.social.xjfad.ui.personal;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AlbumResult;
import com.lorrelix.social.xjfad.bean.Photo;
import com.lorrelix.social.xjfad.bean.UserQA;
import com.lorrelix.social.xjfad.bean.UserSubInfo;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.widgets.RecycleFlowLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakConsumer;
import app.ui.lifecycle.WeakBiConsumer;
import app.account.AccountManager;
import app.account.SensorsTracker;
import app.ui.adapter.StringListAdapter;
import app.ui.adapter.UserQaAdapter;
import app.device.DeviceUtils;
import app.device.CommonUtils;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.ui.InputDialog;
import app.listener.ImageEngineFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as the click listener for the tappable views registered in initViews and as the
 * pull-to-refresh listener. userInfo stays null until the first successful load, and many handlers
 * do nothing until then.
 */
public class PersonEditActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for the gallery picker; onActivityResult routes its result to handlePickResult.
     */
    private static final int REQUEST_CODE_PHOTO = 188;
    /**
     * Local paths of every picked image, kept so onDestroy can delete those files. Entries stay
     * here even when the photo is later deleted or its upload fails.
     */
    public final List<String> tempPhotoList = new ArrayList<>();
    /**
     * Photo objects created from gallery picks. saveProfile checks whether any of them is still in
     * the grid to decide whether a new photo is being submitted.
     */
    public final List<Photo> addPhotos = new ArrayList<>();
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Profile as loaded from the server and then updated by sub-editor results; null until
     * onUserInfoLoaded succeeds.
     */
    public UserSubInfo userInfo;

    /**
     * Created in initViews before the first load starts, so bindUserInfo can fill it.
     */
    public PhotoGrid photoGrid;
    //user info area
    public ImageView icon;
    public TextView nameTv;
    public TextView vipTv;
    public TextView cityTv;
    public TextView signatureTv;
    public TextView countTv;
    //industry area
    public TextView industryTv;
    public ImageView industryIcon;
    public TextView industryHintTv;
    //music area
    public RecycleFlowLayout musicFlow;
    public ImageView musicIcon;
    public TextView musicHintTv;
    //movie area
    public RecycleFlowLayout movieFlow;
    public ImageView movieIcon;
    public TextView movieHintTv;
    //animal area
    public RecycleFlowLayout animalFlow;
    public ImageView animalIcon;
    public TextView animalHintTv;
    //sports area
    public RecycleFlowLayout sportsFlow;
    public ImageView sportsIcon;
    public TextView sportsHintTv;
    /**
     * Working copy of the signature. It is set from userInfo on bind, replaced by the input
     * dialog, and compared with userInfo.signature in saveProfile to detect an edit.
     */
    public String signature;
    //qa list
    public RecyclerView qaRecyclerView;
    /**
     * Recreated on every bindQa call, wrapping userInfo.personalAnswers.
     */
    public UserQaAdapter qaAdapter;

    /**
     * Warns that the change will invalidate verification and reports the choice through callback:
     * a click value of 1 passes true and any other value passes false. The dialog is dismissed
     * before the callback runs, and a tracking event is sent on show and on each choice.
     * confirmTextRes labels the positive button, so the same dialog serves both the swap and the
     * delete confirmation.
     */
    public final void showVerificationDialog(int confirmTextRes,
                                             final WeakConsumer<Boolean> callback) {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setCreateListener(dialog -> {
            dialog.closeButton.setVisibility(View.INVISIBLE);
            dialog.titleView.setText(R.string.person_verification_modify_desc);
            dialog.messageView.setText(R.string.person_verification_will_be_invalid_msg);
            dialog.positiveButton.setText(confirmTextRes);
            dialog.negativeButton.setText(R.string.no);
        });

        builder.setClickListener((dialog, which) -> {
            dialog.dismiss();
            if (which == 1) {
                callback.accept(true);
                SensorsTracker.getInstance().trackEvent("verification_invalid_window_change_check", null);
            } else {
                SensorsTracker.getInstance().trackEvent("verification_invalid_window_not_change", null);
                callback.accept(false);
            }
        });

        MessageDialog dialog = builder.build();
        dialog.show();

        SensorsTracker.getInstance().trackEvent("verification_will_be_invalid_window", null);
    }

    /**
     * Keeps the ordered photo list and the six fixed slot views in step: photos index i is shown
     * in slots index i, and slots past the end of photos are bound to null and shown empty. Each
     * mutation refreshes the slots it affects, so callers never bind slot views themselves.
     */
    public class PhotoGrid {
        public final List<Photo> photos;
        public final List<PhotoSlot> slots;

        public PhotoGrid(Activity activity) {
            photos = new ArrayList<>();
            slots = new ArrayList<>();

            // Slot positions match container ids 0 to 5. Drag, drop and the delete check use the
            // position as the index into photos.
            PhotoSlot slot = new PhotoSlot(activity.findViewById(R.id.container_image_0), 0);
            slots.add(slot);

            slot = new PhotoSlot(activity.findViewById(R.id.container_image_1), 1);
            slots.add(slot);

            slot = new PhotoSlot(activity.findViewById(R.id.container_image_2), 2);
            slots.add(slot);

            slot = new PhotoSlot(activity.findViewById(R.id.container_image_3), 3);
            slots.add(slot);

            slot = new PhotoSlot(activity.findViewById(R.id.container_image_4), 4);
            slots.add(slot);

            slot = new PhotoSlot(activity.findViewById(R.id.container_image_5), 5);
            slots.add(slot);
        }

        public final void refreshAll() {
            for (int i = 0; i < slots.size(); i++) {
                refreshSlot(i);
            }
        }

        /**
         * Binding null clears the slot. For example, with 2 photos, refreshSlot(4) shows the empty
         * placeholder numbered 5.
         */
        public final void refreshSlot(int position) {
            PhotoSlot slot = slots.get(position);
            slot.bindPhoto(position < photos.size() ? photos.get(position) : null);
        }

        /**
         * Out-of-range indexes are ignored, so a drop onto an empty slot never changes the order.
         * Only the two swapped slots are rebound.
         */
        public final void swapSlots(int from, int to) {
            if (from < 0 || from >= photos.size() ||
                    to < 0 || to >= photos.size()) {
                return;
            }
            Collections.swap(photos, from, to);
            refreshSlot(from);
            refreshSlot(to);
        }

        /**
         * Appends the photo and rebinds only the new last slot; earlier slots keep their current
         * images.
         */
        public final void addPhoto(Photo newPhoto) {
            photos.add(newPhoto);
            refreshSlot(photos.size() - 1);
        }

        /**
         * Removing a photo shifts every later photo one index down, so all slots are rebound, not
         * only the removed one. A photo that is not in the list causes no refresh.
         */
        public final void removePhoto(Photo photo) {
            if (photos.remove(photo)) {
                refreshAll();
            }
        }

        /**
         * A null or empty list is ignored and the current photos stay. Otherwise the grid takes
         * the same Photo objects, which lets saveProfile later compare old and new lists by
         * reference.
         */
        public final void setPhotos(List<Photo> newPhotos) {
            if (newPhotos == null || newPhotos.size() <= 0) {
                return;
            }
            photos.clear();
            photos.addAll(newPhotos);
            refreshAll();
        }

        /**
         * Returns the live list. saveProfile, onDropped and onPhotoDeleteChoice read it directly.
         */
        public final List<Photo> getPhotos() {
            return photos;
        }

        /**
         * Removes every photo whose local path equals path, using the iterator so removal during
         * the walk is allowed, and rebinds all slots after each removal. path must be non-null.
         */
        public final void removeByPath(String path) {
            Iterator<Photo> iterator = photos.iterator();
            while (iterator.hasNext()) {
                Photo photo = iterator.next();
                if (path.equals(photo.path)) {
                    iterator.remove();
                    refreshAll();
                }
            }
        }

        /**
         * Matches on local path, not URL, and updates only the first match. The path is kept, so
         * bindPhoto still loads the local file after url is set. tempPath must be non-null, and
         * photos with a null path never match.
         */
        public final void updatePhotoInfo(String url, String tempPath, boolean isReal) {
            for (Photo photo : photos) {
                if (tempPath.equals(photo.path)) {
                    photo.url = url;
                    photo.real = isReal;
                    break;
                }
            }
        }
    }

    /**
     * Holds one grid cell's views and handles its tap, long-press drag and drop. position is fixed
     * at construction while photo changes on every bind, so a slot always stands for an index, not
     * for a particular photo.
     */
    public class PhotoSlot implements View.OnLongClickListener, View.OnDragListener, View.OnClickListener {
        public final View itemView;
        public final ImageView image;
        public final ImageView badge;
        public final TextView indexText;
        public final TextView indexBadgeText;
        public final int position;

        public Photo photo;

        public PhotoSlot(View itemView, int position) {
            this.itemView = itemView;
            this.position = position;
            image = itemView.findViewById(R.id.image);
            badge = itemView.findViewById(R.id.badge_image);
            indexText = itemView.findViewById(R.id.index_text);
            // Both labels show the 1-based slot number. indexText is the visible one while the
            // slot is empty, and bindPhoto switches to the badge label once a photo is shown.
            indexText.setText(String.valueOf(position + 1));
            indexText.setVisibility(View.VISIBLE);
            indexBadgeText = itemView.findViewById(R.id.index_badge_text);
            indexBadgeText.setText(String.valueOf(position + 1));
            indexBadgeText.setVisibility(View.GONE);

            itemView.setOnLongClickListener(this);
            itemView.setOnDragListener(this);
            itemView.setOnClickListener(this);
        }

        public final void setBadgeVisible(boolean visible) {
            badge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * A filled slot opens the delete menu for its photo. An empty slot opens the gallery
         * picker, whose result is appended to the end of the list rather than placed in this slot.
         */
        @SensorsDataInstrumented
        @Override
        public void onClick(View view) {
            if (hasPhoto()) {
                showPhotoActions(photo, position);
            } else {
                openGallery3();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }

        /**
         * Only filled slots start a drag. The slot passes itself as local state so drop targets
         * can read the source position. Returning false for an empty slot leaves the long-press
         * unhandled.
         */
        @Override
        public boolean onLongClick(View view) {
            if (hasPhoto()) {
                itemView.startDrag(null, new View.DragShadowBuilder(itemView), this, 0);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDrag(View view, DragEvent event) {
            // The local state is the PhotoSlot that onLongClick passed to startDrag.
            final PhotoSlot source = (PhotoSlot) event.getLocalState();
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false opts this slot out of the rest of the drag, so empty slots
                    // and the source slot get no enter, exit or drop events.
                    return hasPhoto() && source != this;

                case DragEvent.ACTION_DROP:
                    // dest is this slot; src is the slot where the drag began.
                    onDropped(this, source);
                    return true;

                // The badge marks the slot under the finger while dragging and is hidden again
                // when the drag leaves the slot or ends.
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    setBadgeVisible(false);
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    setBadgeVisible(true);
                    return true;

                default:
                    return true;
            }
        }

        /**
         * A swap that involves slot 0 changes the first photo. If the photo moving into slot 0 is
         * not real, the user must confirm first. For example, dragging slot 3 onto slot 0 gives
         * index 3, so photos[3].real decides whether the dialog appears. All other swaps run at
         * once.
         */
        public final void onDropped(final PhotoSlot dest, final PhotoSlot src) {
            final Runnable swapAction = () -> animateSwap(dest, src);
            if (dest.position == 0 || src.position == 0) {
                int index = (dest.position == 0) ? src.position : dest.position;
                // if the photo moving into the first slot is not verified,
                // the swap will cause an invalid verification
                if (!photoGrid.getPhotos().get(index).real) {
                    showVerificationDialog(R.string.person_verification_change_check,
                            confirm -> {
                                if (confirm) {
                                    swapAction.run();
                                }
                            });
                    return;
                }
            }
            swapAction.run();
        }

        /**
         * Swaps the data first, so each view already shows its new photo, then plays a move from
         * the other slot back to its own place. Each view starts offset by the distance between
         * the two centres. With the first view at x 0, the second at x 120 and both 100 wide,
         * xDelta is (120 + 50) - (0 + 50) = 120. The first view starts over the second and the
         * second starts at -120, and both slide to 0.
         */
        private void animateSwap(final PhotoSlot src, final PhotoSlot dest) {
            photoGrid.swapSlots(src.position, dest.position);
            final View sourceView = src.itemView;
            final View targetView = dest.itemView;
            final float srcWidth = sourceView.getWidth(), srcHeight = sourceView.getHeight();
            final float distWidth = targetView.getWidth(), distHeight = targetView.getHeight();
            final float xDelta = (targetView.getX() + distWidth / 2f) - (sourceView.getX() + srcWidth / 2f);
            final float yDelta = (targetView.getY() + distHeight / 2f) - (sourceView.getY() + srcHeight / 2f);
            // The ratios make each view start at the other slot's size; for equal sizes they are
            // 1. The second view uses the reciprocals.
            final float widthScale = distWidth / srcWidth, heightScale = distHeight / srcHeight;
            animateTo(src, xDelta, yDelta, widthScale, heightScale);
            animateTo(dest, -xDelta, -yDelta, 1f / widthScale, 1f / heightScale);
        }

        /**
         * Applies the start offset and scale at once, then animates all four properties back to
         * rest (translation 0, scale 1) together over 300 ms with ease-in-out.
         */
        public final void animateTo(PhotoSlot view, float x, float y, float scaleX, float scaleY) {
            view.itemView.setTranslationX(x);
            view.itemView.setTranslationY(y);
            view.itemView.setScaleX(scaleX);
            view.itemView.setScaleY(scaleY);
            ObjectAnimator translationX = ObjectAnimator.ofFloat(view.itemView, "translationX", x, 0f);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(view.itemView, "translationY", y, 0f);
            ObjectAnimator scaleXAni = ObjectAnimator.ofFloat(view.itemView, "scaleX", scaleX, 1f);
            ObjectAnimator scaleYAni = ObjectAnimator.ofFloat(view.itemView, "scaleY", scaleY, 1f);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
            set.playTogether(scaleXAni, scaleYAni, translationX, translationY);
            set.start();
        }

        /**
         * A local path takes precedence over a URL, so a freshly picked photo shows from disk both
         * during and after its upload. An empty slot clears the image and switches which number
         * label is shown.
         */
        public final void bindPhoto(Photo photo) {
            this.photo = photo;
            if (hasPhoto()) {
                if (!TextUtils.isEmpty(photo.path)) {
                    Glide.with(image).load(new File(photo.path)).into(image);
                } else {
                    Glide.with(image).load(photo.url).into(image);
                }
                indexText.setVisibility(View.INVISIBLE);
                indexBadgeText.setVisibility(View.VISIBLE);
            } else {
                image.setImageResource(0);
                indexText.setVisibility(View.VISIBLE);
                indexBadgeText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * A Photo whose url and path are both null or empty counts as no photo, so the slot acts
         * as empty for tap and drag.
         */
        public final boolean hasPhoto() {
            return photo != null && !(TextUtils.isEmpty(photo.url) && TextUtils.isEmpty(photo.path));
        }
    }

    /**
     * Opens the answer editor for the tapped item; the edited or deleted answer comes back under
     * REQUEST_CODE_QA_INFO.
     */
    private void onQaEdit(Integer position, UserQA qa) {
        if (userInfo == null) {
            return;
        }
        Intent intent = AnswerActivity.createIntent(this, qa, AnswerActivity.Mode.EDIT);
        startActivityForResult(intent, REQUEST_CODE_QA_INFO);
    }

    /**
     * Each sub-editor has a request code so onActivityResult can tell which result it is merging.
     */
    private static final int REQUEST_CODE_QA = 205;
    private static final int REQUEST_CODE_VOICE = 201;
    private static final int REQUEST_CODE_BASIC_INFO = 203;
    private static final int REQUEST_CODE_QA_INFO = 206;

    /**
     * Only RESULT_OK results are merged; other results and unknown request codes go to the base
     * class. Most branches call setResult(RESULT_OK), so the screen that opened this one learns
     * the profile changed even if the user later leaves without saving.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_QA:
                    if (userInfo == null || data == null) {
                        break;
                    }
                    setResult(RESULT_OK);
                    // Returned items are upserted into the current list rather than replacing it.
                    // A missing or empty list changes nothing.
                    ArrayList<UserQA> parcelables = data.getParcelableArrayListExtra("extra_ids");
                    if (parcelables == null || parcelables.size() <= 0) {
                        break;
                    }
                    qaAdapter.upsertItems(parcelables);
                    break;
                case REQUEST_CODE_BASIC_INFO:
                    if (userInfo == null || data == null) {
                        break;
                    }
                    setResult(RESULT_OK);
                    UserSubInfo parcelableExtra = data.getParcelableExtra("extra_user_sub_info");
                    if (parcelableExtra != null) {
                        // remain drops by one only when the returned nickname differs from the
                        // current one, compared null-safely. Sex and birth date are copied without
                        // such a check.
                        if (!TextUtils.equals(userInfo.nickname, parcelableExtra.nickname)) {
                            userInfo.remain--;
                        }
                        userInfo.nickname = parcelableExtra.nickname;
                        userInfo.sex = parcelableExtra.sex;
                        userInfo.born = parcelableExtra.born;
                        bindHeader();
                    }
                    break;
                case REQUEST_CODE_VOICE:
                    setResult(RESULT_OK);
                    // A missing intent counts as 0 voices, which makes bindCount hide the label.
                    // The label is rebound only when the count actually changes.
                    int count = 0;
                    if (data != null) {
                        count = data.getIntExtra("extra_count", 0);
                    }
                    if (userInfo != null && userInfo.voiceCount != count) {
                        userInfo.voiceCount = count;
                        bindCount();
                    }
                    break;
                case REQUEST_CODE_JOB:
                    setResult(RESULT_OK);
                    // Without data both fields are stored as empty strings. getStringExtra can
                    // also return null, which bindIndustry treats like an empty string.
                    String industry = "";
                    String company = "";

                    if (data != null) {
                        industry = data.getStringExtra("industry");
                        company = data.getStringExtra("company");
                    }

                    if (userInfo != null) {
                        if (userInfo.jobs == null) {
                            userInfo.jobs = new HashMap<>();
                        }
                        userInfo.jobs.put("industry", industry);
                        userInfo.jobs.put("company", company);
                        bindIndustry();
                    }
                    break;
                case REQUEST_CODE_FAVORITE_INFO:
                    if (userInfo == null || data == null) {
                        break;
                    }
                    setResult(RESULT_OK);
                    String category = data.getStringExtra("category");
                    List<String> tags = data.getStringArrayListExtra("tags");
                    // category selects which favorite group is replaced, and an unknown category
                    // changes nothing. Null tags are stored as they are, show the empty hint, and
                    // are tracked as a count of 0.
                    if (category == null || category.isEmpty()) {
                        break;
                    }
                    switch (category) {
                        case "music":
                            userInfo.music = tags;
                            // The text color is the opaque group color; the background uses the
                            // same RGB with alpha 0x19.
                            bindFavoriteGroup(musicFlow, tags, musicHintTv, musicIcon, 0xFF7D7BF7, 0x197D7BF7);
                            SensorsTracker.getInstance().trackEditFavouriteMusic(tags == null ? 0 : tags.size());
                            break;

                        case "movie":
                            userInfo.movies = tags;
                            bindFavoriteGroup(movieFlow, tags, movieHintTv, movieIcon, 0xFFFF65AA, 0x19FF65AA);
                            SensorsTracker.getInstance().trackEditFavouriteMovie(tags == null ? 0 : tags.size());
                            break;

                        case "animal":
                            userInfo.animals = tags;
                            bindFavoriteGroup(animalFlow, tags, animalHintTv, animalIcon, 0xFFFCD45D, 0x19FCD45D);
                            SensorsTracker.getInstance().trackEditFavouriteAnimal(tags == null ? 0 : tags.size());
                            break;

                        case "sport":
                            userInfo.sports = tags;
                            bindFavoriteGroup(sportsFlow, tags, sportsHintTv, sportsIcon, 0xFF0AE3DF, 0x190AE3DF);
                            SensorsTracker.getInstance().trackEditFavouriteSport(tags == null ? 0 : tags.size());
                            break;
                    }
                    break;
                case REQUEST_CODE_QA_INFO:
                    // A returned answer is upserted. Otherwise a non-zero extra_delete_id removes
                    // that item, and 0 means there is nothing to delete.
                    if (data == null) {
                        break;
                    }

                    setResult(RESULT_OK);
                    UserQA qa = data.getParcelableExtra("extra_qa");
                    if (qa != null) {
                        qaAdapter.upsertItems(Collections.singletonList(qa));
                    } else {
                        int id = data.getIntExtra("extra_delete_id", 0);
                        if (id != 0) {
                            qaAdapter.removeById(id);
                        }
                    }
                    break;
                case REQUEST_CODE_PHOTO:
                    // handlePickResult reads the picker's own result format from data.
                    handlePickResult(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both favorite codes have the value 204, so every favorite editor result, whichever constant
     * started it, reaches the REQUEST_CODE_FAVORITE_INFO case and is told apart by its category
     * extra.
     */
    private static final int REQUEST_CODE_FAVORITE = 204;
    private static final int REQUEST_CODE_FAVORITE_INFO = 204;
    private static final int REQUEST_CODE_JOB = 202;

    /**
     * Updates only the working signature and its label; nothing is sent until saveProfile submits
     * it.
     */
    @SensorsDataInstrumented
    private void onSignatureEdited(DialogInterface dialogInterface, int i) {
        InputDialog dialog = (InputDialog) dialogInterface;
        signature = dialog.getInputText();
        bindSignature();
        dialog.dismiss();
        SensorsDataAutoTrackHelper.trackDialog(dialogInterface, i);
    }


    /**
     * Prefills the dialog with the current working signature and limits it to 300 characters over
     * at most 2 lines. The positive button goes to onSignatureEdited.
     */
    public final void showSignatureDialog() {
        InputDialog.Builder builder;
        builder = new InputDialog.Builder(this);
        builder.setTitleRes(R.string.dialog_title_edit_signature);
        builder.setInputText(signature);
        builder.setDisableWhenEmpty(true);
        builder.setMaxLength(300);
        builder.setMaxLines(2);
        builder.setPositiveListener(this::onSignatureEdited);
        InputDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Mode argument that onRefresh passes to fetchUserSubInfo.
     */
    static final int MODE_INIT = 0;

    /**
     * Choice 2 leaves without saving and choice 1 submits the prepared data. Any other value only
     * closes the dialog and keeps the user on this screen. The flags and JSON were computed in
     * saveProfile before the dialog opened; the signature is read again from the field.
     */
    private void onExitChoice(boolean hasNewPhoto, boolean firstPhotoChanged,
                              String photosJson,
                              MessageDialog dialog, Integer choice) {
        dialog.dismiss();
        if (choice == 2) { // leave without saving
            finish();
        } else if (choice == 1) { // save
            submitProfile(hasNewPhoto, firstPhotoChanged, photosJson, signature);
        }
    }

    /**
     * Only the first selected item is used, which matches the single-selection picker. The photo
     * is added to the grid with its local path before the upload, so it shows at once, and that
     * path is the key onPhotoUploaded uses to find it again. If no path can be obtained, a toast
     * is shown and nothing is added.
     */
    public final void handlePickResult(Intent data) {
        List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
        if (list == null || list.size() <= 0) {
            return;
        }
        LocalMedia media = list.get(0);
        if (media == null) {
            SensorsTracker.getInstance().trackUploadPhotoFailed("person edit", "media empty", "");
            return;
        }
        String photoPath = CommonUtils.getMediaPath(media);
        if (TextUtils.isEmpty(photoPath)) {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.person_info_photo_select_failed);
            SensorsTracker.getInstance().trackUploadPhotoFailed("person edit", "path empty",
                    CommonUtils.mediaToString(media));
        } else {
            CommonUtils.doNothing(photoPath);

            Photo newPhoto = new Photo();
            newPhoto.path = photoPath;
            photoGrid.addPhoto(newPhoto);

            // addPhotos feeds hasNewPhoto in saveProfile; tempPhotoList lets onDestroy delete the
            // local file.
            addPhotos.add(newPhoto);
            tempPhotoList.add(photoPath);

            // start upload
            uploadPhoto(photoPath);
        }
    }

    /**
     * Shows a loading dialog, which onPhotoUploaded dismisses. The callback captures path so the
     * result can be matched to the photo that was added. The callback is registered through add
     * before it is passed to the request.
     */
    public final void uploadPhoto(final String path) {
        LoadingDialog.showForActivity(this);
        ApiRequests.UserApi.uploadAlbumPhoto(path, add((WeakBiConsumer<Integer, AlbumResult>)
                (code, albumResult) -> onPhotoUploaded(path, code, albumResult)));
    }

    /**
     * Returns without touching views if the activity is no longer alive. Success needs code 0 and
     * a non-null result, and then the photo gets its URL and real flag. Any other outcome removes
     * the photo from the grid, tracks the failure and shows a toast, with a separate message for
     * code 20122.
     */
    private void onPhotoUploaded(String tempPath, Integer code, AlbumResult albumResult) {
        if (!isAlive()) {
            return;
        }
        LoadingDialog.dismissForActivity(this);
        String url = null;
        if (albumResult != null) {
            url = albumResult.getUrl();
        }
        SensorsTracker.getInstance().trackPhotoResult(code, url);

        if (code == 0 && albumResult != null) {
            photoGrid.updatePhotoInfo(albumResult.getUrl(), tempPath, albumResult.isReal());
        } else {
            photoGrid.removeByPath(tempPath);

            SensorsTracker.getInstance().trackUploadPhotoFailed("person edit",
                    "upload failed",
                    "path:" + tempPath + ",ret:" + code + ",url:" + url);

            DeviceUtils.showLongToast(BaseApp.instance, code == 20122 ?
                    R.string.person_info_photo_upload_illegal : R.string.person_info_photo_upload_failed);
        }
    }

    /**
     * The delete runnable captures this photo, while position is the slot index used for the
     * first-photo verification check.
     */
    public final void showPhotoActions(Photo photo, final int position) {
        final Runnable deleteAction = () -> removePhoto(photo);
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setCreateListener(dialog -> {
            dialog.titleView.setText(R.string.person_profile_picture_actions_title);
            dialog.messageView.setVisibility(View.GONE);
            dialog.positiveButton.setText(R.string.person_profile_picture_actions_delete_action);
            dialog.negativeButton.setText(R.string.cancel);
            dialog.closeButton.setVisibility(View.INVISIBLE);
        });
        builder.setClickListener((dlg, which) -> onPhotoDeleteChoice(position, deleteAction, dlg, which));
        MessageDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Only choice 1 deletes. Deleting slot 0 moves the photo at index 1 into first place, so the
     * verification dialog must be confirmed first when that photo is not real. For example, with
     * photos [A, B] and B not real, deleting A asks first and deleting B does not.
     */
    private void onPhotoDeleteChoice(int position, Runnable deleteAction, MessageDialog dlg, Integer which) {
        dlg.dismiss();
        if (which == 1) {
            List<Photo> photos = photoGrid.getPhotos();
            if (position == 0 && photos.size() > 1 && !photos.get(1).real) {
                showVerificationDialog(R.string.person_verification_change_delete_check,
                        confirm -> {
                            if (confirm) {
                                deleteAction.run();
                            }
                        });
            } else {
                deleteAction.run();
            }
        }
    }

    /**
     * At least one photo must stay: when only one is left, the delete is refused and a toast is
     * shown.
     */
    private void removePhoto(Photo photo) {
        if (photoGrid.getPhotos().size() > 1) {
            photoGrid.removePhoto(photo);
        } else {
            DeviceUtils.showLongToast(this, R.string.person_profile_picture_min_size_tip);
        }
    }

    /**
     * Opens the image picker in single-selection mode, uncompressed, with cropping enabled at 720
     * by 720, a 1:1 ratio and quality 50, and with asynchronous cropping. The result arrives as
     * REQUEST_CODE_PHOTO.
     */
    public final void openGallery3() {
        PictureSelector.create(PersonEditActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineFactory.createEngine())// 图片加载引擎
                .selectionMode(PictureConfig.SINGLE)
                .isCompress(false)
                .isEnableCrop(true)
                .cropImageWideHigh(720, 720)
                .withAspectRatio(1, 1)
                .cutOutQuality(50)
                .synOrAsy(true) // 开启异步裁剪
                .forResult(REQUEST_CODE_PHOTO);
    }

    public final void saveProfile(boolean needConfirm) {
        if (userInfo == null) {
            return;
        }

        List<Photo> oldPhotos = userInfo.photos;
        List<Photo> newPhotos = photoGrid.getPhotos();

        // photo list changed (compared by reference)
        boolean firstPhotoChanged;
        // The flag is true for any change in length, order or identity of the list, not only of
        // the first photo. For example, old [A, B] and new [B, A] give true, while old null with
        // an empty grid gives false. The reference comparison works because setPhotos put the same
        // Photo objects into the grid.
        if (oldPhotos == null) {
            firstPhotoChanged = newPhotos.size() > 0;
        } else if (oldPhotos.size() == newPhotos.size()) {
            firstPhotoChanged = false;
            for (int i = 0; i < newPhotos.size(); i++) {
                if (oldPhotos.get(i) != newPhotos.get(i)) {
                    firstPhotoChanged = true;
                    break;
                }
            }
        } else {
            firstPhotoChanged = true;
        }
        // has new photo
        boolean hasNewPhoto = false;
        // Only picks still in the grid count, so a photo that was deleted, or removed after a
        // failed upload, does not set the flag.
        if (!addPhotos.isEmpty()) {
            for (Photo photo : addPhotos) {
                if (!newPhotos.contains(photo)) {
                    continue;
                }
                hasNewPhoto = true;
                break;
            }
        }

        if (firstPhotoChanged || !TextUtils.equals(signature, userInfo.signature)) {
            // When the photos did not change, the old list is sent, or an empty list if there was
            // none.
            List<Photo> photos = firstPhotoChanged ? newPhotos : oldPhotos;
            if (photos == null) {
                photos = new ArrayList<>();
            }
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            final String photosAsJsonStr = gson.toJson(photos, new TypeToken<List<Photo>>() {
            }.getType());
            final boolean finalHasNewPhoto = hasNewPhoto;
            final boolean finalFirstPhotoChanged = firstPhotoChanged;
            if (needConfirm) {
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setCreateListener(dialog -> {
                    dialog.titleView.setText(R.string.person_profile_exit_save_dialog_desc);
                    dialog.positiveButton.setText(R.string.person_profile_picture_actions_delete_action);
                    dialog.closeButton.setVisibility(View.INVISIBLE);
                    dialog.negativeButton.setText(R.string.cancel);
                    dialog.messageView.setVisibility(View.GONE);
                });
                builder.setClickListener((dlg, which) -> onExitChoice(finalHasNewPhoto,
                        finalFirstPhotoChanged, photosAsJsonStr, dlg, which));
                MessageDialog dialog = builder.build();
                dialog.show();
            } else {
                submitProfile(hasNewPhoto, firstPhotoChanged, photosAsJsonStr, signature);
            }
        } else {
            // Nothing changed, so the activity closes without a request or confirmation.
            finish();
        }
    }

    /**
     * Sends the photos, the signature and the current nickname, birth date and sex in one request.
     * The two flags only travel to onProfileSubmitted for tracking.
     */
    public final void submitProfile(boolean hasNewPhoto, boolean firstPhotoChanged,
                                    String photosAsJsonStr, String newSignature) {
        if (userInfo == null) {
            return;
        }
        LoadingDialog.showForActivity(this);
        AccountManager.getInstance().sendBindCode(photosAsJsonStr, newSignature, userInfo.nickname,
                userInfo.born, userInfo.sex,
                add((WeakConsumer<Integer>) code -> onProfileSubmitted(newSignature, firstPhotoChanged, hasNewPhoto, code)));
    }

    /**
     * Only result 0 sets RESULT_OK and finishes. Any other result just closes the loading dialog
     * and leaves the user on the screen. Tracking runs after finish() is called and compares
     * against userInfo.signature, which this activity never overwrites.
     */
    private void onProfileSubmitted(String newSignature, boolean firstPhotoChanged,
                                    boolean hasNewPhoto, Integer result) {
        if (!isAlive()) {
            return;
        }
        LoadingDialog.dismissForActivity(this);
        if (result == 0) {
            setResult(RESULT_OK);
            finish();
            if (!TextUtils.equals(userInfo.signature, newSignature)) {
                SensorsTracker.getInstance().trackChangeSign();
            }
            if (firstPhotoChanged) {
                SensorsTracker.getInstance().trackPhotoEdit();
            }
            if (hasNewPhoto) {
                SensorsTracker.getInstance().trackPhotoUpload();
            }
        }

    }

    /**
     * A count of zero or below hides the label.
     */
    public final void bindCount() {
        if (userInfo != null) {
            int count = userInfo.voiceCount;
            if (count > 0) {
                countTv.setVisibility(View.VISIBLE);
                countTv.setText(getString(R.string.person_profile_history_voices_info, count));
            } else {
                countTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * userInfo must be assigned before the bind calls, since each of them does nothing while it is
     * null. The signature is copied into the working field so later edits can be compared with the
     * loaded value. vipTv is shown only for authenticated users.
     */
    public final void bindUserInfo(@NotNull UserSubInfo info) {
        this.userInfo = info;
        signature = info.signature;
        photoGrid.setPhotos(info.photos);

        int authRes = info.isAuthenticated() ? View.VISIBLE : View.GONE;
        vipTv.setVisibility(authRes);
        bindHeader();
        bindSignature();
        bindCount();
        bindIndustry();
        bindFavorites();
        bindQa();
    }

    /**
     * The placeholder icon is chosen from sex; bindTimeView fills the city label from sex and
     * birth date.
     */
    public final void bindHeader() {
        if (userInfo != null) {
            ((RequestBuilder) Glide.with(this).load(userInfo.icon)
                    .placeholder(CommonUtils.getIconForType(userInfo.sex)))
                    .into(icon);
            nameTv.setText(userInfo.nickname);
            CommonUtils.bindTimeView(cityTv, userInfo.sex, userInfo.born);
        }
    }

    /**
     * Shows text when either field is non-empty and prefers company over industry; for example,
     * industry X with an empty company shows X. Otherwise the text is made INVISIBLE, keeping its
     * space, and the icon and hint appear.
     */
    public final void bindIndustry() {
        if (userInfo != null) {
            String industryStr = null;
            String companyStr = null;

            if (userInfo.jobs != null) {
                industryStr = userInfo.jobs.get("industry");
                companyStr = userInfo.jobs.get("company");
            }

            if ((industryStr != null && !industryStr.isEmpty()) ||
                    (companyStr != null && !companyStr.isEmpty())) {
                industryTv.setVisibility(View.VISIBLE);
                industryIcon.setVisibility(View.GONE);
                industryHintTv.setVisibility(View.GONE);
                String text = (companyStr == null || companyStr.isEmpty()) ? industryStr : companyStr;
                industryTv.setText(text);
            } else {
                industryTv.setVisibility(View.INVISIBLE);
                industryIcon.setVisibility(View.VISIBLE);
                industryHintTv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null answer list is replaced with a new empty list stored back on userInfo, so the adapter
     * and the QA header click read the same list.
     */
    public final void bindQa() {
        if (userInfo != null) {
            if (userInfo.personalAnswers == null) {
                userInfo.personalAnswers = new ArrayList<>();
            }
            qaAdapter = new UserQaAdapter(this, userInfo.personalAnswers);
            qaAdapter.setClickListener(this::onQaEdit);
            qaRecyclerView.setAdapter(qaAdapter);
        }
    }

    /**
     * A null or empty signature hides the label.
     */
    public final void bindSignature() {
        if (userInfo != null) {
            signatureTv.setVisibility(TextUtils.isEmpty(signature) ? View.GONE : View.VISIBLE);
            signatureTv.setText(signature);
        }
    }

    /**
     * Uses the same group colors as the favorite branch in onActivityResult, so a rebind after
     * editing looks the same.
     */
    public final void bindFavorites() {
        if (userInfo != null) {
            bindFavoriteGroup(musicFlow, userInfo.music, musicHintTv, musicIcon, 0xFF7D7BF7, 0x197D7BF7);
            bindFavoriteGroup(movieFlow, userInfo.movies, movieHintTv, movieIcon, 0xFFFF65AA, 0x19FF65AA);
            bindFavoriteGroup(animalFlow, userInfo.animals, animalHintTv, animalIcon, 0xFFFCD45D, 0x19FCD45D);
            bindFavoriteGroup(sportsFlow, userInfo.sports, sportsHintTv, sportsIcon, 0xFF0AE3DF, 0x190AE3DF);
        }
    }

    /**
     * Null or empty tags hide the flow layout (INVISIBLE keeps its space) and show the hint and
     * icon. Otherwise a new adapter is set each time, with 6 dp line and item spacing.
     */
    public final void bindFavoriteGroup(RecycleFlowLayout flowLayout,
                                        List<String> tags,
                                        TextView hintTv,
                                        ImageView icon,
                                        int tagColor, int tagBg) {
        if (tags == null || tags.isEmpty()) {
            flowLayout.setVisibility(View.INVISIBLE);
            hintTv.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
        } else {
            flowLayout.setVisibility(View.VISIBLE);
            hintTv.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            flowLayout.setLineSpacing(DeviceUtils.dp2px(this, 6.0F));
            flowLayout.setItemSpacing(DeviceUtils.dp2px(this, 6.0F));
            flowLayout.setSupportRtl(true);
            StringListAdapter adapter = new StringListAdapter(this, tags, tagColor, tagBg);
            flowLayout.setAdapter(adapter);
        }
    }

    /**
     * The layout must be set before any findViewById. photoGrid and all views are created before
     * the onRefresh call at the end starts the load whose callback binds into them.
     */
    @Override
    public void initViews(Bundle savedInstanceState) {
        StatusBarUtils.setImmersive(this, true);
        StatusBarUtils.setLightMode(this, true);
        setContentView(R.layout.activity_person_edit);

        findViewById(R.id.title_sure).setOnClickListener(this);
        findViewById(R.id.title_cancel).setOnClickListener(this);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //photos
        photoGrid = new PhotoGrid(this);

        // middle area
        icon = findViewById(R.id.icon);
        nameTv = findViewById(R.id.name);
        vipTv = findViewById(R.id.tip);
        cityTv = findViewById(R.id.city);
        signatureTv = findViewById(R.id.signature);
        countTv = findViewById(R.id.person_voice_count);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.person_profile_base_info);

        // industry area
        industryTv = findViewById(R.id.industry);
        industryIcon = findViewById(R.id.industry_icon);
        industryHintTv = findViewById(R.id.industry_hint);
        industryTv.setOnClickListener(this);
        industryHintTv.setOnClickListener(this);
        industryIcon.setOnClickListener(this);

        // music area
        musicFlow = findViewById(R.id.person_info_music_flow);
        musicIcon = findViewById(R.id.person_info_music_icon);
        musicHintTv = findViewById(R.id.person_info_music_hint);
        musicFlow.setOnClickListener(this);
        musicIcon.setOnClickListener(this);
        musicHintTv.setOnClickListener(this);

        // movie area
        movieFlow = findViewById(R.id.person_info_movie_flow);
        movieIcon = findViewById(R.id.person_info_movie_icon);
        movieHintTv = findViewById(R.id.person_info_movie_hint);
        movieFlow.setOnClickListener(this);
        movieIcon.setOnClickListener(this);
        movieHintTv.setOnClickListener(this);

        // animal area
        animalFlow = findViewById(R.id.person_info_animal_flow);
        animalIcon = findViewById(R.id.person_info_animal_icon);
        animalHintTv = findViewById(R.id.person_info_animal_hint);
        animalFlow.setOnClickListener(this);
        animalIcon.setOnClickListener(this);
        animalHintTv.setOnClickListener(this);

        // sports area
        sportsFlow = findViewById(R.id.person_info_sport_flow);
        sportsIcon = findViewById(R.id.person_info_sport_icon);
        sportsHintTv = findViewById(R.id.person_info_sport_hint);
        sportsFlow.setOnClickListener(this);
        sportsIcon.setOnClickListener(this);
        sportsHintTv.setOnClickListener(this);

        // qa area
        TextView qaTitleTv = findViewById(R.id.person_info_qa_title);
        qaTitleTv.setText(R.string.person_profile_qa);
        qaRecyclerView = findViewById(R.id.person_info_qa_recycler);
        ImageView qaHeaderIcon = findViewById(R.id.person_info_qa_header_icon);
        ImageView qaAddIcon = findViewById(R.id.person_info_qa_header_edit_icon);
        TextView qaAddTv = findViewById(R.id.person_info_qa_header_edit);
        qaHeaderIcon.setVisibility(View.VISIBLE);
        qaAddIcon.setVisibility(View.VISIBLE);
        qaAddTv.setVisibility(View.VISIBLE);
        qaAddIcon.setOnClickListener(this);
        qaAddTv.setOnClickListener(this);

        // basic info
        findViewById(R.id.basic_info_edit).setOnClickListener(this);

        // signature
        findViewById(R.id.signature_icon).setOnClickListener(this);

        // history voices
        findViewById(R.id.history_voices).setOnClickListener(this);

        // qa list init
        qaRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        onRefresh();
    }

    /**
     * The confirm button saves without asking and the cancel button asks first. The other branches
     * open sub-editors whose results return through onActivityResult. Most of those branches need
     * a loaded userInfo; the signature and history-voices branches do not.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    @SensorsDataInstrumented
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.title_sure:
                saveProfile(false);
                break;

            case R.id.title_cancel:
                saveProfile(true);
                break;
            case R.id.industry_icon:
            case R.id.industry:
            case R.id.industry_hint:
                if (userInfo != null) {
                    // The job editor gets empty strings instead of null when jobs or one of its
                    // entries is missing.
                    String industryStr = "";
                    String companyStr = "";

                    if (userInfo.jobs != null) {
                        industryStr = userInfo.jobs.get("industry");
                        companyStr = userInfo.jobs.get("company");
                    }

                    Intent intent = JobActivity.createIntent(this,
                            (industryStr == null ? "" : industryStr),
                            (companyStr == null ? "" : companyStr));
                    startActivityForResult(intent, REQUEST_CODE_JOB);
                }
                break;
            case R.id.basic_info_edit:
                if (userInfo != null) {
                    Intent intent = BasicInfoActivity.createIntent(this, userInfo);
                    startActivityForResult(intent, REQUEST_CODE_BASIC_INFO);
                }
                break;

            case R.id.signature_icon:
                showSignatureDialog();
                break;

            case R.id.history_voices:
                Intent historyVoicesIntent = new Intent(this, HistoryVoicesActivity.class);
                startActivityForResult(historyVoicesIntent, REQUEST_CODE_VOICE);
                break;

            case R.id.person_info_music_flow:
            case R.id.person_info_music_icon:
            case R.id.person_info_music_hint:
                if (userInfo != null) {
                    Intent musicIntent = EditFavoriteActivity.createIntent(this,
                            getString(R.string.person_info_music_edit_title),
                            getString(R.string.person_info_music_hint),
                            userInfo.music, "music");
                    startActivityForResult(musicIntent, REQUEST_CODE_FAVORITE);
                }
                break;

            case R.id.person_info_movie_flow:
            case R.id.person_info_movie_icon:
            case R.id.person_info_movie_hint:
                if (userInfo != null) {
                    Intent movieIntent = EditFavoriteActivity.createIntent(this,
                            getString(R.string.person_info_movie_edit_title),
                            getString(R.string.person_info_movie_hint),
                            userInfo.movies, "movie");
                    startActivityForResult(movieIntent, REQUEST_CODE_FAVORITE);
                }
                break;

            case R.id.person_info_animal_flow:
            case R.id.person_info_animal_icon:
            case R.id.person_info_animal_hint:
                if (userInfo != null) {
                    Intent animalIntent = EditFavoriteActivity.createIntent(this,
                            getString(R.string.person_info_animal_edit_title),
                            getString(R.string.person_info_animal_hint),
                            userInfo.animals, "animal");
                    startActivityForResult(animalIntent, REQUEST_CODE_FAVORITE);
                }
                break;

            case R.id.person_info_sport_flow:
            case R.id.person_info_sport_icon:
            case R.id.person_info_sport_hint:
                if (userInfo != null) {
                    Intent sportsIntent = EditFavoriteActivity.createIntent(this,
                            getString(R.string.person_info_sport_edit_title),
                            getString(R.string.person_info_sport_hint),
                            userInfo.sports, "sport");
                    startActivityForResult(sportsIntent, REQUEST_CODE_FAVORITE_INFO);
                }
                break;

            case R.id.person_info_qa_header_edit_icon:
            case R.id.person_info_qa_header_edit:
                if (userInfo != null) {
                    // The ids of the current answers are passed to the list screen, and its
                    // choices come back under REQUEST_CODE_QA.
                    ArrayList<Integer> questions = new ArrayList<>();
                    List<UserQA> personalAnswers = userInfo.personalAnswers;
                    if (personalAnswers != null && personalAnswers.size() > 0) {
                        for (UserQA qa : personalAnswers) {
                            questions.add(qa.id);
                        }
                    }
                    Intent qaIntent = QAListActivity.newIntent(this, questions);
                    startActivityForResult(qaIntent, REQUEST_CODE_QA);
                }
                break;
            default:
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Back goes through saveProfile with confirmation instead of closing directly. The screen
     * finishes only when nothing changed or the user chooses to leave or to save.
     */
    @Override
    public void onBackPressed() {
        saveProfile(true);
    }

    /**
     * Also called from initViews, where the spinner is not running yet, so it is started here; a
     * swipe has already started it.
     */
    @Override
    public void onRefresh() {
        if (!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        AccountManager.getInstance().fetchUserSubInfo(AccountManager.getInstance().getUserId(), MODE_INIT,
                add((WeakBiConsumer<Integer, UserSubInfo>) this::onUserInfoLoaded));
    }

    /**
     * Skips all view work if the activity is gone. On failure a toast is shown and pull-to-refresh
     * stays enabled, so the user can swipe to try again.
     */
    private void onUserInfoLoaded(Integer code, UserSubInfo userSubInfo) {
        if (!isAlive()) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(false);
        if (code == 0 && userSubInfo != null) {
            // After the first successful load, pull-to-refresh is disabled so a reload cannot
            // overwrite unsaved edits.
            mSwipeRefreshLayout.setEnabled(false);
            bindUserInfo(userSubInfo);
        } else {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.person_info_load_failed);
        }
    }

    /**
     * Deletes every picked local file, whether its upload succeeded or not.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (String path : tempPhotoList) {CommonUtils.deleteFilePath(path);}
    }
}
