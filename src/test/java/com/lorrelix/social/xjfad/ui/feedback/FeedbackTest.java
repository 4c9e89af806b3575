/*
 * Covers feedback from the mine tab. setUp creates the user, and openFeedback stores a saved
 * session, launches the app and goes through the mine tab to the feedback page. One test seeds
 * earlier feedback and a backend reply and checks both appear. It then sends new text with a
 * picked picture, expecting the backend to record it with an uploaded png URL, a thank-you toast
 * and an emptied text field. The other test checks that text is required even when a picture has
 * enabled the button, and that nothing is stored without it.
 */
package com.lorrelix.social.xjfad.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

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

/** Feedback from the mine tab: earlier feedback with replies (feedback/list), new text with pictures (user/upload_image, feedback/submit). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private Account me;

    @Before
    public void setUp() throws Exception {
        MainSession.prepareDevice();
        me = MainSession.user(server, "Gulnur", 2);
    }

    private Screen openFeedback() {
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.tap("txt_feeback", 0);
        screen.waitFor(FeedbackActivity.class, 3000);
        screen.waitFor(1000);
        return screen;
    }

    @Test
    public void earlierFeedbackAndNewOneWithPicture() throws Exception {
        // Submitted straight through the API, this becomes feedback #1, which feedback_reply 1
        // answers; the one sent from the page later is then #2.
        MainSession.call(server, me, "feedback/submit", "content=voices+do+not+play&model=x&version=1&uuid=c");
        server.backend.exec("feedback_reply 1 fixed now");
        Screen screen = openFeedback();
        String shown = screen.describe();
        assertTrue(shown, shown.contains("\"voices do not play\"") && shown.contains("\"fixed now\""));

        screen.tap("picture_one", 0);
        // A blank 200 by 300 image is written into Robolectric's temp directory so the picker has
        // a real file to hand over.
        File shot = new File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), "shot.png");
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", shot);
        assertTrue(screen.pick(shot.getPath()));
        screen.waitFor(1500);
        screen.type("edit_content", "the app is slow");
        screen.tap("send_button", 0);
        screen.waitFor(1500);

        String all = server.backend.exec("feedback");
        // (?s) lets .* cross line breaks, since the dump also holds entry #1; the entry must be #2
        // from this uid with the text and a bracketed http URL ending in .png.
        assertTrue(all, all.matches("(?s).*#2 uid " + me.uid + " .*: \"the app is slow\" images \\[http.*\\.png\\]"));
        assertEquals("Thank you for your feedback", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) screen.find("edit_content", 0)).getText().toString());
    }

    @Test
    public void feedbackNeedsText() throws Exception {
        Screen screen = openFeedback();
        // tap reports false when the button takes no tap, as with an empty field.
        assertFalse(screen.tap("send_button", 0));
        // Spaces alone still count as no text.
        screen.type("edit_content", "   ");
        assertFalse(screen.tap("send_button", 0));

        screen.tap("picture_one", 0); // a picture alone enables sending, but the text is still asked for
        File shot = new File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), "shot.png");
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", shot);
        screen.pick(shot.getPath());
        screen.waitFor(1500);
        // The field is emptied after the picture is picked, so only the picture can be what
        // enables the button.
        screen.type("edit_content", "");
        assertTrue(screen.tap("send_button", 0));
        assertEquals("Please enter your feedback", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // "no feedback" is the backend's answer when nothing was stored.
        assertEquals("no feedback", server.backend.exec("feedback"));
    }
}
