/*
 * Hosts the emoji panel as a pager with a single page. That page's EmojiTabHolder loads emoji
 * categories from RecentEmojiManager and then shows them in an inner EmojiPagerAdapter with tabs.
 * The holder switches one title view between loading text, an error text that retries on tap, and
 * the loaded tabs and pager, and uses its loading flag to drop repeat loads. Every selection goes
 * through a wrapper listener that records the emoji as recent when the caller's listener returns
 * true.
 */
package app.emoji.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.vanniktech.emoji.emoji.Emoji;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;

import app.ui.lifecycle.WeakBiConsumer;
import app.account.RecentEmojiManager;
import com.vanniktech.emoji.emoji.EmojiCategory;

import java.util.List;

public class EmojiPanelAdapter extends PagerAdapter implements SmartTabLayout.TabProvider, ViewPager.OnPageChangeListener {
    public BaseActivity activity;
    /**
     * Tab icons are cached per position so onPageSelected updates the same views the tab layout
     * shows; the array is sized to match tabIcons.
     */
    public ImageView[] iconViews = new ImageView[2];
    public LayoutInflater inflater;
    public EmojiSelectListener listener;
    public static final int[] tabIcons = {2131230940, 2131230947};

    public static class EmojiTabHolder implements View.OnClickListener {
        public BaseActivity activity;
        public EmojiPagerAdapter adapter;
        /**
         * True from showLoading until showError or showEmojis; while it is set, loadEmojis does
         * nothing, so repeated taps don't start parallel loads.
         */
        public boolean loading;
        public final SmartTabLayout tabLayout;
        public final TextView title;
        public final ViewPager viewPager;

        public EmojiTabHolder(BaseActivity activity2, View root, EmojiSelectListener listener) {
            this.activity = activity2;
            title = root.findViewById(R.id.title);
            viewPager = root.findViewById(R.id.view_pager);
            tabLayout = root.findViewById(R.id.page_indicator);
            viewPager.setAdapter(adapter = new EmojiPagerAdapter(activity2, listener));
            // The title doubles as status text and retry button: tapping it calls loadEmojis.
            title.setOnClickListener(this);
        }

        /**
         * Static entry point that simply runs loadEmojis on the given holder.
         */
        public static void startLoad(EmojiTabHolder emojiTabHolder) {
            emojiTabHolder.loadEmojis();
        }

        private void onEmojisLoaded(Integer errCode, List emojis) {
            // Results that arrive after the activity is no longer alive are dropped, so no views
            // are touched.
            if (activity.isAlive()) {
                // A nonzero code, a null list or an empty list all count as failure.
                if (errCode.intValue() != 0 || emojis == null || emojis.size() <= 0) {
                    showError();
                } else {
                    showEmojis(emojis);
                }
            }
        }

        public final void loadEmojis() {
            if (!loading) {
                showLoading();
                // The lambda passes through activity.add before reaching loadCategories, and
                // results come back into onEmojisLoaded.
                RecentEmojiManager.getInstance(BaseApp.sApp).loadCategories(activity.add(
                        (WeakBiConsumer<Integer, List<EmojiCategory>>) (errCode, emojis) -> onEmojisLoaded(errCode, emojis)));
            }
        }

        public final void showLoading() {
            loading = true;
            title.setText(2131886473);
            title.setVisibility(0);
            tabLayout.setVisibility(8);
            viewPager.setVisibility(8);
        }

        public final void showError() {
            loading = false;
            title.setText(2131886469);
            title.setVisibility(0);
            tabLayout.setVisibility(8);
            viewPager.setVisibility(8);
        }

        public final void showEmojis(List<EmojiCategory> emojis) {
            loading = false;
            title.setVisibility(8);
            tabLayout.setVisibility(0);
            viewPager.setVisibility(0);
            adapter.setItems(emojis);
            tabLayout.setCustomTabView(adapter);
            tabLayout.setViewPager(viewPager);
            // open the last category, or the one before it when the last is empty
            int position = adapter.getCount() - 1;
            EmojiCategory cat = adapter.getItem(position);
            if (cat == null || cat.getEmojis().length <= 0) {
                position--;
            }
            viewPager.setCurrentItem(position);
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            loadEmojis();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    public EmojiPanelAdapter(BaseActivity activity2, EmojiSelectListener listener2) {
        activity = activity2;
        // remembers each accepted emoji as a recent one
        listener = new EmojiSelectListener() {
            @Override
            public boolean onEmojiSelected(Emoji emoji) {
                // The emoji is added to recents only when the caller's listener accepts it by
                // returning true, and that result is passed back.
                if (listener2.onEmojiSelected(emoji)) {
                    RecentEmojiManager.getInstance(BaseApp.sApp).addRecent(emoji);
                    return true;
                }
                return false;
            }
        };
        inflater = LayoutInflater.from(activity2);
    }

    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        // Each tab icon is inflated once and reused on later calls for the same position.
        if (iconViews[position] == null) {
            ImageView icon = (ImageView) inflater.inflate(2131558562, container, false);
            icon.setImageResource(tabIcons[position]);
            iconViews[position] = icon;
        }
        return iconViews[position];
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A single page: only position 0 builds content.
        return 1;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View root = null;
        if (position == 0) {
            root = inflater.inflate(2131558502, container, false);
            // Loading starts as soon as the page is instantiated.
            EmojiTabHolder.startLoad(new EmojiTabHolder(activity, root, listener));
        }
        container.addView(root);
        return root;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int i = 0;
        while (true) {
            ImageView[] imageViewArr = iconViews;
            if (i < imageViewArr.length) {
                if (imageViewArr[i] != null) {
                    // Marks only the icon at the selected position as selected and clears the
                    // rest, skipping icons not created yet.
                    imageViewArr[i].setSelected(i == position);
                }
                i++;
            } else {
                return;
            }
        }
    }
}
