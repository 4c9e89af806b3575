/*
 * Shared setup for the call tests. contact makes and logs in a mutual-like partner. openChat
 * starts the app on my saved session and opens the first conversation. endApp tears the
 * process-wide call state down between tests. history returns the server's IM log for a pair of
 * accounts.
 */
package com.lorrelix.social.xjfad.ui.chat.call;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.main.MainActivity;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import app.account.FloatWindowManager;
import backend.Account;
import io.agora.rtc.RtcEngine;

/** What the call tests share: two contacts, the app's saved session, the chat. */
final class Calls {
    private Calls() {
    }

    /** A logged-in account (its phone is the console) that is a contact of me. */
    static Account contact(LocalBackend server, Account me, String nickname) {
        // Logged in before the likes are exchanged, so the backend can reach this account as soon
        // as it is a contact.
        Account a = MainSession.user(server, nickname, 2);
        server.backend.store().login(a);
        server.backend.exec("like " + a.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + a.uid);
        return a;
    }

    /** The app starts with my saved session; I open the chat with my first contact. */
    static Screen openChat(LocalBackend server, Account me) {
        MainSession.prepareDevice();
        MainSession.savedSessionOf(server, me);
        Screen screen = Screen.launch();
        screen.waitFor(MainActivity.class, 5000);
        screen.tap("tab_conversation", 0);
        screen.waitFor(1500);
        // Taps the first conversation's name; each test here has created exactly one contact
        // before this runs.
        MainSession.tapOn(screen, "name", 0);
        screen.waitFor(ChatActivity.class, 3000);
        screen.waitFor(500);
        return screen;
    }

    /** The app's process ends: the next test's app starts with its own call manager and engine. */
    static void endApp(Screen screen) {
        if (screen != null) screen.close();
        // The RTC engine is destroyed and both singletons are nulled, so the next test's
        // getInstance calls build fresh ones.
        RtcEngine.destroy();
        PhoneCallManager.instance = null;
        FloatWindowManager.instance = null;
    }

    /** The IM messages between the two, as the server relayed them. */
    static String history(LocalBackend server, Account a, Account b) {
        return server.backend.exec("history " + a.uid + " " + b.uid);
    }
}
