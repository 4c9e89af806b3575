/*
 * Robolectric tests drive the real app UI through Screen against the LocalBackend rule, whose
 * console stands in for the other user's phone. Backend exec commands create contacts, send
 * messages and report history or unread state. Each test builds accounts with MainSession.user,
 * pairs them with friends, saves a session so the launch starts logged in, then taps, types and
 * checks either screen.describe() text or the backend's view. The last test calls the elapsed-time
 * formatter directly, without the UI.
 */
package com.lorrelix.social.xjfad.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;
import com.lorrelix.social.xjfad.ui.personal.PersonEditActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** 1:1 chat over the IM relay: the other phone is the backend's console. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        // Runs before every test, ahead of the savedSessionOf and Screen.launch or
        // MainSession.openChat calls that each test makes.
        MainSession.prepareDevice();
    }

    /**
     * Creates the second user and has each account like the other, so they count as contacts. It
     * then logs that user in on the backend so the console can send and receive as it. The
     * returned account's uid is what the send and history commands use.
     */
    private Account friends(Account me, String name) {
        Account other = MainSession.user(server, name, 2);
        server.backend.exec("like " + other.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + other.uid);
        server.backend.store().login(other);
        return other;
    }

    @Test
    public void conversationListChatAndReadState() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        // Set before the session is saved and the chat is used; greetingOfNoPersonOpensTheProfile
        // leaves it unset, and the chat then refuses to send.
        me.isPerson = true;
        Account gulnur = friends(me, "Gulnur");
        // Two messages go to me before the app starts, so the conversation row should show the
        // latest text, qandaq, and an unread count of 2.
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " salam");
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " qandaq");
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(2000);
        String shown = screen.describe();
        // describe() prints view text in quotes, so "\"2\"" matches the badge showing exactly 2
        // rather than any text containing a 2.
        assertTrue(shown, shown.contains("qandaq") && shown.contains("\"2\""));

        assertTrue(MainSession.tapOn(screen, "preview", 0));
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(2000);
        shown = screen.describe();
        assertTrue(shown, shown.contains("salam") && shown.contains("qandaq"));
        // Opening the chat must clear the unread state on the server, not only on screen.
        assertEquals("no unread messages", server.backend.exec("unread " + me.uid));

        screen.type("message_input", "yaxshimu");
        // A 50 ms hold on voice_button is what sends the typed text here; one second later the
        // server history must hold it as sent from me to Gulnur.
        assertTrue(screen.hold("voice_button", 0, 50));
        screen.waitFor(1000);
        assertTrue(server.backend.exec("history " + me.uid + " " + gulnur.uid),
                server.backend.exec("history " + me.uid + " " + gulnur.uid).contains(me.uid + " -> " + gulnur.uid + " text \"yaxshimu\""));

        server.backend.exec("send " + gulnur.uid + " " + me.uid + " yaxshi");
        // Polls up to 50 × 100 ms = 5 s. The closing quote in "yaxshi\"" matters: "yaxshimu" is
        // already on screen and would otherwise match early.
        for (int i = 0; i < 50 && !screen.describe().contains("yaxshi\""); i++) screen.waitFor(100);
        assertTrue(screen.describe(), screen.describe().contains("yaxshi\""));
    }

    /** A man whose first photo has not passed the real-person check greets: he is sent to his profile. */
    @Test
    public void greetingOfNoPersonOpensTheProfile() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account gulnur = friends(me, "Gulnur");
        Screen screen = MainSession.openChat(server, me, gulnur.uid);

        screen.type("message_input", "salam");
        screen.hold("voice_button", 0, 50);
        // With no real-person check passed, the hold does not send anything; a prompt appears
        // instead, and the history must stay empty.
        assertTrue(screen.describe(), screen.describe().contains("Complete your profile to start chatting"));
        screen.tap("positive_button", 0);
        screen.waitFor(PersonEditActivity.class, 3000);
        assertEquals("no messages", server.backend.exec("history " + me.uid + " " + gulnur.uid));
    }

    @Test
    public void emojiImageAndVoiceNote() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        me.isPerson = true;
        Account aynur = friends(me, "Aynur");
        server.backend.exec("chatted " + aynur.uid + " " + me.uid);
        Screen screen = MainSession.openChat(server, me, aynur.uid);

        screen.tap("emoji_button", 0);
        // The hold puts the first emoji into message_input, and its text is read back so the later
        // history check compares against whatever emoji that was.
        assertTrue(screen.describe(), screen.hold("emoji", 0, 50)); // a finger on the panel's first emoji
        String emoji = ((android.widget.TextView) screen.find("message_input", 0)).getText().toString();
        assertTrue(emoji, !emoji.isEmpty());
        // The same short hold that sent text in the first test now sends the emoji as a text
        // message.
        screen.hold("voice_button", 0, 50);

        screen.tap("image", 0);
        screen.tap("pick_photo", 0);
        screen.waitFor(500);
        // The embedded Base64 bytes are written to a temp .png file so the photo picker can be
        // handed a real file path.
        java.io.File photo = java.io.File.createTempFile("photo", ".png");
        java.nio.file.Files.write(photo.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        assertTrue(screen.describe(), screen.pick(photo.getPath()));
        screen.waitFor(1500);

        // A 2.5 s hold records a voice note, which the history is expected to list as ".mp3 2s".
        screen.hold("voice_button", 0, 2500);
        screen.waitFor(1500);
        String history = server.backend.exec("history " + me.uid + " " + aynur.uid);
        assertTrue(history, history.contains("text \"" + emoji + "\""));
        // The image is relayed as an image message carrying an http URL.
        assertTrue(history, history.contains("image http"));
        assertTrue(history, history.contains(".mp3 2s"));

        // started again: what was sent still shows as sent, and the picture opens from its file
        screen = MainSession.restart(server, screen, me);
        MainSession.openChat(screen, aynur.uid);
        assertNull(screen.describe(), screen.find("error_retry", 0));
        int last = 0;
        while (screen.find("image", last + 1) != null) last++;
        assertTrue(screen.tap("image", last - 1)); // the newest picture, above the input bar's button
        String picture = screen.waitFor(PictureViewActivity.class, 3000).getIntent().getStringExtra("url");
        // After the restart, the picture must open from a file: URI whose path still exists on
        // disk, not from the http URL.
        assertTrue(picture, picture.startsWith("file:") && new java.io.File(android.net.Uri.parse(picture).getPath()).exists());
    }

    @Test
    public void aMessageMonthsOldCountsItsDays() {
        // One day is 86,400,000 ms. 45 days back must still read "45 days ago" rather than being
        // turned into months.
        long day = 24L * 60 * 60 * 1000;
        assertEquals("45 days ago", chat.message.RelativeTimeFormat.formatElapsedTime(
                org.robolectric.RuntimeEnvironment.getApplication(), app.device.Clock.currentTimeMillis() - 45 * day));
    }
}
