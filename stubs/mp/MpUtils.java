/* Stand-in for the Fortumo SDK's MpUtils (not served here): the payment status values, and which permission
 * payment status broadcasts must carry, once the app enables them. */
package mp;

import android.content.Context;
import android.util.Log;

public final class MpUtils {
    /** Payment status values, sent as "billing_status". */
    public static final int MESSAGE_STATUS_BILLED = 2;
    public static final int MESSAGE_STATUS_FAILED = 3;

    static volatile String broadcastPermission;

    private MpUtils() {
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
        broadcastPermission = permission;
        Log.i("Fortumo", "payment broadcasts enabled, permission " + permission);
    }
}
