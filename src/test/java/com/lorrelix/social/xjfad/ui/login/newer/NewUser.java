/*
 * Shared setup for the new-user tests. withVoiceCard makes finished users whose voice cards the
 * swipe page can show. launch starts the app already signed in as an account that still has a
 * setup step: it logs out, has the store issue a session key, writes the key into the app's
 * account preferences and calls loadLocalAccount, all before launching. The app then opens on
 * NewerActivity as after an earlier login. withVoiceCard adds its card through the running
 * server's voice/add endpoint instead of writing to the store.
 */
package com.lorrelix.social.xjfad.ui.login.newer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.LangManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/** The setup tests' start: an account with a setup step left, its session saved, the app launched. */
final class NewUser {
    /**
     * No instances; both methods are static.
     */
    private NewUser() {
    }

    /** Launches the app with the account's session saved as a former login left it. */
    static Screen launch(LocalBackend server, Account account) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        AccountManager.getInstance().logout();
        // The store's login issues the session key that the app will find in its preferences.
        String key = server.backend.store().login(account);
        RuntimeEnvironment.getApplication().getSharedPreferences("account_local_storage", Context.MODE_PRIVATE)
                .edit().putString("session_info_key", key).commit();
        // Loads the saved session into AccountManager before the first screen opens.
        AccountManager.getInstance().loadLocalAccount();
        Screen screen = Screen.launch();
        screen.waitFor(NewerActivity.class, 5000);
        return screen;
    }

    /** A user who finished setup and recorded a voice card (through the server's own voice/add). */
    static Account withVoiceCard(LocalBackend server, int sex) throws IOException {
        Account a = server.backend.store().createAccount();
        // The caller picks the sex; the setup tests pass 1 for card owners, while the users who
        // set up have 2 or 0.
        a.sex = sex;
        a.nickname = "user" + a.uid;
        // A null step marks this user's setup as finished.
        a.newStep = null;
        String key = server.backend.store().login(a);
        // Stores a small file on the backend under the mp3 type and gets back its URL for the
        // card.
        String url = server.backend.saveFile(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0}, "mp3");
        // The URL is URL-encoded because it travels as a value in a form-encoded body.
        String body = "session_key=" + key + "&voice_time=5&voice_url=" + URLEncoder.encode(url, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(server.backend.apiUrl() + "/api/voice/add").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and the stream closed before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Any answer not starting with a zero result is raised as an IOException carrying the
            // server's text, which fails the calling test's setup.
            if (!answer.startsWith("{\"result\":0")) throw new IOException("voice/add: " + answer);
        }
        return a;
    }
}
