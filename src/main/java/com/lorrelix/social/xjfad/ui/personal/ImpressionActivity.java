/*
 * Shows two tag lists (good and bad impressions) for the current user or for another user, and
 * lets a viewer of someone else pick one tag as their own impression. loadData picks the request
 * by isMe and hands the reply to onDataLoaded, which stores it in data and currentImpression and
 * fills adapterA (top list, type 1) and adapterB (bottom list, type 2). Tapping a tag calls
 * addImpression, which moves the selection and enables actionButton. The button runs
 * confirmDelete, which ends in a toast, a replace-confirmation dialog or a request. Each request's
 * result goes through handleResult, which finishes the screen with RESULT_OK on code 0.
 */
package com.lorrelix.social.xjfad.ui.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.social.xjfad.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.widgets.CTextView;
import com.lorrelix.social.xjfad.widgets.RecycleFlowLayout;

import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.net.model.TagInfo;
import app.net.model.TagLists;
import app.account.SensorsTracker;
import app.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ImpressionActivity extends BaseActivity implements View.OnClickListener {
    public TextView emptyTextA;
    public TextView emptyTextB;

    public TagAdapter adapterB;
    public TagAdapter adapterA;

    public boolean isMe;
    /**
     * The tag treated as selected: the server's myTag after loading, or the tag chosen last by
     * addImpression; null until one of these sets it.
     */
    public TagInfo currentImpression;
    public CTextView actionButton;
    public int uid;
    /**
     * Last successful response; confirmDelete does nothing while it is still null.
     */
    public TagLists data;

    /**
     * Plain RGB values with no alpha byte, so callers OR in 0xFF000000 before drawing;
     * computeColor indexes this array modulo its length of 8.
     */
    public static final int[] TAG_COLORS = new int[]{0x4570ff, 0xd8c9, 0x26a5ff, 0xffac33, 0xd8c9, 0xae31e, 0x9b0ae3, 0xff33ba};

    /**
     * The extra keys here must match the ones onInit reads; a missing uid falls back to 0 there.
     */
    public static void start(Activity activity, int uid, boolean isMe, int requestCode) {
        Intent intent = new Intent(activity, ImpressionActivity.class);
        intent.putExtra("isMe", isMe);
        intent.putExtra("uid", uid);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onInit(@Nullable Bundle savedInstanceState) {
        StatusBarUtils.setTransparent(this, true);
        StatusBarUtils.setLightMode(this, true);
        setContentView(R.layout.activity_impression);
        Intent intent = this.getIntent();
        isMe = intent.getBooleanExtra("isMe", false);
        uid = intent.getIntExtra("uid", 0);
        TextView title = findViewById(R.id.title);
        title.setText(getString(isMe ? R.string.title_my_impression : R.string.title_impression));
        RecycleFlowLayout flowTop = findViewById(R.id.flow_top);
        RecycleFlowLayout flowBottom = findViewById(R.id.flow_bottom);

        emptyTextA = findViewById(R.id.flow_top_title);
        emptyTextB = findViewById(R.id.flow_bottom_title);

        actionButton = findViewById(R.id.btn_action);
        int spacing = DeviceUtils.dp2px(this, 4f);
        flowTop.setSupportRtl(true);
        flowBottom.setSupportRtl(true);
        flowTop.setLineSpacing(spacing * 2);
        flowBottom.setLineSpacing(spacing * 2);
        flowTop.setItemSpacing(spacing);
        flowBottom.setItemSpacing(spacing);
        adapterA = new TagAdapter(this, 1);
        adapterB = new TagAdapter(this, 2);
        flowTop.setAdapter(adapterA);
        flowBottom.setAdapter(adapterB);

        // The two list titles double as retry buttons; loadData detaches these listeners and
        // onDataLoaded attaches them again only after a failure.
        emptyTextA.setOnClickListener(this);
        emptyTextB.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        // Stays disabled until addImpression picks a tag, and is hidden entirely on one's own
        // page, where picking is not allowed.
        actionButton.setEnabled(false);
        if (isMe) {
            actionButton.setVisibility(View.GONE);
        }
        findViewById(R.id.back).setOnClickListener(this);
        loadData();
    }

    /**
     * Detaching the title listeners first stops repeated taps from starting overlapping requests
     * while the titles read "loading".
     */
    public final void loadData() {
        emptyTextA.setOnClickListener(null);
        emptyTextB.setOnClickListener(null);
        emptyTextA.setText(R.string.label_loading);
        emptyTextB.setText(R.string.label_loading);

        emptyTextA.setVisibility(View.VISIBLE);
        emptyTextB.setVisibility(View.VISIBLE);
        if (isMe) {
            ApiRequests.StatusApi.fetchStatus(add((WeakBiConsumer<Integer, TagLists>) (code, data) -> onDataLoaded(code, data)));
        } else {
            ApiRequests.StatusApi.fetchStatusById(uid, add((WeakBiConsumer<Integer, TagLists>) (code, data) -> onDataLoaded(code, data)));
        }
    }

    /**
     * Ignored once the activity is no longer alive. On success, a list with items hides its title,
     * while an empty or null list leaves the title visible showing the empty label with no click
     * action. On any nonzero code or null data, both titles switch to the retry text and become
     * clickable again.
     */
    public final void onDataLoaded(int code, TagLists data) {
        if (isAlive()) {
            if (code == 0 && data != null) {
                this.data = data;
                if (data.myTag != null) {
                    this.currentImpression = data.myTag;
                }
                // setData ignores null or empty lists, so a list that comes back empty keeps
                // whatever rows it already had.
                adapterB.setData(data.badList);
                adapterA.setData(data.goodList);
                if (data.badList != null && data.badList.size() > 0) {
                    emptyTextB.setVisibility(View.GONE);
                } else {
                    emptyTextB.setText(R.string.label_empty);
                }
                if (data.goodList != null && data.goodList.size() > 0) {
                    emptyTextA.setVisibility(View.GONE);
                } else {
                    emptyTextA.setText(R.string.label_empty);
                }
            } else {
                emptyTextA.setText(R.string.label_retry);
                emptyTextB.setText(R.string.label_retry);
                emptyTextA.setOnClickListener(this);
                emptyTextB.setOnClickListener(this);
            }
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        // Both list titles share one case because either one just reloads both lists.
        switch (view.getId()) {
            case R.id.flow_bottom_title:
            case R.id.flow_top_title: {
                loadData();
                break;
            }
            case R.id.back: {
                finish();
                break;
            }
            case R.id.btn_action: {
                // Without a selected or server-provided tag the button does nothing.
                if (currentImpression != null) {
                    confirmDelete(currentImpression.tag, currentImpression.type);
                }
                break;
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Holds one list's tags; type (1 or 2) is passed to every view holder so a tap reports which
     * list the tag came from.
     */
    public class TagAdapter extends RecyclerView.Adapter<TagViewHolder> {
        public int type;
        public List<TagInfo> items = new ArrayList<>();
        public LayoutInflater inflater;

        public TagAdapter(Context context, int type) {
            inflater = LayoutInflater.from(context);
            this.type = type;
        }

        /**
         * Matches by tag text and redraws only the first row found, so bindData can recompute the
         * selected state there; a tag not in this list causes no redraw.
         */
        public void updateItem(TagInfo item) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                TagInfo info = items.get(i);
                if (info.tag.equals(item.tag)) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @NonNull
        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_impression, parent, false);
            return new TagViewHolder(view, type);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Replaces the contents only when the new list has items; null or empty input keeps the
         * old rows.
         */
        public void setData(List<TagInfo> data) {
            if (data != null && data.size() > 0) {
                items.clear();
                items.addAll(data);
                notifyItemRangeInserted(0, items.size());
            }
        }
    }

    public class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView countView;
        public TextView nameView;
        public TagInfo impression;
        public int type;

        public TagViewHolder(@NonNull View itemView, int type) {
            super(itemView);
            this.type = type;
            countView = itemView.findViewById(R.id.count_text);
            nameView = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @SuppressLint("SetTextI18n")
        public void bindData(TagInfo info) {
            this.impression = info;
            // Selection is never shown on one's own page; otherwise a row is highlighted when its
            // tag text equals currentImpression's.
            boolean selected = !isMe
                    && currentImpression != null
                    && currentImpression.tag != null
                    && currentImpression.tag.equals(info.tag);
            bindView(nameView, info, selected);
            if (info.count == 0) {
                countView.setVisibility(View.GONE);
            }
            countView.setText(info.count + "");
            // The count takes the tag colour forced fully opaque.
            countView.setTextColor(0xFF000000 | info.color);
        }

        @SensorsDataInstrumented
        @Override
        public void onClick(View view) {
            // Only another user's page accepts a pick; on one's own page the tap is just tracked.
            if (!isMe) {
                addImpression(impression.tag, type);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }
    }

    /**
     * The background comes from createTagBackground and the selected flag picks its filled state.
     */
    public final void bindView(TextView textView, TagInfo impression, boolean selected) {
        textView.setBackground(createTagBackground(impression.color, impression.isCustomize));
        textView.setSelected(selected);
        textView.setText(impression.tag);
        // The shift keeps the sign, so only an alpha byte from 0x01 to 0x7F counts as translucent.
        // An alpha of zero or 0x80 and above is ORed to full opacity: for example, 0x4570ff
        // becomes 0xFF4570ff.
        boolean translucent = (impression.color >> 24) > 0;
        int textColor = impression.color;
        // Selected tags draw white text on the filled colour background.
        if (selected) textColor = getResources().getColor(R.color.white);
        else {
            if (!translucent) {
                textColor = textColor | 0xFF000000;
            }
        }

        textView.setTextColor(textColor);
    }

    /**
     * Builds a two-state background: a filled rounded rectangle in the tag colour when selected,
     * otherwise white with a grey 1dp border. Custom tags get a dashed border, 1.5dp dashes with
     * 2dp gaps.
     */
    public final Drawable createTagBackground(int color, boolean customize) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable drawable1 = new GradientDrawable();
        drawable1.setShape(GradientDrawable.RECTANGLE);
        drawable1.setCornerRadius(DeviceUtils.dp2px(BaseApp.context, 4f));
        drawable1.setColor(BaseApp.context.getResources().getColor(R.color.white));
        if (customize) {
            drawable1.setStroke(DeviceUtils.dp2px(BaseApp.context, 1f), BaseApp.context.getResources().getColor(R.color.color_e2), DeviceUtils.dp2px(BaseApp.context, 1.5f), DeviceUtils.dp2px(BaseApp.context, 2f));
        } else {
            drawable1.setStroke(DeviceUtils.dp2px(BaseApp.context, 1f), BaseApp.context.getResources().getColor(R.color.color_e2));
        }
        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setShape(GradientDrawable.RECTANGLE);
        pressDrawable.setCornerRadius(DeviceUtils.dp2px(BaseApp.context, 4f));
        pressDrawable.setColor(0xFF000000 | color);
        // StateListDrawable uses the first state set that matches, and the empty set matches
        // everything, so the selected state must be added first.
        drawable.addState(new int[]{android.R.attr.state_selected}, pressDrawable);
        drawable.addState(new int[]{}, drawable1);
        return drawable;
    }

    /**
     * Three outcomes, judged against the server's myTag. If the chosen tag equals myTag, a toast
     * is shown. If myTag holds another tag, a dialog asks to replace it. If there is no myTag,
     * fetchDetail is sent at once and its result is handled as the deleting case. Nothing happens
     * before data has loaded.
     */
    public void confirmDelete(String tag, int type) {
        if (data != null) {
            TagInfo localInfo = data.myTag;
            if (localInfo != null && localInfo.tag.equals(tag)) {
                DeviceUtils.showLongToast(this, R.string.delete_current_impression);
            } else if (localInfo != null) {
                // Closes any MessageDialog still open so repeated taps never stack dialogs.
                this.dismissDialogs(MessageDialog.class);
                MessageDialog.Builder builder = new MessageDialog.Builder(ImpressionActivity.this);
                builder.setCreateListener(messageDialog -> fillDialog(localInfo, tag, messageDialog));
                builder.setClickListener((messageDialog, which) -> onConfirmed(tag, type, localInfo, messageDialog, which));
                Dialog dialog = builder.build();
                this.addDialog(dialog);
                dialog.show();
            } else {
                LoadingDialog.showForActivity(ImpressionActivity.this);
                ApiRequests.StatusApi.fetchDetail(uid, tag, type, add((WeakBiConsumer<Integer, TagLists>) (code, data) -> onDeleteResult(tag, code, data)));
            }
        }
    }

    private void onDeleteResult(String tag, Integer code, TagLists data) {
        handleResult(code, true, tag);
    }

    /**
     * The dialog is dismissed in every case; only which == 1 sends submitStatus and records the
     * change from the old tag to the new one.
     */
    private void onConfirmed(String tag, int type, TagInfo localInfo, MessageDialog dialog, Integer which) {
        dialog.dismiss();
        if (which == 1) {
            LoadingDialog.showForActivity(ImpressionActivity.this);
            ApiRequests.StatusApi.submitStatus(uid, tag, type, add((WeakBiConsumer<Integer, TagLists>) (code, lists) -> onAddResult(tag, code, lists)));
            SensorsTracker.getInstance().trackChangeEmotion(uid, localInfo.tag, tag);
        }
    }

    private void fillDialog(TagInfo localInfo, String tag, MessageDialog dialog) {
        dialog.titleView.setText(getString(R.string.tips_replace_impression, localInfo.tag));
        dialog.messageView.setGravity(Gravity.CENTER);
        dialog.messageView.setText(getString(R.string.tips_change_impression2, tag));
        dialog.positiveButton.setText(R.string.label_ok);
        dialog.negativeButton.setText(R.string.label_cancel);
        dialog.closeButton.setVisibility(View.GONE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Handled as the non-deleting case: its own success and error strings and no trailing tracking
     * call.
     */
    private void onAddResult(String tag, Integer code, TagLists data) {
        handleResult(code, false, tag);
    }

    /**
     * Always hides the loading dialog first. Code 0 shows the success message, sets RESULT_OK and
     * finishes, so the caller started through start() can refresh. Code 20109 shows its own
     * message and leaves resId at -1, so the generic error toast is skipped; other codes show the
     * error string for the deleting or adding path. The add-emotion event is tracked only for the
     * deleting path, with success meaning code 0.
     */
    public final void handleResult(int code, boolean deleting, String tag) {
        LoadingDialog.dismissForActivity(ImpressionActivity.this);
        if (code == 0) {
            DeviceUtils.showLongToast(BaseApp.context, getString(deleting ? R.string.impression_deleted : R.string.success_impression));
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            int resId = -1;
            if (code == 20109) {
                DeviceUtils.showLongToast(BaseApp.context, getString(R.string.error_delete_own_impression));
            } else if (deleting) {
                resId = R.string.impression_delete_error;
            } else {
                resId = R.string.error_impression;
            }
            if (resId != -1) {
                DeviceUtils.showLongToast(BaseApp.context, resId);
            }
        }
        if (deleting) {
            SensorsTracker.getInstance().trackAddEmotion(uid, code == 0, tag);
        }
    }

    /**
     * Swaps the selection and redraws both the previous and the new row so only one stays
     * highlighted. With no earlier selection, last is the new tag itself and that row is simply
     * updated twice. Type 1 goes to the top adapter and anything else to the bottom adapter.
     */
    public final void addImpression(String tag, int type) {
        TagInfo last = currentImpression;
        TagInfo impression = new TagInfo();
        impression.isCustomize = false;
        impression.tag = tag;
        impression.type = type;
        impression.color = computeColor(tag);
        currentImpression = impression;
        if (last == null) last = impression;
        if (last.type == 1) {
            adapterA.updateItem(last);
        } else {
            adapterB.updateItem(last);
        }
        if (impression.type == 1) {
            adapterA.updateItem(impression);
        } else if (impression.type == 2) {
            adapterB.updateItem(impression);
        }
        actionButton.setEnabled(true);
    }

    // Picks a palette colour from the sum of the tag's character bytes
    public final int computeColor(String tag) {
        int index = 0;
        int length = TAG_COLORS.length;
        // Each character adds only its low 8 bits and the index is reduced every step. For "AB":
        // 65 % 8 = 1, then (1 + 66) % 8 = 3, which picks 0xffac33. An empty tag gives index 0.
        for (int i = 0; i < tag.length(); i++) {
            index += tag.charAt(i) & 0xFF;
            index %= length;
        }
        return TAG_COLORS[index];
    }
}
