/* Stand-in for the Facebook SDK 3.x Session class (not in the served Facebook SDK 8.x): only the request
 * code of the Facebook authorization activity, which the app still matches in onActivityResult. */
package com.facebook;

public final class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xFACE;

    private Session() {
    }
}
