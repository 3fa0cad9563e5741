/* Stand-in for the Fortumo SDK's MpUtils (not served here): remembers which permission payment status
 * broadcasts must carry, once the app enables them. */
package mp;

import android.content.Context;
import android.util.Log;

public final class MpUtils {
    static volatile String broadcastPermission;

    private MpUtils() {
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
        broadcastPermission = permission;
        Log.i("Fortumo", "payment broadcasts enabled, permission " + permission);
    }
}
