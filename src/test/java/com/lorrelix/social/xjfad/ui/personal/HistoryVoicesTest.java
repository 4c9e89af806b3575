/*
 * Tests the screen that lists the user's own voice cards. setUp creates two cards for one account,
 * and openVoices walks from launch through the mine tab, the home page and the editor to the list.
 * Each test plays, reorders or deletes cards on screen. It then compares the backend's order
 * through order() before and after leaving the screen, since changes are sent only on leaving.
 */
package com.lorrelix.social.xjfad.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** My voice cards: the list (voice/get_my_voice_list), playing, reordering by dragging and deleting (voice/edit_voice_sort). */
@RunWith(RobolectricTestRunner.class)
public class HistoryVoicesTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    /**
     * Created in setUp and shared by both tests and order().
     */
    private Account me;

    @Before
    public void setUp() throws Exception {
        MainSession.prepareDevice();
        me = MainSession.user(server, "Adil", 1);
        MainSession.recordVoiceCard(server, me, 5);
        MainSession.recordVoiceCard(server, me, 9); // the newest comes first
    }

    /** From the start: the mine tab, my home page, its editor, the voices entry. */
    public static Screen openVoices(LocalBackend server, Account me) {
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.tap("txt_go_personal_home_page", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        // The pause lets the home page load before its editor entry is tapped.
        screen.waitFor(1000);
        screen.tap("loading", 0); // the editor
        screen.waitFor(PersonEditActivity.class, 3000);
        screen.tap("history_voices", 0);
        screen.waitFor(HistoryVoicesActivity.class, 3000);
        screen.waitFor(1000);
        return screen;
    }

    /**
     * Reduces each line of the voices dump to its duration and joins them with spaces. For
     * example, "vid 1 9s …" and "vid 2 5s …" on two lines give "9s 5s". The . in the regex does
     * not cross line breaks, so each line is reduced on its own.
     */
    private String order() {
        return server.backend.exec("voices " + me.uid).replaceAll("vid \\d+ (\\d+s) .*", "$1").replace('\n', ' ');
    }

    @Test
    public void voicesArePlayedAndReorderedByDragging() {
        Screen screen = openVoices(server, me);
        // The newest card, 9 s long, is in row 0.
        assertEquals("00:09", ((TextView) screen.find("duration_text", 0)).getText().toString());
        assertEquals("00:05", ((TextView) screen.find("duration_text", 1)).getText().toString());

        screen.tap("voice_play", 1);
        screen.waitFor(500);
        assertTrue("playing", screen.find("voice_play", 1).isSelected());
        // 5000 ms is enough for the 5-second card in row 1 to play to its end.
        screen.waitFor(5000);
        assertFalse("played to the end", screen.find("voice_play", 1).isSelected());

        View row = (View) screen.find("index_number", 1).getParent();
        // The press lasts 100 ms past the long-press timeout so that a drag starts. Moving up by
        // 1.6 row heights carries row 1 above row 0.
        screen.drag("index_number", 1, android.view.ViewConfiguration.getLongPressTimeout() + 100, 0, -row.getHeight() * 1.6f); // to the top
        screen.waitFor(1000);
        assertEquals("00:05", ((TextView) screen.find("duration_text", 0)).getText().toString());
        assertEquals("Voice 1", ((TextView) screen.find("index_number", 0)).getText().toString());
        assertEquals("two rows for two cards", 2, ((androidx.recyclerview.widget.RecyclerView) screen.find("list_voices", 0)).getChildCount());
        // The backend still holds the old order while the screen is open.
        assertEquals("9s 5s", order());

        screen.back();
        screen.waitFor(PersonEditActivity.class, 3000);
        // Leaving the screen sends the new order.
        assertEquals("5s 9s", order());
    }

    @Test
    public void deletionAsksFirstAndIsSentOnLeaving() {
        Screen screen = openVoices(server, me);
        screen.tap("delete_button", 0);
        // Declining the confirmation keeps both cards in the adapter.
        screen.tap("negative_button", 0);
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) screen.find("list_voices", 0)).getAdapter().getItemCount());

        screen.tap("delete_button", 0);
        screen.tap("positive_button", 0);
        assertEquals("00:05", ((TextView) screen.find("duration_text", 0)).getText().toString());
        // After the delete, the 9 s card is gone from the screen but still on the backend.
        assertEquals("9s 5s", order());

        screen.back();
        screen.waitFor(PersonEditActivity.class, 3000);
        // Leaving the screen sends the deletion, so only the 5 s card remains.
        assertEquals("5s", order());
    }
}
