package com.lorrelix.social.xjfad.host;

import com.lorrelix.social.xjfad.base.BaseApp;

/** The app as Robolectric starts it (robolectric.properties): the device is prepared first. */
public class HostApp extends BaseApp {
    @Override
    public void onCreate() {
        // This comes first because the app's own onCreate already relies on the prepared device.
        Device.prepare();
        super.onCreate();
    }
}
