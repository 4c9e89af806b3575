/*
 * Exercises private mode in a chat, with the backend console acting as the other phone. chat makes
 * the pair mutual likes with a chat record, logs the other account in on the backend and opens the
 * chat. send pushes a raw text message with a JSON extra, and ask types an invitation into the
 * private-mode prompt and sends it. One test follows a sent request through withdrawal, a second
 * request, agreement and switch-off. Another checks private images that open twice and are dropped
 * after a day. The last declines a received request and checks the answer survives a restart.
 */
package com.lorrelix.social.xjfad.ui.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** Private (safe) mode: a man asks, withdraws, asks again; the other phone (the console) agrees, switches it off. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    private Screen chat(Account me, Account other) {
        server.backend.exec("like " + other.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + other.uid);
        server.backend.exec("chatted " + other.uid + " " + me.uid);
        server.backend.store().login(other);
        Screen screen = MainSession.openChat(server, me, other.uid);
        return screen;
    }

    /** A text message with this extra from the other phone. */
    private void send(Account from, Account to, String text, String extra) {
        // Gson's toString gives compact JSON; the extra is added as a string property, so its own
        // quotes come out escaped inside the message.
        com.google.gson.JsonObject c = new com.google.gson.JsonObject();
        c.addProperty("type", "text");
        c.addProperty("content", text);
        c.addProperty("extra", extra);
        server.backend.exec("send_raw " + from.uid + " " + to.uid + " " + c);
    }

    private void ask(Screen screen, String text) {
        assertTrue(screen.describe(), screen.tap("private_mode_button", 0));
        screen.type("edit", text);
        assertTrue(screen.describe(), screen.tap("send_invite", 0));
        // The wait lets the invitation reach the backend before a caller reads the safe-mode log.
        screen.waitFor(1500);
    }

    @Test
    public void requestWithdrawAndAgree() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account other = MainSession.user(server, "Gulnur", 2);
        Screen screen = chat(me, other);

        ask(screen, "let us talk privately");
        String safe = server.backend.exec("safe");
        assertTrue(safe, safe.contains(me.uid + " -> " + other.uid + " requesting"));
        String shown = screen.describe();
        assertTrue(shown, shown.contains("let us talk privately") && shown.contains("Withdraw"));

        // After a sent request the row offers Withdraw, reached through its "right" control; the
        // backend must then list the request as cancelled.
        assertTrue(screen.tap("right", 0));
        screen.waitFor(1000);
        safe = server.backend.exec("safe");
        assertTrue(safe, safe.contains("cancelled"));

        ask(screen, "again");
        // Agreement arrives from the console side, and the open chat must turn private without
        // being reopened, which the button's selected state shows.
        server.backend.exec("reply_safe " + other.uid + " " + me.uid + " agree");
        screen.waitFor(1500);
        shown = screen.describe();
        assertTrue(shown, shown.contains("The other user agreed to private mode"));
        assertTrue("the open chat is private at once", screen.find("private_mode_button", 0).isSelected());

        server.backend.exec("safe_mode " + other.uid + " " + me.uid + " 0"); // she switches it off
        screen.waitFor(1500);
        assertFalse(screen.find("private_mode_button", 0).isSelected());
        shown = screen.describe();
        // Switching off must both clear the button and post a notice in the chat that includes the
        // view-once rule for photos.
        assertTrue(shown, shown.contains("Private mode turned off") && shown.contains("photos can be viewed only once"));
    }

    /** In private mode a photo goes up as a private image; a received one opens twice, then no more. */
    @Test
    public void privateImagesOpenTwice() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Account other = MainSession.user(server, "Aynur", 2);
        server.backend.exec("like " + other.uid + " " + me.uid);
        server.backend.exec("like " + me.uid + " " + other.uid);
        // Private mode is on before the chat opens, so the photo picked below must be sent as a
        // private image.
        server.backend.exec("safe_mode " + other.uid + " " + me.uid + " 1");
        Screen screen = chat(me, other);

        screen.tap("image", 0);
        screen.tap("pick_photo", 0);
        screen.waitFor(500);
        java.io.File photo = java.io.File.createTempFile("photo", ".png");
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        java.nio.file.Files.write(photo.toPath(), png);
        // pick hands this file path to the app as the picker's result.
        assertTrue(screen.describe(), screen.pick(photo.getPath()));
        screen.waitFor(1500);
        String history = server.backend.exec("history " + me.uid + " " + other.uid);
        // Captures the id the app generated for its private image; m.find() inside the assertion
        // requires that one is present in the history.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"custom_image_msg_id\":\"([^\"]+)\"").matcher(history);
        assertTrue(history, history.contains("[SafeMode IMG]") && history.contains("\"type\":30") && m.find());
        assertTrue("the cropped copy is gone once uploaded, the picked file stays",
                photo.exists() && new java.io.File(com.luck.picture.lib.tools.PictureFileUtils.getDiskCacheDir(screen.current())).list().length == 0);

        String url = server.backend.saveFile(png, "png");
        send(other, me, "[SafeMode IMG]", "{\"type\":30,\"image_url\":\"" + url + "\",\"custom_image_msg_id\":\"c1\"}");
        screen.waitFor(1500);
        assertTrue(screen.describe(), screen.describe().contains("\"Tap to view\""));
        assertTrue(screen.tap("text", 1)); // text 0: the photo I sent, "Not viewed"
        screen.waitFor(PictureViewActivity.class, 3000);
        screen.back();
        screen.waitFor(ChatActivity.class, 3000);
        assertTrue(screen.describe(), screen.describe().contains("Long press to view again"));
        // After one view the row asks for a long press, so this second viewing is an 800 ms hold
        // rather than a tap.
        assertTrue(screen.hold("text", 1, 800));
        screen.waitFor(PictureViewActivity.class, 3000);
        screen.back();
        screen.waitFor(ChatActivity.class, 3000);
        assertTrue(screen.describe(), screen.describe().contains("\"Tap to view again\""));
        screen.tap("text", 1);
        // After the second viewing, a tap leaves the chat in front, and the history marks the
        // message READ and then READ_AGAIN.
        assertTrue("seen twice: it opens no more", screen.current() instanceof ChatActivity);
        history = server.backend.exec("history " + me.uid + " " + other.uid);
        assertTrue(history, history.contains("\"state\":\"READ\"") && history.contains("READ_AGAIN"));

        // private images last a day: by the server's clock two days on, a new one is dropped on arrival
        app.device.Clock.setServerTime(app.device.Clock.now() + 2 * 86400);
        // The server clock is set two days ahead (2 × 86400 = 172800 s), so a new private image c2
        // arrives already past its day and must not be shown.
        send(other, me, "[SafeMode IMG]", "{\"type\":30,\"image_url\":\"" + url + "\",\"custom_image_msg_id\":\"c2\"}");
        screen.waitFor(1500);
        assertTrue(screen.describe(), !screen.describe().contains("\"Tap to view\""));
        // Sets the server clock back to real time in seconds.
        app.device.Clock.setServerTime(System.currentTimeMillis() / 1000);
    }

    /** The other phone asks for private mode; the app's user declines in the request's row. */
    @Test
    public void receivedRequestDeclined() throws Exception {
        Account me = MainSession.user(server, "Gulnur", 2);
        Account other = MainSession.user(server, "Adil", 1);
        Screen screen = chat(me, other);
        // apply_safe answers with a line whose second space-separated word is the request's uuid.
        // That uuid and status 0 go into the 1001 extra so the app shows a pending request row.
        String uuid = server.backend.exec("apply_safe " + other.uid + " " + me.uid).split(" ")[1];
        send(other, me, "may we talk privately", "{\"type\":1001,\"uuid\":\"" + uuid + "\",\"status\":0}");
        screen.waitFor(1500);
        String shown = screen.describe();
        assertTrue(shown, shown.contains("may we talk privately") && shown.contains("Decline"));

        // The request row's "left" control declines; the backend must log the uuid as refused from
        // the other account to this one.
        assertTrue(screen.tap("left", 0));
        screen.waitFor(1500);
        String safe = server.backend.exec("safe");
        assertTrue(safe, safe.contains(uuid + " " + other.uid + " -> " + me.uid + " refused"));
        assertTrue(screen.describe(), screen.describe().contains("You declined private mode"));

        screen = MainSession.restart(server, screen, me); // the row keeps its answer
        // The restarted screen is reused to reopen the same chat, and the decline notice must
        // still be there.
        MainSession.openChat(screen, other.uid);
        assertTrue(screen.describe(), screen.describe().contains("You declined private mode"));
    }
}
