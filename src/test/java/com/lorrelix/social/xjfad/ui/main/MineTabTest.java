/*
 * Walks the mine tab of a freshly started app against a local backend. It checks that the profile
 * summary shows the nickname, the displayed uid and the attraction prompt. It then taps each menu
 * entry in turn and expects a specific activity to open. Back is pressed after each entry and
 * MainActivity is awaited before the next tap, because taps act on whatever activity is current.
 * Logout is tapped last because it ends the session and leaves for the login screen.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.feedback.FeedbackActivity;
import com.lorrelix.social.xjfad.ui.level.UserAttractionActivity;
import com.lorrelix.social.xjfad.ui.login.LoginActivity;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.AccountManager;
import backend.Account;

/** The "mine" tab: the profile summary, the attraction prompt and the menu entries. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void profileSummaryAndMenuEntries() {
        Account me = MainSession.user(server, "Gulnur", 2);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.waitFor(1500);

        String shown = screen.describe();
        assertTrue(shown, shown.contains("\"Gulnur\""));
        // The summary shows displayUid, not the internal uid.
        assertTrue(shown, shown.contains("\"" + me.displayUid + "\""));
        assertTrue(shown, shown.contains("You are number"));

        screen.tap("txt_user_attraction_layout", 0);
        // Only the arrival of the activity is checked; the content of the attraction page is not
        // read.
        screen.waitFor(UserAttractionActivity.class, 3000);
        screen.back();
        screen.waitFor(MainActivity.class, 3000);

        screen.tap("txt_feeback", 0);
        screen.waitFor(FeedbackActivity.class, 3000);
        screen.back();
        screen.waitFor(MainActivity.class, 3000);

        screen.tap("txt_go_personal_home_page", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.back();
        screen.waitFor(MainActivity.class, 3000);

        screen.tap("txt_real_verify", 0);
        screen.waitFor(RealVerifyActivity.class, 3000);
        screen.back();
        screen.waitFor(MainActivity.class, 3000);

        // Logging out must open LoginActivity and clear the AccountManager singleton's session.
        screen.tap("txt_logout", 0);
        screen.waitFor(LoginActivity.class, 3000);
        assertTrue(!AccountManager.getInstance().hasSession());
    }
}
