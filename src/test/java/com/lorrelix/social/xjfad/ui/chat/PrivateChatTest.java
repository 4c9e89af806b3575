package com.lorrelix.social.xjfad.ui.chat;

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

/** Private (safe) mode: a man asks, withdraws, asks again; the other phone (the console) agrees. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    private Screen chat(Account me, Account other) {
        server.backend.exec("like " + other.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + other.uid);
        server.backend.exec("chatted " + other.uid + " " + me.uid);
        server.backend.store().login(other);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.current().startActivity(ChatActivity.createChatIntent(screen.current(), other.uid));
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(1500);
        return screen;
    }

    private void ask(Screen screen, String text) {
        assertTrue(screen.describe(), screen.tap("private_mode_button", 0));
        screen.type("edit", text);
        assertTrue(screen.describe(), screen.tap("send_invite", 0));
        screen.waitFor(1500);
    }

    @Test
    public void requestWithdrawAndAgree() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account other = MainSession.user(server, "Gulnur", 2);
        Screen screen = chat(me, other);

        ask(screen, "let us talk privately");
        String safe = server.backend.exec("safe");
        assertTrue(safe, safe.contains(me.uid + " -> " + other.uid + " requesting"));
        String shown = screen.describe();
        assertTrue(shown, shown.contains("let us talk privately") && shown.contains("Withdraw"));

        assertTrue(screen.tap("right", 0));
        screen.waitFor(1000);
        safe = server.backend.exec("safe");
        assertTrue(safe, safe.contains("cancelled"));

        ask(screen, "again");
        server.backend.exec("reply_safe " + other.uid + " " + me.uid + " agree");
        screen.waitFor(1500);
        shown = screen.describe();
        assertTrue(shown, shown.contains("The other user agreed to private mode"));
    }
}
