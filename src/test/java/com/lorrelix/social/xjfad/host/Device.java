package com.lorrelix.social.xjfad.host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** The parts of a device that Robolectric lays out otherwise than Android does. */
public final class Device {
    private Device() {
    }

    /**
     * Libraries that look for Android by the VM's name (Retrofit hands its answers to the main
     * thread only there) find it as on a device. External storage as a device has it: an app's external files lie under
     * .../Android/data/PACKAGE/files (Hyphenate's set-up derives its folders from that path).
     * Activities get their own context on the display, as on a device (Context.getDisplay()).
     */
    public static void prepare() {
        System.setProperty("java.vm.name", "Dalvik");
        System.setProperty("robolectric.createActivityContexts", "true");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        try {
            ShadowEnvironment.setExternalStoragePublicDirectory(Files.createDirectories(
                    RuntimeEnvironment.getTempDirectory().create("sdcard").resolve("Android/data/" + pkg + "/files")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
