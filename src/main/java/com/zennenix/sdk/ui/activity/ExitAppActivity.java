package com.zennenix.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the application: started in a cleared task, it finishes at once and removes the task
 * from the recent apps.
 */
public class ExitAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }

    /**
     * Clears the task the given activity belongs to and leaves nothing of it on screen or in the
     * recent apps.
     */
    public static void exitApplication(Activity activity) {
        Intent intent = new Intent(activity, ExitAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }
}
