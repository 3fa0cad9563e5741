/* Stand-in for Firebase JobDispatcher's JobService (not served here): a plain android Service; each start
 * runs one job with the start intent's extras as its parameters, and the service stops once the job says
 * it is finished (onStartJob returns false, or jobFinished is called). */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle extras = intent != null ? intent.getExtras() : null;
        JobParameters job = new JobParameters() {
            @Override
            public Bundle getExtras() {
                return extras;
            }
        };
        if (!onStartJob(job)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Log.i("JobService", getClass().getSimpleName() + " finished, reschedule=" + needsReschedule);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
