package com.lorrelix.social.xjfad.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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
     * The system's settings page for drawing over other apps is there (Screen answers it).
     * The media player knows a sound's length as a device's decoder does: from its file or address.
     * Animations run as time passes, frame by frame, not all at once (a recording's 15 seconds
     * must not pass while its progress is drawn).
     */
    public static void prepare() {
        // Set before the app's own onCreate (HostApp calls this first), so whatever the app sets
        // up there already sees it.
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("robolectric.createActivityContexts", "true");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Android grants the manifest's install-time (normal) permissions when the app is installed
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // a browser, as devices have one: the web addresses the app hands out resolve to it
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        // The kept data is copied in before the app's onCreate can open anything in it. Without
        // -Dhost.data nothing is copied.
        restoreData();
        ComponentName overlay = new ComponentName("com.android.settings", "com.android.settings.Settings$AppDrawOverlaySettingsActivity");
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(overlay);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(overlay, filter);
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        // While paused, frame callbacks wait for the clock to reach their vsync time.
        // Screen.settle, waitFor and advance move it there frame by frame.
        ShadowChoreographer.setPaused(true);
        try {
            // the start command's external storage stays where it is kept, so the paths to it that the app keeps hold
            Path sdcard = kept("sdcard");
            // createDirectories also succeeds when the whole chain exists already, so a kept
            // sdcard is reused as it is.
            ShadowEnvironment.setExternalStoragePublicDirectory(Files.createDirectories((sdcard != null ? sdcard
                    : RuntimeEnvironment.getTempDirectory().create("sdcard")).resolve("Android/data/" + pkg + "/files")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The length of the sound a player is given (a file, a file: or http: address), read from its
     * MPEG-4 header (moov/mvhd, as the microphone's stand-in writes it) or a WAV header; null (the
     * player refuses it) when it can't be read.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        // http and https addresses both start with "http" and are read over the network. A file:
        // address is reduced to its path, and anything else is taken as a path.
        try (java.io.InputStream in = s.startsWith("http") ? new java.net.URL(s).openStream()
                : new java.io.FileInputStream(s.startsWith("file:") ? android.net.Uri.parse(s).getPath() : s)) {
            byte[] d = in.readAllBytes();
            // A box's 4-byte size comes before its type, so the search starts at 4. The bound
            // keeps the version-0 fields up to the duration (24 bytes from the type) inside the
            // array.
            for (int i = 4; i + 28 <= d.length; i++) {
                if (d[i] != 'm' || d[i + 1] != 'v' || d[i + 2] != 'h' || d[i + 3] != 'd') continue;
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(d, i + 4, d.length - i - 4);
                // Version 1 has 64-bit dates. Past the version byte it skips 3 flag bytes plus two
                // 8-byte dates (19), else 3 plus two 4-byte dates (11).
                boolean v1 = b.get() == 1;
                b.position(b.position() + (v1 ? 19 : 11));
                // These are unsigned 32-bit fields, masked into a long so values above 2^31 stay
                // positive.
                long scale = b.getInt() & 0xffffffffL;
                long length = v1 ? b.getLong() : b.getInt() & 0xffffffffL;
                // Timescale units become milliseconds: a duration of 661500 at a timescale of
                // 44100 gives 15000 ms. A zero timescale throws and ends in null.
                return new ShadowMediaPlayer.MediaInfo((int) (length * 1000 / scale), 0);
            }
            // With no mvhd box, the bytes are read as a Java Sound file (WAV among them). An
            // unknown format throws and gives null.
            javax.sound.sampled.AudioFileFormat f = javax.sound.sampled.AudioSystem.getAudioFileFormat(
                    new java.io.ByteArrayInputStream(d));
            // Frames divided by frames per second, in ms: 441000 frames at 44100 Hz give 10000 ms.
            return new ShadowMediaPlayer.MediaInfo((int) (f.getFrameLength() * 1000L / f.getFormat().getFrameRate()), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Where the start command keeps the app's data between runs, as a device does (-Dhost.data):
     * "data" its data folder (settings, files, databases), "sdcard" its external storage.
     */
    private static Path kept(String part) {
        String dir = System.getProperty("host.data");
        // Made absolute, so paths the app stores under it don't depend on the working directory of
        // a later run.
        return dir == null ? null : Paths.get(dir, part).toAbsolutePath();
    }

    private static Path dataDir() {
        return Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
    }

    private static void restoreData() {
        Path kept = kept("data");
        // Copied over what the data folder already holds. Files found only in the data folder
        // stay.
        if (kept != null) copy(kept, dataDir());
    }

    /** Keeps the app's data folder for the next run (the start command's quit). */
    public static void keepData() {
        Path kept = kept("data");
        if (kept == null) return;
        // Lets pending SharedPreferences apply() writes reach disk, so the copy holds their last
        // values.
        android.app.QueuedWork.waitToFinish();
        // The kept folder is emptied first, so files the app deleted during the run don't come
        // back next time.
        try (java.util.stream.Stream<Path> old = Files.exists(kept) ? Files.walk(kept) : java.util.stream.Stream.empty()) {
            // Reverse order puts a folder's contents before the folder itself, so each folder is
            // empty when deleted. kept itself goes too, and copy creates it again.
            for (Path f : (Iterable<Path>) old.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        copy(dataDir(), kept);
    }

    /** Copies a folder's tree into another, replacing files of the same name. */
    private static void copy(Path from, Path to) {
        // A missing source (nothing kept yet) copies nothing.
        if (!Files.isDirectory(from)) return;
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            // walk visits a folder before its contents, so each target folder exists before files
            // land in it. from itself relativizes to "" and maps to to.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
