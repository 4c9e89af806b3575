/*
 * Robolectric tests of the in-app web view: which address it loads, that the backend serves HTML
 * there, and whether calls from the page's script to JavaBridgeObj reach the app. setUp grants
 * three permissions, stores the UG language in preferences and logs out, so each test starts with
 * no account. From there, one test stays on the login screen. Another restores a saved session,
 * and the third writes a fresh session key into preferences by hand. pageOf ties the tests to the
 * backend by fetching the loaded address over real HTTP.
 */
package com.lorrelix.social.xjfad.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.login.LoginActivity;
import com.lorrelix.social.xjfad.ui.login.PasswordLoginActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/** In-app web pages: where the app opens them, the page the backend serves, and the page's calls into the app. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        // Logging out here means any account a test needs must be set up inside the test itself.
        AccountManager.getInstance().logout();
    }

    /** The address the shown page loaded; the backend serves it. */
    private static Uri pageOf(Screen screen) throws Exception {
        WebViewActivity web = screen.waitFor(WebViewActivity.class, 3000);
        String url = shadowOf(web.webView).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        // The query is dropped before fetching, so the backend is asked only for the path. The
        // query is still kept in the returned Uri for session_key checks.
        String page = new String(new URL(uri.buildUpon().clearQuery().build().toString()).openStream().readAllBytes());
        assertTrue(page, page.startsWith("<!DOCTYPE html>"));
        return uri;
    }

    @Test
    public void agreementLinkOpensThePageWhoseCallsReachTheApp() throws Exception {
        Screen screen = Screen.launch();
        screen.waitFor(LoginActivity.class, 5000);
        // tapLink must report that it found and tapped the "User Agreement" span inside the
        // protocol text.
        assertTrue(screen.tapLink("user_protocol_text", "User Agreement"));
        Uri page = pageOf(screen);
        assertEquals(server.backend.apiUrl() + "/user_agreement.html", page.buildUpon().clearQuery().build().toString());
        assertEquals("User Agreement", ((android.widget.TextView) screen.find("title", 0)).getText().toString());

        // the page's script: JavaBridgeObj.launchActivity(class, extras as JSON)
        assertTrue(screen.callPage("JavaBridgeObj", "launchActivity",
                PasswordLoginActivity.class.getName() + " {\"from\":\"agreement\"}"));
        // settle lets the activity started from the bridge come up before waiting for it.
        screen.settle();
        PasswordLoginActivity login = screen.waitFor(PasswordLoginActivity.class, 3000);
        assertEquals("agreement", login.getIntent().getStringExtra("from"));
    }

    @Test
    public void outsidePageGetsNeitherSessionKeyNorBridge() throws Exception {
        MainSession.savedSessionOf(server, MainSession.user(server, "Adil", 1));
        Screen screen = Screen.launch();
        // An outside address is passed straight to the web view, bypassing any link in the app.
        WebViewActivity.launch(screen.waitFor(MainActivity.class, 5000), "http://outside.example/news.html", "News");
        screen.settle();
        Uri page = Uri.parse(shadowOf(screen.waitFor(WebViewActivity.class, 3000).webView).getLastLoadedUrl());
        assertEquals("outside.example", page.getHost());
        // For this host no session_key is appended, and the bridge call reports failure.
        assertNull(page.getQueryParameter("session_key"));
        assertFalse(screen.callPage("JavaBridgeObj", "launchUserPage", "1"));
    }

    @Test
    public void chatConventionPageOpensAProfile() throws Exception {
        Account me = server.backend.store().createAccount();
        Account her = server.backend.store().createAccount();
        for (Account a : new Account[]{me, her}) {
            // Both accounts get a nickname, and newStep is cleared on each before they are used.
            a.newStep = null;
            a.nickname = a == me ? "Adil" : "Gulnur";
        }
        // Likes go both ways, after which the conversation tab lists her row.
        server.backend.exec("like " + me.uid + " " + her.uid);
        server.backend.exec("like " + her.uid + " " + me.uid);
        // The store's login returns the session key. Writing it under session_info_key and then
        // calling loadLocalAccount makes the app start already signed in as this account.
        String key = server.backend.store().login(me);
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", 0)
                .edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();
        Screen screen = Screen.launch();
        screen.waitFor(com.lorrelix.social.xjfad.ui.main.MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        android.view.View row = screen.find("name", 0); // her row in the friend list
        while (!row.hasOnClickListeners()) row = (android.view.View) row.getParent();
        row.performClick();
        screen.settle();
        screen.waitFor(ChatActivity.class, 3000);

        screen.tap("lawView", 0);
        Uri page = pageOf(screen);
        assertEquals(server.backend.apiUrl() + "/html/fadfad_xj_act_convention/", page.buildUpon().clearQuery().build().toString());
        // The convention page gets the same key the store issued at login as its session_key
        // parameter.
        assertEquals(key, page.getQueryParameter("session_key"));

        assertTrue(screen.callPage("JavaBridgeObj", "launchUserPage", String.valueOf(her.uid)));
        // The bridge call starts the profile screen, read back as the application's next started
        // intent; the uid extra defaults to 0 if it is missing.
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PersonalHomeActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(her.uid, profile.getIntExtra("uid", 0));
    }
}
