/*
 * Checks the app's hall websocket against the backend's hall server. waitUntil polls each
 * condition for up to 5 s while the UI loop runs. The single test waits for the connection, sends
 * three push codes and checks their effects on screen or on the account live data. It then closes
 * the server side of the socket and waits for the app to reconnect.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.AccountManager;
import backend.Account;

/** The hall socket: it connects with the loaded account's session and the app acts on the server's pushes. */
@RunWith(RobolectricTestRunner.class)
public class HallSocketTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    /**
     * Polls 50 times with 100 ms waits, then asserts one final time with the screen dump as the
     * failure message.
     */
    private void waitUntil(Screen screen, java.util.function.BooleanSupplier done) {
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 100) screen.waitFor(100);
        assertTrue(screen.describe(), done.getAsBoolean());
    }

    @Test
    public void connectsAndActsOnPushes() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        waitUntil(screen, () -> server.backend.hall().isConnected(me.uid)); // bound by its session key

        // like-me info: the messages tab gets its "who likes me" row
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        // The JSON field num = 3 is expected to appear as "3 people like you" on the messages tab.
        server.backend.exec("push " + me.uid + " 1039 {\"num\":3,\"icon\":\"\"}");
        waitUntil(screen, () -> screen.describe().contains("3 people like you"));

        // session: the app fetches its account again (a name changed elsewhere shows)
        me.nickname = "Adil Q";
        server.backend.exec("push " + me.uid + " 1029");
        screen.tap("tab_mine", 0);
        waitUntil(screen, () -> screen.describe().contains("\"Adil Q\""));

        // chat ban: kept on the account
        server.backend.exec("push " + me.uid + " 1027");
        // No screen change is checked here; the flag must be set on the account held in
        // AccountManager's live data.
        waitUntil(screen, () -> AccountManager.getInstance().getAccountLiveData().getValue().isBanChat);

        // a normal close (the server restarts): the app connects again and is bound by its key
        for (org.java_websocket.WebSocket ws : server.backend.hall().getConnections()) {
            if (ws.getResourceDescriptor().startsWith("/hall")) ws.close(1000, "restart");
        }
        // Succeeds once push returns more than zero, which the test takes as the app's new socket
        // being connected and bound to me.uid again.
        waitUntil(screen, () -> server.backend.hall().push(me.uid, 1039, "{\"num\":5,\"icon\":\"\"}") > 0);
    }
}
