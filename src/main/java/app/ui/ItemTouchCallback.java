/*
 * Configures ItemTouchHelper for a RecyclerView with long-press drag and swipe both enabled.
 * Directions come from the constructor or from defaults that depend on the layout, and results go
 * to an IndexListener as adapter positions. Holders implementing ConfirmListener get onCancel when
 * a gesture starts and onConfirm when it ends. During a swipe, the row fades as it moves sideways.
 */
package app.ui;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import org.jetbrains.annotations.NotNull;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * A value of -1 for dragFlags or swipeFlags means use the layout-dependent default chosen in
     * getMovementFlags().
     */
    public final IndexListener callback;
    public final int dragFlags;
    public final int swipeFlags;

    public ItemTouchCallback(IndexListener callback, int dragFlags, int swipeFlags) {
        this.callback = callback;
        this.dragFlags = dragFlags;
        this.swipeFlags = swipeFlags;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * Any non-idle state, drag or swipe, triggers onCancel; the matching onConfirm comes from
     * clearView when the gesture ends.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 为空闲状态
        if (actionState != 0
                && viewHolder instanceof ConfirmListener) {
            ((ConfirmListener) viewHolder).onCancel();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NotNull RecyclerView recyclerView, @NotNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores the alpha that onChildDraw() faded during a swipe, since the view may be recycled.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ConfirmListener) {
            ((ConfirmListener) viewHolder).onConfirm();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, @NotNull RecyclerView.ViewHolder viewHolder) {
        int defDrag;
        int defSwipe;
        // Grids get drag in all four directions (UP, DOWN, LEFT and RIGHT add up to 15) and no
        // swipe. Other layouts get vertical drag (UP and DOWN, 3) and START or END swipe (48).
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // 网格布局：四个方向拖动，不可侧滑
            defDrag = 15;
            defSwipe = 0;
        } else {
            // 列表布局：上下拖动，左右侧滑
            defDrag = 3;
            defSwipe = 48;
        }
        // Each flag set falls back on its own, so a caller can fix drag and leave swipe to the
        // default.
        int drag = dragFlags != -1 ? dragFlags : defDrag;
        int swipe = swipeFlags != -1 ? swipeFlags : defSwipe;
        return ItemTouchHelper.Callback.makeMovementFlags(drag, swipe);
    }

    /**
     * Returning false for a different view type refuses that target. Otherwise both positions go
     * to onIndexScrolled, and true tells ItemTouchHelper that the item now sits at the target
     * position.
     */
    @Override
    public boolean onMove(@NotNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // 不能移动不同类型的 viewHolder
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        callback.onIndexScrolled(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored; only the adapter position is reported.
        callback.onIndexSelected(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(@NotNull Canvas c, @NotNull RecyclerView recyclerView, @NotNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 为侧滑状态
        if (actionState == 1) {
            // Alpha falls linearly with horizontal distance in either direction: half the width
            // gives 0.5 and a full width gives 0. The translation is applied here instead of by
            // super.
            final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
