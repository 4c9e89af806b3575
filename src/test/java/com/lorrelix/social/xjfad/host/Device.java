package com.lorrelix.social.xjfad.host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The parts of a device that Robolectric lays out otherwise than Android does. */
public final class Device {
    private Device() {
    }

    /**
     * Libraries that look for Android by the VM's name (Retrofit hands its answers to the main
     * thread only there) find it as on a device. External storage as a device has it: an app's external files lie under
     * .../Android/data/PACKAGE/files (Hyphenate's set-up derives its folders from that path).
     * Activities get their own context on the display, as on a device (Context.getDisplay()). The
     * manifest's normal permissions are granted, as at install; a browser takes web addresses.
     */
    public static void prepare() {
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("robolectric.createActivityContexts", "true");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Android grants the manifest's install-time (normal) permissions when the app is installed
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // a browser, as devices have one: the web addresses the app hands out resolve to it
        android.content.ComponentName browser = new android.content.ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        android.content.IntentFilter web = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        web.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        restoreData();
        try {
            ShadowEnvironment.setExternalStoragePublicDirectory(Files.createDirectories(
                    RuntimeEnvironment.getTempDirectory().create("sdcard").resolve("Android/data/" + pkg + "/files")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where the start command keeps the app's saved settings between runs, as a device does. */
    private static Path kept() {
        String dir = System.getProperty("host.data");
        return dir == null ? null : Paths.get(dir, "shared_prefs");
    }

    private static Path prefsDir() {
        return Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs");
    }

    private static void restoreData() {
        Path kept = kept();
        if (kept == null || !Files.isDirectory(kept)) return;
        copy(kept, prefsDir());
    }

    /** Keeps the app's saved settings for the next run (the start command's quit). */
    public static void keepData() {
        Path kept = kept();
        if (kept == null) return;
        android.app.QueuedWork.waitToFinish();
        copy(prefsDir(), kept);
    }

    private static void copy(Path from, Path to) {
        try {
            Files.createDirectories(to);
            try (java.util.stream.Stream<Path> files = Files.list(to)) {
                for (Path f : (Iterable<Path>) files::iterator) Files.delete(f);
            }
            if (!Files.isDirectory(from)) return;
            try (java.util.stream.Stream<Path> files = Files.list(from)) {
                for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, to.resolve(f.getFileName()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
