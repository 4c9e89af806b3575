/*
 * Drives password login from LoginActivity through PasswordLoginActivity against the in-process
 * backend. accountOnThisDevice builds a backend account with the +93 phone and the password, and
 * already lists this device's uuid among its devices. pickCountry sets the country by tapping the
 * picker's own row. The tests check that a complete account reaches MainActivity with the
 * backend's uid, its session key and a LOGIN state, and that an account with STEP_GENDER left
 * reaches NewerActivity. They also check how empty fields and a wrong password keep the user on
 * the password screen.
 */
package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;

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

/** Password login from the app's start: login screen, password screen, the server, IM, the next screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
    /**
     * Bound under country code 93, so the picker must be set to Afghanistan before logging in.
     */
    private static final long PHONE = 700123456L;
    private static final String PASSWORD = "secret77";

    @Rule
    public LocalBackend server = new LocalBackend();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        // Ends any account a former test left in memory, so each launch starts at LoginActivity.
        AccountManager.getInstance().logout();
    }

    /** An account with this phone (Afghanistan, +93) and password that has used this device before. */
    private Account accountOnThisDevice(String newStep) {
        Account account = server.backend.store().createAccount();
        server.backend.store().bindPhone(account, "93", PHONE);
        server.backend.store().setPassword(account, PASSWORD);
        account.newStep = newStep;
        // Listing this device's uuid makes the device known to the account, unlike the new-device
        // case of the code login tests.
        account.devices.add(CommonUtils.getDeviceUuid(app));
        return account;
    }

    private Screen openPasswordLogin() {
        Screen screen = Screen.launch();
        screen.waitFor(LoginActivity.class, 5000);
        assertTrue(screen.tap("password_login", 0));
        screen.waitFor(PasswordLoginActivity.class, 2000);
        return screen;
    }

    /** Picks a country in the picker the way a person does: taps its row. */
    private void pickCountry(Screen screen, String name) {
        assertTrue(screen.tap("country_select_root", 0));
        View row = null;
        // Walks the country views by index until one's text equals the name, or until find returns
        // null past the last one.
        for (int i = 0; row == null && screen.find("country", i) != null; i++) {
            TextView country = (TextView) screen.find("country", i);
            // The row is the text view's grandparent, which is the view that takes the click.
            if (name.contentEquals(country.getText())) row = (View) country.getParent().getParent();
        }
        // On failure the message lists the screen's views, to show which names the picker offered.
        assertNotNull("no row " + name + " in\n" + screen.describe(), row);
        row.performClick();
        // Lets the click's effects run before the test reads the country code.
        screen.settle();
    }

    /** Waits (up to 5 s) for the server's answer to show the given message. */
    private void waitForToast(Screen screen, int stringId) {
        String expected = app.getString(stringId);
        // Polls every 50 ms for up to 5000 ms; String.valueOf turns a missing toast into the text
        // "null".
        for (int t = 0; t < 5000 && !expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); t += 50) {
            screen.waitFor(50);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithPickedCountryOpensMainAndConnectsIm() {
        Account account = accountOnThisDevice(null);
        Screen screen = openPasswordLogin();

        pickCountry(screen, "Afghanistan");
        // The tapped row sets the shown code to +93, matching the bound phone.
        assertEquals("+93", ((TextView) screen.find("country_code", 0)).getText().toString());
        screen.type("phone", String.valueOf(PHONE));
        screen.type("password", PASSWORD);
        screen.tap("login", 0);

        screen.waitFor(MainActivity.class, 5000);
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals(account.uid, AccountManager.getInstance().accountInfo.getUid());
        assertEquals(account.sessionKey, AccountManager.getInstance().getSessionKey());
        // Gives the login state time to change after MainActivity opens, before it is read.
        screen.waitFor(500);
        assertEquals(IM.LoginState.LOGIN, IM.getInstance(app).getLoginStateLive().getValue());
    }

    @Test
    public void accountWithSetupStepsLeftOpensNewer() {
        // One setup step left, so the login must end on NewerActivity rather than MainActivity.
        accountOnThisDevice(Account.STEP_GENDER);
        Screen screen = openPasswordLogin();

        pickCountry(screen, "Afghanistan");
        screen.type("phone", String.valueOf(PHONE));
        screen.type("password", PASSWORD);
        screen.tap("login", 0);

        screen.waitFor(NewerActivity.class, 5000);
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsMessageAndStays() {
        accountOnThisDevice(null);
        Screen screen = openPasswordLogin();
        pickCountry(screen, "Afghanistan");

        // Nothing typed yet: the button is on and says what is missing.
        screen.tap("login", 0);
        // With nothing typed, the tap asks for the phone number.
        assertEquals(app.getString(R.string.input_mobile_hint), ShadowToast.getTextOfLatestToast());

        // A phone without a password of 6 characters turns the button off.
        screen.type("phone", String.valueOf(PHONE));
        // A phone with an empty password turns the button off.
        assertFalse(screen.find("login", 0).isEnabled());

        screen.type("password", "wrong-password");
        // wrong-password has 14 characters, enough to turn the button back on, so the server gets
        // to reject the mismatch.
        assertTrue(screen.find("login", 0).isEnabled());
        screen.tap("login", 0);
        waitForToast(screen, R.string.hint_password_account_mismatch);
        // The refused login leaves the user on the password screen with no session.
        assertTrue(screen.current() instanceof PasswordLoginActivity);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }
}
