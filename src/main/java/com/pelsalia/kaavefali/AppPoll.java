/*
 * Decides when to launch a SurveyMonkey satisfaction survey, using a private preferences file that
 * holds an event counter and the time the survey was last launched. Callers add to the counter
 * with logEvent and call checkThreshold from an Activity. Once at least two events are counted and
 * 30 days have passed since the last launch, showPollDialog starts the survey for a result and
 * records the launch time. handleActivityResult lets the caller recognise that survey's result by
 * its request code.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import org.json.JSONObject;

public class AppPoll {

    private static final String TAG = LogUtils.makeLogTag("AppPoll");

    private static final String PREFS_NAME = AppPoll.class.getName();

    public static void logEvent(Context context) {

        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, 0);
        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("eventCount", 0) + 1;
        editor.putLong("eventCount", launch_count);

        editor.apply();
    }

    public static void setLastAskTime() {
        // Get Context
        Context context = KaaveFaliApplication.getAppContext();

        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, 0);
        final SharedPreferences.Editor editor = prefs.edit();

        // set the last ask time
        long currentTime = System.currentTimeMillis();
        editor.putLong("lastSatisfactionPollTime", currentTime);

        editor.apply();
    }

    public static boolean checkThreshold(Activity activity) {

        // Get shared preferences
        final SharedPreferences prefs = activity.getSharedPreferences(
                PREFS_NAME, 0);

        // The L suffix keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, past the
        // int maximum of 2,147,483,647.
        long minAskTimeDiff = 30L * 24 * 60 * 60 * 1000; // 30 days

        // Check last ask time
        long lastAskTime = prefs.getLong("lastSatisfactionPollTime", 0);
        // A missing ask time reads as 0, so the first check always passes the 30-day test.
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastAskTime < minAskTimeDiff) {
            return false;
        }

        // Check launch counter
        long event_count = prefs.getLong("eventCount", 0);
        // The counter is not reset in this class, so after a launch the survey is offered again as
        // soon as the next 30 days pass.
        if (event_count >= 2) {
            // Popup the dialog
            showPollDialog(activity);

            // Returns true even when showPollDialog leaves early for lack of a poll id; the ask
            // time is then not recorded, so later checks report true again.
            return true;
        }

        return false;
    }

    private static void showPollDialog(Activity activity) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        // Get the satisfaction poll id
        String poll_id = app.getSurveySatisfaction();
        if(poll_id == null || poll_id.isEmpty()) {
            return;
        }

        // Create the SurveyMonkey instance
        SurveyMonkey client = new SurveyMonkey();
        JSONObject data = new JSONObject();
        try {
            data.put("installationId", app.getInstallationId());
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
        }

        // The request code here must match the one handleActivityResult tests. The survey starts
        // even if installationId could not be added, with whatever data holds.
        client.startSMFeedbackActivityForResult(activity, 1337, poll_id, data);

        // Set last asked time
        setLastAskTime();
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1337) {
            return true;
        }

        return false;
    }
}
