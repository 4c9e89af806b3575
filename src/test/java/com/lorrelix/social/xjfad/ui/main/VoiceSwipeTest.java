/*
 * Exercises the swipe page against a local backend. Each test prepares accounts, voice cards,
 * likes and settings in the backend, then opens the page with openSwipePage and drives it through
 * Screen taps. Outcomes are checked in two places: on screen, and in the backend's likes dump for
 * this account. Settings changed in the middle of a test apply to the next like without restarting
 * the app. The last test relies on this by tightening one rule at a time.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.square.RecordActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** The swipe page: voice cards from set/recommend, playing, liking, passing, the match popup, the switch. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSwipeTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    /**
     * Saves the session, launches the app and waits for MainActivity, with a further 1500 ms so
     * the cards can load.
     */
    private Screen openSwipePage(Account me) {
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.waitFor(1500);
        return screen;
    }

    @Test
    public void likeOfSomeoneWhoLikedMeShowsTheMatch() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account her = MainSession.user(server, "Gulnur", 2);
        Account other = MainSession.user(server, "Aynur", 2);
        // The last argument is the card length in seconds, as the 00:05 and 00:09 durations in
        // HistoryVoicesTest show.
        MainSession.recordVoiceCard(server, other, 9);
        MainSession.recordVoiceCard(server, her, 12);
        // Gulnur already likes Adil, so his like of her completes a match.
        server.backend.exec("like " + her.uid + " " + me.uid);
        Screen screen = openSwipePage(me);

        assertTrue(screen.describe(), screen.describe().contains("Gulnur"));
        // With two cards stacked, index 1 is Gulnur's card on top.
        assertTrue(screen.tap("play", 1)); // the top card is drawn last
        screen.waitFor(500);
        // The play button stays selected while its voice is playing.
        assertTrue("playing", screen.find("play", 1).isSelected());

        screen.tap("like", 0);
        screen.waitFor(1500);
        assertNotNull(screen.describe(), screen.find("btn_chat", 0));
        assertTrue(screen.describe(), screen.describe().contains("You and Gulnur like each other!"));
        // The likes dump lists friends in brackets; the match should have added exactly Gulnur.
        assertTrue(server.backend.exec("likes " + me.uid), server.backend.exec("likes " + me.uid).contains("friends=[" + her.uid + "]"));

        screen.tap("btn_close", 0);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("Aynur"));
        screen.tap("dislike", 0);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("No more voices for now"));
        // Disliking Aynur must not add her to the likes list next to Gulnur.
        assertFalse(server.backend.exec("likes " + me.uid).contains("likes=[" + her.uid + ", " + other.uid));
    }

    @Test
    public void switchTurnsVoiceMatchingOff() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Screen screen = openSwipePage(me);
        // The switch is a CompoundButton and starts checked, with matching on.
        CompoundButton sw = (CompoundButton) screen.find("v_button", 0);
        assertTrue(sw.isChecked());
        screen.tap("v_button", 0);
        screen.waitFor(1500);
        assertFalse(sw.isChecked());
        // The likes dump records the switch state after "switches=".
        assertTrue(server.backend.exec("likes " + me.uid), server.backend.exec("likes " + me.uid).contains("switches=false/"));
    }

    @Test
    public void likeWithoutOwnVoiceCardLeadsToRecording() throws Exception {
        // Set before any account exists: with likes_without_voice at 0, a user without a card
        // cannot like.
        server.backend.content("settings").addProperty("likes_without_voice", 0);
        Account me = MainSession.user(server, "Adil", 1);
        Account her = MainSession.user(server, "Gulnur", 2);
        MainSession.recordVoiceCard(server, her, 12);
        Screen screen = openSwipePage(me);

        screen.tap("like", 0);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("Record your voice card first to like others"));
        screen.tap("positive_button", 0);
        screen.waitFor(RecordActivity.class, 3000);
        // The likes dump for Adil is still expected to begin with its uid line.
        assertEquals(0, server.backend.exec("likes " + me.uid).indexOf("uid " + me.uid));
    }

    /** The server's other rule codes: 20112 tells the limit, 20111 leads to verification, 20130 offers both ways. */
    @Test
    public void ruleCodesLeadWhereTheCodeSends() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        // Adil has his own card, so the voice rule does not block his likes in this test.
        MainSession.recordVoiceCard(server, me, 5);
        MainSession.recordVoiceCard(server, MainSession.user(server, "Gulnur", 2), 12);
        MainSession.recordVoiceCard(server, MainSession.user(server, "Aynur", 2), 8);
        MainSession.recordVoiceCard(server, MainSession.user(server, "Mahire", 2), 7);
        Screen screen = openSwipePage(me);
        android.app.Activity main = screen.current();
        // The first like uses the default settings and is expected to go through, using one of the
        // day's likes.
        screen.tap("like", 0);
        screen.waitFor(1500);

        // Lowering the limit to 1 after one like has been spent makes the next like exceed it.
        server.backend.content("settings").addProperty("likes_per_day", 1);
        screen.tap("like", 0);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains(main.getString(R.string.play_dating_up_tips)));
        screen.tap("positive_button", 0);
        screen.waitFor(500);

        // The limit is raised again so that only the unverified rule can refuse the next like.
        server.backend.content("settings").addProperty("likes_per_day", 100);
        server.backend.content("settings").addProperty("likes_unverified", 1);
        screen.tap("like", 0);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains(main.getString(R.string.play_dating_message_not_real)));
        screen.tap("positive_button", 0);
        screen.waitFor(RealVerifyActivity.class, 3000);
        screen.back();
        screen.waitFor(MainActivity.class, 3000);

        // A restriction on the account brings up a dialog with two buttons; the second one leads
        // to verification.
        server.backend.exec("restrict " + me.uid + " on");
        screen.tap("like", 0);
        screen.waitFor(1500);
        assertNotNull(screen.describe(), screen.find("btn_two", 0));
        screen.tap("btn_two", 0);
        screen.waitFor(RealVerifyActivity.class, 3000);
        screen.back();
        screen.waitFor(MainActivity.class, 3000);
        assertNotNull("a refused like keeps the card", screen.find("like", 0));
    }
}
