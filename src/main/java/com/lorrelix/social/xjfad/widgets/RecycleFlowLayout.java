/*
 * Places children in rows that wrap at the available width, with lineSpacing between rows and
 * itemSpacing between items, optionally in one unwrapped row or mirrored for right-to-left.
 * Children come from a RecyclerView.Adapter: setAdapter registers a data observer whose callbacks
 * add, rebind or remove item views and keep viewHolders in step with the children. onMeasure and
 * onLayout walk the same wrapping rule, the first to size the view and the second to place each
 * child. The observer is unregistered on detach and registered again with a full rebuild on
 * attach.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MarginLayoutParamsCompat;

import java.util.ArrayList;
import java.util.List;

public class RecycleFlowLayout extends ViewGroup {
    public int lineSpacing;
    public int itemSpacing;
    public boolean singleLine;
    /**
     * Kept in the same order as the child views, so holder i owns child i.
     */
    public List<RecyclerView.ViewHolder> viewHolders;
    /**
     * When true, rows are mirrored even if the view's layout direction is left to right.
     */
    public boolean supportRtl;
    private RecyclerView.Adapter adapter;
    private RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Tracks whether dataObserver is registered, so setAdapter, attach and detach never register
     * it twice or unregister it when it is absent.
     */
    private boolean observerRegistered;


    public RecycleFlowLayout(@NonNull Context context) {
        this(context, null);
    }

    public RecycleFlowLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecycleFlowLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        singleLine = false;
        viewHolders = new ArrayList<>();
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) return;
        int childCount = getChildCount();
        boolean isRtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL || supportRtl;

        int startLeft = isRtl ? getPaddingRight() : getPaddingLeft();
        // In RTL the start padding is on the right, so a row starts after paddingRight and wraps
        // before the left padding.
        int width = r - l - (isRtl ? getPaddingLeft() : getPaddingRight());
        int startTop = getPaddingTop();
        int left = startLeft;
        int top = startTop;
        int right = 0;
        int bottom = startTop;
        int lineBottom = startTop;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int leftMargin = 0;
            int rightMargin = 0;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;
                leftMargin = MarginLayoutParamsCompat.getMarginStart(marginLayoutParams);
                rightMargin = MarginLayoutParamsCompat.getMarginEnd(marginLayoutParams);
            }
            if (!singleLine) {
                // Wraps when this child's right edge would pass width; with singleLine every child
                // stays on the first row.
                if (left + leftMargin + child.getMeasuredWidth() > width) {
                    left = startLeft;
                    // next line starts below the tallest child of the previous line
                    top = lineBottom + lineSpacing;
                    lineBottom = top;
                }
            }
            right = left + leftMargin + child.getMeasuredWidth();
            bottom = top + child.getMeasuredHeight();
            lineBottom = Math.max(lineBottom, bottom);
            // With r-l of 300, left 10, no margin and a 50 px child, the left-to-right slot 10..60
            // becomes 240..290.
            if (isRtl) {
                // Mirrors the left-to-right position across the full width.
                child.layout(r - l - right, top, r - l - left - leftMargin, bottom);
            } else {
                child.layout(left + leftMargin, top, right, bottom);
            }
            // The next child starts after both margins of this one plus itemSpacing.
            left = left + leftMargin + rightMargin + child.getMeasuredWidth() + itemSpacing;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no wrap limit, so all children fit on the first row.
        int maxWidth = Integer.MAX_VALUE;
        if (modeWidth == MeasureSpec.EXACTLY || modeWidth == MeasureSpec.AT_MOST) {
            maxWidth = sizeWidth;
        }
        int recordWidth = 0;
        int recordHeight = 0;
        int viewAddedWidth = 0;
        int viewAddedHeight = 0;
        int startLeft = getPaddingLeft();
        int width = maxWidth - getPaddingRight();
        int startTop = getPaddingTop();

        int left = startLeft;
        int top = startTop;
        int right = 0;
        int bottom = startTop;
        int lineBottom = startTop;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Children are measured here with the parent's specs, and onLayout reuses these
            // measured sizes.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int leftMargin = 0;
            int rightMargin = 0;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;
                leftMargin += marginLayoutParams.leftMargin;
                rightMargin += marginLayoutParams.rightMargin;
            }
            // With width 200, itemSpacing 10, lineSpacing 5 and three 80x30 children, the first
            // two sit at 0..80 and 90..170. The third would end at 260, so it wraps to top 35, and
            // the view measures 170 wide and 65 tall.
            if (left + leftMargin + child.getMeasuredWidth() > width && !isSingleLine()) {
                left = getPaddingLeft();
                // next line starts below the tallest child of the previous line
                top = lineBottom + lineSpacing;
                lineBottom = top;
            }
            right = left + leftMargin + child.getMeasuredWidth();
            bottom = top + child.getMeasuredHeight();
            lineBottom = Math.max(lineBottom, bottom);
            // Keeps the right edge of the widest row as the content width.
            if (right > viewAddedWidth) {
                viewAddedWidth = right;
            }
            left = left + leftMargin + rightMargin + child.getMeasuredWidth() + itemSpacing;
            if (i == childCount - 1) {
                viewAddedWidth += rightMargin;
            }
        }
        viewAddedWidth += getPaddingRight();
        // Height ignores heightMeasureSpec and is the content height: the bottom of the last row
        // plus bottom padding.
        viewAddedHeight = lineBottom + getPaddingBottom();
        recordWidth = viewAddedWidth;
        recordHeight = viewAddedHeight;
        // Only the width goes through resolveSize, with the spec's mode passed as the second
        // argument.
        setMeasuredDimension(resolveSize(sizeWidth, modeWidth, recordWidth), recordHeight);
    }

    /**
     * Takes a MeasureSpec mode rather than a full spec: EXACTLY 400 gives 400, AT_MOST 400 with
     * content 250 gives 250, and UNSPECIFIED gives the content size.
     */
    public static int resolveSize(int size, int measureSpec, int childMeasureSize) {
        int resultSize = 0;

        switch (measureSpec) {
            // The parent has determined an exact size for the child.
            case MeasureSpec.EXACTLY:
                resultSize = size;
                break;
            // The child can be as large as it wants up to the specified size.
            case MeasureSpec.AT_MOST:
                resultSize = Math.min(childMeasureSize, size);
                break;
            // The parent has not imposed any constraint on the child.
            default:
                resultSize = childMeasureSize;
        }

        return resultSize;
    }

    public void setSupportRtl(boolean supportRtl) {
        this.supportRtl = supportRtl;
    }

    public int getItemSpacing() {
        return itemSpacing;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Replaces any earlier adapter and moves the observer registration to the new one, then
     * notifies a data change to build the children; the observer reads the adapter passed here.
     */
    public void setAdapter(final RecyclerView.Adapter adapter) {
        if (this.adapter != null && observerRegistered) {
            this.adapter.unregisterAdapterDataObserver(dataObserver);
            observerRegistered = false;
        }
        this.adapter = adapter;
        dataObserver = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                // Full rebuild: all views are removed and holders are reused by position, creating
                // new ones past the old count or where the view type changed.
                removeAllViews();
                int count = adapter.getItemCount();
                int viewHolderCount = viewHolders.size();
                // Holders beyond the new item count are dropped before the loop.
                if (viewHolderCount > count) {
                    viewHolders = viewHolders.subList(0, count);
                }
                for (int i = 0; i < count; i++) {
                    RecyclerView.ViewHolder viewHolder;
                    if (i < viewHolders.size() && viewHolders.get(i).getItemViewType() == adapter.getItemViewType(i)) {
                        viewHolder = viewHolders.get(i);
                    } else {
                        viewHolder = adapter.createViewHolder(RecycleFlowLayout.this, adapter.getItemViewType(i));
                        if (i < viewHolders.size()) viewHolders.set(i, viewHolder);
                        else viewHolders.add(viewHolder);
                    }
                    addView(viewHolder.itemView);
                    adapter.bindViewHolder(viewHolder, i);
                }
            }

            @Override
            public void onItemRangeChanged(int position, int count) {
                int viewHolderCount = viewHolders.size();
                // Ranges outside the current holders are ignored; holders in range are rebound in
                // place without creating views.
                if (position < 0 || count <= 0 || position + count > viewHolderCount) return;
                for (int i = position; i < position + count; i++) {
                    adapter.bindViewHolder(viewHolders.get(i), i);
                }
            }

            @Override
            public void onItemRangeChanged(int position, int count, @Nullable Object payload) {
                onItemRangeChanged(position, count);
            }

            @Override
            public void onItemRangeInserted(int position, int count) {
                int viewHolderCount = viewHolders.size();
                // Each new holder goes into the child list and viewHolders at the same index,
                // shifting later entries up by one for each item.
                if (position < 0 || count <= 0 || position > viewHolderCount) return;
                for (int i = position; i < position + count; i++) {
                    if (i > getChildCount()) continue;
                    RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(RecycleFlowLayout.this, adapter.getItemViewType(i));
                    addView(viewHolder.itemView, i);
                    viewHolders.add(i, viewHolder);
                    adapter.bindViewHolder(viewHolder, i);
                }
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves are not supported, so an adapter that notifies a move throws here.
                throw new IllegalStateException("can't use onItemRangeMoved");
            }

            @Override
            public void onItemRangeRemoved(int position, int itemCount) {
                int viewHolderCount = viewHolders.size();
                // Removals outside the current holders are ignored.
                if (position < 0 || itemCount <= 0 || position + itemCount > viewHolderCount) return;
                for (int i = position; i < position + itemCount; i++) {
                    // later holders shift down after each removal
                    RecyclerView.ViewHolder viewHolder = viewHolders.remove(position);
                    if (viewHolder != null) removeView(viewHolder.itemView);
                }
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
        observerRegistered = true;
        // The notice reaches every registered observer, this one included, and its onChanged
        // builds the children.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer was dropped on detach, so changes made while detached were missed;
        // onChanged rebuilds everything from the adapter.
        if (adapter != null && !observerRegistered) {
            adapter.registerAdapterDataObserver(dataObserver);
            observerRegistered = true;
            dataObserver.onChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering stops the adapter from calling into this view while it is detached.
        if (adapter != null && observerRegistered) {
            adapter.unregisterAdapterDataObserver(dataObserver);
            observerRegistered = false;
        }
    }

}
