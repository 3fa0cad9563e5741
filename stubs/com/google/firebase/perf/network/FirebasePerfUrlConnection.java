/* Stand-in for Firebase Performance's URL connection wrapper (not served here): instrument() hands the
 * caller's own connection back unchanged, so requests run exactly as the app opened them. */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
