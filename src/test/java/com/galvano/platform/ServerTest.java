/*
 * Subclasses read the static server field from their tests and helpers. It is replaced for each
 * class, so a reference kept from another class points to a stopped server.
 */
package com.galvano.platform;

import com.galvano.platform.server.PlatformServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A test class with one server stand-in of its own, started before its tests and stopped after them. A class that
 * sets the server up further does so in a @BeforeClass method of another name, which runs after this one.
 */
public abstract class ServerTest {
    protected static PlatformServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
