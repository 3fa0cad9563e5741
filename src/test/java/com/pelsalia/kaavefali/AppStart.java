package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelsalia.kaavefali.ui.SplashActivity;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;
import com.zennenix.sdk.core.broadcasts.GeofenceBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.KaaveFaliServer;
import server.ZennenixSdkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test: it starts the replacement backend (stubs/server) on the
 * app's configured port; Robolectric creates the Application from the manifest and launches the
 * launcher activity as the host does, then the activity it hands over to; the main looper and the
 * app's clock run while the start-up calls reach the backend and the mediated ads load through the
 * mediation stand-in (started with the backend); the activity reached and the texts it shows are printed, and a PNG of that screen is
 * saved under target/. Mode (-Dstart.mode): "first" (a first run) or "returning" (the tutorial was
 * shown before). With -Dstart.dataSharing=on the user has opted in to data sharing: on Submissions'
 * location permission request the user allows it, the Zennenix SDK inits against its replacement
 * server (stubs/server, started next to the backend), and the device enters the first geofence
 * the SDK stored, as Play services delivers it; the notification posted is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String mode = System.getProperty("start.mode", "first");
        KaaveFaliServer server = TestBackend.get();
        System.out.println("Backend stand-in on " + server.baseUrl());
        KaaveFaliApplication app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        if ("returning".equals(mode)) {
            app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        }
        boolean dataSharing = "on".equals(System.getProperty("start.dataSharing"));
        if (dataSharing) {
            app.getUserProfile().setDataSharingOptOut(false);
        }

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent handOver = shadowOf(app).getNextStartedActivity();
        System.out.println("SplashActivity hands over to " + handOver.getComponent().getClassName());
        Activity reached = Robolectric.buildActivity(
                Class.forName(handOver.getComponent().getClassName()).asSubclass(Activity.class), handOver).setup().get();
        // The app's clock runs with the real one, so delayed work (the ad setup after 2 s) runs too.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println("Backend calls: " + server.log());
        System.out.println("Mediation calls: " + TestBackend.mediation().log());
        if (dataSharing && reached instanceof Submissions) {
            enterAGeofence(app, (Submissions) reached);
        }

        System.out.println("Activity reached: " + reached.getClass().getName());
        View root = reached.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + mode + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static void enterAGeofence(KaaveFaliApplication app, Submissions submissions) throws Exception {
        ZennenixSdkServer zennenix = TestBackend.zennenix();
        String[] permissions = shadowOf(submissions).getLastRequestedPermission().requestedPermissions;
        System.out.println("Submissions asks for " + String.join(", ", permissions) + "; the user allows it");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        submissions.onRequestPermissionsResult(102, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent receiver = new Intent(app, GeofenceBroadcastReceiver.class);
        TestBackend.await(() -> PendingIntent.getBroadcast(app, 0, receiver, PendingIntent.FLAG_NO_CREATE) != null);
        String stored = app.getSharedPreferences("zennenix_sdk", Context.MODE_PRIVATE).getString("geofence_list", "{}");
        System.out.println("Zennenix SDK initialized; geofences stored: " + JsonParser.parseString(stored).getAsJsonObject().keySet());

        JsonObject first = JsonParser.parseString(stored).getAsJsonObject().entrySet().iterator().next()
                .getValue().getAsJsonObject().getAsJsonObject("zennenixGeofence");
        System.out.println("The device enters geofence " + first.get("id").getAsString());
        HostServices.deliverGeofenceTransition(app, PendingIntent.getBroadcast(app, 0, receiver, PendingIntent.FLAG_NO_CREATE),
                Geofence.GEOFENCE_TRANSITION_ENTER, first.get("id").getAsString(),
                first.get("latitude").getAsDouble(), first.get("longitude").getAsDouble());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        TestBackend.await(() -> zennenix.log().contains("POST /notifyLocation.do"));
        long settle = System.currentTimeMillis() + 1000;
        TestBackend.await(() -> System.currentTimeMillis() > settle);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("Zennenix server calls: " + zennenix.log());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
