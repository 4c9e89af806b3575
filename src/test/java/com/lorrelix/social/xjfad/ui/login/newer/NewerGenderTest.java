/*
 * Tests the gender page, which NewUser.launch opens for an account at STEP_GENDER. setUp first
 * creates two users with voice cards, so the swipe page that follows a saved gender has cards to
 * show. Each test checks the account in the store. After a saved choice, sex and step change. With
 * no gender chosen, or when the server refuses because the session was ended, they stay as they
 * were.
 */
package com.lorrelix.social.xjfad.ui.login.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.account.ui.VoiceCardFragment;
import backend.Account;

/** Setup's first page: the gender is saved with the server and the trial swipe page follows. */
@RunWith(RobolectricTestRunner.class)
public class NewerGenderTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private Account account;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        NewUser.withVoiceCard(server, 1); // cards for the trial swipe page that follows
        NewUser.withVoiceCard(server, 1);
        account = server.backend.store().createAccount();
        account.newStep = Account.STEP_GENDER;
        screen = NewUser.launch(server, account);
    }

    @Test
    public void chosenGenderIsSavedAndTrialSwipeFollows() {
        screen.tap("female_select", 0);
        screen.tap("done", 0);
        NewerActivity newer = screen.waitFor(NewerActivity.class, 100);
        // Polls in steps of 100, up to 5000 in all, until VoiceCardFragment is added.
        for (int t = 0; t < 5000 && newer.findFragmentByClass(VoiceCardFragment.class) == null; t += 100) screen.waitFor(100);

        assertNotNull(screen.describe(), newer.findFragmentByClass(VoiceCardFragment.class));
        // Choosing female stores sex 2 and moves the step to STEP_SLIDE.
        assertEquals(2, account.sex);
        assertEquals(Account.STEP_SLIDE, account.newStep);
    }

    @Test
    public void nothingChosenAsksForGenderAndSendsNothing() {
        screen.tap("male_select", 0);
        screen.tap("male_select", 0); // a second tap clears the choice
        screen.tap("done", 0);

        assertEquals("Please select your gender", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // sex stays 0 and the step stays at gender, so nothing reached the store.
        assertEquals(0, account.sex);
        assertEquals(Account.STEP_GENDER, account.newStep);
    }

    @Test
    public void refusedSaveStaysOnGenderPage() {
        server.backend.exec("kick " + account.uid); // the session ends: the server answers 10005
        screen.tap("male_select", 0);
        screen.tap("done", 0);
        // Gives the refused save time to come back before the toast is read.
        screen.waitFor(1500);

        assertEquals("Failed to save your gender", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // The done button is still found, so the page did not change.
        assertNotNull(screen.find("done", 0));
        assertEquals(0, account.sex);
    }
}
