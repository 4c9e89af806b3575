/*
 * Checks that the SensorsData SDK's events reach the backend's analytics log. setUp grants
 * phone-state and storage permissions and saves UG as the language. savedSessionOf logs the
 * account in on the backend and stores its session key where AccountManager loads it. The test
 * then launches the app, moves the clock past the SDK's send interval and reads the backend's "sa"
 * log.
 */
package com.lorrelix.social.xjfad.ui.launch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/**
 * Analytics: the SensorsData SDK's events reach the analytics address (the SDK keeps its state for
 * the process, so one app start per test class).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
    }

    private void savedSessionOf(Account account) {
        account.newStep = null;
        String key = server.backend.store().login(account);
        // commit() writes synchronously, so loadLocalAccount on the next line already reads the
        // new key.
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", Context.MODE_PRIVATE)
                .edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();
    }

    @Test
    public void sdkEventsReachTheAnalyticsAddress() {
        Account me = server.backend.store().createAccount();
        savedSessionOf(me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        // 20 s passes the SDK's 15 s send interval with margin, and the 2 s wait that follows lets
        // the batch arrive.
        screen.advance(Duration.ofSeconds(20)); // the SDK sends its batch every 15 s
        screen.waitFor(2000);
        String sa = server.backend.exec("sa");
        // Both the automatic $AppStart event and a login_success event tied to this account's uid
        // must appear.
        assertTrue(sa, sa.contains("track $AppStart") && sa.contains("track login_success distinct_id " + me.uid));
    }
}
