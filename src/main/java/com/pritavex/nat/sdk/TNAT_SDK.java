package com.pritavex.nat.sdk;

import com.pritavex.sdk.framework.TUException;

/**
 * Starts and stops the Tutela network monitoring. Monitoring runs only in an SDK initialized with
 * a valid Tutela API key; this build has no initialization, so start always refuses and there is
 * never a monitoring run to stop.
 */
public class TNAT_SDK {

    public static void start() throws TUException {
        throw new TUException(TUException.INITIALIZATION_EXCEPTION);
    }

    public static void stop() {
    }
}
