/*
 * Shows a list of strings in a RecyclerView, each row a TextView drawn with one text colour and a
 * rounded, filled background. The adapter copies the list when built and passes both colours to
 * every new holder, which applies the styling once in its constructor; binding a recycled holder
 * only swaps in the trimmed text.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;

import app.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.TextViewHolder> {

    public List<String> items;
    public LayoutInflater inflater;
    public int textColor;
    public int backgroundColor;


    public StringListAdapter(Activity activity, List<String> items, int textColor, int backgroundColor) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        // Copies into a new ArrayList, so later edits to the caller's list do not change what this
        // adapter shows.
        this.items = new ArrayList<>(items);
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        TextViewHolder.bindItem(holder, items.get(position));
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_text, parent, false);
        // Colours go to the holder's constructor, so styling is paid once per created view rather
        // than on every bind.
        return new TextViewHolder(itemView, textColor, backgroundColor);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;


        public TextViewHolder(@NonNull View itemView, int textColor, int backgroundColor) {
            super(itemView);
            // The item_text layout's root must itself be a TextView, or this cast throws
            // ClassCastException.
            TextView textView = (TextView) itemView;
            this.textView = textView;
            textView.setTextColor(textColor);
            // The 16dp corner radius is converted to pixels for the current screen density.
            float radius = DeviceUtils.dp2px(BaseApp.context, 16f);
            GradientDrawable gd = new GradientDrawable();//创建drawable
            gd.setCornerRadius(radius);
            gd.setColor(backgroundColor);
            gd.setShape(GradientDrawable.RECTANGLE);
            textView.setBackground(gd);
        }


        public static void bindItem(TextViewHolder viewHolder, String text) {
            viewHolder.setItemText(text);
        }

        public final void setItemText(String text) {
            // Leading and trailing whitespace is dropped, so "  hello " shows as "hello".
            textView.setText(text.trim());
        }
    }
}
