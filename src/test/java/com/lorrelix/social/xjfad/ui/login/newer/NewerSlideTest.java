/*
 * Tests the trial swipe page. start creates the given number of other users with voice cards,
 * launches a user of sex 2 at STEP_SLIDE and advances the clock past the cards' intro. swipe taps
 * like or dislike and lets the swipe play out. Each test ends on the verification page, which
 * waitForVerify polls for. The three cases are three likes, ten cards seen, and running out of
 * cards.
 */
package com.lorrelix.social.xjfad.ui.login.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.account.ui.SuperVerifyFragment;
import backend.Account;

/** Setup's trial swipe: other users' voice cards from the server, ended by 3 likes, 10 cards or no more cards. */
@RunWith(RobolectricTestRunner.class)
public class NewerSlideTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private Screen start(int others) throws Exception {
        // The number of cards on offer is the number of other users made here.
        for (int i = 0; i < others; i++) NewUser.withVoiceCard(server, 1);
        Account me = server.backend.store().createAccount();
        me.sex = 2;
        me.newStep = Account.STEP_SLIDE;
        Screen screen = NewUser.launch(server, me);
        screen.waitFor(1000);
        screen.advance(Duration.ofSeconds(7)); // the cards' intro animation, then the buttons work
        return screen;
    }

    private void swipe(Screen screen, String button) {
        // The tap must hit the button; otherwise the failure message is the screen's description.
        assertTrue(screen.describe(), screen.tap(button, 0));
        // Advancing the clock and then waiting lets the swipe finish before the next tap.
        screen.advance(Duration.ofSeconds(1));
        screen.waitFor(500);
    }

    private void waitForVerify(Screen screen) {
        NewerActivity newer = screen.waitFor(NewerActivity.class, 100);
        // Polls in steps of 100, up to 5000 in all, until SuperVerifyFragment is added.
        for (int t = 0; t < 5000 && newer.findFragmentByClass(SuperVerifyFragment.class) == null; t += 100) screen.waitFor(100);
        assertNotNull(screen.describe(), newer.findFragmentByClass(SuperVerifyFragment.class));
    }

    @Test
    public void threeLikesEndTheTrialAndVerificationFollows() throws Exception {
        Screen screen = start(5);
        assertEquals(screen.describe(), "Listen, and swipe right on the voices you like",
                ((TextView) screen.find("top_title", 0)).getText().toString());
        swipe(screen, "like");
        swipe(screen, "dislike");
        swipe(screen, "like");
        // Two likes and one dislike open no dialog; the third like below opens it.
        assertNull(screen.find("positive_button", 0));
        swipe(screen, "like");

        assertEquals("Your likes are sent. Verify now to be seen by them",
                ((TextView) screen.find("title", 0)).getText().toString());
        screen.tap("positive_button", 0);
        waitForVerify(screen);
    }

    @Test
    public void tenCardsEndTheTrial() throws Exception {
        // Eleven users, so cards remain after ten and the end comes from the count, not from
        // running out.
        Screen screen = start(11);
        for (int i = 0; i < 9; i++) swipe(screen, "dislike");
        // Nine dislikes leave no dialog; the tenth opens it.
        assertNull(screen.find("positive_button", 0));
        swipe(screen, "dislike");

        assertNotNull(screen.describe(), screen.find("positive_button", 0));
        screen.tap("positive_button", 0);
        waitForVerify(screen);
    }

    @Test
    public void noMoreCardsGoesStraightToVerification() throws Exception {
        Screen screen = start(1);
        // After the only card is swiped, the verification page follows with no dialog tap.
        swipe(screen, "dislike");

        waitForVerify(screen);
    }
}
