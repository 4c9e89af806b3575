/*
 * Runs the main screen under Robolectric against a local backend. Each test creates a user with
 * MainSession, stores it as the saved session and starts the app, either with Screen.launch or by
 * opening a sawaapp link on a new Screen. It then waits for MainActivity and checks its current
 * page and page fragments. The first test switches pages by tapping tabs. The other two check
 * which page a main_tab value selects. MainSession.prepareDevice runs before each test, ahead of
 * any session being saved.
 */
package com.lorrelix.social.xjfad.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.message.ui.MessageFragment;
import app.ui.mine.MinePageFragment;
import app.voice.swipe.VoiceFragment;
import backend.Account;

/** The main screen: its three tabs, and the tab a sawaapp://…?main_tab=N link picks through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own
     * LocalBackend.
     */
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void tabsSwitchPages() {
        MainSession.savedSessionOf(server, MainSession.user(server, "Adil", 1));
        Screen screen = Screen.launch();
        // waitFor with a class returns that activity once it is on screen, giving up after 5000
        // ms.
        MainActivity main = screen.waitFor(MainActivity.class, 5000);

        assertEquals(MainActivity.Page.SAWA, main.getCurrentPage());
        assertTrue(main.getPageFragment(MainActivity.Page.SAWA) instanceof VoiceFragment);
        assertTrue(main.getPageFragment(MainActivity.Page.SAWA).isVisible());

        // The second argument is the index among views with that id; 0 takes the first one.
        screen.tap("tab_conversation", 0);
        assertTrue(main.getPageFragment(MainActivity.Page.CONVERSATION) instanceof MessageFragment);
        assertTrue(main.getPageFragment(MainActivity.Page.CONVERSATION).isVisible());
        // The previous page is hidden rather than removed, so its fragment can still be fetched
        // and checked with isHidden.
        assertTrue(main.getPageFragment(MainActivity.Page.SAWA).isHidden());

        screen.tap("tab_mine", 0);
        assertTrue(main.getPageFragment(MainActivity.Page.MINE) instanceof MinePageFragment);
        assertTrue(main.getPageFragment(MainActivity.Page.MINE).isVisible());
        // describe() is passed as the failure message, so a failed check prints the whole screen.
        assertTrue(screen.describe(), screen.describe().contains("Adil"));
    }

    @Test
    public void mainTabLinkOpensItsPage() {
        Account me = MainSession.user(server, "Adil", 1);
        MainSession.savedSessionOf(server, me);
        // A bare Screen is used here, not Screen.launch, so that the app is started by the link.
        // The fixed 2000 ms pause gives the launcher time to pass the link on before waiting for
        // MainActivity.
        Screen screen = new Screen();
        screen.open("sawaapp://open?main_tab=4");
        screen.waitFor(2000);
        MainActivity main = screen.waitFor(MainActivity.class, 5000);
        // main_tab=4 is expected to select the conversation page.
        assertEquals(MainActivity.Page.CONVERSATION, main.getCurrentPage());
        assertTrue(main.getPageFragment(MainActivity.Page.CONVERSATION).isVisible());

        // The session is saved again before the second link, so the second start finds one just as
        // the first did.
        MainSession.savedSessionOf(server, me);
        screen = new Screen();
        screen.open("sawaapp://open?main_tab=0");
        screen.waitFor(2000);
        main = screen.waitFor(MainActivity.class, 5000);
        // main_tab=0 is expected to select the mine page.
        assertEquals(MainActivity.Page.MINE, main.getCurrentPage());
    }

    @Test
    public void unknownTabLinkKeepsTheSwipePage() {
        MainSession.savedSessionOf(server, MainSession.user(server, "Adil", 1));
        Screen screen = new Screen();
        // 7 matches no tab, so the page stays on the default SAWA.
        screen.open("sawaapp://open?main_tab=7");
        screen.waitFor(2000);
        MainActivity main = screen.waitFor(MainActivity.class, 5000);
        assertEquals(MainActivity.Page.SAWA, main.getCurrentPage());
    }
}
