/*
 * Drives the chat page's menu end to end against the local backend: set a remark, star and then
 * unstar, report, and block the contact. The menu helper opens the menu and resolves the row's
 * text from a string resource name. It then clicks the nearest clickable ancestor of the first
 * TextView showing that text, searching from the last window back. After each step the test reads
 * the backend's state back through exec commands. All steps share one chat session, so each one
 * depends on the earlier ones leaving the chat open.
 */
package com.lorrelix.social.xjfad.ui.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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

/** The chat page's menu: remark, star, report and delete a contact. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    /** Opens the menu and taps the row that reads the string with this name. */
    private static boolean menu(Screen screen, String name) {
        screen.tap("more_button", 0);
        // Looking the text up by resource name keeps the match right in whatever language the app
        // shows; an unknown name gives id 0, and getString then throws.
        String text = screen.current().getString(screen.current().getResources()
                .getIdentifier(name, "string", screen.current().getPackageName()));
        java.util.List<View> roots = screen.windows();
        // Windows are searched from the last one back, and the first window holding a clickable
        // match wins; if none does, menu returns false and the caller's assertion prints
        // screen.describe().
        for (int i = roots.size() - 1; i >= 0; i--) {
            View row = find(roots.get(i), text);
            // The matched TextView is usually a label inside the row that holds the click
            // listener, so the loop climbs parents. A parent that is not a View, as at the top of
            // a window, ends the climb with null.
            while (row != null && !row.hasOnClickListeners()) {
                row = row.getParent() instanceof View ? (View) row.getParent() : null;
            }
            if (row != null) {
                row.performClick();
                screen.settle();
                return true;
            }
        }
        return false;
    }

    private static View find(View v, String text) {
        // Depth-first search returning the first match; contentEquals compares against any
        // CharSequence, so styled text matches without conversion.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test
    public void remarkStarReportAndDelete() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account other = MainSession.user(server, "Gulnur", 2);
        // Likes in both directions plus a chatted record are set up before the chat is opened.
        server.backend.exec("like " + other.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + other.uid);
        server.backend.exec("chatted " + other.uid + " " + me.uid);
        Screen screen = MainSession.openChat(server, me, other.uid);

        assertTrue(screen.describe(), menu(screen, "chat_menu_remark"));
        screen.type("edit", "Nuri");
        screen.tap("btn_ok", 0);
        screen.waitFor(1000);
        String remarks = server.backend.exec("remarks " + me.uid);
        assertTrue(remarks, remarks.contains(other.uid + ": remark=Nuri"));

        assertTrue(screen.describe(), menu(screen, "chat_menu_star"));
        screen.waitFor(1000);
        // Starring should turn the menu entry into unstar, so finding that row is itself the check
        // that the star took effect.
        assertTrue("the menu now offers to unstar", menu(screen, "chat_menu_unstar"));
        screen.waitFor(1000);

        assertTrue(menu(screen, "chat_menu_report"));
        assertTrue(screen.describe(), screen.tap("positive_button", 0));
        screen.waitFor(1000);
        String reports = server.backend.exec("reports");
        assertTrue(reports, reports.contains(String.valueOf(other.uid)));

        // Block runs last: afterwards the friends list must be empty and the chat page finishing
        // or gone, so no menu step can follow it.
        assertTrue(menu(screen, "chat_menu_block"));
        screen.waitFor(1500);
        String likes = server.backend.exec("likes " + me.uid);
        assertTrue(likes, likes.contains("friends=[]"));
        assertTrue("the page closes", screen.current().isFinishing() || !(screen.current() instanceof ChatActivity));
    }
}
