/*
 * Opens a white screen with a light status bar that hosts one like-list fragment. The fragment
 * gets the like count carried in the launch intent under "likeme_count", and start builds that
 * intent from the calling activity.
 */
package com.lorrelix.social.xjfad.ui.square;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.ui.real.LikemeFragment;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import androidx.fragment.app.FragmentTransaction;

public class LikeMeActivity extends BaseActivity {

    public static void start(Activity activity, int likeCount) {
        Intent intent = new Intent(activity, LikeMeActivity.class);
        intent.putExtra("likeme_count", likeCount);
        activity.startActivity(intent);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        StatusBarUtils.setTranslucent(this, true);
        StatusBarUtils.setLightMode(this, true);
        StatusBarUtils.setColor(this, Color.WHITE);
        setContentView(2131558443);

        Intent intent = getIntent();
        // A missing extra yields 0, so the fragment is still created with a count of zero.
        int likeCount = intent.getIntExtra("likeme_count", 0);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one instead of replacing it with a fresh instance.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(2131361968, LikemeFragment.newInstance(likeCount));
            ft.commit();
        }
    }
}
