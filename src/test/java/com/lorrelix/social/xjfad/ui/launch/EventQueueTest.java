/*
 * Checks the app's queued events across two app starts against the in-process backend. setUp
 * grants permissions, fixes the language preference and clears any account left in memory.
 * savedSessionOf stores a backend session key in the account preferences and loads it, so the next
 * launch starts logged in. The first test queues an event with no session and sees the backend
 * hold none while the queue file keeps it. It then launches with a session and sees the event
 * uploaded under that uid and gone from the file. The second test cuts a live connection on the
 * backend and reads the recorded states at the next start.
 */
package com.lorrelix.social.xjfad.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.login.LoginActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import app.account.AccountManager;
import app.account.EventReporter;
import app.device.CommonUtils;
import backend.Account;

/** The app's own event queue (events.json): uploaded through sys/im_event at start, kept when the server refuses it. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        // Granted before every launch, so any code that checks these permissions sees them
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stores the UG language as the app setting before any screen opens.
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        AccountManager.getInstance().logout(); // a former test's session stays in the app's memory
    }

    private void savedSessionOf(Account account) {
        // A null newStep marks setup as done; in the launcher tests that leads to MainActivity,
        // not NewerActivity.
        account.newStep = null;
        // The key comes from the backend, so the server knows this session when the app presents
        // it.
        String key = server.backend.store().login(account);
        // commit() writes synchronously, so loadLocalAccount below already finds the key.
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", Context.MODE_PRIVATE)
                .edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();
    }

    @Test
    public void queuedEventsGoUpAtStartAndStayWhenRefused() throws Exception {
        // what the IM queues when its connection changes, left by a former run
        EventReporter.getInstance().newEvent("im_connect_state").putBoolean("is_connected", false).send();
        Screen screen = Screen.launch(); // no session: refused, kept
        screen.waitFor(LoginActivity.class, 5000);
        screen.waitFor(1000);
        // The refused upload left nothing stored, which the backend's events command reports as
        // the literal "no events".
        assertEquals("no events", server.backend.exec("events"));
        // Reads the queue file from disk, proving the refused event was kept there and not only in
        // memory.
        String queued = new String(Files.readAllBytes(EventReporter.getInstance().getEventFile().toPath()));
        assertTrue(queued, queued.contains("\"event\":\"im_connect_state\""));

        // Second start, now with a saved session for a new account, so the queued event can be
        // accepted.
        Account me = server.backend.store().createAccount();
        savedSessionOf(me);
        Screen.launch().waitFor(MainActivity.class, 5000);
        // Gives the upload a second to reach the backend before the event log is read.
        screen.waitFor(1000);
        String events = server.backend.exec("events");
        // Both parts must appear: the event carries the uid of the account that logged in later,
        // and the false flag set while logged out.
        assertTrue(events, events.contains("uid " + me.uid + " im_connect_state") && events.contains("\"is_connected\":false"));
        // what went up left the queue (the IM queues its new connection meanwhile)
        queued = new String(Files.readAllBytes(EventReporter.getInstance().getEventFile().toPath()));
        // Only the false state is checked, since a new connection state may be queued again during
        // the second start.
        assertFalse(queued, queued.contains("\"is_connected\":false"));
    }

    /** The IM queues its connection's states: connected, lost to the network, connected again by itself. */
    @Test
    public void imConnectionStatesGoUpAtTheNextStart() throws Exception {
        Account me = server.backend.store().createAccount();
        savedSessionOf(me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.waitFor(1500);
        // The backend's im_drop command cuts this uid's connection; the 3 s wait lets the loss and
        // the reconnection happen before the next start.
        server.backend.exec("im_drop " + me.uid);
        screen.waitFor(3000);

        Screen.launch().waitFor(MainActivity.class, 5000);
        screen.waitFor(1000);
        String events = server.backend.exec("events " + me.uid);
        // (?s) lets .* cross newlines, so the pattern needs three states in this order anywhere in
        // the log: true, then false with error_code -1, then true.
        assertTrue(events, events.matches("(?s).*\"is_connected\":true.*\"is_connected\":false,\"error_code\":-1.*\"is_connected\":true.*"));
    }
}
