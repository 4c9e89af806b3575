/*
 * Covers what the app fetches and applies when it starts. The test edits the backend's app_version
 * and settings content objects first, then calls start(), which saves a new user's session,
 * launches the app and waits for MainActivity. The checks are the device clock adopting the
 * server's time, an optional update that opens the download link and then goes away, a required
 * update that cannot be dismissed, and a package mismatch whose dialog closes the app. Edits made
 * to a content object before a start are expected to reach the app on that start.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.Clock;

/** What the app asks the server at start and applies: the server's time, the latest version, the package check. */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    /**
     * Each call creates a new user named Adil and a new Screen. The extra 1500 ms after
     * MainActivity appears lets the start-up requests finish and their dialogs show.
     */
    private Screen start() {
        MainSession.savedSessionOf(server, MainSession.user(server, "Adil", 1));
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.waitFor(1500);
        return screen;
    }

    @Test
    public void serverTimeAndOfferedUpdate() {
        server.backend.store().advanceClock(86_400_000L); // the server's clock is a day ahead of the device's
        // content returns the object the backend serves. It is changed in place, and start() comes
        // after, so the app reads these values.
        JsonObject latest = server.backend.content("app_version");
        latest.addProperty("version_code", 3);
        latest.addProperty("version", "0.2.0");
        latest.addProperty("change_log", "Voice cards load faster");
        latest.addProperty("url", server.backend.apiUrl() + "/files/sawa.apk");
        Screen screen = start();
        // Without syncing, device and server clocks would differ by 86,400,000 ms. A gap under
        // 5000 ms shows the app took over the server's time.
        assertTrue(Math.abs(Clock.currentTimeMillis() - server.backend.store().now()) < 5000);

        String shown = screen.describe();
        assertTrue(shown, shown.contains("\"New version 0.2.0\"") && shown.contains("Voice cards load faster"));
        screen.tap("positive_button", 0);
        // sentOutside records intents that leave the app; the last one is expected to be the
        // browser view of the download URL.
        Intent browser = screen.sentOutside.get(screen.sentOutside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.backend.apiUrl() + "/files/sawa.apk", browser.getDataString());
        assertNull(screen.find("positive_button", 0)); // an offered update is put off once looked at
    }

    @Test
    public void requiredUpdateStaysAndACopyUnderAnotherPackageCloses() {
        JsonObject latest = server.backend.content("app_version");
        latest.addProperty("version_code", 4);
        // With min_version_code also set, the update is treated as required. There is no negative
        // button, and tapping positive leaves the dialog in place.
        latest.addProperty("min_version_code", 3);
        Screen screen = start();
        assertNull(screen.describe(), screen.find("negative_button", 0));
        screen.tap("positive_button", 0);
        assertTrue(screen.describe(), screen.find("positive_button", 0) != null);

        // The same content objects are edited again. The version is lowered so the next start is
        // checked on the package alone. app_package naming another package brings up the
        // out-of-service dialog.
        server.backend.content("app_version").addProperty("version_code", 2);
        server.backend.content("settings").addProperty("app_package", "com.lorrelix.other");
        screen = start();
        assertTrue(screen.describe(), screen.describe().contains("no longer in service"));
        screen.tap("positive_button", 0);
        // current() may be null once the activity is gone, so either outcome counts as closed.
        assertTrue(screen.current() == null || screen.current().isFinishing());
    }
}
