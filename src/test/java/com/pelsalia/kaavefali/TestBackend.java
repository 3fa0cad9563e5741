package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.pelsalia.kaavefali.models.User;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import server.BranchServer;
import server.GulumserServer;
import server.KaaveFaliServer;
import server.MediationServer;
import server.ZennenixSdkServer;

/**
 * The replacement backend for the tests and the start, on the port of the app's configured base
 * URL (BuildConfig.API_URLS, this machine), once per JVM; next to it the Zennenix SDK's server, on
 * the port of the SDK's configured base URL (com.zennenix.sdk.core.BuildConfig.BASE_URL), Branch's
 * replacement server on the port of BuildConfig.BRANCH_URL, whose certificate the host trusts, and
 * the mediation stand-in, on the port of the mediation SDK's base URL (its BuildConfig.MEDIATION_URL),
 * and the sponsor's smile service stand-in, on the port of BuildConfig.GULUMSER_URL.
 */
public final class TestBackend {

    private static KaaveFaliServer server;
    private static ZennenixSdkServer zennenix;
    private static BranchServer branch;
    private static MediationServer mediation;
    private static GulumserServer sponsor;

    private TestBackend() {
    }

    public static synchronized KaaveFaliServer get() throws Exception {
        if (server == null) {
            server = KaaveFaliServer.start(URI.create(KaaveFaliApplication.API_URLS[0]).getPort());
            zennenix = ZennenixSdkServer.start(URI.create(com.zennenix.sdk.core.BuildConfig.BASE_URL).getPort());
            branch = BranchServer.start(URI.create(BuildConfig.BRANCH_URL).getPort());
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("branch", branch.certificate());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            mediation = MediationServer.start(URI.create(com.jaltanex.mediation.BuildConfig.MEDIATION_URL).getPort(), "TR");
            sponsor = GulumserServer.start(URI.create(BuildConfig.GULUMSER_URL).getPort());
        }
        return server;
    }

    public static synchronized ZennenixSdkServer zennenix() throws Exception {
        get();
        return zennenix;
    }

    public static synchronized BranchServer branch() throws Exception {
        get();
        return branch;
    }

    public static synchronized MediationServer mediation() throws Exception {
        get();
        return mediation;
    }

    public static GulumserServer sponsor() throws Exception {
        get();
        return sponsor;
    }

    /** The user's profile on the phone under this name, which the forms start from. */
    public static void profile(KaaveFaliApplication app, String name) {
        UserProfile profile = app.getUserProfile();
        profile.setName(name);
        profile.setBirthDate(new GregorianCalendar(1990, 4, 17).getTime());
        profile.setGender(User.Gender.FEMALE);
        profile.setRelationship(User.Relationship.SINGLE);
        profile.setJob(User.Job.EMPLOYED);
        profile.syncSharedPrefs();
    }

    /** The app's profile saved as the Settings screen saves it; the server keeps it. */
    public static void saveSettings(KaaveFaliApplication app) throws Exception {
        List<Message> answers = new ArrayList<>();
        app.getAPIClient().updateSettings(app.getUserProfile(), msg -> answers.add(Message.obtain(msg)));
        await(() -> !answers.isEmpty());
        assertEquals(1, answers.get(0).arg1);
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
