/*
 * Tests real-person verification from the Mine tab. openWithPhoto goes to the verify page and
 * picks a generated image from a temporary gallery, which enables confirm. The tests then change
 * the shared Account fields isReal and verifyPhoto to steer what the server answers. The first
 * test follows success back to MainActivity. The second checks the dialog texts shown for two
 * token errors on the same screen.
 */
package com.lorrelix.social.xjfad.ui.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** Real-person verification from the mine tab: a photo, the biz token, the liveness check (Megvii stand-in), face/verify. */
@RunWith(RobolectricTestRunner.class)
public class RealVerifyTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    /**
     * Created in setUp for each test. The tests change its fields directly to shape the server's
     * answers.
     */
    private Account me;

    @Before
    public void setUp() {
        MainSession.prepareDevice();
        me = MainSession.user(server, "Gulnur", 2);
    }

    /** From the start: the mine tab's verification entry, then a face photo picked in the gallery. */
    private Screen openWithPhoto() throws Exception {
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.tap("txt_real_verify", 0);
        screen.waitFor(RealVerifyActivity.class, 3000);
        screen.waitFor(1000);
        screen.tap("photo", 0);
        // The image is a blank 720 by 720 RGB PNG in a temporary "gallery" folder. pick returns
        // false when no picker takes the path, which fails the assertion.
        File face = new File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), "face.png");
        ImageIO.write(new BufferedImage(720, 720, BufferedImage.TYPE_INT_RGB), "png", face);
        assertTrue(screen.describe(), screen.pick(face.getPath()));
        screen.waitFor(1500);
        return screen;
    }

    private static String text(Screen screen, String id) {
        return ((TextView) screen.find(id, 0)).getText().toString();
    }

    @Test
    public void photoAndLivenessCheckVerify() throws Exception {
        Screen screen = openWithPhoto();
        // The confirm button is enabled only after a photo is picked.
        assertTrue(screen.find("confirm", 0).isEnabled());
        screen.tap("confirm", 0);
        screen.waitFor(MainActivity.class, 3000);

        assertEquals("Verified successfully", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // The server flips isReal on the same Account object once verification succeeds.
        assertTrue(me.isReal);
    }

    @Test
    public void tokenErrorsShowTheirMessages() throws Exception {
        Screen screen = openWithPhoto();
        me.isReal = true; // verified on another device meanwhile: face/get_biz_token answers 20099
        screen.tap("confirm", 0);
        screen.waitFor(1000);
        assertEquals("Verified successfully", text(screen, "title"));
        assertEquals("You are already verified", text(screen, "message"));
        assertEquals("Your ID: " + me.displayUid, text(screen, "hint"));
        // The positive button closes the dialog, which the next line confirms.
        screen.tap("positive_button", 0);
        assertNull(screen.find("positive_button", 0));

        // isReal is reset so the already-verified answer no longer applies and the missing photo
        // is reported instead.
        me.isReal = false;
        me.verifyPhoto = null; // the photo was taken down meanwhile: 20113
        screen.tap("confirm", 0);
        screen.waitFor(1000);
        assertEquals(screen.describe(), "Failed to get your photo", text(screen, "message"));
    }
}
