package com.lorrelix.social.xjfad.host;

import org.junit.rules.ExternalResource;

import app.downtime.ApiClient;
import backend.Backend;

/** Starts the backend stand-in in the test's process on free ports and points the app at it. */
public class LocalBackend extends ExternalResource {
    public Backend backend;

    @Override
    protected void before() throws Throwable {
        backend = Backend.start(0);
        backend.quiet = true;
        System.setProperty("app.api.url", backend.apiUrl());
        System.setProperty("app.hall.url", backend.hallUrl());
        System.setProperty("app.time.url", backend.apiUrl() + "/api/sys/ts/");
        System.setProperty("app.im.url", backend.hallUrl().replace("/hall", "/im"));
        io.rong.imlib.RongIMClient.setTransport(new io.rong.imlib.WebSocketTransport(System.getProperty("app.im.url")));
        ApiClient.instance = null;
    }

    @Override
    protected void after() {
        backend.stop();
        ApiClient.instance = null;
    }
}
