/*
 * Drives the "who likes me" flow end to end against a local backend. Accounts, voice cards and
 * likes are seeded through MainSession and backend exec commands, the app is launched with a saved
 * session, and the test then taps, drags and reads the screen. It finishes by checking the
 * backend's like state and the like-info API. Each test runs prepareDevice first, so permissions
 * and the language preference are set before any activity starts.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.square.LikeMeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** "Who likes me": the row on the contact list, the list, liking back and the seen mark. */
@RunWith(RobolectricTestRunner.class)
public class LikeMeTest {
    /**
     * A fresh local backend for each test; its store holds the accounts and like records that the
     * assertions read back.
     */
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void likeBackMakesAMatch() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account her = MainSession.user(server, "Gulnur", 2);
        Account other = MainSession.user(server, "Aynur", 2);
        MainSession.recordVoiceCard(server, her, 12);
        MainSession.recordVoiceCard(server, other, 8);
        server.backend.exec("like " + her.uid + " " + me.uid);
        server.backend.exec("like " + other.uid + " " + me.uid);
        // The session is saved before launch, so MainActivity opens logged in as the liked
        // account, with both likes already on the backend.
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        // The red dot must be present before the list is opened, because the last check expects
        // the has_red flag to be false afterwards.
        assertTrue(screen.describe(), screen.find("red_dot", 0) != null);

        assertTrue(MainSession.tapOn(screen, "name", 0)); // the "who likes me" row comes first
        screen.waitFor(LikeMeActivity.class, 3000);
        screen.waitFor(1500);
        String shown = screen.describe();
        assertTrue(shown, shown.contains("Gulnur") && shown.contains("Aynur"));

        // The test does not fix the list order, so the row index comes from the description: if
        // the first liker's name appears before the second's, the row is 0, otherwise 1.
        int row = shown.indexOf("Gulnur") < shown.indexOf("Aynur") ? 0 : 1;
        RecyclerView list = (RecyclerView) screen.find("recycler_view", 0);
        // swiped right: liked back
        screen.drag("image", row, android.view.ViewConfiguration.getLongPressTimeout() + 100, list.getWidth(), 0);
        screen.waitFor(1500);
        assertNotNull(screen.describe(), screen.find("btn_chat", 0));
        // Liking back puts exactly one uid, the liker who was swiped, in the account's friends
        // list.
        assertTrue(server.backend.exec("likes " + me.uid).contains("friends=[" + her.uid + "]"));
        screen.tap("btn_close", 0);

        screen.back();
        screen.waitFor(MainActivity.class, 3000);
        screen.waitFor(1500);
        String info = server.backend.exec("likes " + me.uid);
        // The liker who was not swiped is still pending after the list is left.
        assertTrue(info, info.contains("pending=[" + other.uid + "]"));
        // Leaving the list marked the likers shown as seen: no red dot for the one still waiting.
        String likeInfo = MainSession.call(server, me, "set/get_my_like_info", "");
        // The number field counts the likers still waiting, which is 1 here.
        assertTrue(likeInfo, likeInfo.contains("\"has_red\":false") && likeInfo.contains("\"number\":1"));
    }

    @Test
    public void nobodyYetIsNoError() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        // With no likers, the list is started straight from the main activity instead of through
        // the row.
        LikeMeActivity.start(screen.current(), 0);
        screen.waitFor(LikeMeActivity.class, 3000);
        screen.waitFor(1500);
        // An empty list shows the placeholder text rather than an error.
        assertTrue(screen.describe(), screen.describe().contains("No data yet"));
    }
}
