package com.criteo.events;

import android.util.Log;

class CRTOLog {

    static void e(String message) {
        Log.e("CriteoEvents", message);
    }
}
