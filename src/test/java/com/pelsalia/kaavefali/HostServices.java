package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the Android system does for the app's bound services and Robolectric does not on its own:
 * a bind to APIClientService or APIClientServiceRemote is answered by the binder of a created
 * service, as the system would create it. Each test's app is a new installation in a new process,
 * so the process-wide API clients, the remote helper, the pending push notifications and the count
 * of started activities start anew.
 * A test that runs queued jobs or taps notifications adds the two shadows below (@Config(shadows)).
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

    public static void install(KaaveFaliApplication app) throws Exception {
        JobWork.enqueued.clear();
        FCMJobService.notifications.clear();
        Field started = KaaveFaliActivityLifecycleCallbacks.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        started.setInt(KaaveFaliActivityLifecycleCallbacks.getInstance(), 0);
        KaaveFaliActivityLifecycleCallbacks.isAppForeground = false;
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
}
