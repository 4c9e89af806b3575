/*
 * Tests the face verification page for an account at STEP_VERIFY, launched through NewUser.launch
 * with isReal set by start's argument. picture writes a blank 720 by 720 PNG into a temp gallery
 * folder and returns its path. After a tap on upload, the screen's pick passes that path to the
 * page. Tests check the photo stored on the account and the confirm button's state. They also
 * check the toasts and the step moving to profile. A dialog shows when the account became verified
 * before confirm, and an already verified account goes straight to the profile page, which
 * waitForProfile polls for.
 */
package com.lorrelix.social.xjfad.ui.login.newer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.account.ui.ProfileSetupFragment;
import backend.Account;

/** Setup's face verification: a photo from the gallery, the liveness check, then the profile page. */
@RunWith(RobolectricTestRunner.class)
public class NewerVerifyTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private Account account;

    private Screen start(boolean verified) {
        account = server.backend.store().createAccount();
        account.sex = 2;
        account.newStep = Account.STEP_VERIFY;
        // True makes the account already verified, and the page is then skipped.
        account.isReal = verified;
        Screen screen = NewUser.launch(server, account);
        screen.waitFor(1000);
        return screen;
    }

    private static String picture(String name) throws Exception {
        // Both picture and the unreadable-file test write into this gallery folder under
        // Robolectric's temp directory.
        File file = new File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), name);
        // A new TYPE_INT_RGB image is all black; the tests need only a readable picture file.
        ImageIO.write(new BufferedImage(720, 720, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private static void waitForProfile(Screen screen) {
        NewerActivity newer = screen.waitFor(NewerActivity.class, 100);
        // Polls in steps of 100, up to 5000 in all, until ProfileSetupFragment is added.
        for (int t = 0; t < 5000 && newer.findFragmentByClass(ProfileSetupFragment.class) == null; t += 100) screen.waitFor(100);
        assertNotNull(screen.describe(), newer.findFragmentByClass(ProfileSetupFragment.class));
    }

    @Test
    public void pickedPhotoAndLivenessCheckVerifyAndProfileFollows() throws Exception {
        Screen screen = start(false);
        // confirm is disabled until a photo is on the account.
        assertFalse(screen.find("confirm", 0).isEnabled());
        screen.tap("upload", 0);
        // pick must succeed; otherwise the failure message is the screen's description.
        assertTrue(screen.describe(), screen.pick(picture("face.png")));
        screen.waitFor(1500);
        // The picked photo has been uploaded and recorded on the account.
        assertNotNull(account.verifyPhoto);
        assertTrue(screen.find("confirm", 0).isEnabled());

        screen.tap("confirm", 0);
        // Gives the check time to finish before the toast is read.
        screen.waitFor(2000);

        assertEquals("Verification successful", String.valueOf(ShadowToast.getTextOfLatestToast()));
        waitForProfile(screen);
        assertTrue(account.isReal);
        // Success marks the account real and moves the step to profile.
        assertEquals(Account.STEP_PROFILE, account.newStep);
    }

    @Test
    public void fileThatIsNoPictureIsRefusedAndNotKept() throws Exception {
        Screen screen = start(false);
        File notAPicture = new File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), "face.jpg");
        // A .jpg name with plain text content.
        Files.write(notAPicture.toPath(), "not a picture".getBytes());
        screen.tap("upload", 0);
        screen.pick(notAPicture.getPath());
        screen.waitFor(1500);

        assertEquals("Failed to get your photo", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // The refused file leaves no photo on the account and confirm still disabled.
        assertNull(account.verifyPhoto);
        assertFalse(screen.find("confirm", 0).isEnabled());
    }

    @Test
    public void verifiedElsewhereBeforeTheCheckShowsItInADialog() throws Exception {
        Screen screen = start(false);
        screen.tap("upload", 0);
        screen.pick(picture("face.png"));
        screen.waitFor(1500);
        account.isReal = true; // verified on another device meanwhile: face/get_biz_token answers 20099
        screen.tap("confirm", 0);
        screen.waitFor(1500);

        // In this case the success shows as a dialog title rather than a toast.
        assertEquals("Verification successful", ((TextView) screen.find("title", 0)).getText().toString());
        screen.tap("positive_button", 0);
        // Tapping the positive button closes the dialog.
        assertNull(screen.find("positive_button", 0));
    }

    @Test
    public void alreadyVerifiedAccountGoesOnToProfile() {
        Screen screen = start(true);

        // An account that is already real skips the page and reaches the profile page.
        waitForProfile(screen);
    }
}
