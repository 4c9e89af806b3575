/*
 * Raw RecyclerView adapter whose subclasses must report a header count.
 */
package app.recycler.base;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter {
    public abstract int getHeaderCount();


}
