/*
 * Shows a paged three-column grid of album photos and lets the user save single photos to the
 * device gallery. initView wires the views and calls onRefresh, which clears the adapter and calls
 * loadNextPage. The fetch result comes back through onLoadResult into showAlbums, and binding the
 * last grid cell requests the next page. The page field holds the number of loaded items and is
 * rewritten by each adapter change, while loading and hasMore gate fetches so only one is pending
 * at a time. Tapping a cell's mark hides it and saves the photo, and selectedPhotos remembers
 * saved albumIds so rebinding keeps the mark hidden.
 */
package com.lorrelix.social.xjfad.ui.personal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AlbumInfo;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.widgets.RTLGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakConsumer;
import app.ui.lifecycle.WeakTriConsumer;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class FindOldPhotosActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    // marker value stored for every photo that has already been saved
    public final Object lock = new Object();
    /**
     * Keyed by albumId. Only whether an entry exists matters: bind tests for a non-null entry to
     * decide the mark's visibility.
     */
    public final SparseArray<Object> selectedPhotos = new SparseArray<>();
    public SwipeRefreshLayout refreshLayout;
    /**
     * The offset sent to fetchAlbums is the count of items already in the adapter, not a page
     * number; for example it is 30 after a first batch of 30.
     */
    public int page;
    public PhotoAdapter adapter;
    public TextView emptyView;
    /**
     * loading blocks a second fetch while one is pending. hasMore stops fetching once the server
     * reports no more, and onRefresh resets it to true.
     */
    public boolean loading, hasMore = true;

    /**
     * Dialog click callback. The dialog is dismissed for any button, and only the value 1 starts
     * the submission.
     */
    private void onDialogConfirm(MessageDialog dialog, Integer confirmed) {
        dialog.dismiss();
        if (confirmed == 1) {
            submitSelection();
        }
    }

    /**
     * Handles the reply to submitSelection's request, guarded by isActive because it may arrive
     * after the activity is gone. A 0 sets RESULT_OK and finishes before the toast shows; any
     * other value keeps the screen open and shows a different message.
     */
    private void onSaveResult(Integer flag) {
        if (isActive()) {
            LoadingDialog.dismissForActivity(FindOldPhotosActivity.this);
            int msgId;
            if (flag == 0) {
                setResult(RESULT_OK);
                finish();
                msgId = 2131886216;
            } else {
                msgId = 2131886215;
            }
            DeviceUtils.showLongToast(BaseApp.instance, msgId);
        }
    }

    /**
     * loading is cleared first so a later bind can fetch again. hasMore is only taken from a
     * successful reply, so a failed page leaves it and page unchanged, and the next request reuses
     * the same offset.
     */
    private void onLoadResult(Integer flag, Boolean hasMore, List contacts) {
        if (isActive()) {
            loading = false;
            refreshLayout.setRefreshing(false);
            if (flag == 0) {
                this.hasMore = hasMore;
            }
            showAlbums(flag, contacts);
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(2131558438);
        StatusBarUtils.setTransparent(this, true);
        StatusBarUtils.setLightMode(this, true);
        findViewById(2131361991).setOnClickListener(this);
        findViewById(com.lorrelix.social.xjfad.R.id.back).setOnClickListener(this);
        emptyView = findViewById(2131362066);
        refreshLayout = findViewById(2131362452);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView contactList = findViewById(2131362406);
        contactList.setLayoutManager(new RTLGridLayoutManager(this, 3));
        contactList.setHasFixedSize(true);
        contactList.setAdapter(adapter = new PhotoAdapter(this));
        // Starts the first load through the same path as pull-to-refresh.
        onRefresh();
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131361991:
                showConfirmDialog();
                break;
            case com.lorrelix.social.xjfad.R.id.back:
                finish();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public final void showConfirmDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setCreateListener(dialog -> {
            dialog.messageView.setVisibility(View.GONE);
            dialog.titleView.setText(2131886198);
            dialog.positiveButton.setText(2131886196);
            dialog.negativeButton.setText(2131886172);
        });
        // The listener receives the dialog and the pressed button; see onDialogConfirm.
        builder.setClickListener(this::onDialogConfirm);
        MessageDialog dialog = builder.build();
        dialog.show();
    }

    public final void submitSelection() {
        LoadingDialog.showForActivity(this);
        // The callback is wrapped with add(...) before it is passed on. The loading dialog shown
        // here is dismissed in onSaveResult.
        ApiRequests.UserApi.deactivateAccount(add((WeakConsumer<Integer>) v -> onSaveResult(v)));
    }

    /**
     * Loads the full photo as a Bitmap through Glide and writes it to the gallery. On either
     * failure path the item is rebound so its mark, hidden by the click, shows again. On success
     * the albumId is recorded so later binds keep the mark hidden.
     */
    public void saveToGallery(final AlbumInfo photo) {
        if (photo == null) return;
        final RequestBuilder<Bitmap> builder = Glide.with(BaseApp.instance).asBitmap();
        builder.load(photo.photo);
        builder.into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Bitmap bm, @Nullable Transition<? super Bitmap> transition) {
                // An empty returned string is treated as a failed save.
                String pic = CommonUtils.saveBitmapToGallery(BaseApp.instance.getContentResolver(), bm, photo.albumId + "", photo.photo);
                if (TextUtils.isEmpty(pic)) {
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886775);
                    adapter.refreshItem(photo);
                } else {
                    selectedPhotos.put(photo.albumId, lock);
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886776);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                DeviceUtils.showLongToast(BaseApp.instance, 2131886775);
                adapter.refreshItem(photo);
            }
        });
    }

    public final void loadNextPage() {
        // Both flags must allow the fetch, so repeated binds of the last cell do nothing while a
        // request is pending or after the final page.
        if (!loading && hasMore) {
            loading = true;
            ApiRequests.UserApi.fetchAlbums(page, add((WeakTriConsumer<Integer, Boolean, List<AlbumInfo>>) (s, h, v) -> onLoadResult(s, h, v)));
        }
    }

    /**
     * Status 0 with items appends them, or replaces the list when the adapter is empty. An empty
     * result shows the empty text only when nothing is loaded, so an empty last page keeps the
     * existing grid. A non-zero status always toasts and shows the error text only over an empty
     * grid.
     */
    public final void showAlbums(int status, List<AlbumInfo> photos) {
        if (status == 0) {
            if (photos != null && photos.size() > 0) {
                if (adapter.isEmpty()) {
                    emptyView.setVisibility(View.INVISIBLE);
                    adapter.setItems(photos);
                } else {
                    adapter.addItems(photos);
                }
            } else {
                if (!adapter.isEmpty()) return;
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(2131886228);
            }
        } else {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886468);
            if (!adapter.isEmpty()) return;
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(2131886468);
        }
    }

    @Override
    public void onRefresh() {
        // A pending request is not restarted; the spinner just stops, and the pending reply still
        // arrives through onLoadResult.
        if (loading) {
            refreshLayout.setRefreshing(false);
        } else {
            if (!refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(true);
            // page, hasMore and the adapter are reset together, so loadNextPage fetches from
            // offset 0 and its results go through setItems.
            page = 0;
            hasMore = true;
            adapter.clear();
            loadNextPage();
        }
    }

    public class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        public LayoutInflater inflater;
        public List<AlbumInfo> photos = new ArrayList<>();

        public PhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View view = inflater.inflate(2131558530, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            holder.bind(photos.get(position));
            // Reaching the last cell is the paging trigger; loadNextPage ignores it while loading
            // or after the final page.
            if (position == photos.size() - 1) loadNextPage();
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        /**
         * A null or empty list is ignored and the current items stay.
         */
        public final void setItems(@Nullable List<AlbumInfo> photos) {
            if (photos != null && photos.size() > 0) {
                this.photos.clear();
                this.photos.addAll(photos);
                notifyDataSetChanged();
                // page follows the item count, so the next fetch starts after these items.
                page = this.photos.size();
            }
        }

        /**
         * Rebinds one item, found with indexOf, so its holder re-reads selectedPhotos. An item no
         * longer in the list is ignored.
         */
        public final void refreshItem(AlbumInfo thumb) {
            if (thumb == null) return;
            int idx = photos.indexOf(thumb);
            if (idx >= 0 && idx < photos.size()) {
                notifyItemChanged(idx);
            }
        }

        public final void addItems(List<AlbumInfo> photos) {
            if (photos != null && photos.size() > 0) {
                int count = this.photos.size();
                this.photos.addAll(photos);
                // Only the appended range is announced. For example, 30 existing plus 30 new
                // inserts positions 30 to 59, and page becomes 60.
                notifyItemRangeInserted(count, photos.size());
                page = this.photos.size();
            }
        }

        public final void clear() {
            photos.clear();
            notifyDataSetChanged();
            // The list was just emptied, so page becomes 0.
            page = photos.size();
        }

        public final boolean isEmpty() {
            return photos.size() == 0;
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public final View selectedMark;
        public ImageView thumb;
        public AlbumInfo thumbnail;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(com.lorrelix.social.xjfad.R.id.image);
            selectedMark = itemView.findViewById(2131362027);
            // The click handler is on the mark only, not on the whole cell.
            selectedMark.setOnClickListener(v -> onItemClick(v));
        }

        @SensorsDataInstrumented
        private void onItemClick(View view) {
            // Hidden at once, before the save finishes; saveToGallery rebinds the item to show it
            // again if the save fails.
            selectedMark.setVisibility(View.INVISIBLE);
            saveToGallery(thumbnail);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }

        public final void bind(AlbumInfo thumbnail) {
            this.thumbnail = thumbnail;
            Glide.with(FindOldPhotosActivity.this)
                    .load(thumbnail.photo)
                    .into(thumb);
            // A recycled holder recomputes visibility from selectedPhotos, so it does not keep
            // another photo's state.
            boolean selected = selectedPhotos.get(thumbnail.albumId) != null;
            selectedMark.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
