/*
 * Tests reporting a user. openReport makes the two accounts mutual, opens their chat, then her
 * page, then its menu, and lands on TipsterActivity. One test chooses a reason, types text and
 * attaches a picture, and then checks the backend's report record, the toast and the cleared form.
 * The other checks that the report cannot be sent without a reason.
 */
package com.lorrelix.social.xjfad.ui.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.Account;

/** Reporting a user from their home page: reasons, text, up to 2 pictures (user/upload_image, user/report). */
@RunWith(RobolectricTestRunner.class)
public class TipsterTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    /**
     * Set by openReport and read afterwards to match her uid in the report record.
     */
    private Account her;

    /** From the start: the messages tab, the chat with her (a match), her home page, its menu. */
    private Screen openReport() throws Exception {
        MainSession.prepareDevice();
        Account me = MainSession.user(server, "Adil", 1);
        her = MainSession.user(server, "Gulnur", 2);
        // Likes in both directions make the accounts a match, which is what lists their chat in
        // the conversation tab.
        server.backend.exec("like " + her.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + her.uid);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        MainSession.tapOn(screen, "name", 0);
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(1000);
        screen.tap("icon", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.waitFor(1500);
        screen.tap("empty", 0); // the menu of her page
        MainSession.tapOn(screen, "title", 0);
        screen.waitFor(TipsterActivity.class, 3000);
        return screen;
    }

    @Test
    public void reportWithReasonTextAndPicture() throws Exception {
        Screen screen = openReport();
        // A finger on the reason's word chooses it, which lets the report be sent.
        assertEquals("Fake profile", ((TextView) screen.find("tag_two", 0)).getText().toString());
        // A 100 ms hold on the word chooses the reason.
        screen.hold("tag_two", 0, 100);
        assertTrue("a reason chosen", screen.find("commit_button", 0).isEnabled());
        screen.type("content_input", "fake photos");
        // image_one opens the picker. The 200 by 300 PNG written below is then picked from a
        // temporary gallery.
        screen.tap("image_one", 0);
        File shot = new File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), "shot.png");
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", shot);
        assertTrue(screen.pick(shot.getPath()));
        screen.waitFor(1500);
        screen.tap("commit_button", 0);
        screen.waitFor(1500);

        String reports = server.backend.exec("reports");
        // One report, #1, against her uid, with reason type 2 (tag_two), the typed text and one
        // uploaded .png address.
        assertTrue(reports, reports.matches("#1 \\d+ reported " + her.uid + " types \\[2\\] \"fake photos\" images \\[http.*\\.png\\]"));
        assertEquals("Report submitted", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // After sending, commit is disabled again because the chosen reason is cleared.
        assertFalse("the form is cleared", screen.find("commit_button", 0).isEnabled());
    }

    @Test
    public void reportWithoutReasonIsRefused() throws Exception {
        Screen screen = openReport();
        screen.type("content_input", "no reason given");
        // tap returns false here because commit stays disabled while no reason is chosen.
        assertFalse(screen.tap("commit_button", 0));
        screen.tap("tag_one", 0);
        screen.tap("tag_one", 0); // chosen, then taken back
        assertFalse(screen.tap("commit_button", 0));
        // Neither attempt reached the server.
        assertEquals("no reports", server.backend.exec("reports"));
    }
}
