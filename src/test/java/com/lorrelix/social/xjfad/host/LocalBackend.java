/*
 * A JUnit rule that starts a Backend before each test and points the app's URL system properties
 * and its analytics and IM clients at it. After the test it closes every Screen, stops the backend
 * and clears the cached ApiClient.
 */
package com.lorrelix.social.xjfad.host;

import org.junit.rules.ExternalResource;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.downtime.ApiClient;
import backend.Backend;

/** Starts the backend stand-in in the test's process on free ports and points the app at it. */
public class LocalBackend extends ExternalResource {
    public Backend backend;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the backend take free ports, so the URLs exist only after start returns.
        backend = Backend.start(0);
        backend.quiet = true;
        System.setProperty("app.api.url", backend.apiUrl());
        System.setProperty("app.hall.url", backend.hallUrl());
        System.setProperty("app.time.url", backend.apiUrl() + "/api/sys/ts/");
        for (String page : new String[]{"app.static.url", "app.convention.url", "app.media.url"}) {
            System.setProperty(page, backend.apiUrl());
        }
        System.setProperty("app.sensors.url", backend.apiUrl() + "/sa?project=default");
        // the app started (SensorsTracker.initSensors) before the backend's port was known
        SensorsDataAPI.sharedInstance().setServerUrl(System.getProperty("app.sensors.url"));
        // IM uses the hall's server under /im, and the IM client's transport is a WebSocket to
        // that URL.
        System.setProperty("app.im.url", backend.hallUrl().replace("/hall", "/im"));
        io.rong.imlib.RongIMClient.setTransport(new io.rong.imlib.WebSocketTransport(System.getProperty("app.im.url")));
        // Clearing the cached client makes the next request build a new one from the properties
        // just set.
        ApiClient.instance = null;
    }

    @Override
    protected void after() {
        // Screens close before the backend stops, so no activity is left to call a stopped server.
        Screen.closeAll();
        backend.stop();
        ApiClient.instance = null;
    }
}
