/*
 * Drives the forgotten-password flow against a local backend. setUp creates an account with no
 * setup step left, bound to the phone with a known password. openResetAndSendCode walks from
 * launch through the password-login screen to the reset page and requests a code, and activeCode
 * asserts that exactly one code is pending and returns it. Tests check the stored password after a
 * reset or a refused one, the submit button's state as the fields change, and that the new
 * password then logs in to the main screen. tearDown logs the singleton AccountManager out between
 * tests.
 */
package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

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
import backend.Store;

/** A forgotten password reset from the password login screen with an SMS code; the new one then logs in. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    /**
     * The phone the account is bound to, typed on both the reset and the login screens.
     */
    private static final long PHONE = 13900139000L;

    @Rule
    public LocalBackend server = new LocalBackend();

    /**
     * Created in setUp; tests check its password through the store and compare its uid after
     * login.
     */
    private Account account;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        account = server.backend.store().createAccount();
        // Clears the setup step, so no setup page is pending; resetPasswordThenLogInWithIt expects
        // the main screen right after login.
        account.newStep = null;
        server.backend.store().bindPhone(account, "86", PHONE);
        server.backend.store().setPassword(account, "forgotten1");
        // the account's own phone: its password login needs no device check
        account.devices.add(CommonUtils.getDeviceUuid(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        AccountManager.getInstance().logout();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void waitForToast(Screen screen, String expected) {
        // Polls up to 50 times, waiting 100 between tries, then asserts, so a toast that never
        // shows fails with both texts.
        for (int t = 0; t < 50 && !expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); t++) {
            screen.waitFor(100);
        }
        assertEquals(expected, String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** From the start to the reset screen through "forgot password", with a code sent to the phone. */
    private Screen openResetAndSendCode() {
        Screen screen = Screen.launch();
        screen.waitFor(LoginActivity.class, 5000);
        screen.tap("password_login", 0);
        screen.waitFor(PasswordLoginActivity.class, 3000);
        screen.tap("forget_password", 0);
        screen.waitFor(ResetPasswordActivity.class, 3000);
        screen.type("mobile_number", String.valueOf(PHONE));
        screen.tap("send_code_button", 0);
        // Unlike the sign-up test's helper, this one asserts the code-sent toast itself.
        waitForToast(screen, text(R.string.verify_code_sent));
        return screen;
    }

    private Store.Code activeCode() {
        // Exactly one pending code is required, so get(0) is the one sent for this reset.
        assertEquals(1, server.backend.store().activeCodes().size());
        return server.backend.store().activeCodes().get(0);
    }

    @Test
    public void resetPasswordThenLogInWithIt() {
        Screen screen = openResetAndSendCode();
        Store.Code code = activeCode();
        // A reset must issue a login-type code, not a register one.
        assertEquals(Store.CODE_LOGIN, code.type);

        screen.type("verify_code_input", String.valueOf(code.code));
        screen.type("password_input", "newsecret1");
        screen.tap("submit_button", 0);

        // After the success toast the app returns to password login, where the new password is
        // typed next.
        waitForToast(screen, text(R.string.modify_password_successfully));
        screen.waitFor(PasswordLoginActivity.class, 3000);
        assertTrue(server.backend.store().checkPassword(account, "newsecret1"));
        // Once the reset goes through, the old password must no longer check.
        assertFalse(server.backend.store().checkPassword(account, "forgotten1"));

        screen.type("phone", String.valueOf(PHONE));
        screen.type("password", "newsecret1");
        screen.tap("login", 0);
        screen.waitFor(MainActivity.class, 5000);
        // The logged-in uid must be the reset account's, which shows the new password reached that
        // account.
        assertEquals(account.uid, AccountManager.getInstance().accountInfo.uid);
    }

    @Test
    public void wrongCodeKeepsTheOldPassword() {
        Screen screen = openResetAndSendCode();
        // Chooses a code that cannot match: 4321 if the real code is 1234, otherwise 1234.
        int wrong = activeCode().code == 1234 ? 4321 : 1234;
        screen.type("verify_code_input", String.valueOf(wrong));
        screen.type("password_input", "newsecret1");
        screen.tap("submit_button", 0);

        waitForToast(screen, text(R.string.warning_code_error));
        assertTrue(screen.current() instanceof ResetPasswordActivity);
        // The refused reset leaves the old password in place.
        assertTrue(server.backend.store().checkPassword(account, "forgotten1"));
    }

    @Test
    public void submitWaitsForAFourDigitCodeAndSixCharacterPassword() {
        Screen screen = openResetAndSendCode();
        screen.type("verify_code_input", String.valueOf(activeCode().code));
        // Five characters keep submit disabled; six enable it.
        screen.type("password_input", "abcde");
        assertFalse(screen.find("submit_button", 0).isEnabled());
        screen.type("password_input", "abcdef");
        assertTrue(screen.find("submit_button", 0).isEnabled());
        // Cutting the code to three digits disables submit again, even with a valid password.
        screen.type("verify_code_input", "123");
        assertFalse(screen.find("submit_button", 0).isEnabled());
    }
}
