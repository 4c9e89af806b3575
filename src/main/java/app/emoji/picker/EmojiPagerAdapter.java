/*
 * Builds one pager page per emoji category and gives SmartTabLayout an icon tab for each page.
 * Each page is a grid RecyclerView backed by EmojiAdapter. Categories are replaced through
 * setItems, and instantiateItem creates each page with a column count taken from
 * RecentEmojiManager.
 */
package app.emoji.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.widgets.RTLGridLayoutManager;

import com.bumptech.glide.Glide;
import com.vanniktech.emoji.emoji.EmojiCategory;
import app.account.RecentEmojiManager;

import java.util.ArrayList;
import java.util.List;

public class EmojiPagerAdapter extends PagerAdapter implements SmartTabLayout.TabProvider {
    public final BaseActivity activity;
    public final List<EmojiCategory> categories = new ArrayList<>();
    public final LayoutInflater inflater;
    public final EmojiSelectListener listener;

    public EmojiPagerAdapter(BaseActivity activity2, EmojiSelectListener listener2) {
        activity = activity2;
        listener = listener2;
        inflater = LayoutInflater.from(activity2);
    }

    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        ImageView icon = (ImageView) inflater.inflate(2131558526, container, false);
        int type = categories.get(position).getIcon();
        // Glide loads the category's icon int into the inflated tab view, with the request bound
        // to the activity's lifecycle.
        Glide.with(activity).load(type).into(icon);
        return icon;
    }

    public EmojiCategory getItem(int position) {
        // Out-of-range positions return null instead of throwing, which lets callers probe the
        // last index even on an empty list.
        if (position < 0 || position >= categories.size()) {
            return null;
        }
        return categories.get(position);
    }

    public void setItems(List<EmojiCategory> pages) {
        // Null or empty input is ignored, so the previous categories remain.
        if (pages != null && pages.size() > 0) {
            categories.clear();
            categories.addAll(pages);
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page object is the inflated layout itself, so it can be removed directly;
        // isViewFromObject relies on the same identity.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The PagerAdapter default reports POSITION_UNCHANGED, so notifyDataSetChanged does not
        // rebuild pages that already exist.
        return super.getItemPosition(object);
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        // Tabs come from createTabView as icons, so no text title is provided.
        return null;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View layout = LayoutInflater.from(container.getContext()).inflate(2131558501, container, false);
        RecyclerView list = layout.findViewById(R.id.recycler);
        TextView emptyView = layout.findViewById(R.id.empty_view);
        // The grid's column count is the x field of what updateColumns returns for this activity.
        list.setLayoutManager(new RTLGridLayoutManager(activity, RecentEmojiManager.getInstance(BaseApp.sApp).updateColumns(activity).x));
        EmojiCategory category = categories.get(position);
        // Each page gets its own EmojiAdapter, so categories don't share item lists.
        EmojiAdapter adapter = new EmojiAdapter(activity, emptyView, category, listener);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        container.addView(layout);
        return layout;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
