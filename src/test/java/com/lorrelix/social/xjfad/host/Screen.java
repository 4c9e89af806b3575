/*
 * Drives the app's activities under Robolectric as the system would. start resolves an intent to
 * an activity class, builds it, sets it up and pushes its controller on stack. settle loops the
 * main looper, follows newly started and finished activities, hands results back to the activities
 * that asked for them and grants permission requests. Every input (tap, drag, type, back, tapLink,
 * callPage) and every wait ends in settle, so the stack matches what the app did before the next
 * step. Views are found through windows(), which lists the attached root views minus covered and
 * finished activities. Every Screen registers itself in shown so that closeAll can close it.
 */
package com.lorrelix.social.xjfad.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of Android for the app under Robolectric: starts the activities that the app
 * starts, keeps their stack, and lets a person (AppHost) or a test tap, type, go back, wait and
 * read the screen, finding views by their id names in every shown window (activity, dialog, popup).
 */
public class Screen {
    /**
     * Activity controllers, bottom first; the last one is current().
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The screens of this test, closed when its backend stops (LocalBackend). */
    private static final List<Screen> shown = new ArrayList<>();

    {
        // Instance initializer: every Screen, however it was made, lands in shown.
        shown.add(this);
    }
    /** Activities started for a result: the request and the activity that waits for the answer. */
    private final java.util.Map<Activity, ShadowActivity.IntentForResult> requests = new java.util.HashMap<>();
    /**
     * Both maps are keyed by the started activity and filled together in start, and settle removes
     * both entries when that activity finishes.
     */
    private final java.util.Map<Activity, Activity> callers = new java.util.HashMap<>();
    /**
     * The last request granted, so the same request object is answered only once across settle
     * rounds.
     */
    private ShadowActivity.PermissionsRequest answered;
    /** Windows of finished activities, which Robolectric leaves attached. */
    private final List<View> gone = new ArrayList<>();
    /** Intents the app sent to other apps' activities (such as its requests to WeChat), oldest first. */
    public final List<Intent> sentOutside = new ArrayList<>();

    /** Starts the app as the launcher would. */
    public static Screen launch() {
        // Launcher intent restricted to the app's own package, so it resolves to the app's
        // launcher activity.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        Screen screen = new Screen();
        screen.start(intent);
        return screen;
    }

    /**
     * A tap on one of the app's notifications that opens a link (sawa://open?activity=...): the
     * launcher's intent carrying the link in launch_open_link, as the app's notifications hand it
     * over (LauncherActivity, DeepLinkRouter).
     */
    public void notification(String link) {
        Application app = RuntimeEnvironment.getApplication();
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                .putExtra("launch_open_link", link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Delivers a link as Android would: to the activity whose intent filter takes it. */
    public void open(String link) {
        // The package is set, so only the app's own intent filters can take the link.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void start(Intent intent) {
        // Implicit intents are resolved through the package manager. When nothing resolves, the
        // intent belongs to another app: it is kept in sentOutside and nothing starts.
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                sentOutside.add(intent);
                // the system's permission dialog is answered by answerPermissionRequest
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                    System.out.println("(no activity takes " + intent + ")");
                }
                return;
            }
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // CLEAR_TASK finishes everything already on the stack; settle removes those activities
            // later.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) c.get().finish();
            }
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (previous != null) {
                // If the caller's latest startActivityForResult matches this intent (filterEquals
                // compares action, data, type, class and categories but not extras), the request
                // is consumed and remembered, so settle can hand the new activity's result back to
                // the caller.
                ShadowActivity.IntentForResult request = shadowOf(previous.get()).peekNextStartedActivityForResult();
                if (request != null && request.intent.filterEquals(intent)) {
                    shadowOf(previous.get()).getNextStartedActivityForResult();
                    requests.put(controller.get(), request);
                    callers.put(controller.get(), previous.get());
                }
            }
            // Pushed before setup, so anything setup starts or asks for already finds the new
            // activity as current().
            stack.add(controller);
            controller.setup();
            // The previous activity is paused and stopped only after the new one is up, and not at
            // all when it is finishing, because settle destroys it instead.
            if (previous != null && !previous.get().isFinishing()) previous.pause().stop();
        } catch (ClassNotFoundException e) {
            sentOutside.add(intent);
            // For the overlay-permission settings page, the permission is granted and the current
            // activity goes through stop and back to resumed, as a return from settings does, so
            // it can check the permission again.
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()) && !stack.isEmpty()) {
                // the settings page: a person allows drawing over other apps and comes back
                ShadowSettings.setCanDrawOverlays(true);
                stack.get(stack.size() - 1).pause().stop().restart().resume();
                settle();
                return;
            }
            System.out.println("(not an activity of the app: " + intent.getComponent().getClassName() + ")");
        }
        // Runs after a successful start and after an unknown class alike, so the new activity's
        // first frame and anything it starts are followed.
        settle();
    }

    /**
     * Runs what is due on the main thread and draws the frame the screen asks for (the display's
     * next one), then follows started and finished activities.
     */
    public void settle() {
        // Up to 50 rounds. A round that starts no activity and removes none ends the loop, so a
        // chain of launches (launcher to main, say) is followed in one call.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Milliseconds until the next vsync; idling that far runs the frame callbacks due
            // then. For example, with vsync at 1016 and the clock at 1000, the clock moves 16 ms.
            long frame = org.robolectric.shadows.ShadowChoreographer.getNextVsyncTime() - android.os.SystemClock.uptimeMillis();
            if (frame > 0) ShadowLooper.idleMainLooper(frame, java.util.concurrent.TimeUnit.MILLISECONDS);
            answerPermissionRequest();
            // One started activity per round; after start, the loop checks again for the next one.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            boolean changed = false;
            // Walks from the top down, so removing an entry doesn't shift indices still to be
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    stack.remove(i);
                    Activity caller = callers.remove(c.get());
                    ShadowActivity.IntentForResult request = requests.remove(c.get());
                    // The result goes back only to a caller still alive. request is present
                    // whenever caller is, because both maps are filled together.
                    if (caller != null && !caller.isDestroyed()) {
                        shadowOf(caller).receiveResult(request.intent, shadowOf(c.get()).getResultCode(),
                                shadowOf(c.get()).getResultIntent());
                    }
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    // The finished window stays attached, so it is remembered in order to keep it
                    // out of windows().
                    gone.add(c.get().getWindow().getDecorView());
                    changed = true;
                    // When the removed activity was the top one (i now equals the size) and
                    // another lies below it, that one is restarted and resumed. For example, with
                    // three on the stack and the top one finishing, i is 2, the new size is 2, and
                    // index 1 resumes.
                    if (i == stack.size() && i > 0) stack.get(i - 1).restart().resume();
                }
            }
            if (!changed) return;
        }
    }

    /** The system's permission dialog, answered as a person who allows them. */
    private void answerPermissionRequest() {
        Activity a = current();
        if (a == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Robolectric keeps the last request object, so the identity check against answered keeps
        // one request from being granted again each round.
        if (request == null || request == answered) return;
        answered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted.
        int[] results = new int[request.requestedPermissions.length];
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass: background work (network) runs and the main thread's clock moves on. */
    public void waitFor(long millis) {
        // Sleeps for real in 50 ms steps so background threads progress, then moves the main clock
        // by the same step, or by what is left. Each step also runs a frame's scroll and animation
        // drawing on every window, then settles. The time left is read from the clock each round
        // because settle may move it ahead. For example, waitFor(120) takes steps of 50, 50 and 20
        // if nothing else moves the clock.
        long step = 50;
        long end = android.os.SystemClock.uptimeMillis() + millis; // settle() may draw a frame ahead
        for (long left = millis; left > 0; left = end - android.os.SystemClock.uptimeMillis()) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            ShadowLooper.idleMainLooper(Math.min(step, left), java.util.concurrent.TimeUnit.MILLISECONDS);
            for (View root : windows()) {
                computeScroll(root);
                drawAnimations(root);
            }
            settle();
        }
    }

    /** A frame's scroll step, which the draw pass runs on a device (scrollers, pagers settle). */
    private static void computeScroll(View v) {
        // Recurses depth-first through the tree, so nested scrollers and pagers take their step
        // too.
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) computeScroll(g.getChildAt(i));
        }
    }

    /**
     * A frame's draw pass for a window whose views run a view animation (Animation): a device draws
     * each frame at the frame's time, and the animation takes its transformation there (it starts at
     * the first frame drawn). Robolectric has no surface to draw on, so the window's drawing time
     * would stay 0 and the animation at its first step.
     */
    private static void drawAnimations(View root) {
        // Only windows with a running animation and a laid-out size are drawn; a zero width or
        // height can't back a bitmap.
        if (!animating(root) || root.getWidth() == 0 || root.getHeight() == 0) return;
        // Setting the drawing time to now first makes the animation take its transformation at the
        // current clock.
        setDrawingTime(root);
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    private static boolean animating(View v) {
        // An animation that hasn't started counts too, because hasEnded is still false, so the
        // first draw starts it.
        if (v.getAnimation() != null && !v.getAnimation().hasEnded()) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (animating(g.getChildAt(i))) return true;
        }
        return false;
    }

    /** The time a draw pass gives the window's views (AttachInfo.mDrawingTime, set by ViewRootImpl.draw). */
    private static void setDrawingTime(View root) {
        // Reads the root's private mAttachInfo by reflection; a view without one is left as it is.
        Object info = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
        if (info != null) org.robolectric.util.ReflectionHelpers.setField(info, "mDrawingTime", android.os.SystemClock.uptimeMillis());
    }

    /** Waits (up to the given time) until the current activity is one of the given type. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        // Polls with 50 ms waits and rounds up to whole steps, so 120 ms gives three waits (150
        // ms). It fails with a description of the screen instead of returning null.
        for (long t = 0; t < millis && !type.isInstance(current()); t += 50) waitFor(50);
        if (!type.isInstance(current())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", showing " + describe());
        }
        return type.cast(current());
    }

    /** Waits (up to the given time) until a view with this id name shows; returns it, or null. */
    public View waitFor(String idName, long millis) {
        // Same polling as above, but it returns null instead of failing when the view never shows.
        for (long t = 0; t < millis && find(idName, 0) == null; t += 50) waitFor(50);
        return find(idName, 0);
    }

    /** Closes the app's activities (as quitting it does), so none of them stays to watch IM. */
    public void close() {
        // Finishes the top activity and settles, which removes it and resumes the one below, until
        // the stack is empty.
        while (current() != null) {
            current().finish();
            settle();
        }
    }

    static void closeAll() {
        // Clearing shown afterwards keeps the next test from closing this test's Screens again.
        for (Screen screen : shown) screen.close();
        shown.clear();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The shown windows' root views, topmost last (activities under the current one are hidden). */
    public List<View> windows() {
        // Hides the finished activities' windows and every stacked activity's window except the
        // top one. Dialogs and popups are kept out only when they are detached or not visible.
        List<View> hidden = new ArrayList<>(gone);
        for (int i = 0; i < stack.size() - 1; i++) hidden.add(stack.get(i).get().getWindow().getDecorView());
        List<View> roots = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE && !hidden.contains(v)) roots.add(v);
        }
        return roots;
    }

    /** The nth (from 0) shown view with this id name, looking in the topmost window first. */
    public View find(String idName, int index) {
        List<View> roots = windows();
        List<View> found = new ArrayList<>();
        // Topmost window first, so index 0 is the first match in the frontmost window. Within a
        // window the search is depth-first in child order.
        for (int i = roots.size() - 1; i >= 0; i--) collect(roots.get(i), idName, found);
        return index < found.size() ? found.get(index) : null;
    }

    private void collect(View v, String idName, List<View> out) {
        // A view that isn't shown cuts off its whole subtree.
        if (!v.isShown()) return;
        if (idName.equals(idName(v))) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), idName, out);
        }
    }

    /**
     * Taps the view as a finger would: a disabled one takes no tap; the tap lands on the nearest
     * ancestor that takes clicks (a list row) when the view itself takes none.
     */
    public boolean tap(String idName, int index) {
        View v = find(idName, index);
        // Climbs to the nearest ancestor that is clickable or has a listener, and stops at the
        // root, whose parent isn't a View. The enabled check below applies to the view that takes
        // the tap, not to the one found.
        while (v != null && !v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        if (v == null || !v.isEnabled()) return false;
        v.performClick();
        settle();
        return true;
    }

    /** A finger on the view: pressed at its centre and kept down for the given time, then lifted. */
    public boolean hold(String idName, int index, long millis) {
        return drag(idName, index, millis, 0, 0);
    }

    /**
     * A finger on the view: pressed at its centre, kept down for the given time (a long press
     * takes ViewConfiguration.getLongPressTimeout()), moved by dx pixels to the right (left when
     * negative) and dy down (up when negative), then lifted. The touches reach the window as a
     * touch screen's do.
     */
    public boolean drag(String idName, int index, long millis, float dx, float dy) {
        View v = find(idName, index);
        if (v == null || !v.isEnabled()) return false;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre in window coordinates, which is what dispatchTouchEvent on the root view
        // expects.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        // Every event of the gesture shares this down time, so the window reads them as one
        // gesture.
        long down = android.os.SystemClock.uptimeMillis();
        touch(v.getRootView(), down, android.view.MotionEvent.ACTION_DOWN, x, y);
        // The hold passes both real time and main-thread time, so a long-press timer posted on
        // DOWN can fire.
        waitFor(millis);
        // A drag makes ten equal moves and a hold makes none. For example, dx 200 moves to x+20,
        // x+40 and so on up to x+200, 20 ms apart.
        for (int i = 1; (dx != 0 || dy != 0) && i <= 10; i++) {
            touch(v.getRootView(), down, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
            waitFor(20);
        }
        touch(v.getRootView(), down, android.view.MotionEvent.ACTION_UP, x + dx, y + dy);
        return true;
    }

    private void touch(View root, long downTime, int action, float x, float y) {
        // Event time is the current clock, with meta state 0.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        // The event is recycled after dispatch, so nothing may keep it.
        e.recycle();
        settle();
    }

    public boolean type(String idName, String text) {
        View v = find(idName, 0);
        if (!(v instanceof TextView)) return false;
        // Focus comes first so the field's focus handling runs as it does for typing; the text is
        // then set at once, not key by key.
        v.requestFocus();
        ((TextView) v).setText(text);
        settle();
        return true;
    }

    /** Taps the link that shows this text inside a text view (a clickable span), as a finger on it. */
    public boolean tapLink(String idName, String linkText) {
        View v = find(idName, 0);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // Only the first occurrence of the text is looked at; every ClickableSpan overlapping it
        // is taken, and the first of them is clicked.
        int at = text instanceof Spanned ? text.toString().indexOf(linkText) : -1;
        ClickableSpan[] spans = at < 0 ? new ClickableSpan[0] : ((Spanned) text).getSpans(at, at + linkText.length(), ClickableSpan.class);
        if (spans.length == 0) return false;
        spans[0].onClick(v);
        settle();
        return true;
    }

    /**
     * Calls the shown page's JavaScript interface NAME (as the page's script would: on the
     * WebView's own thread), METHOD with ARGS split by spaces as its parameters need (int, boolean
     * or String; the last takes the rest), and runs what it posts to the main thread. False when no
     * page shows it or it has no such method.
     */
    public boolean callPage(String name, String method, String args) throws Exception {
        WebView web = null;
        // Keeps the first WebView found, searching the windows in list order, bottom window first.
        for (View root : windows()) web = web != null ? web : findWebView(root);
        Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(name);
        if (bridge == null) return false;
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            // Splits into at most as many words as there are parameters, so the last word keeps
            // the rest with its spaces. For example, with (int, String), "3 hello there" gives 3
            // and "hello there". A missing word becomes an empty string, which Integer.parseInt
            // rejects for an int.
            String[] words = types.length == 0 ? new String[0] : args.trim().split("\\s+", types.length);
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String w = i < words.length ? words[i] : "";
                values[i] = types[i] == int.class ? (Object) Integer.parseInt(w) : types[i] == boolean.class ? (Object) Boolean.parseBoolean(w) : w;
            }
            Throwable[] failed = new Throwable[1];
            // The method runs on its own thread named JavaBridge and is joined; any exception it
            // throws is rethrown here wrapped in a RuntimeException.
            Thread t = new Thread(() -> {
                try {
                    m.invoke(bridge, values);
                } catch (Exception e) {
                    failed[0] = e;
                }
            }, "JavaBridge");
            t.start();
            t.join();
            if (failed[0] != null) throw new RuntimeException(failed[0]);
            shadowOf(Looper.getMainLooper()).idle(); // what the call posted to the main thread (settle follows started activities)
            return true;
        }
        return false;
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /**
     * The system's back key, as Android delivers it: to the topmost window (a dialog, a popup, else
     * the current activity), which handles it itself (Activity.onBackPressed, see SystemBack).
     */
    public void back() {
        List<View> roots = windows();
        if (roots.isEmpty()) return;
        // The topmost window, which is last in the list.
        View top = roots.get(roots.size() - 1);
        // A full press, down then up, dispatched to that window's root view.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** What a person sees: the activity, each shown window's visible views and the last toast. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = current();
        sb.append("activity: ").append(a == null ? "(none)" : a.getClass().getName()).append('\n');
        for (View root : windows()) {
            // The activity's own decor view is labelled activity; other windows are labelled by
            // their root class.
            sb.append("window: ").append(a != null && root == a.getWindow().getDecorView() ? "activity"
                    : root.getClass().getSimpleName()).append('\n');
            print(root, 1, sb);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("last toast: ").append(toast).append('\n');
        return sb.toString();
    }

    private void print(View v, int depth, StringBuilder sb) {
        // An invisible view hides its subtree. A view is printed only when it has an app id or
        // non-empty text, but the children of unprinted views are still walked.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (id != null) sb.append(" #").append(id);
            if (text != null && text.length() > 0) sb.append(" \"").append(text).append('"');
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            if (v instanceof WebView) sb.append(" page ").append(shadowOf((WebView) v).getLastLoadedUrl());
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1, sb);
        }
    }

    /** Draws the shown windows, topmost last, into a PNG file (native graphics mode only). */
    public void savePng(String path) throws java.io.IOException {
        Activity a = current();
        if (a == null) return;
        // The bitmap takes the activity window's size (at least 1×1), and each window is drawn at
        // its screen position, so a dialog lands where it shows.
        View base = a.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, base.getWidth()),
                Math.max(1, base.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        int[] at = new int[2];
        for (View root : windows()) {
            root.getLocationOnScreen(at);
            // The drawing time is set so running view animations draw at the current clock.
            setDrawingTime(root);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String idName(View v) {
        int id = v.getId();
        // Only ids in the app's resource package (top byte 0x7f) get a name. Framework ids,
        // generated ids and ids with no resource entry all give null.
        if (id == View.NO_ID || (id >>> 24) != 0x7f) return null;
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Runs the app for the given time span of the main thread's clock without real waiting. */
    public void advance(Duration d) {
        // Moves the main clock in 50 ms steps and settles after each, with no real sleep, so
        // background threads don't progress. The time left is read from the clock because settle
        // may move it ahead.
        long end = android.os.SystemClock.uptimeMillis() + d.toMillis();
        for (long left = d.toMillis(); left > 0; left = end - android.os.SystemClock.uptimeMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left))); // frame by frame
            settle();
        }
    }

    // ---- WeChat, a sign-in app that cannot run here: the host stands in for it ----

    private static final String WECHAT = "com.tencent.mm";

    /**
     * Stands in for WeChat being installed: a package of WeChat's name, signed with the certificate
     * that the WeChat SDK checks WeChat by (read from the SDK).
     */
    public static void installWechat() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        try {
            // When the package already exists, nothing changes, so repeated calls install it only
            // once.
            pm.getPackageInfo(WECHAT, 0);
            return;
        } catch (PackageManager.NameNotFoundException notYet) {
            // installed below
        }
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        try {
            // The certificate string is read by reflection from the SDK's private field, so the
            // installed package passes the SDK's signature check.
            java.lang.reflect.Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                    .getDeclaredField("WX_APP_SIGNATURE");
            certificate.setAccessible(true);
            info.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(pm).installPackage(info);
    }

    /**
     * Answers the app's latest login request to WeChat as WeChat does when the user allows it: the
     * SDK's SendAuth.Resp with the auth code and the request's state, sent through the SDK's own
     * channel (MMessageActV2, from WeChat's package) to the app's WXEntryActivity. False when no
     * login request went to WeChat.
     */
    public boolean answerWechatLogin(String code) {
        Intent request = null;
        // Takes the last matching request, so an earlier unanswered login request stays in
        // sentOutside.
        for (Intent i : sentOutside) {
            if (i.getComponent() != null && WECHAT.equals(i.getComponent().getPackageName())
                    && i.getIntExtra("_wxapi_command_type", 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                request = i;
            }
        }
        if (request == null) return false;
        sentOutside.remove(request);
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // state and transaction are copied from the request, so the app can match the answer to
        // what it sent.
        resp.state = req.state;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The answer goes back to the package named in the request and carries the request's appid
        // in its content.
        args.targetPkgName = request.getStringExtra("_mmessage_appPackage");
        args.content = "weixin://sendresp?appid="
                + Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
        args.bundle = bundle;
        // A context that reports WeChat's package name, so the SDK's channel sends the answer as
        // coming from WeChat.
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        };
        MMessageActV2.send(wechat, args);
        settle();
        return true;
    }

    // ---- the gallery: its pictures are the device's; the host hands back a copy as cropped ----

    /**
     * Answers PictureSelector's gallery (started for a result) as it does when the user picks the
     * file and crops it: RESULT_OK with PictureSelector's own result, one LocalMedia whose cut path
     * is a copy of the file where the cropper writes its output (IMG_CROP_... in its disk cache,
     * the app's external Pictures folder), which the app may delete. False when no gallery is showing.
     */
    public boolean pick(String path) {
        Activity gallery = current();
        // Only an activity of PictureSelector's package counts as the gallery.
        if (gallery == null || !gallery.getClass().getName().startsWith("com.luck.picture.lib.")) return false;
        java.io.File file = new java.io.File(path).getAbsoluteFile();
        // The extension, in any case, picks both the cut file's suffix and the mime type: .png
        // means PNG, and anything else means JPEG.
        boolean png = path.toLowerCase(java.util.Locale.ROOT).endsWith(".png");
        java.io.File cut = new java.io.File(com.luck.picture.lib.tools.PictureFileUtils.getDiskCacheDir(gallery),
                com.luck.picture.lib.tools.DateUtils.getCreateFileName("IMG_CROP_") + (png ? ".png" : ".jpeg"));
        try {
            // Copying lets the app delete the cut file without touching the test's picture; an
            // existing file of the same name is replaced.
            java.nio.file.Files.copy(file.toPath(), cut.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        com.luck.picture.lib.entity.LocalMedia media = new com.luck.picture.lib.entity.LocalMedia();
        media.setPath(Uri.fromFile(file).toString());
        media.setRealPath(file.getPath());
        media.setFileName(file.getName());
        media.setSize(file.length());
        media.setMimeType(png ? "image/png" : "image/jpeg");
        media.setChecked(true);
        media.setCut(true);
        media.setCutPath(cut.getPath());
        List<com.luck.picture.lib.entity.LocalMedia> picked = new ArrayList<>();
        picked.add(media);
        // The result is set before finish, so settle hands it to the activity recorded as caller
        // when the gallery started.
        gallery.setResult(Activity.RESULT_OK, com.luck.picture.lib.PictureSelector.putIntentResult(picked));
        gallery.finish();
        settle();
        return true;
    }
}
