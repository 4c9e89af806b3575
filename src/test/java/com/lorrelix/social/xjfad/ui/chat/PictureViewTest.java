/*
 * Opens a received private picture full screen and reports it from there. Logged in on the
 * backend, the other account stores an image file and sends its URL as a raw message, whose extra
 * carries type 30, image_url and custom_image_msg_id. The app's user then starts from a saved
 * session and opens the conversation from the messages tab, then taps the message to reach the
 * picture view. Reporting there and confirming must leave a line in the backend's report log
 * naming both users and the URL.
 */
package com.lorrelix.social.xjfad.ui.chat;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** A private picture opens full screen from the chat and can be reported from there. */
@RunWith(RobolectricTestRunner.class)
public class PictureViewTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void privatePictureFullScreenAndReport() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        me.isPerson = true;
        Account other = MainSession.user(server, "Gulnur", 2);
        server.backend.exec("like " + other.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + other.uid);
        server.backend.store().login(other);
        // saveFile stores the bytes with the given extension and returns the URL placed in the
        // message below.
        String url = server.backend.saveFile(java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="), "png");
        // The extra is a JSON string inside the JSON message, so its quotes are escaped twice:
        // once for the inner JSON and once more for the Java literal.
        server.backend.exec("send_raw " + other.uid + " " + me.uid + " {\"type\":\"text\",\"content\":\"[SafeMode IMG]\","
                + "\"extra\":\"{\\\"type\\\":30,\\\"image_url\\\":\\\"" + url + "\\\",\\\"custom_image_msg_id\\\":\\\"p1\\\"}\"}");
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(2000);
        assertTrue(screen.describe(), MainSession.tapOn(screen, "preview", 0));
        screen.waitFor(ChatActivity.class, 3000);
        // The further wait lets the chat's history load before the message row is tapped.
        screen.waitFor(1500);

        assertTrue(screen.describe(), screen.tap("text", 0));
        screen.waitFor(PictureViewActivity.class, 3000);
        screen.waitFor(1500);
        assertTrue(screen.describe(), ((ImageView) screen.find("image", 0)).getDrawable() != null);
        // In this view, picture_save_button leads to the report confirmation; the report is only
        // submitted once positive_button is tapped.
        assertTrue(screen.describe(), screen.tap("picture_save_button", 0));
        assertTrue(screen.describe(), screen.tap("positive_button", 0));
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("Report submitted"));
        String reports = server.backend.exec("reports");
        assertTrue(reports, reports.contains(me.uid + " reported " + other.uid + " private image " + url));
    }
}
