/*
 * Loads a list of guide images with optional captions and shows them as swipeable pages with a row
 * of dot indicators. loadGuides sends the request, and onGuidesLoaded either builds a
 * GuidePagerAdapter plus one dot per page, or shows the retry view that calls loadGuides again. A
 * page-change listener keeps exactly the dot at the current position selected.
 */
package com.lorrelix.social.xjfad.ui.personal;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrelix.social.xjfad.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.bumptech.glide.Glide;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakBiConsumer;
import app.listener.PageChangeListenerAdapter;
import app.net.model.ImageRemark;
import app.device.DeviceUtils;

import java.util.List;

public class PhotoGuideActivity extends BaseActivity {

    public ViewPager pager;
    public TextView retryView;
    public LinearLayout indicatorLayout;

    @Override
    public void onInit(Bundle savedInstanceState) {
        StatusBarUtils.setTransparent(this, true);
        StatusBarUtils.setLightMode(this, true);
        setContentView(R.layout.activity_photo_guide);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        pager = findViewById(R.id.pager);
        retryView = findViewById(R.id.retry);
        retryView.setText(R.string.label_retry);
        retryView.setOnClickListener(this::onRetryClick);
        indicatorLayout = findViewById(R.id.indicators);
        loadGuides();
        // Selects only the dot whose index equals the new page, so the dots always follow the
        // pager.
        pager.addOnPageChangeListener(new PageChangeListenerAdapter() {
            @Override
            public void onPageSelected(int pos) {
                int count = indicatorLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    indicatorLayout.getChildAt(i).setSelected(i == pos);
                }
            }
        });
    }

    public final void loadGuides() {
        ApiRequests.UserApi.fetchUserList(add((WeakBiConsumer<Integer, List<ImageRemark>>) this::onGuidesLoaded));
    }

    @SensorsDataInstrumented
    private void onBackClick(View view) {
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onRetryClick(View view) {
        loadGuides();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Ignored once the activity is no longer alive. Success needs code 0 and a non-empty list;
     * anything else shows the retry view. Each success installs a new adapter and rebuilds the
     * dots to match its size.
     */
    private void onGuidesLoaded(Integer integer, List<ImageRemark> imageRemarks) {
        if (isAlive()) {
            if (integer == 0 && imageRemarks != null && imageRemarks.size() > 0) {
                retryView.setVisibility(View.GONE);
                GuidePagerAdapter adapter = new GuidePagerAdapter(this, imageRemarks);
                pager.setAdapter(adapter);
                createIndicators(imageRemarks.size());
            } else {
                retryView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Old dots are removed first so a reload never adds extra ones. The first dot starts selected
     * to match page 0, and each dot is 6dp square with 4dp margins on both sides.
     */
    public final void createIndicators(int size) {
        indicatorLayout.removeAllViews();
        for (int i = 0; i < size; i++) {
            View view = new View(this);
            view.setBackgroundResource(R.drawable.bg_photo_guide_indicator);
            if (i == 0) {
                view.setSelected(true);
            }
            int width = DeviceUtils.dp2px(this, 6f);
            int offset = DeviceUtils.dp2px(this, 4f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            params.rightMargin = offset;
            params.leftMargin = offset;
            indicatorLayout.addView(view, params);
        }
    }

    /**
     * Builds each page from the shared list, which is read but not copied, so the list must not
     * change while the pager shows it.
     */
    public static class GuidePagerAdapter extends PagerAdapter {
        public List<ImageRemark> guides;
        public LayoutInflater inflater;

        public GuidePagerAdapter(Activity activity, List<ImageRemark> data) {
            guides = data;
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return guides != null ? guides.size() : 0;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is inflated without attaching and added to the container by hand below, as
            // PagerAdapter expects.
            View view = inflater.inflate(R.layout.itemview_photo_guide, container, false);
            ImageRemark remark = guides.get(position);
            ImageView imageView = view.findViewById(R.id.image);
            TextView titleView = view.findViewById(R.id.title);
            Glide.with(view).load(remark.image).into(imageView);
            // A page with no caption text hides the title so only the image shows.
            if (TextUtils.isEmpty(remark.remark)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(remark.remark);
            }
            container.addView(view);
            // The view itself is the page key, which is why isViewFromObject compares by identity
            // and destroyItem removes the key as a view.
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }
}
