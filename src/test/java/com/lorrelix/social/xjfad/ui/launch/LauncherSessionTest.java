/*
 * Checks where the launcher goes when a session saved by an earlier login exists. Each test
 * creates a backend account and sets its newStep. savedSessionOf then stores that account's
 * backend session key in the account preferences and loads it, so Screen.launch starts with that
 * session. A null newStep leads to MainActivity and STEP_GENDER to NewerActivity. A ban placed
 * after the login leads to DowntimeActivity, carrying the remaining seconds.
 */
package com.lorrelix.social.xjfad.ui.launch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.login.DowntimeActivity;
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/** The start with a saved session: the launcher checks it with the server and routes by the answer. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSessionTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
    }

    /**
     * Saves an account's session as a former run's login left it, and lets the app load it as at
     * start (the tests of this class share the app's process, so the last one's login is ended).
     */
    private void savedSessionOf(Account account) {
        AccountManager.getInstance().logout();
        String key = server.backend.store().login(account);
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", Context.MODE_PRIVATE)
                .edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();
    }

    @Test
    public void completeAccountOpensMain() throws Exception {
        Account account = server.backend.store().createAccount();
        // null means no setup step is left.
        account.newStep = null;
        savedSessionOf(account);

        Screen.launch().waitFor(MainActivity.class, 5000);
    }

    @Test
    public void accountWithSetupStepsLeftOpensNewer() throws Exception {
        Account account = server.backend.store().createAccount();
        // One setup step left, so the launcher must not open the main screen.
        account.newStep = Account.STEP_GENDER;
        savedSessionOf(account);

        Screen.launch().waitFor(NewerActivity.class, 5000);
    }

    @Test
    public void bannedAccountOpensDowntimeWithRemainingTime() throws Exception {
        Account account = server.backend.store().createAccount();
        account.newStep = null;
        savedSessionOf(account);
        // The ban is placed after the key is issued, so the app starts holding a valid key of an
        // account that is now banned.
        server.backend.store().ban(account, 3600);

        DowntimeActivity downtime = Screen.launch().waitFor(DowntimeActivity.class, 5000);
        int remaining = downtime.getIntent().getIntExtra("rem_time", 0);
        // rem_time counts down from the 3600 s ban: above 3500 allows up to 100 s between ban and
        // launch, and at most 3600 means it never exceeds the ban.
        assertTrue("remaining " + remaining, remaining > 3500 && remaining <= 3600);
    }
}
