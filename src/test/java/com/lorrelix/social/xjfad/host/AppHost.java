package com.lorrelix.social.xjfad.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start command's program: runs the app in its host, Robolectric, starting it as the launcher
 * would, and lets a person drive it from standard input, one command a line:
 *   show | tap ID [N] | hold ID MS | drag ID N [DX] DY | type ID TEXT | link ID TEXT | page METHOD [ARGS] | back | wait MS | open LINK | notification LINK | wechat [CODE] | pick FILE | quit
 * (show also draws the screen into target/screen.png; wechat stands in for WeChat: it installs
 * it, and with a CODE answers the app's login request as WeChat does when the user allows it;
 * pick answers the showing gallery with FILE as the picked, cropped picture; hold keeps a finger
 * on the view for MS milliseconds, as the record button wants; drag long-presses the Nth view of
 * that id and moves it DY pixels down (up when negative), and DX to the right (left when
 * negative) when given, as a list's reordering or a card's sideways swipe wants;
 * notification taps a notification of the app that opens LINK; link taps the link TEXT in a
 * text; page calls the shown web page's JavaBridgeObj as its script would)
 * (README). Its name does not end in Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * A relative path, resolved against the working directory.
     */
    private static final String SCREEN_PNG = "target/screen.png";

    public static void main(String[] args) {
        // Running through JUnitCore lets the Robolectric runner set up Android before the session
        // starts. The exit code is 1 when the session failed.
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Screen screen = Screen.launch();
        System.out.print(screen.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        System.out.print("> ");
        System.out.flush();
        while ((line = in.readLine()) != null) {
            // At most three parts: command, id, rest. type, link and page keep the spaces in their
            // text; drag splits its rest again.
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    // A blank line trims to "", and its split gives a single "" that lands here.
                    case "":
                        break;
                    case "show":
                        System.out.print(screen.describe());
                        screen.savePng(SCREEN_PNG);
                        System.out.println("picture: " + SCREEN_PNG);
                        break;
                    case "tap":
                        if (!screen.tap(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0)) System.out.println("no enabled view #" + w[1]);
                        break;
                    case "hold":
                        if (!screen.hold(w[1], 0, Long.parseLong(w[2]))) System.out.println("no enabled view #" + w[1]);
                        break;
                    case "drag": {
                        // Three parts mean DX was given (N DX DY); with two, DX is 0.
                        String[] a = w[2].split(" "); // N DY, or N DX DY
                        // The finger is held 100 ms past the long-press timeout so the long press
                        // registers before the move.
                        if (!screen.drag(w[1], Integer.parseInt(a[0]), android.view.ViewConfiguration.getLongPressTimeout() + 100,
                                a.length > 2 ? Float.parseFloat(a[1]) : 0, Float.parseFloat(a[a.length - 1]))) System.out.println("no enabled view #" + w[1]);
                        break;
                    }
                    case "type":
                        if (!screen.type(w[1], w.length > 2 ? w[2] : "")) System.out.println("no text view #" + w[1]);
                        break;
                    case "link":
                        if (!screen.tapLink(w[1], w.length > 2 ? w[2] : "")) System.out.println("no link \"" + (w.length > 2 ? w[2] : "") + "\" in #" + w[1]);
                        break;
                    case "page":
                        if (!screen.callPage("JavaBridgeObj", w[1], w.length > 2 ? w[2] : "")) System.out.println("no page showing with JavaBridgeObj." + w[1]);
                        screen.settle();
                        break;
                    case "back":
                        screen.back();
                        break;
                    case "wait":
                        screen.waitFor(Long.parseLong(w[1]));
                        break;
                    case "open":
                        screen.open(w[1]);
                        break;
                    case "notification":
                        // The rest of the raw line is taken, so a LINK with spaces arrives whole.
                        screen.notification(line.trim().substring("notification".length()).trim());
                        break;
                    case "wechat":
                        // WeChat is installed even without a CODE, so the app sees it as present.
                        Screen.installWechat();
                        if (w.length > 1 && !screen.answerWechatLogin(w[1])) System.out.println("no login request sent to WeChat");
                        break;
                    case "pick":
                        if (!screen.pick(w[1])) System.out.println("no gallery showing");
                        break;
                    case "quit":
                        // keepData runs both on quit and when the input ends.
                        Device.keepData();
                        return;
                    default:
                        System.out.println("commands: show | tap ID [N] | hold ID MS | drag ID N [DX] DY | type ID TEXT | link ID TEXT | page METHOD [ARGS] | back | wait MS | open LINK | notification LINK | wechat [CODE] | pick FILE | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            System.out.print("> ");
            System.out.flush();
        }
        Device.keepData();
    }
}
