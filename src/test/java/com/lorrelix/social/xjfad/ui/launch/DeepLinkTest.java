package com.lorrelix.social.xjfad.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.manager.LangManager;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.square.LikeMeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.AccountManager;
import app.device.CommonUtils;
import backend.Account;

/** Links from outside the app (a sawaapp:// link, a notification) reach their screen through the launcher and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    private final Application app = RuntimeEnvironment.getApplication();
    private Account me;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.setPrefString("app_lang_setting", LangManager.Lang.UG.name());
        // Logging out first leaves only the account created below as the stored one.
        AccountManager.getInstance().logout();
        me = server.backend.store().createAccount();
        me.newStep = null;
        String key = server.backend.store().login(me);
        app.getSharedPreferences("account_local_storage", Context.MODE_PRIVATE).edit().putString("session_info_key", key).commit();
        AccountManager.getInstance().loadLocalAccount();
    }

    @Test
    public void sawaappLinkOpensTheMessagesTab() {
        Screen screen = new Screen();
        screen.open("sawaapp://open?main_tab=4");
        // main_tab=4 in the link must leave MainActivity on its CONVERSATION page.
        assertEquals(MainActivity.Page.CONVERSATION, screen.waitFor(MainActivity.class, 5000).getCurrentPage());
    }

    @Test
    public void messageNotificationOpensTheChat() throws Exception {
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        Account her = server.backend.store().createAccount();
        IM.getInstance(app).showNotification(her.uid, 1, "Gulnur", "Hello");
        // get(0) takes the first posted notification, the one just shown for this sender.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        n.contentIntent.send(); // tapped
        screen.settle();
        // The chat must be opened for the sender, read from the extra_user_uid int extra, which
        // gives 0 when absent.
        assertEquals(her.uid, screen.waitFor(ChatActivity.class, 5000).getIntent().getIntExtra("extra_user_uid", 0));
    }

    /** A push's extras (open_link for target_uid) are followed only for the account they were sent to; opening one is reported. */
    @Test
    public void pushLinkForThisAccountOpensItsScreen() throws Exception {
        // The link names the target activity by class name and lists typed extras as JSON: int
        // launch_type 400 and int mid 7, the mid the events check below looks for.
        String link = "sawa://open?activity=" + LikeMeActivity.class.getName()
                + "&params=[{\"type\":\"int\",\"key\":\"launch_type\",\"val\":\"400\"},{\"type\":\"int\",\"key\":\"mid\",\"val\":\"7\"}]";
        Screen screen = new Screen();
        // The first push targets me.uid + 1, another account, so its link must be ignored and the
        // app must stay on MainActivity.
        app.startActivity(new Intent(app, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("target_uid", String.valueOf(me.uid + 1)).putExtra("open_link", link));
        screen.settle();
        screen.waitFor(MainActivity.class, 5000);
        screen.waitFor(1000);
        assertTrue(screen.current() instanceof MainActivity);

        // The same link addressed to this account must open LikeMeActivity, and the backend must
        // record one open for mid 7.
        app.startActivity(new Intent(app, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("target_uid", String.valueOf(me.uid)).putExtra("open_link", link));
        screen.settle();
        screen.waitFor(LikeMeActivity.class, 5000);
        screen.waitFor(1000);
        assertTrue(server.backend.exec("events").contains("notification mid 7 opened 1x"));
    }
}
