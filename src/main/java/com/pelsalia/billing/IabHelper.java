package com.pelsalia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the Play billing service (in-app billing API v3) for one screen or for the app.
 *
 * <p>Use: construct with the app's Base64 RSA public key, {@link #startSetup} and wait for the
 * listener, then query with {@link #queryInventoryAsync} or buy with {@link #launchPurchaseFlow}
 * / {@link #launchSubscriptionPurchaseFlow}, passing every {@code onActivityResult} to
 * {@link #handleActivityResult}. Call {@link #dispose} when done.
 *
 * <p>Only one asynchronous operation runs at a time; {@link #flagEndAsync} clears the
 * in-progress mark. Errors are reported through the listeners as failed {@link IabResult}s,
 * never thrown. Every purchase is checked against the public key; a purchase whose signature
 * does not verify is refused and reported as {@link #IABHELPER_VERIFICATION_FAILED}.
 *
 * <p>Listener callbacks run on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Response codes of the billing service.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Codes for failures found by this helper.
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;
    public static final int IABHELPER_NOT_SET_UP = -1012;
    public static final int IABHELPER_ASYNC_IN_PROGRESS = -1013;

    // Bundle and intent keys of the billing service.
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The service and the package that provides it. */
    static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    private static final int API_VERSION = 3;
    /** API version that adds replacing subscriptions (getBuyIntentToReplaceSkus). */
    private static final int API_VERSION_REPLACE_SKUS = 5;
    /** The service answers at most this many SKUs per getSkuDetails call. */
    private static final int SKU_DETAILS_CHUNK = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** inventory is null when result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null when result is a failure. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile IInAppBillingService service;
    private ServiceConnection serviceConnection;
    private volatile boolean setupStarted;
    private volatile boolean setupDone;
    private volatile boolean disposed;
    private volatile boolean subscriptionsSupported;
    private volatile boolean subscriptionUpdateSupported;

    private final Object asyncLock = new Object();
    private String asyncOperation;

    // The purchase flow waiting for its activity result.
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        this.context = app != null ? app : ctx;
        this.publicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that in-app billing (and, separately, subscriptions)
     * are supported. The listener gets the outcome; "billing unavailable" when nothing provides
     * the service or it cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (disposed) {
            report(listener, new IabResult(IABHELPER_NOT_SET_UP, "Billing helper was disposed"));
            return;
        }
        if (setupStarted) {
            report(listener, new IabResult(IABHELPER_ERROR_BASE, "Billing setup was already started"));
            return;
        }
        setupStarted = true;

        Intent bindIntent = new Intent(BILLING_BIND_ACTION);
        bindIntent.setPackage(BILLING_SERVICE_PACKAGE);
        List<ResolveInfo> providers = context.getPackageManager().queryIntentServices(bindIntent, 0);
        if (providers == null || providers.isEmpty()) {
            report(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
            return;
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) return;
                boolean reconnect = setupDone;
                service = IInAppBillingService.Stub.asInterface(binder);
                if (reconnect && service != null) {
                    return; // the service came back after a disconnect; setup was reported already
                }
                if (service == null) {
                    report(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service did not answer the bind"));
                    return;
                }
                report(listener, checkSupport());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        boolean bound;
        try {
            bound = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "Binding the billing service was refused", e);
            bound = false;
        }
        if (!bound) {
            unbindQuietly();
            report(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service could not be bound"));
        }
    }

    /** Runs the support checks over the connected service; marks setup done when billing works. */
    private IabResult checkSupport() {
        String packageName = context.getPackageName();
        try {
            int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                subscriptionsSupported = false;
                subscriptionUpdateSupported = false;
                return new IabResult(response, "Billing v3 is not supported");
            }
            int subs = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
            subscriptionsSupported = subs == BILLING_RESPONSE_RESULT_OK;
            subscriptionUpdateSupported = subscriptionsSupported && service.isBillingSupported(
                    API_VERSION_REPLACE_SKUS, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
            setupDone = true;
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup");
        }
    }

    /** Unbinds the service and drops any pending purchase flow. The helper cannot be reused. */
    public void dispose() {
        disposed = true;
        setupDone = false;
        unbindQuietly();
        service = null;
        synchronized (this) {
            purchaseListener = null;
        }
    }

    private void unbindQuietly() {
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // Not bound (binding failed or was already undone).
            }
            serviceConnection = null;
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /** Buys a one-time product ("inapp"). extraData travels with the purchase as its payload. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * Buys a subscription. When oldSkus is not empty the new subscription replaces those
     * subscriptions (needs billing API v5 support).
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData,
                                               List<String> oldSkus) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, oldSkus, requestCode, listener, extraData);
    }

    private void launchFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                            int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult problem = notReady();
        if (problem == null && ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            problem = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available");
        }
        boolean replacing = oldSkus != null && !oldSkus.isEmpty();
        if (problem == null && replacing && !subscriptionUpdateSupported) {
            problem = new IabResult(IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE,
                    "Subscription updates are not available");
        }
        if (problem == null) {
            problem = startAsync("purchase");
        }
        if (problem != null) {
            deliverPurchase(listener, problem, null);
            return;
        }

        IabResult result;
        try {
            IInAppBillingService s = service;
            if (s == null) {
                throw new RemoteException("billing service disconnected");
            }
            Bundle answer = replacing
                    ? s.getBuyIntentToReplaceSkus(API_VERSION_REPLACE_SKUS, context.getPackageName(),
                            oldSkus, sku, itemType, extraData)
                    : s.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = responseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent buyIntent = answer.getParcelable(RESPONSE_BUY_INTENT);
                if (buyIntent == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Buy intent missing from the answer");
                } else {
                    synchronized (this) {
                        purchaseRequestCode = requestCode;
                        purchaseItemType = itemType;
                        purchaseListener = listener;
                    }
                    act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // The outcome arrives through handleActivityResult.
                    return;
                }
            }
        } catch (IntentSender.SendIntentException e) {
            Log.w(TAG, "Could not send the buy intent", e);
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent");
        } catch (RemoteException e) {
            Log.w(TAG, "Billing service failed during purchase", e);
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        synchronized (this) {
            purchaseListener = null;
        }
        flagEndAsync();
        deliverPurchase(listener, result, null);
    }

    /**
     * Hands an activity result to the helper. Returns true when it belongs to this helper's
     * pending purchase flow (same request code); the flow's listener then gets the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener;
        String itemType;
        synchronized (this) {
            if (purchaseListener == null || requestCode != purchaseRequestCode) {
                return false;
            }
            listener = purchaseListener;
            itemType = purchaseItemType;
            purchaseListener = null;
        }
        flagEndAsync();

        if (data == null) {
            deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result"), null);
            return true;
        }
        int response = responseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null) {
                deliverPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "Purchase data or signature missing from the result"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(itemType, purchaseData, signature);
            } catch (JSONException e) {
                deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data is not valid JSON"), null);
                return true;
            }
            if (!Security.verifyPurchase(publicKey, purchaseData, signature)) {
                deliverPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            deliverPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            deliverPurchase(listener, new IabResult(response, "Problem purchasing item"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            deliverPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User cancelled the purchase"), null);
        } else {
            deliverPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase result code " + resultCode), null);
        }
        return true;
    }

    /**
     * Queries owned purchases of both item types and, when querySkuDetails is set, the store
     * listings of the owned SKUs plus moreSkus (asked as one-time products and, where supported,
     * as subscriptions; each SKU is answered under the type it has). Blocks: not for the main
     * thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        IabResult problem = notReady();
        if (problem != null) {
            throw new IabException(problem);
        }
        Inventory inventory = new Inventory();
        try {
            check(queryPurchases(inventory, ITEM_TYPE_INAPP), "Error refreshing inventory (owned items)");
            if (querySkuDetails) {
                check(querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus),
                        "Error refreshing inventory (item details)");
            }
            if (subscriptionsSupported) {
                check(queryPurchases(inventory, ITEM_TYPE_SUBS), "Error refreshing inventory (owned subscriptions)");
                if (querySkuDetails) {
                    check(querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus),
                            "Error refreshing inventory (subscription details)");
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory", e);
        }
        return inventory;
    }

    /** Runs {@link #queryInventory} on a worker thread; the listener is called on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        IabResult problem = notReady();
        if (problem == null) {
            problem = startAsync("refresh inventory");
        }
        if (problem != null) {
            final IabResult failure = problem;
            post(() -> {
                if (listener != null) listener.onQueryInventoryFinished(failure, null);
            });
            return;
        }
        final List<String> skus = moreSkus == null ? null : new ArrayList<>(moreSkus);
        new Thread(() -> {
            IabResult result;
            Inventory inventory = null;
            try {
                inventory = queryInventory(querySkuDetails, skus);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
            } catch (IabException e) {
                result = e.getResult();
            }
            // Cleared before the listener runs, so the listener may start the next operation.
            flagEndAsync();
            final IabResult finalResult = result;
            final Inventory finalInventory = inventory;
            post(() -> {
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }, "IabHelper-inventory").start();
    }

    /** Consumes an owned one-time product so it can be bought again. Blocks. */
    public void consume(Purchase purchase) throws IabException {
        IabResult problem = notReady();
        if (problem != null) {
            throw new IabException(problem);
        }
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Only one-time products can be consumed, not " + purchase.getItemType());
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token");
        }
        try {
            IInAppBillingService s = service;
            if (s == null) {
                throw new RemoteException("billing service disconnected");
            }
            int response = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku(), e);
        }
    }

    /** Runs {@link #consume} on a worker thread; the listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        IabResult problem = notReady();
        if (problem == null) {
            problem = startAsync("consume");
        }
        if (problem != null) {
            final IabResult failure = problem;
            post(() -> {
                if (listener != null) listener.onConsumeFinished(purchase, failure);
            });
            return;
        }
        new Thread(() -> {
            IabResult result;
            try {
                consume(purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku());
            } catch (IabException e) {
                result = e.getResult();
            }
            flagEndAsync();
            final IabResult finalResult = result;
            post(() -> {
                if (!disposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
            });
        }, "IabHelper-consume").start();
    }

    /** Clears the mark of a running asynchronous operation, so another one may start. */
    public void flagEndAsync() {
        synchronized (asyncLock) {
            asyncOperation = null;
        }
    }

    /** A description of a billing response code or a helper error code. */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User cancelled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer error";
            case BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
            case IABHELPER_ERROR_BASE: return "Billing helper error";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during operation";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "Unknown error";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
            case IABHELPER_INVALID_CONSUMPTION: return "Invalid consumption attempt";
            case IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE: return "Subscription updates not available";
            case IABHELPER_NOT_SET_UP: return "Billing helper not set up";
            case IABHELPER_ASYNC_IN_PROGRESS: return "Another billing operation is in progress";
            default:
                return code <= IABHELPER_ERROR_BASE
                        ? "Unknown billing helper error " + code
                        : "Unknown response code " + code;
        }
    }

    // ---- internals ----

    /** Null when queries and purchases may run, else the failure to report. */
    private IabResult notReady() {
        if (disposed) {
            return new IabResult(IABHELPER_NOT_SET_UP, "Billing helper was disposed");
        }
        if (!setupDone || service == null) {
            return new IabResult(IABHELPER_NOT_SET_UP, "Billing helper is not set up");
        }
        return null;
    }

    /** Marks an asynchronous operation as running; a failure when another one already is. */
    private IabResult startAsync(String operation) {
        synchronized (asyncLock) {
            if (asyncOperation != null) {
                return new IabResult(IABHELPER_ASYNC_IN_PROGRESS, "Cannot start " + operation
                        + " while " + asyncOperation + " is in progress");
            }
            asyncOperation = operation;
            return null;
        }
    }

    private static void check(int response, String message) throws IabException {
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    /**
     * Adds the verified purchases of itemType to inventory, page by page. Answers
     * IABHELPER_VERIFICATION_FAILED when any purchase fails its signature check (that purchase is
     * left out).
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        boolean refused = false;
        String continuation = null;
        do {
            IInAppBillingService s = service;
            if (s == null) {
                throw new RemoteException("billing service disconnected");
            }
            Bundle answer = s.getPurchases(API_VERSION, context.getPackageName(), itemType, continuation);
            int response = responseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> skus = answer.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> data = answer.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = answer.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (skus == null || data == null || signatures == null
                    || data.size() != signatures.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                String purchaseData = data.get(i);
                String signature = signatures.get(i);
                if (!Security.verifyPurchase(publicKey, purchaseData, signature)) {
                    Log.w(TAG, "Refusing owned " + itemType + " purchase with unverified signature: "
                            + (i < skus.size() ? skus.get(i) : "?"));
                    refused = true;
                    continue;
                }
                Purchase purchase = new Purchase(itemType, purchaseData, signature);
                if (TextUtils.isEmpty(purchase.getToken())) {
                    Log.w(TAG, "Owned purchase without token: " + purchase.getSku());
                }
                inventory.addPurchase(purchase);
            }
            continuation = answer.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuation));
        return refused ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the listings of owned itemType SKUs plus moreSkus to inventory, 20 SKUs per call. */
    private int querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException {
        Set<String> wanted = new LinkedHashSet<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!TextUtils.isEmpty(sku)) wanted.add(sku);
            }
        }
        List<String> all = new ArrayList<>(wanted);
        for (int start = 0; start < all.size(); start += SKU_DETAILS_CHUNK) {
            ArrayList<String> chunk = new ArrayList<>(
                    all.subList(start, Math.min(all.size(), start + SKU_DETAILS_CHUNK)));
            Bundle request = new Bundle();
            request.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, chunk);
            IInAppBillingService s = service;
            if (s == null) {
                throw new RemoteException("billing service disconnected");
            }
            Bundle answer = s.getSkuDetails(API_VERSION, context.getPackageName(), itemType, request);
            int response = responseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> details = answer.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (details == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : details) {
                inventory.addSkuDetails(new SkuDetails(itemType, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** RESPONSE_CODE of a service answer: missing means OK; an Integer or Long is read as int. */
    private static int responseCode(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        Log.w(TAG, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    private void report(OnIabSetupFinishedListener listener, IabResult result) {
        if (!result.isSuccess()) {
            Log.w(TAG, "Billing setup: " + result);
        }
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    private static void deliverPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        if (result.isFailure()) {
            Log.w(TAG, "Purchase flow: " + result);
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
