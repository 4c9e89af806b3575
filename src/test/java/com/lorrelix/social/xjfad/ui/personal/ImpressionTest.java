/*
 * Tests impression tags through the app and a local backend. One test has a woman open a man's
 * page from chat, give him a tag, then replace it. It checks the on-screen messages and the
 * backend's profile dump. The other test adds tags for a man through direct tag/add calls, then
 * checks that his own impression list shows them with counts and offers no action button. tapTag
 * finds tags by text, because their rows share the "name" id.
 */
package com.lorrelix.social.xjfad.ui.personal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** Impression tags: a woman gives a man one and replaces it; he sees the ones given to him. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    /** Taps the tag with this text in the impression lists. */
    private static void tapTag(Screen screen, String tag) {
        // Steps through the "name" views by index until find returns null. contentEquals compares
        // the view's CharSequence text with the tag. If nothing matches, it fails with a dump of
        // the screen.
        for (int i = 0; screen.find("name", i) != null; i++) {
            if (tag.contentEquals(((android.widget.TextView) screen.find("name", i)).getText())) {
                MainSession.tapOn(screen, "name", i);
                return;
            }
        }
        throw new AssertionError("no tag " + tag + " in " + screen.describe());
    }

    @Test
    public void giveThenReplaceAnImpression() throws Exception {
        Account me = MainSession.user(server, "Gulnur", 2);
        Account him = MainSession.user(server, "Adil", 1);
        // openFromChat opens his home page as she sees it.
        Screen screen = PersonalHomeTest.openFromChat(server, me, him);

        screen.tap("evaluate_button", 0);
        screen.waitFor(ImpressionActivity.class, 2000);
        screen.waitFor(1000);
        // tap returns false here because no tag has been chosen yet.
        assertTrue("nothing chosen yet", !screen.tap("btn_action", 0));
        tapTag(screen, "Kind");
        screen.tap("btn_action", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("Impression given"));
        // The profile dump lists each tag with its kind, here good.
        assertTrue(server.backend.exec("profile " + him.uid), server.backend.exec("profile " + him.uid).contains(": Kind (good)"));

        screen.tap("evaluate_button", 0);
        screen.waitFor(ImpressionActivity.class, 2000);
        screen.waitFor(1000);
        tapTag(screen, "Kind");
        screen.tap("btn_action", 0);
        // Choosing the tag already given only shows a notice and stays on the screen.
        assertTrue(screen.describe(), screen.describe().contains("This is your current impression"));
        tapTag(screen, "Boring");
        screen.tap("btn_action", 0);
        // Choosing a different tag asks before replacing "Kind"; the positive button confirms.
        assertTrue(screen.describe(), screen.describe().contains("You already gave the impression \"Kind\""));
        screen.tap("positive_button", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        String p = server.backend.exec("profile " + him.uid);
        // The replacement removes "Kind" instead of adding a second tag.
        assertTrue(p, p.contains(": Boring (bad)") && !p.contains("Kind"));
    }

    @Test
    public void ownImpressionsAreListedWithCounts() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        for (String name : new String[]{"Gulnur", "Aynur"}) {
            Account her = MainSession.user(server, name, 2);
            // Each woman adds the same Funny tag with type=1, so it reaches a count of 2.
            MainSession.call(server, her, "tag/add", "to_uid=" + me.uid + "&type=1&tag=Funny");
        }
        Screen screen = PersonalHomeTest.openOwnPage(server, me);
        // On his own page, this entry opens his impression list.
        screen.tap("tv_has_voice", 0);
        screen.waitFor(ImpressionActivity.class, 2000);
        screen.waitFor(1000);
        String shown = screen.describe();
        assertTrue(shown, shown.contains("My impressions") && shown.contains("\"Funny\"") && shown.contains("#count_text \"2\""));
        assertTrue(shown, !shown.contains("\"Kind\""));
        // His own list has no action button, since he cannot tag himself.
        assertNull(screen.find("btn_action", 0));
    }
}
