package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * What the Android system does for the app's bound services and Robolectric does not on its own:
 * a bind to APIClientService or APIClientServiceRemote is answered by the binder of a created
 * service, as the system would create it; a geofence transition is delivered as Play services and
 * the job scheduler deliver it. Each test's app is a new installation in a new process,
 * so the process-wide API clients and the remote helper start anew.
 */
public final class HostServices {

    // The system keeps a bound service alive; the binders only hold it weakly.
    private static APIClientService localService;
    private static APIClientServiceRemote remoteService;

    private HostServices() {
    }

    public static void install(KaaveFaliApplication app) throws Exception {
        for (Field singleton : new Field[] { KaaveFaliAPIClient.class.getDeclaredField("apiClient"),
                KaaveFaliAPIClientRemote.class.getDeclaredField("apiClient"),
                APIClientServiceHelperRemote.class.getDeclaredField("instance") }) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        ComponentName local = new ComponentName(app, APIClientService.class);
        Intent call = new Intent(app, APIClientService.class).setAction(APIClientService.KFAction.KF_API_CALL.name());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(call, local,
                (localService = Robolectric.setupService(APIClientService.class)).onBind(call));

        String[] apiUrls = app.getAPIEndpoints();
        if (apiUrls == null || apiUrls.length == 0) apiUrls = KaaveFaliApplication.API_URLS;
        ComponentName remote = new ComponentName(app, APIClientServiceRemote.class);
        Intent bind = new Intent(app, APIClientServiceRemote.class)
                .putExtra("installationId", app.getInstallationId())
                .putExtra("apiUrls", apiUrls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, remote,
                (remoteService = Robolectric.setupService(APIClientServiceRemote.class)).onBind(bind));
    }

    /**
     * What Play services does when the device crosses a geofence the app registered: it fills the
     * transition, the triggering geofence and the location into the PendingIntent that the app gave
     * to GeofencingClient.addGeofences and sends it. Then the system's job scheduler runs each job
     * the broadcast receiver enqueued (a JobIntentService) with the work it was given.
     */
    public static void deliverGeofenceTransition(KaaveFaliApplication app, PendingIntent registered, int transition,
                                                 String geofenceId, double latitude, double longitude) throws Exception {
        Geofence geofence = new Geofence.Builder().setRequestId(geofenceId).setCircularRegion(latitude, longitude, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        registered.send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent work = broadcasts.get(broadcasts.size() - 1);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Class<?> jobService = Class.forName(job.getService().getClassName());
            if (!JobIntentService.class.isAssignableFrom(jobService)) continue;
            ServiceController<?> service = Robolectric.buildService(jobService.asSubclass(JobIntentService.class)).create();
            onHandleWork.invoke(service.get(), work);
            service.destroy();
            scheduler.cancel(job.getId());
        }
    }
}
