/*
 * Tests placing a voice call from the chat against the backend console, which answers, refuses,
 * hangs up or stays silent for the peer. Each test gets a fresh contact and open chat from setUp.
 * tearDown calls Calls.endApp so PhoneCallManager and FloatWindowManager singletons don't leak
 * into the next test. placeCall walks through the call button, the optional overlay-permission
 * dialog and the confirmation, then waits for the server to report ringing. Checks read three
 * places together: the screen dump, PhoneCallManager state, and the backend's calls log and IM
 * history.
 */
package com.lorrelix.social.xjfad.ui.chat.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Account;

/** Placing a voice call from the chat, the call screen and its float window; refusal, time-out, busy, cancel. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    @Rule
    public LocalBackend server = new LocalBackend();
    /**
     * The three fields are rebuilt for every test in setUp and shared by placeCall and drag.
     */
    private Account me;
    private Account peer;
    private Screen screen;

    @Before
    public void setUp() {
        me = MainSession.user(server, "Adil", 1);
        peer = Calls.contact(server, me, "Gulnur");
        screen = Calls.openChat(server, me);
    }

    @After
    public void tearDown() {
        // Without this, the singletons and the RTC engine from one test would carry into the next
        // one in the same JVM.
        Calls.endApp(screen);
    }

    @Test
    public void placeCallFromChat() {
        placeCall();
        // ringing: the cancel popup names the peer, the float window says so
        assertTrue(screen.describe(), screen.describe().contains("#title_view \"Gulnur\""));
        assertTrue(screen.describe(), screen.describe().contains("#time_view \"Calling…\""));
        String answered = server.backend.exec("answer " + peer.uid);
        assertTrue(answered, answered.startsWith("talking"));
        CallingActivity calling = screen.waitFor(CallingActivity.class, 5000);
        // Waiting 2.1 s allows either 00:02 or 00:03 in the duration, to absorb timer slack.
        screen.waitFor(2100);
        assertEquals("Gulnur", calling.nameText.getText().toString());
        assertTrue(calling.durationText.getText().toString(), calling.durationText.getText().toString().matches("00:0[2-3]"));

        screen.tap("mute_button", 0);
        screen.tap("speaker_button", 0);
        assertTrue(calling.muteButton.isSelected() && calling.speakerButton.isSelected());
        // The selected state of the buttons must match what PhoneCallManager reports for mute and
        // speaker.
        assertTrue(PhoneCallManager.getInstance().isMuted() && PhoneCallManager.getInstance().isSpeakerOn());

        screen.tap("calling_minimize", 0); // hangs up
        screen.waitFor(1500);
        assertTrue(calling.isFinishing());
        assertEquals(PhoneCallManager.State.DEFAULT, PhoneCallManager.getInstance().getState());
        // The server's calls log must end with a hang-up by me, and the IM history gains a "[call
        // finish]" message.
        assertTrue(server.backend.exec("calls"), server.backend.exec("calls").endsWith("ended hung up by " + me.uid));
        assertNull(screen.find("time_view", 0));
        assertTrue(Calls.history(server, me, peer), Calls.history(server, me, peer).contains("[call finish]"));
    }

    @Test
    public void floatWindowDuringCall() {
        placeCall();
        server.backend.exec("answer " + peer.uid);
        screen.waitFor(CallingActivity.class, 5000);
        screen.back(); // leaves the call screen: the call goes on in the float window
        screen.waitFor(1100);
        assertTrue(screen.current() instanceof MainActivity);
        // The root view of time_view is the float window that keeps the call going outside
        // CallingActivity.
        View window = screen.find("time_view", 0).getRootView();
        // (?s) lets . cross line breaks in the multi-line dump; 00:01 or 00:02 allows for timing
        // slack.
        assertTrue(screen.describe(), screen.describe().matches("(?s).*#time_view \"00:0[1-2]\".*"));

        WindowManager.LayoutParams at = (WindowManager.LayoutParams) window.getLayoutParams();
        int y = at.y;
        drag(window, -150);
        // A finger moving up 150 px is expected to raise the layout y by 150, so from y = 100 it
        // must become 250.
        assertEquals(y + 150, ((WindowManager.LayoutParams) window.getLayoutParams()).y);

        window.performClick(); // a tap returns to the call
        screen.settle();
        screen.waitFor(CallingActivity.class, 2000);
        // Once the call screen is back, the float window's time view must be gone.
        assertNull(screen.find("time_view", 0));

        server.backend.exec("hangup " + peer.uid); // the other side hangs up
        screen.waitFor(1500);
        assertEquals(PhoneCallManager.State.DEFAULT, PhoneCallManager.getInstance().getState());
        assertTrue(screen.current() instanceof MainActivity);
        assertNull(screen.find("time_view", 0));
    }

    @Test
    public void refusedUnansweredAndBusyCalls() {
        placeCall();
        server.backend.exec("refuse " + peer.uid);
        screen.waitFor(1000);
        assertEquals(PhoneCallManager.State.DEFAULT, PhoneCallManager.getInstance().getState());
        assertNull(screen.find("time_view", 0));
        assertNull(screen.find("title_view", 0));
        assertTrue(Calls.history(server, me, peer), Calls.history(server, me, peer).contains("[call miss]"));

        placeCall();
        // After a 31 s clock jump and a calls query, the unanswered call must have ended, with
        // state DEFAULT and no ringing popup.
        server.backend.store().advanceClock(31_000); // nobody answers
        server.backend.exec("calls");
        screen.waitFor(1000);
        assertEquals(PhoneCallManager.State.DEFAULT, PhoneCallManager.getInstance().getState());
        assertNull(screen.find("title_view", 0));

        Account other = Calls.contact(server, peer, "Aynur");
        server.backend.exec("call " + other.uid + " " + peer.uid);
        server.backend.exec("answer " + peer.uid);
        placeCall();
        screen.waitFor(1000);
        assertEquals(screen.current().getString(R.string.call_peer_busy), ShadowToast.getTextOfLatestToast());
        assertEquals(PhoneCallManager.State.DEFAULT, PhoneCallManager.getInstance().getState());
    }

    @Test
    public void cancelWhileRinging() {
        placeCall();
        screen.tap("confirm", 0); // the ringing popup's cancel
        // Polls for up to 2 s (20 × 100 ms) while the server still lists the call as ringing.
        for (int i = 0; i < 20 && server.backend.exec("calls").contains("ringing"); i++) screen.waitFor(100);
        assertEquals(PhoneCallManager.State.DEFAULT, PhoneCallManager.getInstance().getState());
        assertTrue(server.backend.exec("calls"), server.backend.exec("calls").endsWith("ended cancelled"));
        // Once the call is cancelled, the peer has nothing left to answer.
        assertEquals("no call is ringing to uid " + peer.uid, server.backend.exec("answer " + peer.uid));
    }

    /** The chat's call button, the overlay permission (allowed), the confirmation. */
    private void placeCall() {
        screen.tap("call_button", 0);
        // The first positive_button may belong to the overlay-permission dialog. The call
        // confirmation is told apart by its "voice call" text, and only the other dialog is
        // accepted here.
        if (screen.find("positive_button", 0) != null && !screen.describe().contains("voice call")) {
            screen.tap("positive_button", 0); // Enable: drawing over other apps
        }
        screen.tap("positive_button", 0);
        // Waits up to 3 s (30 × 100 ms) for the server to list a ringing call; callers then assert
        // on what follows.
        for (int i = 0; i < 30 && !server.backend.exec("calls").contains("ringing"); i++) screen.waitFor(100);
    }

    /** A finger drags the view up by dy pixels (negative) on the screen. */
    private void drag(View v, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        // The finger goes down at y = 500, makes a first move to 480, then moves to 500 + dy. With
        // dy = -150 the last move and the UP both land at 350, 150 px above the start.
        int[] ys = {500, 480, 500 + dy};
        for (int i = 0; i < ys.length; i++) {
            // Every event shares downTime t and is spaced 16 ms apart; the UP comes at t + 64.
            MotionEvent e = MotionEvent.obtain(t, t + i * 16L, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 300, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        MotionEvent up = MotionEvent.obtain(t, t + 64, MotionEvent.ACTION_UP, 300, 500 + dy, 0);
        v.dispatchTouchEvent(up);
        up.recycle();
        // Lets the queued layout updates run so callers read the moved window position.
        screen.settle();
    }
}
