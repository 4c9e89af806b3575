package com.lorrelix.social.xjfad.ui.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrelix.fadfad.im.Channel;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.im.api.ImManager;
import backend.Account;

/** The chat history moves between the two IM layers when the backend changes an account's channel. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private Account me;
    private Account gulnur;

    @Before
    public void setUp() {
        MainSession.prepareDevice();
        me = MainSession.user(server, "Adil", 1);
        me.isPerson = true;
        gulnur = MainSession.user(server, "Gulnur", 2);
        server.backend.exec("like " + gulnur.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + gulnur.uid);
        server.backend.store().login(gulnur);
    }

    /** The app starts (again) with the account's saved session and shows the messages tab. */
    private Screen start() {
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.waitFor(3000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        return screen;
    }

    @Test
    public void hyphenateHistoryMovesToRongCloud() {
        server.backend.exec("im " + me.uid + " 0");
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " salam");
        Screen screen = start();
        assertEquals(Channel.EASE, ImManager.channel);
        assertTrue(screen.describe(), screen.describe().contains("salam"));
        screen.current().startActivity(ChatActivity.createChatIntent(screen.current(), gulnur.uid));
        screen.waitFor(ChatActivity.class, 3000);
        screen.type("message_input", "yaxshimu");
        assertTrue(screen.hold("voice_button", 0, 50));
        screen.waitFor(1500);
        assertTrue(server.backend.exec("history " + me.uid + " " + gulnur.uid),
                server.backend.exec("history " + me.uid + " " + gulnur.uid).contains(me.uid + " -> " + gulnur.uid + " text \"yaxshimu\""));

        server.backend.exec("im " + me.uid + " 1");
        screen = start();
        assertEquals(Channel.RONG, ImManager.channel);
        assertEquals(Channel.RONG, ImManager.INSTANCE.getLastChannel(me.uid));
        String shown = screen.describe();
        assertTrue(shown, shown.contains("yaxshimu"));
        assertTrue(MainSession.tapOn(screen, "preview", 0));
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(2000);
        shown = screen.describe();
        assertTrue(shown, shown.contains("salam") && shown.contains("yaxshimu"));
    }

    @Test
    public void rongCloudHistoryMovesToHyphenate() {
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " qandaq");
        Screen screen = start();
        assertEquals(Channel.RONG, ImManager.channel);
        assertTrue(screen.describe(), screen.describe().contains("qandaq"));

        server.backend.exec("im " + me.uid + " 0");
        screen = start();
        assertEquals(Channel.EASE, ImManager.channel);
        assertEquals(Channel.EASE, ImManager.INSTANCE.getLastChannel(me.uid));
        assertTrue(screen.describe(), screen.describe().contains("qandaq"));
        server.backend.exec("send " + gulnur.uid + " " + me.uid + " yaxshi");
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("yaxshi"));
    }
}
