/*
 * Opens the photo guide through a notification link while the backend has no guide_photos content,
 * so the first load fails and shows the retry text. The test then puts the same JSON element back
 * and taps retry. It checks three things: the page count equals the guide array size, the first
 * caption is right, and the selected dot follows the pager.
 */
package com.lorrelix.social.xjfad.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The photo guide (user/get_guide_photos), opened from a notification's link: pages with captions and dots, retry. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGuideTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Test
    public void guidePagesAfterARetry() {
        MainSession.prepareDevice();
        // remove returns the element, which is kept so the same guides can be restored before
        // retrying.
        JsonElement guides = server.backend.content().remove("guide_photos"); // none configured yet
        MainSession.savedSessionOf(server, MainSession.user(server, "Gulnur", 2));
        // A plain Screen instead of Screen.launch, because the entry point is the notification
        // link and not the launcher.
        Screen screen = new Screen();
        screen.notification("sawa://open?activity=com.lorrelix.social.xjfad.ui.personal.PhotoGuideActivity");
        screen.waitFor(PhotoGuideActivity.class, 5000);
        screen.waitFor(1000);
        assertEquals("Loading failed. Tap to retry", ((TextView) screen.find("retry", 0)).getText().toString());

        server.backend.content().add("guide_photos", guides);
        screen.tap("retry", 0);
        screen.waitFor(1000);
        assertNull(screen.find("retry", 0));
        ViewGroup dots = (ViewGroup) screen.find("indicators", 0);
        // One dot per entry of the guide array.
        assertEquals(guides.getAsJsonArray().size(), dots.getChildCount());
        assertEquals("Use a clear photo of your own face", ((TextView) screen.find("title", 0)).getText().toString());

        ((ViewPager) screen.find("pager", 0)).setCurrentItem(1);
        screen.waitFor(500);
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
    }
}
