package com.lorrelix.social.xjfad.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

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
import org.robolectric.shadows.ShadowToast;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/**
 * WeChat login from the login screen. WeChat cannot run here: the host stands in for it (a package
 * that looks like WeChat to its SDK, and its answer to the app's auth request).
 */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        // Logging out before launch lets each test start from the login screen with no session in
        // AccountManager.
        AccountManager.getInstance().logout();
    }

    @Test
    public void wechatAnswerLogsInTheAccountTiedToTheCode() throws Exception {
        Account account = server.backend.store().createAccount();
        // A null setup step lets the login end on the main screen rather than on the setup pages.
        account.newStep = null;
        // Ties the code the answer will carry to this account in the backend store.
        server.backend.store().bindWechatCode("wx-code-1", account);
        // Done before launch; the other test skips this call and so sees WeChat as missing.
        Screen.installWechat();

        Screen screen = Screen.launch();
        screen.waitFor(LoginActivity.class, 5000);
        assertTrue(screen.tap("login_wechat", 0));
        assertTrue("the auth request went to WeChat", screen.answerWechatLogin("wx-code-1"));

        screen.waitFor(MainActivity.class, 5000);
        assertEquals(account.uid, AccountManager.getInstance().getUserId());
        assertEquals(account.sessionKey, AccountManager.getInstance().getSessionKey());
    }

    @Test
    public void withoutWechatTheNotInstalledMessageShows() throws Exception {
        Screen screen = Screen.launch();
        screen.waitFor(LoginActivity.class, 5000);
        assertTrue(screen.tap("login_wechat", 0));

        // No answer step here: the toast is expected straight after the tap.
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.current() instanceof LoginActivity);
        // Only one window is open, so no loading dialog was left showing.
        assertEquals("no loading dialog: " + screen.describe(), 1, screen.windows().size());
    }
}
