/*
 * Lists the user's recorded voices, plays them one at a time, and lets the user delete rows and
 * drag them into a new order. onRefresh fetches the list into loadedVoices and into the adapter's
 * own copy. Deleting moves a voice from the adapter into currentVoices, and dragging swaps adapter
 * items. On back, hasChanges compares the adapter list with loadedVoices and, if they differ,
 * sends both id lists through deleteChangedVoices; a successful reply sets the result count and
 * finishes. Playback state lives in the selectedVoice LiveData, which every row holder observes,
 * and the single MediaPlayer is released on finish or destroy.
 */
package com.lorrelix.social.xjfad.ui.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.VoiceData;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.ui.square.RecordActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import pl.droidsonroids.gif.GifDrawable;

import app.downtime.ApiRequests;
import app.account.SensorsTracker;
import app.device.DeviceUtils;
import app.ui.LoadingDialog;
import app.ui.ConfirmListener;
import app.ui.IndexListener;
import app.ui.ItemTouchCallback;
import app.ui.ListDialog;
import app.ui.MessageDialog;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HistoryVoicesActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    // voices removed from the list by the user
    public List<VoiceData> currentVoices = new ArrayList<>();
    /**
     * The voice now playing, or null. Both playVoice and the holders' onChanged compare it by
     * reference.
     */
    public MutableLiveData<VoiceData> selectedVoice = new MutableLiveData<>();
    public VoiceAdapter adapter;
    public ItemTouchHelper touchHelper;
    /**
     * The list as last received from the server. It is kept apart from the adapter's copy so
     * hasChanges can detect edits.
     */
    public List<VoiceData> loadedVoices;
    public MediaPlayer player;
    public SwipeRefreshLayout refreshLayout;
    public TextView emptyView;

    /**
     * loadedVoices is stored before the isActive check, so it stays current even when the view is
     * gone. A successful load disables pull-to-refresh; after that, reloads come only from
     * onActivityResult.
     */
    private void onLoadResult(Integer code, List voices) {
        loadedVoices = voices;
        if (isActive()) {
            refreshLayout.setRefreshing(false);
            if (code == 0) {
                refreshLayout.setEnabled(false);
                if (voices != null && voices.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    adapter.setItems(voices);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(2131886574);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(2131886470);
            }
        }
    }

    /**
     * Playback begins only once prepareAsync completes. Posting the voice here, not at the tap, is
     * what lights up its row.
     */
    private void onPrepared(VoiceData voiceData, MediaPlayer mp) {
        mp.start();
        selectedVoice.postValue(voiceData);
    }

    /**
     * Clearing the selection on completion stops the row animation.
     */
    private void onCompletion(MediaPlayer mp) {
        selectedVoice.postValue(null);
    }

    /**
     * ids holds the remaining voice ids, and on success its size becomes the result count; for
     * example, 5 loaded minus 2 deleted gives 3.
     */
    private void onDeleteResult(List ids, Integer code) {
        if (isActive()) {
            LoadingDialog.dismissForActivity(HistoryVoicesActivity.this);
            if (code == 0) {
                setResultCount(ids.size());
                finish();
            } else {
                DeviceUtils.showLongToast(BaseApp.instance, 2131886512);
            }
        }
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        StatusBarUtils.setTransparent(this, true);
        StatusBarUtils.setLightMode(this, true);
        setContentView(2131558440);
        findViewById(2131362430).setOnClickListener(this);
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        refreshLayout = findViewById(2131362452);
        refreshLayout.setOnRefreshListener(this);
        emptyView = findViewById(2131362065);
        RecyclerView voiceList = findViewById(2131362257);
        voiceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        voiceList.setHasFixedSize(true);
        voiceList.setAdapter(adapter = new VoiceAdapter(this));
        // Moves during a drag reach the adapter's onIndexScrolled; the holders start a drag on
        // long-press.
        touchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter, -1, 0));
        touchHelper.attachToRecyclerView(voiceList);
        onRefresh();
        SensorsTracker.getInstance().trackVoiceEditPage();
    }

    /**
     * Returns true only when edits were found, and in that case it has already sent them through
     * deleteChangedVoices, so the call has side effects. onBackPressed relies on this: a true
     * result holds the screen until onDeleteResult finishes it.
     */
    public final boolean hasChanges() {
        List<VoiceData> saved = loadedVoices;
        List<VoiceData> editing = adapter.items;
        if (saved == null || saved.size() <= 0) {
            //本地无数据
            return false;
        } else if (editing == null || editing.size() != saved.size()) {
            //本地数据有变
            deleteChangedVoices();
            return true;
        } else if (saved == editing) {
            //内存缓存没有变
            return false;
        } else {
            //逐项比对
            for (int i = 0; i < editing.size(); i++) {
                // Elements are compared by reference. This catches a reorder from dragging,
                // because both lists hold the same VoiceData objects.
                if (editing.get(i) != saved.get(i)) {
                    deleteChangedVoices();
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onRefresh() {
        // This also runs from initView and onActivityResult, not only from a user pull, so the
        // spinner is turned on explicitly.
        refreshLayout.setRefreshing(true);
        ApiRequests.ContactApi.fetchVoiceList(add((WeakBiConsumer<Integer, List<VoiceData>>) (c, v) -> onLoadResult(c, v)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 110 matches the request code used when opening RecordActivity. The count is one more
        // than the loaded list, and then the list is reloaded.
        if (requestCode == 110 && resultCode == RESULT_OK) {
            int count = loadedVoices != null ? loadedVoices.size() : 0;
            setResultCount(count + 1);
            onRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        // When changes exist, the back press is swallowed while the update request runs.
        if (!hasChanges()) {
            super.onBackPressed();
        }
    }

    @SensorsDataInstrumented
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131362430:
                showMoreMenu();
                break;
            case R.id.add:
                Intent intent = RecordActivity.createIntent(this);
                startActivityForResult(intent, 110);
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * The first list holds the ids still in the adapter, in their current order. The second holds
     * the ids of voices removed through the delete dialog. The remaining ids also go to
     * onDeleteResult for the result count.
     */
    public final void deleteChangedVoices() {
        List<Integer> oldIds = new ArrayList<>();
        List<Integer> newIds = new ArrayList<>();
        for (VoiceData contact : adapter.items) {
            oldIds.add(contact.vid);
        }
        for (VoiceData contact : currentVoices) {
            newIds.add(contact.vid);
        }
        LoadingDialog.showForActivity(this);
        ApiRequests.ContactApi.updateContactGroups(oldIds, newIds, add((WeakConsumer<Integer>) v -> onDeleteResult(oldIds, v)));
    }

    /**
     * Returns the count under the "extra_count" key with RESULT_OK.
     */
    public final void setResultCount(int count) {
        Intent intent = new Intent();
        intent.putExtra("extra_count", count);
        setResult(RESULT_OK, intent);
    }

    /**
     * Builds a titled list dialog with four entries and shows it.
     */
    public final void showMoreMenu() {
        ListDialog.Builder builder = new ListDialog.Builder(2131886329);
        builder.addItem(2131886330);
        builder.addItem(2131886331);
        builder.addItem(2131886332);
        builder.addItem(2131886333);
        Dialog dialog = builder.create(this);
        dialog.show();
    }

    /**
     * A tap on the playing voice stops it. A tap on another voice switches playback unless a call
     * is connected. The player is created lazily, reused, and reset before each new source.
     */
    public final void playVoice(final VoiceData voice) {
        if (player == null) {
            player = new MediaPlayer();
        }
        VoiceData selected = selectedVoice.getValue();
        if (selected == voice) {
            player.stop();
            selectedVoice.postValue(null);
        } else if (PhoneCallManager.getInstance().getState() == PhoneCallManager.State.CONNECTED) {
            DeviceUtils.showLongToast(BaseApp.instance, 2131886163);
        } else {
            try {
                player.reset();
                player.setDataSource(BaseApp.instance, Uri.parse(voice.voiceUrl));
                player.setOnPreparedListener(mp -> onPrepared(voice, mp));
                player.setOnErrorListener((mp, what, extra) -> {
                    DeviceUtils.showLongToast(BaseApp.instance, 2131886686);
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // clears the selection.
                    return false;
                });
                player.setOnCompletionListener(mp -> onCompletion(mp));
                player.prepareAsync();
            } catch (Exception e) {
                DeviceUtils.showLongToast(BaseApp.instance, 2131886686);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The player is also released in onDestroy; the null check in releasePlayer makes the
        // second call leave the player alone.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        VoiceData data = selectedVoice.getValue();
        if (data != null) {
            // Calling playVoice with the selected voice takes its stop branch, so leaving the
            // screen stops playback.
            playVoice(data);
        }
    }

    public final void releasePlayer() {
        if (selectedVoice != null) {
            // postValue rather than setValue, so the rows update on a later main-thread pass.
            selectedVoice.postValue(null);
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public class VoiceAdapter extends RecyclerView.Adapter<VoiceViewHolder> implements IndexListener {
        public List<VoiceData> items;
        public LayoutInflater inflater;

        public VoiceAdapter(Activity context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<>();
        }

        @NonNull
        @Override
        public VoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            View view = inflater.inflate(2131558534, parent, false);
            return new VoiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VoiceViewHolder holder, int position) {
            // The position is passed so each row can show its 1-based number.
            holder.bind(items.get(position), position);
        }

        @Override
        public void onIndexSelected(int index) {
            //索引选中
        }

        @Override
        public boolean onIndexScrolled(int oldIndex, int newIndex) {
            // Reorders the backing list while a row is dragged. The range update refreshes the
            // position numbers of every row between the two indexes; its payload rebinds the rows'
            // own holders, as a change without one replaces them, the dragged row's too.
            Collections.swap(items, oldIndex, newIndex);
            notifyItemMoved(oldIndex, newIndex);
            notifyItemRangeChanged(Math.min(oldIndex, newIndex), Math.abs(oldIndex - newIndex) + 1, "index");
            return false;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A null or empty list leaves the current rows. items stays a separate list from the one
         * passed in, which hasChanges relies on.
         */
        public final void setItems(@Nullable List<VoiceData> voices) {
            if (voices != null && voices.size() > 0) {
                items.clear();
                items.addAll(voices);
                notifyDataSetChanged();
            }
        }

        public final boolean removeVoice(VoiceData voice) {
            // The index is read before removal so the notices point at the old slot. The range
            // change then renumbers every row after it; for example, removing index 1 of 5
            // refreshes positions 1 to 3.
            int index = items.indexOf(voice);
            if (items.remove(voice)) {
                notifyItemRemoved(index);
                notifyItemRangeChanged(index, getItemCount() - index);
                return true;
            } else {
                return false;
            }
        }
    }

    public class VoiceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, Observer<VoiceData>, ConfirmListener {
        public ImageView playButton;
        public TextView indexView, durationView, titleView;
        public GifDrawable waveDrawable;
        public VoiceData voice;

        public VoiceViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(2131361984);
            durationView = itemView.findViewById(2131362035);
            indexView = itemView.findViewById(2131362444);
            ImageView deleteButton = itemView.findViewById(2131361991);
            playButton = itemView.findViewById(2131362741);
            deleteButton.setOnClickListener(this);
            playButton.setOnClickListener(this);
            itemView.setOnLongClickListener(v -> onLongClick(v));
            View waveView = itemView.findViewById(2131362742);
            waveDrawable = (GifDrawable) waveView.getBackground();
            waveDrawable.stop();
            // Each holder observes with the activity as lifecycle owner, so its observer lives
            // until the activity is destroyed, not just while the holder is bound.
            selectedVoice.observe(HistoryVoicesActivity.this, this);
        }

        private boolean onLongClick(View v) {
            touchHelper.startDrag(VoiceViewHolder.this);
            return true;
        }

        public final void bind(VoiceData voice, int position) {
            this.voice = voice;
            // Shows the 1-based position.
            indexView.setText(BaseApp.instance.getString(2131886733, position + 1));
            titleView.setText(voice.createAt);
            // voiceTime is split as whole seconds, so 75 becomes "01:15".
            durationView.setText(String.format(Locale.ENGLISH, "%02d:%02d", voice.voiceTime / 60, voice.voiceTime % 60));
            VoiceData selected = selectedVoice.getValue();
            // Applying the current selection at bind time stops a recycled holder from showing
            // another row's playing state.
            onChanged(selected);
        }

        @Override
        public void onChanged(VoiceData newVoice) {
            // Identity check: only the holder bound to the very object that was posted animates.
            if (newVoice != null && newVoice == voice) {
                waveDrawable.start();
                playButton.setSelected(true);
            } else {
                waveDrawable.stop();
                playButton.setSelected(false);
            }
        }

        @Override
        public void onConfirm() {
            // onConfirm restores normal scale; onCancel below enlarges the row to 1.1.
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
        }

        @Override
        public void onCancel() {
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @SensorsDataInstrumented
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case 2131362741:
                    playVoice(voice);
                    break;
                case 2131361991:
                    showConfirmDialog();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }

        private void showConfirmDialog() {
            MessageDialog.Builder builder = new MessageDialog.Builder(HistoryVoicesActivity.this);
            builder.setCreateListener(dialog -> {
                dialog.titleView.setText(2131886202);
                dialog.closeButton.setVisibility(View.INVISIBLE);
                dialog.messageView.setVisibility(View.GONE);
                dialog.positiveButton.setText(2131886196);
                dialog.negativeButton.setText(2131886172);
            });
            builder.setClickListener(this::onDeleteConfirmed);
            MessageDialog dialog = builder.build();
            dialog.show();
        }

        /**
         * Any button dismisses the dialog, and only 1 removes the voice. The voice goes into
         * currentVoices only if it was still in the list, so a second confirm for the same voice
         * adds no duplicate.
         */
        private void onDeleteConfirmed(MessageDialog dialog, Integer confirmed) {
            dialog.dismiss();
            if (confirmed == 1 && adapter.removeVoice(voice)) {
                currentVoices.add(voice);
            }
        }
    }
}
