/*
 * Robolectric tests of the personal home page, run against the LocalBackend rule. Each test seeds
 * accounts and server state, saves a session for the viewer, launches the app through Screen and
 * navigates by view id. After every screen change the test waits a fixed time so server answers
 * can land before it asserts. The helper openOwnPage is shared with QaTest, and openFromChat is
 * shared within this class. Backend commands sent through server.backend.exec both set state
 * (likes, audit result) and read it back, for example an account's like list.
 */
package com.lorrelix.social.xjfad.ui.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.tips.TipsterActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** The personal home page: one's own from the Mine tab, others' from a voice card and a chat. */
@RunWith(RobolectricTestRunner.class)
public class PersonalHomeTest {
    /**
     * The rule wraps each test, and the tests reach its backend directly through server.backend to
     * seed and inspect data.
     */
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        // Runs before each test, ahead of every MainSession.user and savedSessionOf call the tests
        // make.
        MainSession.prepareDevice();
    }

    /**
     * Goes from launch to the Mine tab to the personal home entry and returns the Screen on
     * PersonalHomeActivity. Any server data the page should show must be in place before the call,
     * because the page loads it on opening. The last 1500 ms wait gives that load time to finish.
     */
    static Screen openOwnPage(LocalBackend server, Account me) {
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_mine", 0);
        screen.waitFor(1500);
        screen.tap("txt_go_personal_home_page", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.waitFor(1500);
        return screen;
    }

    /** me and him are friends; me opens the chat with him and taps his avatar. */
    static Screen openFromChat(LocalBackend server, Account me, Account him) {
        // The like is sent in both directions so the accounts are mutual, which is what puts a
        // conversation at "name" index 0 in the conversation tab.
        server.backend.exec("like " + me.uid + " " + him.uid);
        server.backend.exec("like " + him.uid + " " + me.uid);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        MainSession.tapOn(screen, "name", 0);
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(1000);
        // In the chat, the view "icon" at index 0 is taken as his avatar.
        screen.tap("icon", 0);
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.waitFor(1500);
        return screen;
    }

    @Test
    public void ownPageShowsPhotosVoicesAndOpensTheEditor() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        // Exactly one voice card, so the page below must show voice_item_1 and no voice_item_2.
        MainSession.recordVoiceCard(server, me, 10);
        String photo = Profile.uploadPhoto(server, me);
        // The photos field is a URL-encoded JSON array holding one object with the uploaded
        // address. The signature "Hello" is what the page must show.
        MainSession.call(server, me, "user/save_info", "photos=" + java.net.URLEncoder.encode("[{\"url\":\"" + photo + "\"}]", "UTF-8")
                + "&signature=Hello");
        Screen screen = openOwnPage(server, me);

        String shown = screen.describe();
        // The full describe() dump is the failure message, so a failed check prints the whole
        // screen. Quoted names match texts as describe renders them.
        assertTrue(shown, shown.contains("\"Adil\"") && shown.contains("\"Hello\""));
        assertNotNull(shown, screen.find("photo_pager", 0));
        assertNotNull(shown, screen.find("voice_item_1", 0));
        assertNull(shown, screen.find("voice_item_2", 0));
        // isReal was never set for this account, so the page offers verification.
        assertNotNull("not verified: the verify button", screen.find("verify_button", 0));
        assertNull("no like bar on one's own page", screen.find("bottom_action", 0));
        assertNull("no old photos yet", screen.find("photos", 0));

        // play_icon_1 reports selected while its voice plays, which is checked after 500 ms.
        assertTrue(MainSession.tapOn(screen, "play_icon_1", 0));
        screen.waitFor(500);
        assertTrue("playing", screen.find("play_icon_1", 0).isSelected());
        // On one's own page "loading" is the entry to the editor, and the second test asserts it
        // is absent on someone else's page.
        screen.tap("loading", 0);
        screen.waitFor(PersonEditActivity.class, 3000);
    }

    @Test
    public void voiceCardOpensThePageAndItsLikeSwipesTheCard() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account her = MainSession.user(server, "Gulnur", 2);
        // The flag is set on the Account object before her card is loaded, which is what makes the
        // badge render as "#vip".
        her.isReal = true;
        MainSession.recordVoiceCard(server, her, 12);
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.waitFor(1500);
        // Taps the first card cover on the main screen, which opens that card owner's page.
        assertTrue(MainSession.tapOn(screen, "cover", 0));
        screen.waitFor(PersonalHomeActivity.class, 3000);
        screen.waitFor(1500);

        String shown = screen.describe();
        assertTrue(shown, shown.contains("\"Gulnur\""));
        assertTrue("verified badge: " + shown, shown.contains("#vip"));
        assertNull("not one's own page", screen.find("loading", 0));
        screen.tap("like_button", 0);
        screen.waitFor(MainActivity.class, 3000);
        screen.waitFor(1500);
        // exec is called twice, once for the failure text and once for the check. Her uid must be
        // the only entry in the list.
        assertTrue(server.backend.exec("likes " + me.uid), server.backend.exec("likes " + me.uid).contains("likes=[" + her.uid + "]"));
    }

    @Test
    public void chatAvatarOpensHisPageWithImpressionsAndReport() throws Exception {
        // The roles are swapped here: the viewer is the second account created, and the page shown
        // belongs to the first.
        Account me = MainSession.user(server, "Gulnur", 2);
        Account him = MainSession.user(server, "Adil", 1);
        Screen screen = openFromChat(server, me, him);
        // The activity's userId must be his uid, not the viewer's.
        assertEquals(him.uid, ((PersonalHomeActivity) screen.current()).userId);
        assertNotNull(screen.describe(), screen.find("word_cloud", 0));
        // He recorded no voice card, so the like bar is absent.
        assertNull("no voice card: no like bar", screen.find("bottom_action", 0));

        // "empty" opens the page menu, and its first "title" item leads to the report screen.
        screen.tap("empty", 0);
        assertTrue(MainSession.tapOn(screen, "title", 0));
        TipsterActivity report = screen.waitFor(TipsterActivity.class, 3000);
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(him.uid, report.getIntent().getIntExtra("extra_uid", -1));
    }

    @Test
    public void reviewStateShowsAndRejectionLeadsToTheEditor() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        // An audit value of 1 is what this test expects to render as "Under review".
        me.audit = 1;
        Screen screen = openOwnPage(server, me);
        assertEquals("Under review", ((android.widget.TextView) screen.find("audit_button_1", 0)).getText().toString());

        server.backend.exec("audit " + me.uid + " 3"); // the review's answer comes through the hall socket
        // The wait gives the pushed result time to arrive and redraw the button text.
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("\"Not approved\""));
        screen.tap("audit_button_1", 0);
        // Tapping the rejected state opens a dialog, and its positive button leads to the editor.
        screen.tap("positive_button", 0);
        screen.waitFor(PersonEditActivity.class, 3000);
    }
}
