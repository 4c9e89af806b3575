/*
 * Robolectric tests of incoming calls, with the console's LocalBackend acting as the other user's
 * phone. Each test first makes the other side ring through a backend "call" command, then waits
 * for the accept popup in the open chat. Tests check the result in the app's screens and call
 * manager, and in the backend's "calls" output and chat history. setUp creates both accounts and
 * opens the chat before each test, and tearDown closes the app.
 */
package com.lorrelix.social.xjfad.ui.chat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** A call from the other user (the console's phone): answer, refuse, time-out. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * A fresh backend per test. Its exec method is the console the tests use to place calls, hang
     * up and read call states.
     */
    @Rule
    public LocalBackend server = new LocalBackend();
    private Account me;
    private Account peer;
    private Screen screen;

    @Before
    public void setUp() {
        // Order matters: the contact is made for this account, and the chat opened afterwards is
        // the one where ring expects the invitation.
        me = MainSession.user(server, "Adil", 1);
        peer = Calls.contact(server, me, "Gulnur");
        screen = Calls.openChat(server, me);
    }

    @After
    public void tearDown() {
        Calls.endApp(screen);
    }

    @Test
    public void answerAndHangUp() {
        ring();
        assertTrue(screen.describe(), screen.describe().contains("#title_view \"Gulnur\""));
        screen.tap("accept_btn", 0);
        // Half a second lets the permission dialog appear before its button is tapped.
        screen.waitFor(500);
        screen.tap("positive_button", 0); // Enable: drawing over other apps, for the call window
        CallingActivity calling = screen.waitFor(CallingActivity.class, 5000);
        // The backend's call listing is read twice, once as the failure message and once for the
        // check; its last word is the call's state.
        assertTrue(server.backend.exec("calls"), server.backend.exec("calls").endsWith("talking"));
        screen.waitFor(1100);
        // After waiting 1100 ms in the talking state, the timer has ticked once, so it reads
        // 00:01.
        assertEquals("00:01", calling.durationText.getText().toString());

        server.backend.exec("hangup " + peer.uid); // the caller hangs up
        screen.waitFor(1500);
        // The caller's hangup alone must close the call window and return the manager to its idle
        // state.
        assertTrue(calling.isFinishing());
        assertEquals(PhoneCallManager.State.DEFAULT, PhoneCallManager.getInstance().getState());
        assertTrue(Calls.history(server, me, peer), Calls.history(server, me, peer).contains("[call finish]"));
        screen.waitFor(MainActivity.class, 2000);
        MainSession.tapOn(screen, "name", 0); // the chat shows the caller's call-finish message
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(1000);
        // Only the prefix "00:0" is checked, so any duration under ten seconds passes.
        assertTrue(screen.describe(), screen.describe().contains("Call duration 00:0"));
    }

    @Test
    public void refuseAndTimeOut() {
        ring();
        screen.tap("dial_btn", 0); // refuse
        screen.waitFor(1000);
        // Refusing removes the popup, and the backend then lists the call as ended refused.
        assertNull(screen.find("accept_btn", 0));
        assertTrue(server.backend.exec("calls"), server.backend.exec("calls").endsWith("ended refused"));
        assertTrue(screen.describe(), screen.describe().contains("Missed call"));

        ring();
        server.backend.store().advanceClock(31_000); // nobody answers: the caller gives up
        // The listing is run after the clock jump, and its output is not checked.
        server.backend.exec("calls");
        screen.waitFor(1000);
        assertNull(screen.find("accept_btn", 0));

        // Together with the earlier +31_000 ms, the clock ends 29_000 ms behind where it was
        // before the second ring.
        server.backend.store().advanceClock(-60_000); // an invitation already 29 s old is not shown
        server.backend.exec("call " + peer.uid + " " + me.uid);
        screen.waitFor(1000);
        assertNull(screen.find("accept_btn", 0));
    }

    @Test
    public void refuseAnswersOnce() {
        ring();
        java.util.List<Integer> replies = new java.util.ArrayList<>();
        app.downtime.ApiRequests.NoteApi.deleteItem(peer.uid, replies::add); // the refuse request
        screen.waitFor(1000);
        // Exactly one reply, with value 0, must come back within the second.
        assertEquals("[0]", replies.toString());
    }

    /** The other phone calls me; the invitation arrives in the chat. */
    private void ring() {
        // The backend answers the call command with a line starting "ringing" once the invitation
        // is placed.
        assertTrue(server.backend.exec("call " + peer.uid + " " + me.uid).startsWith("ringing"));
        View popup = screen.waitFor("accept_btn", 5000); // the push may take a while on a busy machine
        assertNotNull(screen.describe(), popup);
    }
}
