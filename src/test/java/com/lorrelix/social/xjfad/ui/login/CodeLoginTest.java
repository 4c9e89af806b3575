/*
 * Drives SMS-code login through the real screens against the in-process backend. Helpers build a
 * backend account bound to the +86 phone with setup done, and open the password screen from
 * LoginActivity and the code screen from there. sendCode taps the button, waits for its label to
 * become a countdown number, then reads the single login code the backend holds for that phone.
 * The tests cover the countdown and its block on resending. They also cover a password login from
 * a device the account has not used, which routes to the code screen and then adds the device.
 * Finally, a wrong code or an unknown phone keeps the user on the code screen without a session.
 */
package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;
import backend.Store;

/** Login with a code sent by SMS, from the app's start, and the password login that asks for one. */
@RunWith(RobolectricTestRunner.class)
public class CodeLoginTest {
    /**
     * Bound under country code 86 by accountWithPhone; sendCode picks the backend's codes by this
     * number.
     */
    private static final long PHONE = 13800001111L;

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

    /** An account on this phone (China, +86, the picker's default here) with its setup done. */
    private Account accountWithPhone() {
        Account account = server.backend.store().createAccount();
        server.backend.store().bindPhone(account, "86", PHONE);
        // null newStep: setup done, so a login ends on MainActivity.
        account.newStep = null;
        return account;
    }

    private Screen openPasswordLogin() {
        Screen screen = Screen.launch();
        screen.waitFor(LoginActivity.class, 5000);
        // The start screen shows only what it answers to: no sign-up or code fields of another screen.
        assertNull(screen.find("signup_button", 0));
        assertNull(screen.find("send_code", 0));
        assertTrue(screen.tap("password_login", 0));
        screen.waitFor(PasswordLoginActivity.class, 2000);
        return screen;
    }

    private Screen openCodeLogin() {
        Screen screen = openPasswordLogin();
        assertTrue(screen.tap("verify_code_login", 0));
        screen.waitFor(VerifyCodeLoginActivity.class, 2000);
        return screen;
    }

    private String text(Screen screen, String id) {
        return ((TextView) screen.find(id, 0)).getText().toString();
    }

    /** Taps "send code" and returns the code the server sent to the phone. */
    private int sendCode(Screen screen, long phone) {
        assertTrue(screen.tap("send_code", 0));
        // Once the server has answered, the button counts down the seconds.
        for (int t = 0; t < 5000 && !text(screen, "send_code").matches("\\d+"); t += 50) screen.waitFor(50);
        List<Store.Code> codes = new ArrayList<>();
        // Only this phone's codes count, so codes sent to other numbers cannot be picked up.
        for (Store.Code c : server.backend.store().activeCodes()) if (c.phone == phone) codes.add(c);
        // Exactly one code shows that a single send reached the server, and it must be of the
        // login kind.
        assertEquals(1, codes.size());
        assertEquals(Store.CODE_LOGIN, codes.get(0).type);
        return codes.get(0).code;
    }

    /** Waits (up to 5 s) for the server's answer to show the given message. */
    private void waitForToast(Screen screen, int stringId) {
        String expected = app.getString(stringId);
        // String.valueOf turns a missing toast into the text "null", so the comparison works
        // before any toast has shown.
        for (int t = 0; t < 5000 && !expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); t += 50) {
            screen.waitFor(50);
        }
        // After a timeout this fails and reports the toast actually shown.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentCodeCountsDownAndLogsIn() {
        Account account = accountWithPhone();
        Screen screen = openCodeLogin();
        assertEquals("+86", text(screen, "country_name"));

        screen.type("phone", String.valueOf(PHONE));
        int code = sendCode(screen, PHONE);
        // This toast appears once the server accepted the send.
        assertEquals(app.getString(R.string.has_sent_code_by_wx), ShadowToast.getTextOfLatestToast());
        int shown = Integer.parseInt(text(screen, "send_code"));
        // The countdown starts at most at 60; above 50 allows for seconds passing before it is
        // read.
        assertTrue("count-down shows " + shown, shown > 50 && shown <= 60);
        // Moves the screen's clock one second, so the label must drop by exactly one, e.g. from 60
        // to 59.
        screen.advance(Duration.ofSeconds(1));
        assertEquals(String.valueOf(shown - 1), text(screen, "send_code"));

        // While it counts down, tapping it sends no other code.
        screen.tap("send_code", 0);
        screen.waitFor(500);
        // Still one active code overall: the tap during the countdown sent nothing.
        assertEquals(1, server.backend.store().activeCodes().size());
        // 61 s outlasts the whole countdown, so the label turns back into the resend text.
        screen.advance(Duration.ofSeconds(61));
        assertEquals(app.getString(R.string.resend_vif_code), text(screen, "send_code"));

        screen.type("code", String.valueOf(code));
        screen.tap("submit_button", 0);
        screen.waitFor(MainActivity.class, 5000);
        assertEquals(account.uid, AccountManager.getInstance().accountInfo.getUid());
        // The app must hold the session key the backend issued for this login.
        assertEquals(account.sessionKey, AccountManager.getInstance().getSessionKey());
        // Gives the login state time to change after MainActivity opens, before it is read.
        screen.waitFor(500);
        assertEquals(IM.LoginState.LOGIN, IM.getInstance(app).getLoginStateLive().getValue());
    }

    @Test
    public void passwordLoginFromNewDeviceAsksForCode() {
        Account account = accountWithPhone();
        server.backend.store().setPassword(account, "secret77");
        Screen screen = openPasswordLogin();

        screen.type("phone", String.valueOf(PHONE));
        screen.type("password", "secret77");
        screen.tap("login", 0);
        // The account's device list is empty, so this device is new to it; the login is sent to
        // the code screen without a session.
        screen.waitFor(VerifyCodeLoginActivity.class, 5000);
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // A dialog shows device_error; tapping its positive button closes it, after which no
        // message view remains.
        assertEquals(app.getString(R.string.device_error), text(screen, "message"));
        screen.tap("positive_button", 0);
        assertNull(screen.find("message", 0));

        // The phone is typed again on the code screen before a code is sent.
        screen.type("phone", String.valueOf(PHONE));
        screen.type("code", String.valueOf(sendCode(screen, PHONE)));
        screen.tap("submit_button", 0);
        screen.waitFor(MainActivity.class, 5000);
        assertEquals(account.uid, AccountManager.getInstance().accountInfo.getUid());
        // After the code login, the backend account's device list holds this device's uuid.
        assertTrue(account.devices.contains(CommonUtils.getDeviceUuid(app)));
    }

    @Test
    public void wrongCodeOrUnknownPhoneShowsMessageAndStays() {
        accountWithPhone();
        Screen screen = openCodeLogin();

        screen.type("phone", String.valueOf(PHONE));
        int code = sendCode(screen, PHONE);
        // A code that cannot match: e.g. 4821 is typed as 4822, and 9999 becomes 1000 rather than
        // 10000.
        screen.type("code", String.valueOf(code == 9999 ? 1000 : code + 1));
        screen.tap("submit_button", 0);
        waitForToast(screen, R.string.account_code_incorrect);

        long unknown = PHONE + 1;
        // The first send's countdown must end before send_code can send again for the other
        // number.
        screen.advance(Duration.ofSeconds(61));
        assertEquals(app.getString(R.string.resend_vif_code), text(screen, "send_code"));
        screen.type("phone", String.valueOf(unknown));
        // The backend still issues a code to a number with no account; the refusal comes only at
        // submit.
        screen.type("code", String.valueOf(sendCode(screen, unknown)));
        screen.tap("submit_button", 0);
        waitForToast(screen, R.string.account_user_not_exists);
        assertTrue(screen.current() instanceof VerifyCodeLoginActivity);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }
}
