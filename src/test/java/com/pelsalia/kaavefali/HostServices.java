package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.facebook.AccessToken;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * What the Android system does for the app's bound services and Robolectric does not on its own:
 * a bind to APIClientService or APIClientServiceRemote is answered by the binder of a created
 * service, as the system would create it; the Play Store's billing bind is answered by the billing
 * stand-in (unpaid). Each test's app is a new installation in a new process, so the process-wide API
 * clients and the remote helper start anew.
 */
public final class HostServices {

    // The system keeps a bound service alive; the binders only hold it weakly.
    private static APIClientService localService;
    private static APIClientServiceRemote remoteService;

    private HostServices() {
    }

    public static void install(KaaveFaliApplication app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);   // a normal permission: granted at install
        AccessToken.setCurrentAccessToken(null);   // a new installation has no Facebook session
        // Play services' advertising-id service is not on this host: a bind to it fails, and the one the
        // app's start has made is answered empty, so Facebook's lookup does not hold a background thread for good.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        for (ServiceConnection bound : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            if (bound.getClass().getName().startsWith("com.facebook.internal.AttributionIdentifiers")) bound.onServiceConnected(null, new Binder());
        }
        for (Field singleton : new Field[] { KaaveFaliAPIClient.class.getDeclaredField("apiClient"),
                KaaveFaliAPIClientRemote.class.getDeclaredField("apiClient"),
                APIClientServiceHelperRemote.class.getDeclaredField("instance") }) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        ComponentName local = new ComponentName(app, APIClientService.class);
        Intent call = new Intent(app, APIClientService.class).setAction(APIClientService.KFAction.KF_API_CALL.name());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(call, local,
                (localService = Robolectric.setupService(APIClientService.class)).onBind(call));

        String[] apiUrls = app.getAPIEndpoints();
        if (apiUrls == null || apiUrls.length == 0) apiUrls = KaaveFaliApplication.API_URLS;
        ComponentName remote = new ComponentName(app, APIClientServiceRemote.class);
        Intent bind = new Intent(app, APIClientServiceRemote.class)
                .putExtra("installationId", app.getInstallationId())
                .putExtra("apiUrls", apiUrls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, remote,
                (remoteService = Robolectric.setupService(APIClientServiceRemote.class)).onBind(bind));

        installBilling(app, Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(new Intent(BILLING_BIND)));
    }

    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** The Play Store's billing service resolves and binds to the given binder, as the store would. */
    public static void installBilling(Application app, IBinder binder) {
        ComponentName component = new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BILLING_BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"), component, binder);
    }
}
