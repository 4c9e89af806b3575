/*
 * Tests the customer-service chat reached from the mine tab. vip on makes the entry visible, and a
 * console send with sender 6387228 places a first message there. The test then types and sends,
 * checks the server history for the same uid, waits for a pushed reply, and leaves to confirm
 * nothing is unread. A second test checks that a non-VIP account has no entry.
 */
package com.lorrelix.social.xjfad.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** The customer-service chat from the mine page: only VIP accounts see it. */
@RunWith(RobolectricTestRunner.class)
public class CustomChatTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void vipChatsWithCustomerService() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        // Must run before the session is saved and the app launches, so the mine tab includes
        // txt_customer_service.
        server.backend.exec("vip " + me.uid + " on");
        server.backend.exec("send 6387228 " + me.uid + " salam, qandaq yardem?");
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.waitFor(1000);
        // tap returns whether the view was found and tapped, so a missing entry fails here with
        // the screen dump.
        assertTrue(screen.describe(), screen.tap("txt_customer_service", 0));
        screen.waitFor(CustomChatActivity.class, 3000);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("salam, qandaq yardem?"));

        screen.type("input_text", "hesabim");
        screen.tap("send", 0);
        screen.waitFor(1000);
        String history = server.backend.exec("history " + me.uid + " 6387228");
        // History lines read "<from> -> <to> text \"…\"", with the peer uid being the same 6387228
        // that sent the greeting.
        assertTrue(history, history.contains(me.uid + " -> 6387228 text \"hesabim\""));
        assertTrue(screen.describe(), screen.describe().contains("hesabim"));
        server.backend.exec("send 6387228 " + me.uid + " korup baqay");
        // Polls up to 5 s for the reply that was sent while the chat is open.
        for (int i = 0; i < 50 && !screen.describe().contains("korup baqay"); i++) screen.waitFor(100);
        assertTrue(screen.describe(), screen.describe().contains("korup baqay"));

        screen.back(); // leaving marks the answers that came meanwhile read
        screen.waitFor(MainActivity.class, 3000);
        screen.waitFor(1000);
        assertEquals("no unread messages", server.backend.exec("unread " + me.uid));
    }

    @Test
    public void noVipNoCustomerService() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.waitFor(1000);
        // describe() includes view ids as #id, so the missing id proves the entry was not laid out
        // at all.
        assertFalse(screen.describe(), screen.describe().contains("txt_customer_service"));
    }
}
