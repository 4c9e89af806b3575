/*
 * Checks that an account banned while MainActivity is open is sent to DowntimeActivity by its next
 * server call, and that the screen counts down. The test stores a backend session key and loads it
 * before launch, and bans the uid on the backend for 3725 seconds. It then causes a call by
 * submitting the password change form from the Mine tab. shownSeconds reads the six digit views of
 * the countdown as seconds, which must start near the ban's length and then fall.
 */
package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.widget.TextView;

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
import backend.Account;

/** An account shut out while on the main screen: its next call opens the downtime countdown. */
@RunWith(RobolectricTestRunner.class)
public class DowntimeTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
    }

    /** The HH:MM:SS the countdown shows, in seconds. */
    private static int shownSeconds(Screen screen) {
        // Views in display order: tens and units of hours, then of minutes, then of seconds.
        String[] ids = {"first_number", "second_number", "third_number", "fourth_number", "fifth_number", "sixth_number"};
        int[] d = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each view must hold a single digit as text, or parseInt fails the test.
            d[i] = Integer.parseInt(((TextView) screen.find(ids[i], 0)).getText().toString());
        }
        // E.g. digits 0 1 0 2 0 5 give 1*3600 + 2*60 + 5 = 3725.
        return (d[0] * 10 + d[1]) * 3600 + (d[2] * 10 + d[3]) * 60 + d[4] * 10 + d[5];
    }

    @Test
    public void banWhileOnMainOpensDowntimeOnTheNextCallAndCountsDown() throws Exception {
        Account account = server.backend.store().createAccount();
        account.newStep = null;
        String key = server.backend.store().login(account);
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", Context.MODE_PRIVATE)
                .edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();

        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.waitFor(1000);
        // 3725 s is 1 h 2 min 5 s, so the countdown starts at 01:02:05, with hours, minutes and
        // seconds all non-zero.
        server.backend.exec("ban " + account.uid + " 3725");

        // The next call the user causes: changing the password from the Mine tab.
        assertTrue(screen.describe(), screen.tap("tab_mine", 0));
        assertTrue(screen.describe(), screen.tap("txt_modify_pwd", 0));
        screen.waitFor(ModifyPasswordActivity.class, 2000);
        screen.type("password_old", "oldpass1");
        screen.type("password_new", "newpass1");
        assertTrue(screen.describe(), screen.tap("confirm", 0));
        // The call made by the confirm tap must meet the ban and open this screen.
        screen.waitFor(DowntimeActivity.class, 5000);

        int first = shownSeconds(screen);
        // Above 3700 allows up to 25 s between the ban and the first reading.
        assertTrue(screen.describe(), first > 3700 && first <= 3725);
        screen.waitFor(2500);
        int later = shownSeconds(screen);
        // After 2.5 s the value must have dropped, by at most 3, e.g. from 3720 to 3718.
        assertTrue(first + " then " + later, later < first && later >= first - 3);
    }
}
