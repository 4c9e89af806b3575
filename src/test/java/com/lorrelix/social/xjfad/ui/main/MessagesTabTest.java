/*
 * Checks the messages tab against a local backend. One test creates accounts and writes likes
 * straight into the backend with exec commands: mutual likes make friends, and a one-way like puts
 * the like-me mark on the tabs. It then starts the app, opens the tab and reads the screen through
 * Screen.describe and Screen.find. It checks the marks, filters the list by search and opens a
 * chat. The other test covers an account with no friends, which should show the empty-list text
 * and no badge.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** The messages tab: the friend list, its search, the like-me mark and opening a chat. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void friendListSearchAndChat() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account gulnur = MainSession.user(server, "Gulnur", 2);
        Account aynur = MainSession.user(server, "Aynur", 2);
        Account liker = MainSession.user(server, "Mahire", 2);
        // Each like command is written as liker then liked. Writing both directions makes Gulnur
        // and Aynur friends of Adil.
        for (Account a : new Account[]{gulnur, aynur}) {
            server.backend.exec("like " + a.uid + " " + me.uid);
            server.backend.exec("like " + me.uid + " " + a.uid);
        }
        // Mahire's like is one-way only, so she is not a friend; this is what puts the like-me
        // mark on the tabs.
        server.backend.exec("like " + liker.uid + " " + me.uid);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        // The fixed pause gives the tab time to load its lists from the backend before they are
        // read.
        screen.waitFor(1500);
        // Someone likes me: the contacts tab and the main tab are marked while the chats page shows
        // (both pages of the pager are laid out side by side, so the contacts page is read too).
        assertNotNull(screen.describe(), screen.find("conversation_badge", 0));
        assertNotNull(screen.describe(), screen.find("tab_mark", 0));

        String shown = screen.describe();
        assertTrue(shown, shown.contains("Gulnur") && shown.contains("Aynur"));
        // Going to the contacts page takes its mark away.
        assertTrue(MainSession.tapOn(screen, "title", 0));
        screen.waitFor(1500);
        assertNull(screen.find("tab_mark", 0));
        assertNull(screen.find("conversation_badge", 0));

        // "Ayn" matches Aynur but not Gulnur, so exactly one friend should remain in the list.
        screen.type("search_input", "Ayn");
        screen.waitFor(1500);
        shown = screen.describe();
        assertTrue(shown, shown.contains("Aynur"));
        assertFalse(shown, shown.contains("Gulnur"));

        // After filtering, the first name row is Aynur's. The chat is expected to receive her uid
        // as the extra_user_uid extra; 0 is the default if the extra is missing.
        assertTrue(MainSession.tapOn(screen, "name", 0));
        ChatActivity chat = screen.waitFor(ChatActivity.class, 3000);
        assertEquals(aynur.uid, chat.getIntent().getIntExtra("extra_user_uid", 0));
    }

    @Test
    public void noFriendsShowsTheEmptyList() throws Exception {
        MainSession.savedSessionOf(server, MainSession.user(server, "Adil", 1));
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        // The no_data text is read from the running activity's resources, and describe() shows
        // view texts in double quotes, hence the quotes added around it.
        assertTrue(screen.describe(), screen.describe().contains("\"" + screen.current().getString(com.lorrelix.social.xjfad.R.string.no_data) + "\""));
        // No one likes this account, so the conversation badge must be absent.
        assertFalse(screen.find("conversation_badge", 0) != null);
    }
}
