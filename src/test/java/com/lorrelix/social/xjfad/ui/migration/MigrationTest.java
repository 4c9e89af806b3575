/*
 * Checks that chat history follows an account when the backend switches its IM channel between
 * Channel.EASE and Channel.RONG. The backend command "im <uid> 0|1" picks the channel, start
 * relaunches the app so the change is picked up, and waitWhileMigrating holds while the migration
 * dialog shows progress. The assertions then read ImManager's current and last-used channel, the
 * conversation list, the chat screen and the backend's message history. Setup gives two accounts
 * that like each other, and the peer also gets a backend session.
 */
package com.lorrelix.social.xjfad.ui.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrelix.fadfad.im.Channel;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.im.api.ImManager;
import backend.Account;

/** The chat history moves between the two IM layers when the backend changes an account's channel. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private Account me;
    private Account gulnur;

    @Before
    public void setUp() {
        MainSession.prepareDevice();
        me = MainSession.user(server, "Adil", 1);
        me.isPerson = true;
        gulnur = MainSession.user(server, "Gulnur", 2);
        // With likes in both directions the pair is a match, so messages between them appear in
        // the conversation list.
        server.backend.exec("like " + gulnur.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + gulnur.uid);
        server.backend.store().login(gulnur);
    }

    /**
     * Kept between start calls so that each relaunch can close the previous screen first.
     */
    private Screen screen;

    /** Waits (up to 20 s) while the migration dialog shows its progress. */
    private void waitWhileMigrating() {
        // Polls every 500 ms while the description still contains #progressBar, at most 40 times;
        // after 20 s it returns anyway and the later assertions decide the outcome.
        for (int t = 0; t < 20000 && screen.describe().contains("#progressBar"); t += 500) screen.waitFor(500);
    }

    /** The app starts (again: its activities are closed first) with the saved session and shows the messages tab. */
    private Screen start() {
        if (screen != null) screen.close();
        MainSession.savedSessionOf(server, me);
        screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        // The 3 s pause comes before polling, so a progress bar that appears shortly after launch
        // is still seen.
        screen.waitFor(3000);
        waitWhileMigrating();
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        return screen;
    }

    @Test
    public void hyphenateHistoryMovesToRongCloud() {
        // In this test channel 0 is asserted as Channel.EASE and channel 1 as Channel.RONG.
        server.backend.exec("im " + me.uid + " 0");
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " salam");
        start();
        assertEquals(Channel.EASE, ImManager.channel);
        assertTrue(screen.describe(), screen.describe().contains("salam"));
        screen.current().startActivity(ChatActivity.createChatIntent(screen.current(), gulnur.uid));
        screen.waitFor(ChatActivity.class, 3000);
        screen.type("message_input", "yaxshimu");
        // With text typed in the input, a 50 ms hold on voice_button is followed by that text in
        // the backend history.
        assertTrue(screen.hold("voice_button", 0, 50));
        screen.waitFor(1500);
        assertTrue(server.backend.exec("history " + me.uid + " " + gulnur.uid),
                server.backend.exec("history " + me.uid + " " + gulnur.uid).contains(me.uid + " -> " + gulnur.uid + " text \"yaxshimu\""));

        // After the switch to 1 and a relaunch, both the current channel and the channel recorded
        // for this uid must be RONG.
        server.backend.exec("im " + me.uid + " 1");
        start();
        assertEquals(Channel.RONG, ImManager.channel);
        assertEquals(Channel.RONG, ImManager.INSTANCE.getLastChannel(me.uid));
        String shown = screen.describe();
        assertTrue(shown, shown.contains("yaxshimu"));
        // The row is reached through its preview text; the chat must hold both the message
        // received before the switch and the one sent.
        assertTrue(MainSession.tapOn(screen, "preview", 0));
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(2000);
        shown = screen.describe();
        assertTrue(shown, shown.contains("salam") && shown.contains("yaxshimu"));

        // there and back again: a conversation moved before moves again with what came since
        server.backend.exec("im " + me.uid + " 0");
        // On the way back a message is received on EASE; it must still arrive after the second
        // move, even though this conversation was moved before.
        start();
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " qayta");
        server.backend.exec("im " + me.uid + " 1");
        start();
        assertTrue(screen.describe(), screen.describe().contains("qayta"));
    }

    /** Pictures and voice notes move too, there and back, and go both ways on Hyphenate. */
    @Test
    public void rongCloudHistoryMovesToHyphenate() throws Exception {
        java.io.File photo = java.io.File.createTempFile("photo", ".png");
        java.nio.file.Files.write(photo.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        server.backend.exec("chatted " + gulnur.uid + " " + me.uid);
        // The history starts on the default channel, asserted as RONG at the next start, with one
        // image and one text from the peer.
        server.backend.exec("send_image " + gulnur.uid + " " + me.uid + " " + photo);
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " qandaq");
        start();
        assertEquals(Channel.RONG, ImManager.channel);
        assertTrue(screen.describe(), screen.describe().contains("qandaq"));

        server.backend.exec("im " + me.uid + " 0");
        start();
        assertEquals(Channel.EASE, ImManager.channel);
        assertEquals(Channel.EASE, ImManager.INSTANCE.getLastChannel(me.uid));
        assertTrue(screen.describe(), screen.describe().contains("qandaq"));
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " yaxshi");
        // The incoming message arrives asynchronously, so this polls up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !screen.describe().contains("yaxshi"); i++) screen.waitFor(100);
        assertTrue(screen.describe(), screen.describe().contains("yaxshi"));

        assertTrue(MainSession.tapOn(screen, "preview", 0));
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(1500);
        // The moved image message must have its picture loaded.
        assertTrue(screen.describe(), ((android.widget.ImageView) screen.find("image", 0)).getDrawable() != null);
        // The second image view and then pick_photo lead to the picker that screen.pick answers
        // with the temp photo.
        screen.tap("image", 1);
        screen.tap("pick_photo", 0);
        screen.waitFor(500);
        assertTrue(screen.describe(), screen.pick(photo.getPath()));
        screen.waitFor(1500);
        // A 2.5 s hold records a voice note, which the history check below expects as an .mp3 of 2
        // s.
        screen.hold("voice_button", 0, 2500);
        server.backend.exec("send_image " + gulnur.uid + " " + me.uid + " " + photo);
        // The peer's voice note reuses the file with a length of 3, which is shown as 00:03.
        server.backend.exec("send_voice " + gulnur.uid + " " + me.uid + " " + photo + " 3");
        screen.waitFor(1500);
        String shown = screen.describe();
        assertTrue(shown, shown.contains("#image_message") && shown.contains("\"00:03\""));
        String history = server.backend.exec("history " + me.uid + " " + gulnur.uid);
        assertTrue(history, history.contains(me.uid + " -> " + gulnur.uid + " image http"));
        assertTrue(history, history.contains(".mp3 2s"));

        server.backend.exec("im " + me.uid + " 1");
        // Back on RONG, the image and the 3 s voice note must survive this move as well.
        start();
        assertTrue(MainSession.tapOn(screen, "preview", 0));
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(1500);
        shown = screen.describe();
        assertTrue(shown, shown.contains("#image_message") && shown.contains("\"00:03\""));
    }

    /** The old IM server can't be reached: the dialog offers a retry, which moves the history once it can. */
    @Test
    public void unreachableHyphenateServerOffersRetry() {
        server.backend.exec("im " + me.uid + " 0");
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " salam");
        start();
        server.backend.exec("im " + me.uid + " 1");
        String url = System.getProperty("app.im.url");
        // Points the IM URL at port 9 on the local host, so the migration's connection fails.
        System.setProperty("app.im.url", "ws://127.0.0.1:9/im");
        start();
        assertTrue(screen.describe(), screen.describe().contains("\"Retry\""));
        // A failed move leaves EASE as the recorded channel, so the retry still has the history to
        // move.
        assertEquals(Channel.EASE, ImManager.INSTANCE.getLastChannel(me.uid));

        // The URL is restored before retry is tapped, so the second attempt can connect.
        System.setProperty("app.im.url", url);
        assertTrue(screen.tap("retry", 0));
        waitWhileMigrating();
        screen.waitFor(1500);
        String shown = screen.describe();
        assertTrue(shown, !shown.contains("\"Retry\"") && shown.contains("salam"));
        // RONG is recorded only once the retried move has completed.
        assertEquals(Channel.RONG, ImManager.INSTANCE.getLastChannel(me.uid));
    }
}
