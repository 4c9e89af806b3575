/*
 * Checks notes about a contact, opened from the chat's menu. Typing and pressing done saves the
 * notes to the backend, returns to the chat and shows a confirmation. Reopening the page loads the
 * saved text back. Editing and then pressing back asks whether to save, and declining keeps the
 * stored notes. Both rounds run in one chat session, and the second relies on what the first
 * saved.
 */
package com.lorrelix.social.xjfad.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** Notes about a contact, from the chat's menu: saved, loaded again, and left unsaved. */
@RunWith(RobolectricTestRunner.class)
public class NoteBookTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    private void openNotes(Screen screen) {
        screen.tap("more_button", 0);
        assertTrue(screen.describe(), MainSession.tapOn(screen, "title", 2));
        // The extra second after the notes page appears lets its stored notes load before the test
        // reads or types.
        screen.waitFor(NoteBookActivity.class, 3000);
        screen.waitFor(1000);
    }

    @Test
    public void notesSavedLoadedAndLeftUnsaved() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        me.isPerson = true;
        Account other = MainSession.user(server, "Gulnur", 2);
        server.backend.exec("like " + other.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + other.uid);
        server.backend.exec("chatted " + other.uid + " " + me.uid);
        Screen screen = MainSession.openChat(server, me, other.uid);

        openNotes(screen);
        screen.type("answer", "chay yaxshi koridu");
        screen.tap("done", 0);
        screen.waitFor(ChatActivity.class, 3000);
        assertTrue(screen.describe(), screen.describe().contains("Notes saved"));
        assertTrue(server.backend.exec("remarks " + me.uid),
                server.backend.exec("remarks " + me.uid).contains(other.uid + ": remark=null notes=chay yaxshi koridu"));

        openNotes(screen);
        assertEquals("chay yaxshi koridu", ((TextView) screen.find("answer", 0)).getText().toString());
        screen.type("answer", "otkuzuwetilgen");
        // back() goes through the activity's own back handling, which is where the unsaved-changes
        // question is expected to appear.
        screen.back();
        assertTrue(screen.describe(), screen.describe().contains("Save your notes before leaving?"));
        screen.tap("negative_button", 0);
        screen.waitFor(ChatActivity.class, 3000);
        // The negative answer leaves without saving, so the backend still holds the first text and
        // not the edited one.
        assertTrue(server.backend.exec("remarks " + me.uid).contains("notes=chay yaxshi koridu"));
    }
}
