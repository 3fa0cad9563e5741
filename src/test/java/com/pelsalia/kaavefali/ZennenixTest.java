package com.pelsalia.kaavefali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.location.Geofence;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.ui.Tutorial;
import com.zennenix.sdk.core.broadcasts.GeofenceBroadcastReceiver;
import com.zennenix.sdk.core.service.models.Template;
import com.zennenix.sdk.core.ui.ZennenixMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;

import server.ZennenixSdkServer;

/**
 * The Zennenix SDK as a user who opted in to data sharing meets it: Submissions asks for the
 * location permission (request 102); its answer decides whether the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ZennenixTest {

    private KaaveFaliApplication app;
    private ZennenixSdkServer server;
    private SharedPreferences sdkPrefs;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.zennenix();
        app = (KaaveFaliApplication) RuntimeEnvironment.getApplication();
        HostServices.install(app);
        app.setTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE);
        app.getUserProfile().setGender(User.Gender.FEMALE);
        app.getUserProfile().setBirthDate(new Date(641174400000L));
        app.getUserProfile().setName("Ayse");
        app.getUserProfile().setRelationship(User.Relationship.SINGLE);
        app.getUserProfile().setJob(User.Job.EMPLOYED);
        TestBackend.saveSettings(app);
        // Opted in from Settings.
        app.getUserProfile().setDataSharingOptOut(false);
        sdkPrefs = app.getSharedPreferences("zennenix_sdk", Context.MODE_PRIVATE);
    }

    /** Opens Submissions and answers its location permission request as the user did. */
    private ActivityController<Submissions> openAndAnswer(boolean grant) {
        ActivityController<Submissions> controller = Robolectric.buildActivity(Submissions.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(102, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return controller;
    }

    @Test
    public void grantedTheSdkInitsWithTheUsersValuesAndAGeofenceEnterEndsInTheTemplatesNotification() throws Exception {
        ActivityController<Submissions> controller = openAndAnswer(true);
        String installationId = app.getInstallationId();
        Intent receiver = new Intent(app, GeofenceBroadcastReceiver.class);
        TestBackend.await(() -> PendingIntent.getBroadcast(app, 0, receiver, PendingIntent.FLAG_NO_CREATE) != null);

        Map<String, Object> init = server.lastInit(installationId);
        assertEquals("m_gender:f, m_birthdate:1990-04-27", init.get("optionalKey"));
        assertEquals(true, init.get("locationPermissionGranted"));
        String stored = sdkPrefs.getString("geofence_list", "");
        assertTrue(stored, stored.contains("kaave-evi") && stored.contains("telve-cafe"));

        // Play services delivers an enter at the geofence through the PendingIntent the SDK registered.
        PendingIntent registered = PendingIntent.getBroadcast(app, 0, receiver, PendingIntent.FLAG_NO_CREATE);
        HostServices.deliverGeofenceTransition(app, registered, Geofence.GEOFENCE_TRANSITION_ENTER, "kaave-evi", 41.0335, 28.9778);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        TestBackend.await(() -> template(notifications) != null);   // Play services' own "missing" notice may stand beside it

        List<Map<String, Object>> events = server.events(installationId);
        Map<String, Object> event = events.get(events.size() - 1);
        assertEquals("notifyLocation.do", event.get("route"));
        assertEquals("enter", event.get("type"));
        assertTrue(String.valueOf(event.get("geofences")).contains("kaave-evi"));

        Notification posted = template(notifications);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ZennenixMainActivity.class.getName(), opens.getComponent().getClassName());
        Template template = ((com.zennenix.sdk.core.service.models.Notification) opens.getSerializableExtra("notification"))
                .getTemplates().get(0);
        assertEquals("tpl-kaave-evi", template.getId());
        controller.pause().stop().destroy();
    }

    @Test
    public void deniedTheSdkStaysUnstarted() throws Exception {
        ActivityController<Submissions> controller = openAndAnswer(false);
        long settle = System.currentTimeMillis() + 1500;
        TestBackend.await(() -> System.currentTimeMillis() > settle);

        assertNull(server.lastInit(app.getInstallationId()));
        assertFalse(sdkPrefs.contains("init_response"));
        assertFalse(sdkPrefs.contains("integration_id"));
        controller.pause().stop().destroy();
    }

    private static Notification template(NotificationManager notifications) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("Kaave Evi".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }
}
