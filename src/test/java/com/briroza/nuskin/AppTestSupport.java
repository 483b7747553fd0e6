package com.briroza.nuskin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Area;

import java.io.IOException;

import stubs.server.NuskinServer;

/**
 * Starts the replacement server once per test class loader, points the app at it, and runs the
 * main looper while real HTTP calls are answered.
 */
public class AppTestSupport {

    private static NuskinServer sServer;

    public interface Condition {
        boolean holds();
    }

    /** The in-process server; the app's base URL is set to it (call after the app is created). */
    public static synchronized NuskinServer server() throws IOException {
        if (sServer == null) {
            sServer = NuskinServer.start(0);
        }
        Area area = new Area();
        area.url = sServer.getBaseUrl();
        Url.setServerUrl(area);
        return sServer;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
