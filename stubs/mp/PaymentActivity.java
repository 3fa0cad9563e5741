/* Stand-in for the Fortumo SDK's PaymentActivity (not served here): a plain Activity base class. Billing is
 * not available, so makePayment never charges anything: the payment ends failed at once, and when payment
 * broadcasts were enabled a status broadcast saying so is sent inside this app, with the given permission. */
package mp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PaymentActivity extends Activity {
    private static final String STATUS_ACTION = "mp.info.PAYMENT_STATUS_CHANGED";

    protected final void makePayment(PaymentRequest request) {
        Log.i("Fortumo", "makePayment " + request + ": failed, billing not available");
        String permission = MpUtils.broadcastPermission;
        if (permission != null) {
            Intent status = new Intent(STATUS_ACTION)
                    .setPackage(getPackageName())
                    .putExtra("billing_status", MpUtils.MESSAGE_STATUS_FAILED)
                    .putExtra("product_name", request.productName);
            sendBroadcast(status, permission);
        }
    }
}
