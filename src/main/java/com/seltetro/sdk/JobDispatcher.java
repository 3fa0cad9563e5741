package com.seltetro.sdk;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobService;

/**
 * Runs the SDK's jobs (Firebase JobDispatcher services) by tag.
 */
public interface JobDispatcher {

    void scheduleRecurringJob(String tag, Class<? extends JobService> service, int[] constraints, long intervalMillis, Bundle extras);

    void dispatchImmediateJob(String tag, Class<? extends JobService> service, int[] constraints, Bundle extras);

    void cancelJob(String tag);
}
