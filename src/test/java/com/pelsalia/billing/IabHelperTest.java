package com.pelsalia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.pelsalia.kaavefali.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IabHelperTest {

    // The key the app passes: a placeholder, so no signature verifies.
    private static final String APP_KEY = "NOThiNG_tO_SEE_hERE";

    private final Application app = RuntimeEnvironment.getApplication();

    private IabHelper setUp(IBinder binder) {
        HostServices.installBilling(app, binder);
        IabHelper helper = new IabHelper(app, APP_KEY);
        final IabResult[] setup = new IabResult[1];
        helper.startSetup(result -> setup[0] = result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(setup[0]), setup[0].isSuccess());
        return helper;
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() {
        // A store that sells: only tests may stand in for one.
        IabHelper helper = setUp(new PayingStore());
        final IabResult[] purchase = new IabResult[1];
        final Purchase[] bought = new Purchase[] { null };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.launchPurchaseFlow(activity, "com.pelsalia.kaavefali.credits.10", 1000, (result, info) -> {
            purchase[0] = result;
            bought[0] = info;
        }, "");

        Intent data = new Intent()
                .putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA,
                        "{\"orderId\":\"1\",\"productId\":\"com.pelsalia.kaavefali.credits.10\",\"purchaseToken\":\"t\"}")
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "c2lnbmF0dXJl");
        assertTrue(helper.handleActivityResult(1000, Activity.RESULT_OK, data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, purchase[0].mResponse);
        assertNull(bought[0]);
    }

    private class PayingStore extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return IabHelper.BILLING_RESPONSE_RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
            answer.putStringArrayList(IabHelper.RESPONSE_GET_SKU_DETAILS_LIST, new ArrayList<String>());
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
            answer.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(app, 0, new Intent(), 0));
            return answer;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) {
            return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
            answer.putStringArrayList(IabHelper.RESPONSE_INAPP_ITEM_LIST, new ArrayList<String>());
            answer.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
            answer.putStringArrayList(IabHelper.RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return IabHelper.BILLING_RESPONSE_RESULT_OK;
        }
    }
}
