package com.dalvolin.blueberry;

import org.junit.After;
import org.junit.Before;

import server.ReplacementServer;

/** Base of the tests that run against the replacement server: a fresh one for each test, the app pointed at it. */
public abstract class WithServer {

    protected ReplacementServer server;

    @Before
    public void startServer() {
        server = TestBackend.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
