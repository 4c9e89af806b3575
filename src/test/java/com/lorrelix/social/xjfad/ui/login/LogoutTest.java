/*
 * Checks logout from the Mine tab, starting from a session loaded before launch. Once MainActivity
 * opens, the test confirms that the account and the ImManager user id match the backend account,
 * then taps logout. It expects LoginActivity, no account info, both saved preference keys emptied
 * and the ImManager user id back at 0. A fresh launch afterwards must open LoginActivity again.
 */
package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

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

import app.account.AccountManager;
import app.device.CommonUtils;
import app.im.api.ImManager;
import backend.Account;

/** Log out from the Mine tab: every manager is reset, the login screen opens and stays the start screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
    }

    @Test
    public void logoutFromMineTabOpensLoginAndTheNextStartToo() throws Exception {
        Account account = server.backend.store().createAccount();
        account.newStep = null;
        String key = server.backend.store().login(account);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("account_local_storage", Context.MODE_PRIVATE);
        // commit() is synchronous, so loadLocalAccount on the next line reads the new key.
        prefs.edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();

        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        // Gives the start a second before the logged-in state and the ImManager id are read.
        screen.waitFor(1000);
        assertTrue("logged in", AccountManager.getInstance().isLoggedIn());
        assertEquals("IM logged in", account.uid, ImManager.userId);
        assertTrue(screen.describe(), screen.tap("tab_mine", 0));
        assertTrue(screen.describe(), screen.tap("txt_logout", 0));

        screen.waitFor(LoginActivity.class, 3000);
        AccountManager manager = AccountManager.getInstance();
        assertFalse("manager logged out", manager.isLoggedIn());
        assertNull(manager.accountInfo);
        // Logout leaves both keys as empty strings; a removed key would return the null default
        // and fail these checks.
        assertEquals("", prefs.getString("session_info_key", null));
        assertEquals("", prefs.getString("account_info_key", null));
        // 0 is the user id left after logout.
        assertEquals("IM logged out", 0, ImManager.userId);

        // A new start reads the emptied preferences and must route to login, not main.
        Screen.launch().waitFor(LoginActivity.class, 5000);
    }
}
