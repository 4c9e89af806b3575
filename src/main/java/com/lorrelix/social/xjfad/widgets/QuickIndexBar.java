/*
 * Lays out one equal-weight cell per label along the bar's orientation and turns a touch or drag
 * anywhere on the bar into a selected index. setCustomItemViewProvider must come before setLabels.
 * setLabels builds the item views, custom or the default TextView, wraps each in a centring frame
 * and resets the selection to 0. Touches are always intercepted and mapped by position to an
 * index, and setCurrentSelectedIndex moves the selected state between item views, optionally
 * reporting both changes to the ItemStateChangeListener.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class QuickIndexBar extends LinearLayout {

    public List<String> labels;

    /**
     * Item views in label order, at the same index as labels; each sits inside its own
     * WrapItemView child of the bar.
     */
    public List<View> itemViews;
    public int currentSelectedIndex;
    public ItemStateChangeListener itemStateChangeListener;
    public CustomItemViewProvider customItemViewProvider;

    public QuickIndexBar(Context context) {
        this(context, null);
    }

    public QuickIndexBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickIndexBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Taking every event keeps touches away from the item views, so selection behaves the same
     * over any cell.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("quick_index", "e:" + event.toString());
        // Only DOWN and MOVE select; UP and CANCEL leave the last selection in place, and
        // returning true keeps the gesture coming here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                selectByTouch(event);
                break;
        }
        return true;
    }

    public void setCurrentSelectedIndex(int currentSelectedIndex) {
        setCurrentSelectedIndex(currentSelectedIndex, true);
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
        // Items are built only for a non-empty list; they replace the earlier ones.
        if (labels != null && labels.size() > 0) createItems2();
    }

    public final void selectByTouch(MotionEvent event) {
        float ratio = 0;
        switch (getOrientation()) {
            case HORIZONTAL:
                // Float.MIN_VALUE keeps the divisor above zero when the bar has no size yet.
                ratio = event.getX() / (getWidth() + Float.MIN_VALUE);
                break;
            case VERTICAL:
                ratio = event.getY() / (getHeight() + Float.MIN_VALUE);
                break;
        }
        // On a 500 px tall vertical bar with 10 labels, y 260 gives ratio 0.52 and index 5. The
        // cast truncates toward zero, so a touch just before the start edge with ratio -0.05 still
        // gives index 0, while index 10 or more is skipped.
        int index = (int) (ratio * labels.size());
        if (index < 0 || index >= labels.size()) return;
        setCurrentSelectedIndex(index);
    }

    /**
     * Passing false changes the selected state without calling the listener. Labels must be set
     * first, because itemViews is only filled then, and an index past the items throws from
     * List.get.
     */
    public void setCurrentSelectedIndex(int currentSelectedIndex, boolean notifyListener) {
        if (labels == null || labels.size() <= 0) return;
        if (currentSelectedIndex == 0 || this.currentSelectedIndex != currentSelectedIndex) {
            // The old item is unselected and reported before the new one, so a listener sees
            // UNSELECTED and then SELECTED.
            View old = itemViews.get(this.currentSelectedIndex);
            old.setSelected(false);
            if (itemStateChangeListener != null && notifyListener) {
                itemStateChangeListener.onStateChanged(old, this.currentSelectedIndex, ItemStateChangeListener.STATE_UNSELECTED);
            }
            View current = itemViews.get(currentSelectedIndex);
            current.setSelected(true);
            this.currentSelectedIndex = currentSelectedIndex;
            if (itemStateChangeListener != null && notifyListener)
                itemStateChangeListener.onStateChanged(current, currentSelectedIndex, ItemStateChangeListener.STATE_SELECTED);
        }
    }

    /**
     * Throws once labels are set, because the provider is only read while setLabels builds the
     * items.
     */
    public void setCustomItemViewProvider(CustomItemViewProvider customItemViewProvider) {
        if (labels != null && labels.size() > 0)
            throw new IllegalArgumentException("invoke this method should before createItems(List<String> labels)");
        this.customItemViewProvider = customItemViewProvider;
    }

    public void setItemStateChangeListener(ItemStateChangeListener itemStateChangeListener) {
        this.itemStateChangeListener = itemStateChangeListener;
    }

    /**
     * A provider that returns null falls back to the default TextView for that label only.
     */
    public View createItemView(LayoutInflater inflater, ViewGroup parent, int location) {
        if (labels == null || labels.size() <= 0)
            throw new IllegalArgumentException("labels should not empty");
        View itemView;
        String label = labels.get(location);
        itemView = (customItemViewProvider != null ?
                customItemViewProvider.createView(inflater, parent, label, location) : null);
        if (itemView == null) {
            // default index item layout
            TextView itemTv = (TextView) inflater.inflate(2131558561, parent, false);
            itemTv.setText(label);
            itemView = itemTv;
        }
        return itemView;
    }

    public final void createItems2() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        removeAllViews();
        // The index returns to 0, but no item view is marked selected here; a later
        // setCurrentSelectedIndex does that.
        currentSelectedIndex = 0;
        itemViews = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            View itemView = createItemView(inflater, this, i);
            itemViews.add(itemView);
            WrapItemView wrapItemView = new WrapItemView(getContext(), itemView);
            LayoutParams itemParams = null;
            switch (getOrientation()) {
                case HORIZONTAL:
                    itemParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                    break;
                case VERTICAL:
                    itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                    break;
            }
            // Weight 1 with a zero size on the main axis splits the space evenly, so 26 labels
            // sharing 520 px get 20 px each.
            itemParams.weight = 1;
            addView(wrapItemView, itemParams);
        }
    }

    public class WrapItemView extends FrameLayout {

        public WrapItemView(@NonNull Context context, View wrapperView) {
            super(context);
            // The item view must carry layout params, as inflate with a parent gives it; its width
            // and height are reused inside the centring frame.
            ViewGroup.LayoutParams params = wrapperView.getLayoutParams();
            LayoutParams flp = new LayoutParams(params.width, params.height);
            flp.gravity = Gravity.CENTER;
            addView(wrapperView, flp);
        }
    }

    public interface ItemStateChangeListener {

        int STATE_SELECTED = 0;
        int STATE_UNSELECTED = 1;

        void onStateChanged(View itemView, int index, int state);
    }

    public interface CustomItemViewProvider {
        View createView(LayoutInflater inflater, ViewGroup parent, String label, int location);
    }
}
