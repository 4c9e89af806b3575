/*
 * Tests the profile editor against a local backend. Each test opens the editor from the user's own
 * page and moves between its sub-editors with taps and typing. Changes are checked in two places:
 * the values shown on screen, and the backend's profile dump from profile(). Edits are held until
 * title_sure sends them, and leaving with changes asks first. The photo test covers a rejected
 * upload and the rule that the last photo cannot be deleted.
 */
package com.lorrelix.social.xjfad.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.nio.file.Files;

import backend.Account;

/** The profile editor and its sub-editors (job, favourites, basic info, signature, photos). */
@RunWith(RobolectricTestRunner.class)
public class PersonEditTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    /**
     * The "loading" view on the home page opens the editor; the extra pause lets the editor load.
     */
    private Screen openEditor(Account me) {
        Screen screen = PersonalHomeTest.openOwnPage(server, me);
        screen.tap("loading", 0);
        screen.waitFor(PersonEditActivity.class, 3000);
        screen.waitFor(1000);
        return screen;
    }

    private String profile(Account a) {
        return server.backend.exec("profile " + a.uid);
    }

    /**
     * Writes the bytes to a temp file with the given extension and returns its path, for
     * screen.pick to hand to the photo picker.
     */
    private static String picture(byte[] data, String ext) throws Exception {
        File f = File.createTempFile("pick", ext);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    @Test
    public void editsJobFavouritesNameSignatureAndPhotos() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Screen screen = openEditor(me);

        screen.tap("industry_hint", 0);
        screen.waitFor(JobActivity.class, 2000);
        screen.type("industry", "IT");
        screen.type("company", "Sawa");
        // rightButton saves the job and returns to the editor.
        screen.tap("rightButton", 0);
        screen.waitFor(PersonEditActivity.class, 2000);

        screen.tap("person_info_music_hint", 0);
        screen.waitFor(EditFavoriteActivity.class, 2000);
        // The first favourite goes in edit1, add opens a second field, and " Folk " is expected
        // back trimmed as "Folk".
        screen.type("edit1", "Jazz");
        screen.tap("add", 0);
        screen.type("edit2", " Folk ");
        screen.tap("rightButton", 0);
        screen.waitFor(PersonEditActivity.class, 2000);

        screen.tap("basic_info_edit", 0);
        screen.waitFor(BasicInfoActivity.class, 2000);
        screen.tap("nickname", 0);
        screen.type("edit", "Adiljan");
        // btn_ok closes the nickname dialog and tv_confirm saves the basic info.
        screen.tap("btn_ok", 0);
        screen.tap("tv_confirm", 0);
        screen.waitFor(PersonEditActivity.class, 2000);
        screen.waitFor(500);

        screen.tap("signature_icon", 0);
        screen.type("edit", "Hello there");
        screen.tap("btn_ok", 0);
        // Slot 0 is the first photo slot; pick returns true when a picker took the file.
        screen.tap("container_image_0", 0);
        assertTrue(screen.pick(picture(Profile.PNG, ".png")));
        screen.waitFor(1500);
        String shown = screen.describe();
        // These values are on screen before anything has been saved.
        assertTrue(shown, shown.contains("\"Sawa\"") && shown.contains("\"Folk\"") && shown.contains("\"Adiljan\""));

        // title_sure sends all the edits at once and returns to the home page.
        screen.tap("title_sure", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.waitFor(1500);
        String p = profile(me);
        // "\nphoto http" shows that the picked PNG was uploaded and stored as a URL.
        assertTrue(p, p.contains("nickname=Adiljan") && p.contains("signature Hello there") && p.contains("job IT / Sawa")
                && p.contains("music [Jazz, Folk]") && p.contains("\nphoto http"));
        shown = screen.describe();
        assertTrue(shown, shown.contains("\"Hello there\"") && shown.contains("\"Jazz\"") && shown.contains("\"Sawa\""));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Screen screen = openEditor(me);

        // the job editor: unchanged (or spaces only) leaves at once; a change asks; "Don't save" drops it
        screen.tap("industry_hint", 0);
        // Spaces only count as no change, so back leaves at once.
        screen.type("industry", "  ");
        screen.back();
        screen.waitFor(PersonEditActivity.class, 2000);
        screen.tap("industry_hint", 0);
        screen.type("industry", "IT");
        screen.back();
        assertTrue(screen.describe(), screen.describe().contains("Save your changes before leaving?"));
        // The negative button is "Don't save", so the job is dropped.
        screen.tap("negative_button", 0);
        screen.waitFor(PersonEditActivity.class, 2000);

        // favourites: the dialog's close button stays; its save button saves
        screen.tap("person_info_sport_hint", 0);
        screen.type("edit1", "Chess");
        screen.back();
        // Closing the dialog keeps EditFavoriteActivity open, as the wait for it shows.
        screen.tap("close", 0);
        screen.waitFor(EditFavoriteActivity.class, 500);
        screen.back();
        // Here the positive button saves, so the sport is stored.
        screen.tap("positive_button", 0);
        screen.waitFor(PersonEditActivity.class, 2000);
        // The job dropped earlier must still be absent.
        assertTrue(profile(me), profile(me).contains("sport [Chess]") && !profile(me).contains("job "));

        // the editor itself: a new signature asks on back; the negative button leaves without saving
        screen.tap("signature_icon", 0);
        screen.type("edit", "Hello");
        screen.tap("btn_ok", 0);
        screen.back();
        assertTrue(screen.describe(), screen.describe().contains("Save your changes before leaving?"));
        screen.tap("negative_button", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        // The signature was never saved, so the dump shows it as null.
        assertTrue(profile(me), profile(me).contains("signature null"));
    }

    @Test
    public void photoRules() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Screen screen = openEditor(me);

        // something that is no picture: the server refuses it and the slot empties again
        screen.tap("container_image_0", 0);
        // Text bytes with a .jpg extension, which the server refuses.
        screen.pick(picture("not a picture".getBytes(), ".jpg"));
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("This photo is not allowed"));
        // No index badge means the slot is empty again.
        assertNull(screen.find("index_badge_text", 0));

        // the only photo can't be deleted
        screen.tap("container_image_0", 0);
        screen.pick(picture(Profile.PNG, ".png"));
        screen.waitFor(1500);
        screen.tap("container_image_0", 0);
        // Tapping the only photo offers deletion; confirming it is refused.
        screen.tap("positive_button", 0);
        assertTrue(screen.describe(), screen.describe().contains("Keep at least one photo"));
        screen.tap("title_sure", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        // Splitting on "\nphoto " gives one more part than there are photos, so exactly one photo
        // remains.
        assertEquals(1, profile(me).split("\nphoto ").length - 1);
        // No photo left the wall, so no album of old photos appears.
        assertFalse(profile(me).contains("album"));
    }
}
