/*
 * Checks the attraction level page end to end. MainSession prepares the device and builds users on
 * the backend. The test gives one woman a recorded voice card and twelve likes, launches with her
 * session, and opens the page from the Mine tab. It then reads the level, the score and the task
 * states: the voice task shows as done, and the info task, not done, opens PersonEditActivity.
 */
package com.lorrelix.social.xjfad.ui.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.personal.PersonEditActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** The attraction level page: level and score from likes and tasks; open tasks lead to their screens. */
@RunWith(RobolectricTestRunner.class)
public class UserAttractionTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void levelScoreAndTasks() throws Exception {
        Account me = MainSession.user(server, "Gulnur", 2); // the Mine tab offers the page to women
        MainSession.recordVoiceCard(server, me, 10); // a task done: 20 points
        for (int i = 0; i < 12; i++) { // 12 likes: 12 points
            // Each like comes from a new user, M0 to M11, so the twelve likes are from twelve
            // different accounts.
            server.backend.exec("like " + MainSession.user(server, "M" + i, 1).uid + " " + me.uid);
        }
        // The session is saved only after all likes exist, so the page's first load sees them.
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        // Lets the Mine tab build its rows before the attraction row is tapped.
        screen.waitFor(1500);
        screen.tap("txt_user_attraction_layout", 0);
        screen.waitFor(UserAttractionActivity.class, 3000);
        // Extra time for the page's data to arrive before its views are read.
        screen.waitFor(2500);

        assertEquals("Lv2 Noticed", text(screen, "level_name"));
        assertEquals("2/70", text(screen, "level_score"));
        assertTrue("voice task done", screen.find("voice_btn", 0).isSelected());
        // describe() serves as the failure message, dumping the screen if the info task already
        // shows as done.
        assertTrue(screen.describe(), !screen.find("info_btn", 0).isSelected());
        screen.tap("info_btn", 0);
        screen.waitFor(PersonEditActivity.class, 3000);
    }

    private static String text(Screen screen, String id) {
        // Reads the first view with this id as text; the cast fails if that view is not a
        // TextView.
        return ((TextView) screen.find(id, 0)).getText().toString();
    }
}
