/*
 * Feeds one emoji category into a grid, flattening each emoji and its variants into a single list
 * of items. Recent-emoji categories are observed through LiveData tied to the activity, so the
 * grid refreshes as recents change and an empty-state text appears while there are none. Other
 * categories are loaded once and hide that text.
 */
package app.emoji.picker;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.emoji.Emoji;
import com.lorrelix.social.xjfad.base.BaseActivity;

import com.vanniktech.emoji.emoji.EmojiCategory;
import app.account.RecentEmojiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {
    public final EmojiCategory dataSource;
    public final TextView emptyView;
    public final List<Emoji> emojis = new ArrayList<>();
    public final LayoutInflater inflater;
    public final EmojiSelectListener listener;

    public EmojiAdapter(BaseActivity activity, TextView textView, EmojiCategory dataSource2, EmojiSelectListener listener2) {
        emptyView = textView;
        dataSource = dataSource2;
        listener = listener2;
        inflater = LayoutInflater.from(activity);
        // Starts empty, so the empty text shows until the LiveData delivers a list.
        if (dataSource2 instanceof RecentEmojiManager.RecentEmojiCategory) {
            setEmojis(null);
            ((RecentEmojiManager.RecentEmojiCategory) dataSource2).getEmojisLiveData().observe(activity, list -> setEmojis(list));
            return;
        }
        setEmojis(Arrays.asList(dataSource2.getEmojis()));
        textView.setVisibility(8);
    }

    public final void setEmojis(List<Emoji> emojis2) {
        // Null or empty input leaves the current items in place. Otherwise the list is rebuilt
        // with each emoji followed by its variants, so one emoji with two variants yields three
        // items.
        if (emojis2 != null && emojis2.size() > 0) {
            emojis.clear();
            for (Emoji emoji : emojis2) {
                emojis.add(emoji);
                List<Emoji> variants = emoji.getVariants();
                if (variants.size() > 0) {
                    emojis.addAll(variants);
                }
            }
            notifyDataSetChanged();
        }
        if (dataSource instanceof RecentEmojiManager.RecentEmojiCategory) {
            // Only recent categories manage the empty view: GONE when items exist, VISIBLE
            // otherwise.
            emptyView.setVisibility(emojis.size() > 0 ? 8 : 0);
            emptyView.setText(2131886230);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiViewHolder emojiViewHolder, int position) {
        emojiViewHolder.bind(emojis.get(position));
    }

    @Override
    @NonNull
    public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new EmojiViewHolder(inflater.inflate(2131558525, viewGroup, false), listener);
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }
}
