/*
 * Opens the example-users page through a notification link while the backend holds one verified
 * account. It checks the count text and the number of example photos, then follows the verify
 * guide to RealVerifyActivity.
 */
package com.lorrelix.social.xjfad.ui.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** The example users (set/get_favorite_photos), opened from a notification's link, and its way to verification. */
@RunWith(RobolectricTestRunner.class)
public class RealUsersTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void exampleUsersLeadToVerification() {
        Account verified = MainSession.user(server, "Aynur", 2);
        // The only verified account, which is why the text reads "1 real users". The viewing
        // account is not verified.
        verified.isReal = true;
        Account me = MainSession.user(server, "Gulnur", 2);
        MainSession.savedSessionOf(server, me);
        // A plain Screen, because the page is reached through the notification link and not
        // through the launcher.
        Screen screen = new Screen();
        screen.notification("sawa://open?activity=com.lorrelix.social.xjfad.ui.real.RealUsersActivity");
        screen.waitFor(RealUsersActivity.class, 5000);
        screen.waitFor(1500);

        assertEquals("1 real users", ((TextView) screen.find("explain", 0)).getText().toString());
        assertEquals(4, ((RecyclerView) screen.find("example_photos", 0)).getAdapter().getItemCount());
        // verify_guide is the page's way into verification.
        screen.tap("verify_guide", 0);
        screen.waitFor(RealVerifyActivity.class, 3000);
    }
}
