/*
 * Dialog showing a title, a list of string-resource rows, a close button and up to two optional
 * action buttons, all configured through its Builder. The constructor reads each builder setting
 * once while building the views. The adapter, though, holds the builder's own items list rather
 * than a copy. Rows are not clickable; only the close and action buttons take listeners.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.ui.lifecycle.LifecycleDialog;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends LifecycleDialog {

    public ListDialog(@NonNull Context context, Builder builder) {
        super(context);
        // Requested before setContentView, while the window still accepts features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        // Both flags default to true in the Builder.
        setCancelable(Builder.isCancelable(builder));
        setCanceledOnTouchOutside(Builder.isCancelOnTouchOutside(builder));

        setContentView(2131558490);

        // A custom close listener replaces the default entirely, so it has to dismiss the dialog
        // itself if that is wanted; without one, the button just dismisses.
        findViewById(R.id.btn_choose).setOnClickListener(Builder.getCloseListener(builder) != null ? Builder.getCloseListener(builder) : this::onCloseClick);
        ((TextView) findViewById(R.id.title)).setText(Builder.getTitleRes(builder));

        TextView ok = findViewById(R.id.btn_ok);
        TextView cancel = findViewById(R.id.btn_cancel);

        // A label id of 0 means the button is neither given text nor made visible, so it keeps the
        // layout's own visibility.
        if (Builder.getFirstButtonTextRes(builder) != 0) {
            ok.setText(Builder.getFirstButtonTextRes(builder));
            ok.setVisibility(View.VISIBLE);
        }

        if (Builder.getSecondButtonTextRes(builder) != 0) {
            cancel.setText(Builder.getSecondButtonTextRes(builder));
            cancel.setVisibility(View.VISIBLE);
        }

        // Action listeners are attached as given and receive only the View, so closing the dialog
        // is up to them.
        if (Builder.getFirstListener(builder) != null) {
            ok.setOnClickListener(Builder.getFirstListener(builder));
        }

        if (Builder.getSecondListener(builder) != null) {
            cancel.setOnClickListener(Builder.getSecondListener(builder));
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view_city);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // getItems returns the raw List, so the adapter receives the builder's list of resource
        // ids itself.
        ListAdapter adapter = new ListAdapter(context, Builder.getItems(builder));
        recyclerView.setAdapter(adapter);
    }

    @SensorsDataInstrumented
    private void onCloseClick(View view) {
        dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ListViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
        }

        /**
         * Static entry point used by the adapter; it only forwards to setItemText.
         */
        public static void bindItem(ListViewHolder holder, Integer title) {
            holder.setItemText(title);
        }

        public final void setItemText(Integer title) {
            // The Integer unboxes to int, so setText(int) treats it as a string resource id; a
            // null item would throw while unboxing.
            titleView.setText(title);
        }
    }

    public static class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        public List<Integer> items;
        public LayoutInflater inflater;

        public ListAdapter(Context context, List<Integer> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @NonNull
        @Override
        public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same item layout, so the adapter needs no view types.
            View itemView = inflater.inflate(2131558533, parent, false);
            return new ListViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
            ListViewHolder.bindItem(holder, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Only titleRes is required; button labels of 0 mean hidden buttons, listeners default to
     * null, and items are added one at a time in display order.
     */
    public static class Builder {
        public int titleRes;
        public int firstButtonTextRes;
        public int secondButtonTextRes;
        public View.OnClickListener firstListener;
        public View.OnClickListener secondListener;
        public boolean cancelable;
        public boolean cancelOnTouchOutside;
        public View.OnClickListener closeListener;
        public List<Integer> items;

        public static boolean isCancelable(Builder builder) {
            return builder.cancelable;
        }

        public static boolean isCancelOnTouchOutside(Builder builder) {
            return builder.cancelOnTouchOutside;
        }

        public static View.OnClickListener getCloseListener(Builder builder) {
            return builder.closeListener;
        }

        public static int getTitleRes(Builder builder) {
            return builder.titleRes;
        }

        public static int getFirstButtonTextRes(Builder builder) {
            return builder.firstButtonTextRes;
        }

        public static int getSecondButtonTextRes(Builder builder) {
            return builder.secondButtonTextRes;
        }

        public static View.OnClickListener getFirstListener(Builder builder) {
            return builder.firstListener;
        }

        public static View.OnClickListener getSecondListener(Builder builder) {
            return builder.secondListener;
        }

        public static List getItems(Builder builder) {
            return builder.items;
        }

        public Builder(int titleRes) {
            this.titleRes = titleRes;
            cancelable = true;
            cancelOnTouchOutside = true;
            // Starts cancelable in both ways and with an empty list, so a dialog with no addItem
            // calls shows an empty list.
            items = new ArrayList<>();
        }

        public Builder addItem(int item) {
            items.add(item);
            return this;
        }

        /**
         * The activity becomes the dialog's context; the builder holds no context, so all texts
         * are stored as resource ids and resolved by the dialog's views.
         */
        public Dialog create(Activity activity) {
            return new ListDialog(activity, this);
        }
    }
}
