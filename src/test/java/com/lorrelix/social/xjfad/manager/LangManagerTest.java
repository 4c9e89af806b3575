/*
 * Checks how the launcher settles its language: from a saved preference, from the backend's
 * answer, or by falling back when the backend stays silent. Each test starts from cleared
 * preferences and builds LauncherActivity through Robolectric. It then drives the main looper and
 * reads the result two ways: the language LangManager has saved, and the resource id the window
 * background was created from. The last test points the API at a socket that never answers, so
 * only the looper clock decides the outcome.
 */
package com.lorrelix.social.xjfad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.ui.launch.LauncherActivity;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;

import app.device.CommonUtils;
import app.downtime.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class LangManagerTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    /**
     * Compared against backgroundOf, the resource id the decor view's background drawable was
     * created from.
     */
    private static final int SPLASH_UG = 2131231206;
    private static final int SPLASH_DEFAULT = 2131231204;

    @Before
    public void forgetLanguage() {
        // commit() writes synchronously, so no language saved by an earlier test is visible when
        // the launcher starts.
        CommonUtils.prefs.edit().clear().commit();
    }


    private static int backgroundOf(LauncherActivity launcher) {
        // Robolectric's drawable shadow remembers the resource it was inflated from, which tells
        // the two backgrounds apart without comparing pixels.
        return shadowOf(launcher.getWindow().getDecorView().getBackground()).getCreatedFromResId();
    }

    @Test
    public void savedLanguageIsKeptAndLauncherBackgroundFollowsIt() {
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LangManager.Lang.UG, LangManager.instance.getSavedLang(launcher));
        assertEquals("ug", launcher.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(SPLASH_UG, backgroundOf(launcher));
    }

    @Test
    public void languageFromServerIsApplied() throws InterruptedException {
        server.backend.exec("language ug");

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Polls at most 100 times. Each round sleeps 20 ms of real time so the backend can answer,
        // then advances the looper 20 ms so posted callbacks run, about 2 s in all before the
        // assertions run regardless.
        for (int i = 0; i < 100 && LangManager.instance.getSavedLang(launcher) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        assertEquals(LangManager.Lang.UG, LangManager.instance.getSavedLang(launcher));
        assertEquals(SPLASH_UG, backgroundOf(launcher));
    }

    @Test
    public void fallsBackToDefaultWhenServerGivesNoAnswerInTime() throws Exception {
        // Port 0 binds any free port; nothing on this socket ever reads or replies, so the
        // launcher's request gets no answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The test relies on the cleared client and the app.api.url property sending the
            // launcher's request to the silent socket instead of the local backend.
            ApiClient.instance = null;
            System.setProperty("app.api.url", "http://127.0.0.1:" + silent.getLocalPort());

            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // 4900 ms and then 200 ms bracket a wait of about 5 s: at 4.9 s nothing is saved yet,
            // and by 5.1 s the CHINESE fallback is saved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertNull(LangManager.instance.getSavedLang(launcher));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(LangManager.Lang.CHINESE, LangManager.instance.getSavedLang(launcher));
            assertEquals(SPLASH_DEFAULT, backgroundOf(launcher));
        }
    }
}
