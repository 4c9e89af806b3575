/*
 * Drives sign-up end to end against a local backend rule. Each test walks from launch through the
 * login and password-login screens to the sign-up page and asks for a code, using
 * openRegisterAndSendCode. codeFor and the store's active-codes list read back the code the
 * backend issued, so a test can type it or pick one that differs. setUp grants permissions and
 * sets the UG language preference, and tearDown logs the singleton AccountManager out. Outcomes
 * are checked on both sides: the latest toast and current activity in the app, and accounts and
 * passwords in the store.
 */
package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.login.newer.NewerActivity;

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

/** Sign-up from the login screen: phone + SMS code, then a password; the new account has setup steps left. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Every test types this number, then looks it up in the store under country code "86".
     */
    private static final long PHONE = 13800138000L;

    /**
     * Rule-managed local backend; its store holds the codes and accounts the assertions read back.
     */
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        // Granted before each launch, so the app starts with these permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sets the app's language preference to UG before any screen opens.
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
    }

    @After
    public void tearDown() {
        // AccountManager is a singleton, so without this a login made in one test would still be
        // in place for the next.
        AccountManager.getInstance().logout();
    }

    /**
     * Resolves a string resource from the application, so toast checks follow the resources rather
     * than fixed text.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** From the start to the sign-up screen, with the phone typed and a sign-up code asked for. */
    private Screen openRegisterAndSendCode() {
        Screen screen = Screen.launch();
        screen.waitFor(LoginActivity.class, 5000);
        screen.tap("password_login", 0);
        screen.waitFor(PasswordLoginActivity.class, 3000);
        screen.tap("register", 0);
        screen.waitFor(RegisterActivity.class, 3000);
        screen.type("mobile_number", String.valueOf(PHONE));
        screen.tap("send_code_button", 0);
        // Polls up to 50 times, waiting 100 between tries, until the latest toast reads the
        // code-sent text. It does not assert, so a test that cares about that toast checks it
        // itself. String.valueOf turns a missing toast into "null", so equals never meets a null
        // argument.
        for (int t = 0; t < 50 && !text(R.string.verify_code_sent).equals(String.valueOf(ShadowToast.getTextOfLatestToast())); t++) {
            screen.waitFor(100);
        }
        return screen;
    }

    private int codeFor(long phone) {
        // Returns the first active code issued to this phone. If there is none, the test fails
        // with an AssertionError instead of getting a default.
        for (Store.Code c : server.backend.store().activeCodes()) {
            if (c.phone == phone) return c.code;
        }
        throw new AssertionError("no code for " + phone);
    }

    private void waitForToast(Screen screen, String expected) {
        // The same bounded poll as the sign-up helper, followed by an assertion, so a toast that
        // never appears fails with both the expected and the actual text.
        for (int t = 0; t < 50 && !expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); t++) {
            screen.waitFor(100);
        }
        assertEquals(expected, String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpSetsPasswordAndOpensSetup() {
        Screen screen = openRegisterAndSendCode();
        // openRegisterAndSendCode only waits for the code-sent toast, so it is asserted here.
        assertEquals(text(R.string.verify_code_sent), String.valueOf(ShadowToast.getTextOfLatestToast()));
        // The first active code is taken as the one just sent, and it must be of the register
        // type.
        Store.Code code = server.backend.store().activeCodes().get(0);
        assertEquals(Store.CODE_REGISTER, code.type);

        screen.type("verify_code_input", String.valueOf(code.code));
        screen.type("password_input", "secret123");
        // With both the code and the password filled, submit must be enabled before it is tapped.
        assertTrue(screen.find("submit_button", 0).isEnabled());
        screen.tap("submit_button", 0);

        // Reaching NewerActivity marks success. The store then holds the account with the typed
        // password and its setup step at gender, and the app is logged in.
        screen.waitFor(NewerActivity.class, 5000);
        Account account = server.backend.store().byPhone("86", PHONE);
        assertNotNull(account);
        assertTrue(server.backend.store().checkPassword(account, "secret123"));
        assertEquals(Account.STEP_GENDER, account.newStep);
        assertTrue(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void wrongCodeStaysWithoutAccount() {
        Screen screen = openRegisterAndSendCode();
        // Picks a code that cannot match: if the real code is 1234, 4321 is typed, otherwise 1234.
        int wrong = codeFor(PHONE) == 1234 ? 4321 : 1234;
        screen.type("verify_code_input", String.valueOf(wrong));
        screen.type("password_input", "secret123");
        screen.tap("submit_button", 0);

        waitForToast(screen, text(R.string.warning_code_error));
        assertTrue(screen.current() instanceof RegisterActivity);
        // The refused code must leave no account bound to the phone.
        assertEquals(null, server.backend.store().byPhone("86", PHONE));
    }

    @Test
    public void codeAskedAgainAfterReopeningSaysNoNeedToResend() {
        Screen screen = openRegisterAndSendCode();
        // Going back and reopening sign-up for the same phone sends a second code request.
        screen.back();
        screen.waitFor(PasswordLoginActivity.class, 3000);
        screen.tap("register", 0);
        screen.waitFor(RegisterActivity.class, 3000);
        screen.type("mobile_number", String.valueOf(PHONE));
        screen.tap("send_code_button", 0);

        waitForToast(screen, text(R.string.dont_need_resend));
        // Still one active code: the second request gave the no-need-to-resend toast instead of a
        // new code.
        assertEquals(1, server.backend.store().activeCodes().size());
    }

    @Test
    public void phoneWithPasswordIsAlreadyRegistered() {
        // An account with this phone and a password exists before sign-up starts.
        Account existing = server.backend.store().createAccount();
        server.backend.store().bindPhone(existing, "86", PHONE);
        server.backend.store().setPassword(existing, "oldpass1");

        Screen screen = openRegisterAndSendCode();
        screen.type("verify_code_input", String.valueOf(codeFor(PHONE)));
        screen.type("password_input", "secret123");
        screen.tap("submit_button", 0);

        waitForToast(screen, text(R.string.phone_has_been_registered));
        assertTrue(screen.current() instanceof RegisterActivity);
        // The old password still checks, so the refused sign-up did not overwrite it.
        assertTrue(server.backend.store().checkPassword(existing, "oldpass1"));
    }
}
