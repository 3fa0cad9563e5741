package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import server.GulumserServer;
import server.KaaveFaliServer;

/**
 * The replacement backend for the tests and the start, on the port of the app's configured base
 * URL (BuildConfig.API_URLS, this machine), once per JVM; next to it the sponsor's smile service
 * stand-in, on the port of BuildConfig.GULUMSER_URL.
 */
public final class TestBackend {

    private static KaaveFaliServer server;
    private static GulumserServer sponsor;

    private TestBackend() {
    }

    public static synchronized KaaveFaliServer get() throws Exception {
        if (server == null) {
            server = KaaveFaliServer.start(URI.create(KaaveFaliApplication.API_URLS[0]).getPort());
            sponsor = GulumserServer.start(URI.create(BuildConfig.GULUMSER_URL).getPort());
        }
        return server;
    }

    public static GulumserServer sponsor() throws Exception {
        get();
        return sponsor;
    }

    /** Runs the main looper until the condition holds: the HTTP clients answer on it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("No answer within 20 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
