/*
 * Tests the last setup page for an account with sex set, isReal true and step STEP_PROFILE,
 * launched through NewUser.launch. birthday reads the date text shown on the page. Tests fill the
 * name field and pick a date through the picker's positive button. They then check the confirm
 * button's state, the nickname, birthday and step stored on the account, and the toast shown when
 * the server refuses a nickname.
 */
package com.lorrelix.social.xjfad.ui.login.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Account;

/** Setup's last page: nickname and birthday are saved and the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class NewerProfileTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private Account account;
    private Screen screen;

    @Before
    public void setUp() {
        account = server.backend.store().createAccount();
        account.sex = 2;
        account.isReal = true;
        account.newStep = Account.STEP_PROFILE;
        screen = NewUser.launch(server, account);
        // A short wait before the page's views are looked up.
        screen.waitFor(500);
    }

    private String birthday() {
        // The shown birthday stays empty until a date is picked.
        return ((TextView) screen.find("birthday", 0)).getText().toString();
    }

    @Test
    public void nicknameAndBirthdayAreSavedAndMainOpens() {
        assertEquals("Tell us about yourself", ((TextView) screen.find("title", 0)).getText().toString());
        // Typed with spaces around it; the stored nickname must come out without them.
        screen.type("name", " Dilnur ");
        screen.tap("birthday", 0);
        screen.tap("positive_button", 0); // the picker's date: it starts at 2000, January 1st
        assertEquals("2000-01-01", birthday());

        screen.tap("confirm", 0);
        screen.waitFor(MainActivity.class, 5000);
        assertEquals("Dilnur", account.nickname);
        // Stored in the same year-month-day form the page shows.
        assertEquals("2000-01-01", account.born);
        // A null step means setup is done, matching the main screen that opened.
        assertNull(account.newStep);
    }

    @Test
    public void confirmWaitsForBothFields() {
        screen.type("name", "Dilnur");
        assertFalse(screen.find("confirm", 0).isEnabled());
        screen.tap("birthday", 0);
        screen.back(); // the picker closed without a date
        assertEquals("", birthday());
        // Closing the picker without a date leaves the birthday empty and confirm disabled, even
        // with a name typed.
        assertFalse(screen.find("confirm", 0).isEnabled());

        screen.tap("birthday", 0);
        screen.tap("positive_button", 0);
        assertTrue(screen.find("confirm", 0).isEnabled());
        screen.type("name", "");
        // Clearing the name disables confirm again.
        assertFalse(screen.find("confirm", 0).isEnabled());
    }

    @Test
    public void blankNicknameIsRefusedByTheServer() {
        // A name of spaces only still lets the form be sent, and the server refuses it with the
        // toast checked below.
        screen.type("name", "   ");
        screen.tap("birthday", 0);
        screen.tap("positive_button", 0);
        screen.tap("confirm", 0);
        screen.waitFor(1500);

        assertEquals("This nickname is not allowed. Please choose another one",
                String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertNotNull(screen.find("confirm", 0));
        // After the refusal the step stays at profile.
        assertEquals(Account.STEP_PROFILE, account.newStep);
    }
}
