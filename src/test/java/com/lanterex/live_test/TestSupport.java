package com.lanterex.live_test;

import static org.junit.Assert.fail;

import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import server.SfrzServer;

/**
 * Shared by the tests: the identity-server stand-in on a free loopback port, and waiting for work
 * that the app does on its own threads.
 */
public final class TestSupport {

    private static HttpServer server;

    /**
     * Starts the server once per JVM, points the app at it and gives the device an ANDROID_ID.
     */
    public static void useServer() throws Exception {
        if (server == null) {
            server = SfrzServer.start(0, Path.of("stubs/server/workers.csv"));
        }
        IdentityConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }
}
