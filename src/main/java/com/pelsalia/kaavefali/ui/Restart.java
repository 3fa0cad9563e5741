/*
 * Shows a restart screen and, two seconds after each resume, schedules the main activity intent
 * through AlarmManager to fire two seconds later. It then ends the process so the app starts again
 * in a new process.
 */
package com.pelsalia.kaavefali.ui;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

public class Restart extends KaaveFaliActivity {

    Handler timerSwitchHandler = new Handler();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Context context = KaaveFaliApplication.getAppContextWrapper();
        String newphoneTitle = context.getString(R.string.restart_title);
        this.setTitle(newphoneTitle);
        this.setContentView(R.layout.restart);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts the restart two seconds later.
        timerSwitchHandler.postDelayed(timerRestartRunnable, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    Runnable timerRestartRunnable = new Runnable() {
        @Override
        public void run() {
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

            // The alarm fires at wall-clock time now plus 2000 ms. RTC does not wake the device,
            // so a sleeping device delivers it on wake-up.
            long timerLength = 2000;
            AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + timerLength, app.getMainActivityIntent());

            // The process exits only after the alarm is set, so the pending intent outlives it; 2
            // is the exit status.
            System.exit(2);

        }
    };
}
