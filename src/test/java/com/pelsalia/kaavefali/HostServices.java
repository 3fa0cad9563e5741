package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.facebook.AccessToken;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jaltanex.mediation.AdCache;
import com.jaltanex.mediation.AdEventBus;
import com.jaltanex.mediation.AdEventDispatcher;
import com.jaltanex.mediation.AdRequestTask;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.CacheStore;
import com.jaltanex.mediation.MediatorManager;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.util.ZennenixInstance;

import org.altbeacon.beacon.BeaconManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.branch.referral.Branch;

/**
 * What the Android system does for the app's bound services and Robolectric does not on its own:
 * a bind to APIClientService or APIClientServiceRemote is answered by the binder of a created
 * service, as the system would create it; the Play Store's billing bind is answered by the billing
 * stand-in (unpaid) from the app's creation on (App). Each test's app is a new installation in a new process, so the process-wide API
 * clients, the remote helper, the local broadcasts, the database helper (on the new app's files), the
 * file provider's folders, the ad mediation (its
 * singletons, event bus and response cache), the location SDK's graph, instance and beacon manager,
 * the pending push notifications and the count of started activities start anew. A geofence
 * transition is delivered as Play services and the job scheduler deliver it.
 * A test that taps notifications adds the activity starts below (@Config(shadows)); the job scheduler's
 * work and the fused location provider stand for every test (robolectric.properties). Branch starts
 * anew too.
 */
public final class HostServices {

    // The system keeps a bound service alive; the binders only hold it weakly.
    private static APIClientService localService;
    private static APIClientServiceRemote remoteService;

    private HostServices() {
    }

    /** The job scheduler keeps the work enqueued for a job (a JobIntentService's), which Robolectric drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        public static final List<Intent> enqueued = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            enqueued.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    /**
     * The activity manager starts a task stack asked for as a user (TaskStackBuilder.startActivities),
     * which Robolectric records only when asked without one.
     */
    @Implements(Instrumentation.class)
    public static class ActivityStarts extends ShadowInstrumentation {
        @Implementation
        protected int execStartActivitiesAsUser(Context who, IBinder contextThread, IBinder token, Activity target,
                Intent[] intents, Bundle options, int userId) {
            execStartActivities(who, contextThread, token, target, intents, options);
            return ActivityManager.START_SUCCESS;
        }
    }

    /**
     * Play services' fused location provider: its last fix is the one the device last reported to it.
     * For every test (robolectric.properties), so that all run in one sandbox beside one backend.
     */
    @Implements(FusedLocationProviderClient.class)
    public static class FusedLocation {
        static Location last;

        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(last);
        }
    }

    public static void install(KaaveFaliApplication app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);   // a normal permission: granted at install
        AccessToken.setCurrentAccessToken(null);   // a new installation has no Facebook session
        JobWork.enqueued.clear();
        FusedLocation.last = null;
        FCMJobService.notifications.clear();
        Field started = KaaveFaliActivityLifecycleCallbacks.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.setInt(KaaveFaliActivityLifecycleCallbacks.getInstance(), 0);
        KaaveFaliActivityLifecycleCallbacks.isAppForeground = false;
        // Play services' advertising-id service is not on this host: a bind to it fails, and the one the
        // app's start has made is answered empty, so Facebook's lookup does not hold a background thread for good.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        for (ServiceConnection bound : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            if (bound.getClass().getName().startsWith("com.facebook.internal.AttributionIdentifiers")) bound.onServiceConnected(null, new Binder());
        }
        for (Field singleton : new Field[] { KaaveFaliAPIClient.class.getDeclaredField("apiClient"),
                KaaveFaliAPIClientRemote.class.getDeclaredField("apiClient"),
                APIClientServiceHelperRemote.class.getDeclaredField("instance"),
                ZennenixSdkComponent.class.getDeclaredField("mBaseComponent"),
                ZennenixInstance.class.getDeclaredField("instance"), BeaconManager.class.getDeclaredField("instance"),
                com.pelsalia.kaavefali.ads.AdMediator.class.getDeclaredField("instance"),
                com.jaltanex.mediation.AdMediator.class.getDeclaredField("instance"),
                AdapterManager.class.getDeclaredField("instance"), MediatorManager.class.getDeclaredField("instance"),
                CacheStore.class.getDeclaredField("instance"), AdEventDispatcher.class.getDeclaredField("instance"),
                AdCache.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance") }) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        OpenHelperManager.setHelper(null);
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");   // kept with the folders of the installation before
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
        AdEventBus.instance = new AdEventBus();
        Field responses = AdRequestTask.class.getDeclaredField("cache");
        responses.setAccessible(true);
        ((Map<?, ?>) responses.get(null)).clear();
        Method branchShutDown = Branch.class.getDeclaredMethod("shutDown");
        branchShutDown.setAccessible(true);
        branchShutDown.invoke(null);
        Branch.setAPIUrl(BuildConfig.BRANCH_URL);
        Branch.getAutoInstance(app);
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
     * The app as the host creates it (robolectric.properties' application): the Play Store is up before the
     * app, so its billing bind is answered by the billing stand-in (unpaid) before the app's onCreate.
     */
    public static class App extends KaaveFaliApplication {
        @Override
        public void onCreate() {
            installBilling(this, new InAppBillingServiceStandIn().onBind(new Intent(BILLING_BIND)));
            super.onCreate();
        }
    }

    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** The Play Store's billing service resolves and binds to the given binder, as the store would. */
    public static void installBilling(Application app, IBinder binder) {
        ComponentName component = new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BILLING_BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"), component, binder);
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
        FusedLocation.last = location;
        registered.send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent work = JobWork.enqueued.get(JobWork.enqueued.size() - 1);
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
