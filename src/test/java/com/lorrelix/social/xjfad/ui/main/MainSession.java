/*
 * Helpers shared by the main-screen tests. They build finished accounts in the local backend's
 * store, write a login key where the app looks for it so the app starts logged in, launch or
 * relaunch the app, and call the backend's HTTP API as another user's app would. The usual order
 * is prepareDevice, then user, then optionally recordVoiceCard or call, then savedSessionOf before
 * Screen.launch; openChat and restart wrap that last step.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/** What the main screen's tests share: a set-up account's saved session and other users' voice cards. */
public final class MainSession {
    private MainSession() {
    }

    public static void prepareDevice() {
        // Grants the runtime permissions up front so that no permission prompt stands between
        // launch and the screens the tests check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Pins the app's language preference to LangManager.Lang.UG before any activity reads it,
        // so text matched by the tests is the same on every run.
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
    }

    /**
     * A finger's tap on the nth shown view of this id name: it lands on the view or the nearest
     * ancestor that takes clicks (a list row, a tab), as a touch does.
     */
    public static boolean tapOn(Screen screen, String idName, int n) {
        View v = screen.find(idName, n);
        // Walks up the parent chain until it reaches a view with a click listener; a parent that
        // is not a View ends the walk with null, and the method then returns false.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) return false;
        v.performClick();
        // Lets the work queued by the click run before the caller inspects the screen.
        screen.settle();
        return true;
    }

    /** An account that finished setup. */
    public static Account user(LocalBackend server, String nickname, int sex) {
        Account a = server.backend.store().createAccount();
        // These fields clear the setup state, which makes the account one that has finished setup.
        a.newStep = null;
        a.isCreate = false;
        a.nickname = nickname;
        a.sex = sex;
        a.born = "1998-05-01";
        try {
            // The embedded bytes are stored as a png file through the backend, and the value it
            // returns becomes the account's icon.
            a.icon = server.backend.saveFile(java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="), "png");
        } catch (java.io.IOException e) {
            // A save failure becomes an AssertionError, so the test fails during setup and callers
            // need not declare IOException.
            throw new AssertionError(e);
        }
        return a;
    }

    /** Saves the account's session as a former run's login left it, and lets the app load it. */
    public static void savedSessionOf(LocalBackend server, Account account) {
        // Logging out first drops any account that AccountManager still holds from an earlier
        // launch.
        AccountManager.getInstance().logout();
        // The store's login gives the account a session key.
        String key = server.backend.store().login(account);
        // The key is written to the preference the app reads; commit writes synchronously, so
        // loadLocalAccount on the next line already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", Context.MODE_PRIVATE)
                .edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();
    }

    /** The app starts with the account's saved session and opens the chat with peer. */
    public static Screen openChat(LocalBackend server, Account account, int peer) {
        savedSessionOf(server, account);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        return openChat(screen, peer);
    }

    /** Opens the chat with peer from the current activity, as a contact's row does. */
    public static Screen openChat(Screen screen, int peer) {
        // Uses the same intent the app builds for a peer uid, then waits for the activity to
        // appear and for its content to load.
        screen.current().startActivity(com.lorrelix.social.xjfad.ui.chat.ChatActivity.createChatIntent(screen.current(), peer));
        screen.waitFor(com.lorrelix.social.xjfad.ui.chat.ChatActivity.class, 3000);
        screen.waitFor(1500);
        return screen;
    }

    /**
     * The app starts again, as a new process, with the account's saved session: its activities are
     * closed and the RongCloud SDK's memory is gone (what it keeps on the device stays).
     */
    public static Screen restart(LocalBackend server, Screen screen, Account account) {
        screen.close();
        // A new WebSocketTransport built from the current app.im.url property replaces the IM
        // client's in-memory connection, as a new process would.
        io.rong.imlib.RongIMClient.setTransport(new io.rong.imlib.WebSocketTransport(System.getProperty("app.im.url")));
        savedSessionOf(server, account);
        Screen again = Screen.launch();
        again.waitFor(MainActivity.class, 5000);
        return again;
    }

    /**
     * The account records a voice card (voice/add as its own app would send it); the device's media
     * stack knows the recording. Returns the card's address.
     */
    public static String recordVoiceCard(LocalBackend server, Account account, int seconds) throws Exception {
        // A few bytes are stored as an m4a file; the backend returns the URL that the card will
        // point to.
        String url = server.backend.saveFile(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "m4a");
        // Registers that URL with Robolectric's media player shadow, with a duration of seconds ×
        // 1000 ms (12 gives 12000), so the app can prepare and time the recording.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        // The URL is form-encoded, voice_bg is sent empty and gate is 0.
        String answer = call(server, account, "voice/add", "voice_time=" + seconds
                + "&voice_url=" + URLEncoder.encode(url, "UTF-8") + "&voice_bg=&gate=0");
        // Any answer without result 0 stops the test here, with the backend's reply in the
        // message.
        if (!answer.contains("\"result\":0")) throw new AssertionError("voice/add: " + answer);
        return url;
    }

    /** The account's own app calls an API (form fields after session_key); returns the answer, spaces removed. */
    public static String call(LocalBackend server, Account account, String api, String fields) throws Exception {
        // Uses the key the account already holds; otherwise it logs in to get one.
        String key = account.sessionKey != null ? account.sessionKey : server.backend.store().login(account);
        // session_key always comes first, and other fields follow after & only when given; an
        // empty fields string sends just session_key.
        String body = "session_key=" + URLEncoder.encode(key, "UTF-8") + (fields.isEmpty() ? "" : "&" + fields);
        // For example, the api set/get_my_like_info becomes apiUrl + "/api/set/get_my_like_info/".
        HttpURLConnection c = (HttpURLConnection) new URL(server.backend.apiUrl() + "/api/" + api + "/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole body as UTF-8 and removes every space, so callers can match fragments
        // such as "has_red":false whatever the spacing; an error status makes getInputStream throw
        // IOException.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace(" ", "");
    }
}
