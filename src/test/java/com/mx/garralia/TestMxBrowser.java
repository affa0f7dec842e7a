package com.mx.garralia;

import com.mx.brisarex.dataurl.LocalServer;
import com.mx.stubserver.StubServer;

import java.io.IOException;

/**
 * The application under Robolectric (found by its "Test" prefix): starts the stub server program
 * and points the app's HTTP layer at it before MxBrowser starts its modules.
 */
public class TestMxBrowser extends MxBrowser {
    @Override
    public void onCreate() {
        try {
            LocalServer.setServer(StubServer.start().baseUrl());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
