/*
 * Checks the password change screen reached from the Mine tab. setUp builds a backend account with
 * setup done, a bound phone and the password oldpass1. It then stores that account's session key
 * and loads it, so each test launches straight into MainActivity; tearDown logs out so the next
 * test starts clean. waitForToast polls the latest toast. Each test ends by asking the backend
 * which password is valid: the new one after a correct change, the old one after a wrong old
 * password or a rejected new one.
 */
package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/** Changing the password from the Mine tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    /**
     * Created fresh in setUp for each test; the tests check its password on the backend
     * afterwards.
     */
    private Account account;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        account = server.backend.store().createAccount();
        account.newStep = null;
        server.backend.store().bindPhone(account, "86", 13700137000L);
        server.backend.store().setPassword(account, "oldpass1");
        // a saved session, as a former run's login left it
        AccountManager.getInstance().logout();
        String key = server.backend.store().login(account);
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", Context.MODE_PRIVATE)
                .edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();
    }

    @After
    public void tearDown() {
        AccountManager.getInstance().logout();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void waitForToast(Screen screen, String expected) {
        // Up to 50 tries 100 ms apart, about 5 s, before the final assertion reports what was
        // shown.
        for (int t = 0; t < 50 && !expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); t++) {
            screen.waitFor(100);
        }
        // String.valueOf turns a missing toast into the text "null", so the failure message
        // compares text.
        assertEquals(expected, String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private Screen openModifyPassword() {
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        // Confirms that the tap switched MainActivity to the Mine page before its row is looked
        // for.
        assertEquals(MainActivity.Page.MINE, ((MainActivity) screen.current()).getCurrentPage());
        screen.tap("txt_modify_pwd", 0);
        screen.waitFor(ModifyPasswordActivity.class, 3000);
        return screen;
    }

    @Test
    public void changePasswordFromMineTab() {
        Screen screen = openModifyPassword();
        screen.type("password_old", "oldpass1");
        screen.type("password_new", "newpass22");
        screen.tap("confirm", 0);

        waitForToast(screen, text(R.string.update_success));
        // After the success toast, the screen closes back to MainActivity.
        screen.waitFor(MainActivity.class, 3000);
        assertTrue(server.backend.store().checkPassword(account, "newpass22"));
    }

    @Test
    public void wrongOldPasswordShowsIncorrectPassword() {
        Screen screen = openModifyPassword();
        screen.type("password_old", "notmine1");
        screen.type("password_new", "newpass22");
        screen.tap("confirm", 0);

        waitForToast(screen, text(R.string.incorrect_password));
        assertTrue(screen.current() instanceof ModifyPasswordActivity);
        // The backend still accepts the old password, so the refused change altered nothing.
        assertTrue(server.backend.store().checkPassword(account, "oldpass1"));
    }

    @Test
    public void newPasswordRulesAreCheckedBeforeSending() {
        Screen screen = openModifyPassword();
        screen.type("password_old", "oldpass1");
        // The new password field is left empty, so the screen asks for one.
        screen.tap("confirm", 0);
        waitForToast(screen, text(R.string.input_new_password));

        // Five characters, rejected with the length hint.
        screen.type("password_new", "short");
        screen.tap("confirm", 0);
        waitForToast(screen, text(R.string.password_limit_hint));

        // Twenty-five characters gets the same hint as five, so the rule has an upper bound as
        // well as a lower one.
        screen.type("password_new", "x".repeat(25));
        screen.tap("confirm", 0);
        waitForToast(screen, text(R.string.password_limit_hint));

        // A new password equal to the old one is refused with its own message.
        screen.type("password_new", "oldpass1");
        screen.tap("confirm", 0);
        waitForToast(screen, text(R.string.error_same_password));

        assertTrue(screen.current() instanceof ModifyPasswordActivity);
        // After all four refusals the backend still holds oldpass1.
        assertTrue(server.backend.store().checkPassword(account, "oldpass1"));
    }
}
