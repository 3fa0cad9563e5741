package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import server.KaaveFaliServer;
import server.MediationServer;

/**
 * The replacement backend for the tests and the start, on the port of the app's configured base
 * URL (BuildConfig.API_URLS, this machine), once per JVM; next to it the mediation stand-in, on
 * the port of the mediation SDK's base URL (its BuildConfig.MEDIATION_URL).
 */
public final class TestBackend {

    private static KaaveFaliServer server;
    private static MediationServer mediation;

    private TestBackend() {
    }

    public static synchronized KaaveFaliServer get() throws Exception {
        if (server == null) {
            server = KaaveFaliServer.start(URI.create(KaaveFaliApplication.API_URLS[0]).getPort());
            mediation = MediationServer.start(URI.create(com.jaltanex.mediation.BuildConfig.MEDIATION_URL).getPort(), "TR");
        }
        return server;
    }

    public static synchronized MediationServer mediation() throws Exception {
        get();
        return mediation;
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
