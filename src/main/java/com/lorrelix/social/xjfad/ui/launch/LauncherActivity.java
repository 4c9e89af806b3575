/*
 * Serves as the entry screen: it prepares app-wide state, forwards to login, onboarding, downtime
 * or the main screen, and finishes itself. It registers with WXTools, asks EventReporter to
 * upload, requests the server time and sets immersive window flags. It then waits for LangManager
 * before routing through checkPermissionsThenNavigate. There a logged-in account goes straight to
 * goToMain; otherwise permissions are checked or requested, and checkLoginState validates any
 * stored session. Back presses and swipe-back are disabled.
 */
package com.lorrelix.social.xjfad.ui.launch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.login.DowntimeActivity;
import com.lorrelix.social.xjfad.ui.login.LoginActivity;
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;
import com.lorrelix.social.xjfad.wxapi.WXTools;

import app.ui.lifecycle.WeakTriConsumer;
import app.account.AccountManager;
import app.account.EventReporter;
import app.account.DeepLinkRouter;
import app.account.SensorsTracker;
import app.ui.PermissionUtils;
import app.device.Clock;
import app.downtime.ApiRequests;

import kotlin.Unit;

public class LauncherActivity extends BaseActivity {
    @Override
    public void initActivity(Bundle savedInstanceState) {
        StatusBarUtils.setRootViewFitsSystemWindows(this, false);
        StatusBarUtils.setTranslucentStatus(this);
        StatusBarUtils.setStatusBarDarkTheme(this, true);

        WXTools.INSTANCE.register(this);
        EventReporter.getInstance().requestUpload();
        // The clock is updated only for code 0 with a positive seconds value; this callback is
        // passed directly, without add(...).
        ApiRequests.MiscApi.fetchServerTime((code, seconds) -> {
            if (code == 0 && seconds > 0) Clock.setServerTime(seconds);
        });
        setFullScreenFlags();

        // Navigation waits for this callback, so no screen is started before the language is
        // initialized.
        LangManager.instance.initLanguage(this, () -> onLanguageReady());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private Unit onLanguageReady() {
        if (isAlive()) {
            checkPermissionsThenNavigate();
        }
        // Runs even when the activity is no longer alive, because only the navigation call is
        // guarded.
        applyWindowBackground();
        return Unit.INSTANCE;
    }

    public final void applyWindowBackground() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        boolean isUg = LangManager.instance.getSavedLang(this) == LangManager.Lang.UG;
        // Saved language UG selects one background drawable; every other language selects the
        // other.
        int bgId = isUg ? 2131231206 : 2131231204;
        decorView.setBackgroundResource(bgId);
    }

    public void checkPermissionsThenNavigate() {
        String[] permissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        AccountManager accountManager = AccountManager.getInstance();
        // A logged-in account skips both the permission check and session validation, and
        // goToMain(false) opens the next screen without the custom transition.
        if (accountManager.isLoggedIn()) {
            goToMain(false);
        } else if (PermissionUtils.hasPermissions(this, permissions)) {
            checkLoginState();
        } else {
            // The answer for request code 104 is delivered to onPermissionResult.
            PermissionUtils.requestPermissions(this, permissions,
                    104,
                    (activity, requestCode, requested, grantResults) -> onPermissionResult(activity, requestCode, requested, grantResults));
        }
    }

    /**
     * Proceeds to checkLoginState whether or not the permissions were granted, then reports the
     * app-install event.
     */
    private void onPermissionResult(Activity activity, int requestCode,
                                    String[] permissions, int[] grantResults) {
        checkLoginState();
        SensorsTracker.getInstance().trackAppInstall();
    }

    public final void checkLoginState() {
        AccountManager accountManager = AccountManager.getInstance();
        // With no stored session the user goes straight to login; otherwise loginBySession
        // validates the session and the answer arrives in onLoginChecked.
        if (!accountManager.hasSession()) {
            // 用户未登录，跳转到登录页面
            goToLogin();
        } else {
            // 用户已经登录，验证有效性
            accountManager.loginBySession(add((WeakTriConsumer<Integer, String, AccountInfo>) (code, message, info) -> onLoginChecked(code, message, info)));
        }
    }

    private void onLoginChecked(Integer i, String s, AccountInfo info) {
        if (!isAlive()) return;

        // Code 0 opens the main flow with the transition, 20131 opens DowntimeActivity with the
        // returned message as its time text, and any other code sends the user to login.
        if (i == 0) {
            goToMain(true);
            return;
        } else if (i == 20131) {
            DowntimeActivity.startWithTimeText(this, s);
            finish();
        } else {
            goToLogin();
        }
    }

    public final void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(2130772039, 2130772040);
        finish();
    }

    /**
     * Opens either NewerActivity or MainActivity, applies the transition only when asked, and then
     * finishes the launcher in both cases.
     */
    public final void goToMain(boolean animation) {
        AccountManager accountManager = AccountManager.getInstance();
        // A false isProfileComplete result opens NewerActivity, and the forwarded open link is
        // dropped; only MainActivity receives the launch intent's link.
        if (!accountManager.isProfileComplete()) {
            NewerActivity.start(this, "session");
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            DeepLinkRouter.forwardOpenLink(intent, getIntent());
            startActivity(intent);
        }
        if (animation) {
            overridePendingTransition(2130772039, 2130772040);
        }
        finish();
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
    }

    public void setFullScreenFlags() {
        View decorView = getWindow().getDecorView();
        // Hide the navigation bar in sticky immersive mode.
        int uiOptions = decorView.getSystemUiVisibility();
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // ORing keeps flags already set on the decor view instead of replacing them.
        uiOptions |= flags;

        decorView.setSystemUiVisibility(uiOptions);
    }
}
