/* Stand-in for Firebase JobDispatcher's JobParameters (not served here): what a job gets to run with. */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    Bundle getExtras();
}
