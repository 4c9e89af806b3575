/*
 * Tests the voice-card recorder. openRecordPage reaches it from the Mine tab's attraction page,
 * and the last test reaches it from the voice history page. Screen.hold simulates pressing the
 * record button for a given time. The tests then check the timer, the hints, playback, and what
 * the backend stored: the voices list, the uploaded file's bytes, and the daily limit's refusal.
 */
package com.lorrelix.social.xjfad.ui.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;
import com.lorrelix.social.xjfad.ui.personal.HistoryVoicesTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import backend.Account;

/** Recording a voice card: hold to record (3 to 15 s), play it back, send it (user/upload_audio, voice/add). */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    /**
     * Set in setUp and used both to open the session and to query the backend's voice list.
     */
    private Account me;

    @Before
    public void setUp() {
        MainSession.prepareDevice();
        me = MainSession.user(server, "Gulnur", 2); // the attraction page is for women
    }

    /** From the start: the mine tab's attraction page, its voice task, the record page. */
    private Screen openRecordPage() {
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.waitFor(1500);
        screen.tap("txt_user_attraction_layout", 0);
        screen.waitFor(1500);
        screen.tap("voice_btn", 0);
        screen.waitFor(RecordActivity.class, 3000);
        return screen;
    }

    private static String text(Screen screen, String id) {
        return ((TextView) screen.find(id, 0)).getText().toString();
    }

    @Test
    public void recordedVoiceIsPlayedBackAndSaved() throws Exception {
        Screen screen = openRecordPage();
        // Holding for 6000 ms records 6 s, so the timer reads "6s".
        assertTrue(screen.hold("record_button", 0, 6000));
        assertEquals("6s", text(screen, "timer_text"));
        assertEquals("Recording finished. Tap play to listen", text(screen, "record_hint"));

        // After recording, the same button starts playback.
        screen.tap("record_button", 0); // play
        screen.waitFor(2000);
        assertEquals("Playing", text(screen, "record_status"));
        // The timer counts down during playback: 6 s recorded minus 2 s played leaves "4s".
        assertEquals("4s", text(screen, "timer_text"));
        // 4500 ms more covers the remaining 4 s, after which the status view is gone.
        screen.waitFor(4500); // played to the end
        assertFalse(screen.find("record_status", 0) != null);

        screen.tap("send_voice", 0);
        screen.waitFor(MainActivity.class, 3000);
        assertEquals("Voice saved", String.valueOf(ShadowToast.getTextOfLatestToast()));
        String voices = server.backend.exec("voices " + me.uid);
        // The backend lists one line per card: id, length and file name.
        assertTrue(voices, voices.matches("vid \\d+ 6s .*\\.m4a"));
        // The last space-separated token of that line is the file name, which fileOf resolves to
        // the stored file.
        byte[] sent = Files.readAllBytes(server.backend.fileOf(voices.substring(voices.lastIndexOf(' ') + 1)));
        // Bytes 4 to 7 spell "ftyp", the box type that an MP4/M4A file carries right after its
        // 4-byte size, so the upload is that container.
        assertEquals("ftyp", new String(sent, 4, 4));
    }

    @Test
    public void tooShortIsDroppedAndFifteenSecondsEndTheRecording() {
        Screen screen = openRecordPage();
        // 2000 ms is under the 3 s minimum, so the recording is dropped and no send button
        // appears.
        screen.hold("record_button", 0, 2000);
        assertEquals("Too short. Record at least 3 seconds", text(screen, "record_hint"));
        assertFalse(screen.find("send_voice", 0) != null);

        // The 20000 ms hold stops at the 15 s cap, which is what the timer shows.
        screen.hold("record_button", 0, 20000);
        assertEquals("15s", text(screen, "timer_text"));
        screen.tap("restart", 0);
        assertEquals("Hold the button to record", text(screen, "record_hint"));
        // Neither recording reached the server.
        assertEquals("uid " + me.uid + " has no voice cards", server.backend.exec("voices " + me.uid));
    }

    @Test
    public void voiceRefusedByTheDailyLimitShowsTheWait() throws Exception {
        // A limit of one per day, which the next line's card uses up before the recorder is
        // opened.
        server.backend.content("settings").addProperty("voice_add_per_day", 1);
        MainSession.recordVoiceCard(server, me, 5);
        Screen screen = HistoryVoicesTest.openVoices(server, me);
        screen.tap("add", 0);
        screen.waitFor(RecordActivity.class, 3000);
        screen.hold("record_button", 0, 4000);
        screen.tap("send_voice", 0);
        screen.waitFor(1500);

        assertTrue(screen.describe(), screen.current() instanceof RecordActivity);
        // The refusal toast includes a number, the time to wait.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).matches(".*\\d+.*"));
        // Still a single line, the card recorded before.
        assertEquals(1, server.backend.exec("voices " + me.uid).split("\n").length);
    }
}
