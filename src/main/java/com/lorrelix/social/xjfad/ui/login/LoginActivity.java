/*
 * Presents the entry login screen: an auto-scrolling three-page banner with matching indicator
 * dots, a WeChat login button, a link to password login and a formatted user agreement text.
 * WeChat login runs in two steps, first the WXTools authorization and then
 * AccountManager.loginByWechat with the returned code and state. A loading dialog stays up from
 * the first step until the second reports. Password login runs in PasswordLoginActivity under
 * request code 101, and its RESULT_OK closes this screen too; both login paths set RESULT_OK
 * before finishing.
 */
package com.lorrelix.social.xjfad.ui.login;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.utils.AutoSize;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.wxapi.WXTools;

import app.account.AccountManager;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.listener.PageChangeListenerAdapter;
import app.ui.LoadingDialog;
import app.ui.PermissionUtils;
import app.ui.lifecycle.WeakBiConsumer;
import app.ui.lifecycle.WeakTriConsumer;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public ViewPager bannerPager;

    /**
     * Screen sizing adapts along the height, with 640 given as the design width below.
     */
    @Override
    public AutoSize.AdapterSide getAutoSizeSide() {
        return AutoSize.AdapterSide.HEIGHT;
    }

    @Override
    public float getAutoSizeDesignWidth() {
        return 640;
    }

    @Override
    public void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        StatusBarUtils.setFitsSystemWindows(this, false);
        StatusBarUtils.setTransparentStatusBar(this);
        StatusBarUtils.setLightStatusBar(this, true);
        bannerPager = (ViewPager) findViewById(R.id.banner_pager);
        // Banner images and indicator dots are paired by index, so both lists must keep the same
        // length; the auto-scroll wraps by the dot count.
        List<Integer> banners = new ArrayList<>();
        banners.add(R.drawable.login_banner_1);
        banners.add(R.drawable.login_banner_2);
        banners.add(R.drawable.login_banner_3);
        List<View> indicators = new ArrayList<>();
        indicators.add(findViewById(R.id.point_1));
        indicators.add(findViewById(R.id.point_2));
        indicators.add(findViewById(R.id.point_3));
        bannerPager.setAdapter(new BannerAdapter(banners));
        bannerPager.addOnPageChangeListener(new app.listener.PageChangeListenerAdapter() {
            @Override
            public void onPageSelected(int position) {
                // Marks only the dot whose index equals the selected page, e.g. page 1 selects
                // point_2 and clears the other two.
                for (int i = 0; i < indicators.size(); i++) {
                    indicators.get(i).setSelected(i == position);
                }
            }
        });
        // Auto-scroll the banner every 5 seconds while the activity is alive
        bannerPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops rescheduling once the activity is no longer alive, so the chain of delayed
                // posts ends with it.
                if (isAlive()) {
                    // Advances one page and wraps with the modulo: with three dots, page 2 goes to
                    // (2 + 1) % 3 = 0.
                    bannerPager.setCurrentItem((getBannerPager(LoginActivity.this).getCurrentItem() + 1) % indicators.size());
                    bannerPager.postDelayed(this, 5000);
                }
            }
        },5000);
        bannerPager.setCurrentItem(0);
        // Selects the first dot directly so the indicator matches page 0 before any page change is
        // reported.
        indicators.get(0).setSelected(true);
        findViewById(R.id.login_wechat).setOnClickListener(this);
        findViewById(R.id.password_login).setOnClickListener(this);
        TextView userProtocol = (TextView) findViewById(R.id.user_protocol_text);
        String text = BaseApp.instance.getString(R.string.login_user_protocol_text);
        // The agreement string is parsed as HTML first, and linkifyUrls then acts on the resulting
        // text view.
        userProtocol.setText(Html.fromHtml(text));
        CommonUtils.linkifyUrls(this, userProtocol);
        // Requests phone-state and storage permissions under request code 104; the callback only
        // logs, and nothing here waits on or checks the outcome.
        PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104, (activity, requestCode, permissions, grantResults) -> Log.d("LoginActivity", "request read phone state and write external storage permission"));
        SensorsTracker.getInstance().trackLoginPage();
    }

    /**
     * Sends a user whose profile is not yet complete to NewerActivity with the provider name, and
     * anyone else to MainActivity. It then returns RESULT_OK so whoever started this screen can
     * close too.
     */
    public final void finishLoginAndNavigate(String provider) {
        if (!AccountManager.getInstance().isProfileComplete()) {
            NewerActivity.start(this, provider);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }

    public final void openPasswordLogin() {
        Intent intent = new Intent(this, PasswordLoginActivity.class);
        startActivityForResult(intent, 101);
        overridePendingTransition(R.anim.slide_enter, R.anim.support_slide_sleep);
    }

    public final void startWechatLogin() {
        // The callback goes through add before reaching WXTools; the loading dialog appears only
        // when login returns true, so a false return leaves the screen as it was.
        boolean login = WXTools.INSTANCE.login(this, add((WeakBiConsumer<Integer, SendAuth.Resp>) this::onWechatAuthResult));
        if (login) {
            LoadingDialog.showForActivity(this);
        }
    }

    private void onWechatAuthResult(Integer errCode, @Nullable SendAuth.Resp resp) {
        // Results that arrive after the activity is gone are dropped.
        if (!isAlive())
            return;
        // Codes 1 and 2 get their own messages (wechat_send_failed, wechat_no_installed); any
        // other nonzero code, or a missing response, gets the generic failure, and each failure
        // branch dismisses the dialog.
        if (errCode == 1) {
            LoadingDialog.dismissForActivity(this);
            DeviceUtils.showLongToast(BaseApp.instance, R.string.wechat_send_failed);
        } else if (errCode == 2) {
            LoadingDialog.dismissForActivity(this);
            DeviceUtils.showLongToast(BaseApp.instance, R.string.wechat_no_installed);
        } else if (errCode != 0 || resp == null) {
            LoadingDialog.dismissForActivity(this);
            DeviceUtils.showLongToast(BaseApp.instance, R.string.login_wechat_failed);
        } else {
            // On success the dialog stays open, and the authorization code and state go to the
            // account login, whose result arrives in onWechatLoginResult.
            AccountManager.getInstance().loginByWechat(resp.code, resp.state, add((WeakTriConsumer<Integer, String, AccountInfo>) this::onWechatLoginResult));
        }
    }

    private void onWechatLoginResult(Integer errCode, String msg, AccountInfo account) {
        if (!isAlive())
            return;
        // Dismisses the dialog shown by startWechatLogin before either outcome is handled.
        LoadingDialog.dismissForActivity(this);
        if (errCode == 0) {
            finishLoginAndNavigate("wechat");
        } else {
            DeviceUtils.showLongToast(BaseApp.instance, R.string.login_wechat_failed);
        }
    }

    /**
     * Pages are plain ImageViews built from drawable resource ids, one per item.
     */
    public static class BannerAdapter extends PagerAdapter {
        public final List<Integer> items;

        public BannerAdapter(List<Integer> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(items.get(position));
            container.addView(imageView);
            // The view itself serves as the page key, which is why isViewFromObject compares by
            // identity and destroyItem casts the key back to a View.
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish(), clearing every pending callback and message on the inherited
        // handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request 101 is the password login screen; its RESULT_OK is passed upward and this screen
        // closes, while other results leave it open.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Clears pending handler work before either login path starts.
        handler.removeCallbacksAndMessages(null);
        switch (view.getId()) {
            case R.id.password_login:
                openPasswordLogin();
                break;
            case R.id.login_wechat:
                startWechatLogin();
                break;
        }
    }


    public static ViewPager getBannerPager(LoginActivity activity) {
        return activity.bannerPager;
    }
}
