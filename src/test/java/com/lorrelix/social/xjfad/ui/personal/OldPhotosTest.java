/*
 * Tests the old-photos screen. Two photos are saved to the profile, then one is dropped, which
 * leaves an album entry in the backend's profile dump. The test opens the user's own page, saves
 * the marked old photo to the gallery, declines and then confirms clearing, and checks the dump
 * and the page after each step.
 */
package com.lorrelix.social.xjfad.ui.personal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import java.net.URLEncoder;

import backend.Account;

/** Old photo albums: photos taken off the wall, saved back to the gallery, then cleared. */
@RunWith(RobolectricTestRunner.class)
public class OldPhotosTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void restoreToGalleryThenClear() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        String a = Profile.uploadPhoto(server, me);
        String b = Profile.uploadPhoto(server, me);
        // The photos field is a JSON list of url objects, URL-encoded for the form body. Saving
        // two and then only a drops b from the wall.
        MainSession.call(server, me, "user/save_info", "photos=" + URLEncoder.encode("[{\"url\":\"" + a + "\"},{\"url\":\"" + b + "\"}]", "UTF-8"));
        MainSession.call(server, me, "user/save_info", "photos=" + URLEncoder.encode("[{\"url\":\"" + a + "\"}]", "UTF-8"));
        Screen screen = PersonalHomeTest.openOwnPage(server, me);

        screen.tap("photos", 0);
        screen.waitFor(FindOldPhotosActivity.class, 2000);
        screen.waitFor(1500);
        // The dropped photo appears with a selection mark.
        assertNotNull(screen.describe(), screen.find("selected_mark", 0));
        MainSession.tapOn(screen, "selected_mark", 0);
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("Photo saved to the gallery"));
        // Once saved to the gallery, the photo loses its mark.
        assertNull("saved: unmarked", screen.find("selected_mark", 0));

        screen.tap("delete_button", 0);
        // Declining the confirmation leaves the album in place.
        screen.tap("negative_button", 0);
        assertTrue(server.backend.exec("profile " + me.uid).contains("album "));
        screen.tap("delete_button", 0);
        screen.tap("positive_button", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.waitFor(1500);
        assertFalse(server.backend.exec("profile " + me.uid).contains("album "));
        // With the album gone, the home page no longer offers the old-photos entry.
        assertNull("no more old photos", screen.find("photos", 0));
    }
}
