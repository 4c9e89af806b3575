package app.ui;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d.u.a.k;

import org.jetbrains.annotations.NotNull;

public class ItemTouchCallback extends k.f_2 {

    /**
     * A value of -1 for dragFlags or swipeFlags means use the layout-dependent default chosen in
     * k().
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
    public boolean q() {
        return true;
    }

    @Override
    public boolean r() {
        return true;
    }

    @Override
    public void A(RecyclerView.z viewHolder, int actionState) {
        // 0 为空闲状态
        if (actionState != 0
                && viewHolder instanceof ConfirmListener) {
            ((ConfirmListener) viewHolder).onCancel();
        }
        // Pending confirmation is cancelled whenever a drag or swipe starts, before the base
        // handling runs.
        super.A(viewHolder, actionState);
    }

    @Override
    public void c(@NotNull RecyclerView recyclerView, @NotNull RecyclerView.z viewHolder) {
        super.c(recyclerView, viewHolder);
        // Restores the alpha that u() faded during a swipe, since the view may be recycled.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ConfirmListener) {
            ((ConfirmListener) viewHolder).onConfirm();
        }
    }

    @Override
    public int k(RecyclerView recyclerView, @NotNull RecyclerView.z viewHolder) {
        int defDrag;
        int defSwipe;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // 网格布局：四个方向拖动，不可侧滑
            defDrag = 15;
            defSwipe = 0;
        } else {
            // 列表布局：上下拖动，左右侧滑
            defDrag = 3;
            defSwipe = 48;
        }
        int drag = dragFlags != -1 ? dragFlags : defDrag;
        int swipe = swipeFlags != -1 ? swipeFlags : defSwipe;
        return k.f_2.t(drag, swipe);
    }

    @Override
    public boolean y(@NotNull RecyclerView recyclerView, RecyclerView.z viewHolder, RecyclerView.z target) {
        // 不能移动不同类型的 viewHolder
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Positions are reported as adapter positions. The listener is expected to keep the data
        // in the same order as the view.
        callback.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void B(RecyclerView.z viewHolder, int direction) {
        callback.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void u(@NotNull Canvas c, @NotNull RecyclerView recyclerView, @NotNull RecyclerView.z viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 为侧滑状态
        if (actionState == 1) {
            // Fades the row in step with horizontal travel. For example, with a 400 px row and dX
            // of -200, alpha is 0.5; at full width, alpha reaches 0.
            final float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
