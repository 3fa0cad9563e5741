package com.pelsalia.kaavefali;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What the Android system does for the app's bound services and Robolectric does not on its own:
 * a bind to APIClientService or APIClientServiceRemote is answered by the binder of a created
 * service, as the system would create it. Each test's app is a new installation in a new process,
 * so the process-wide API clients, the remote helper, the local broadcasts, the database helper and
 * the file provider's folders start anew.
 */
public final class HostServices {

    // The system keeps a bound service alive; the binders only hold it weakly.
    private static APIClientService localService;
    private static APIClientServiceRemote remoteService;

    private HostServices() {
    }

    public static void install(KaaveFaliApplication app) throws Exception {
        for (Field singleton : new Field[] { KaaveFaliAPIClient.class.getDeclaredField("apiClient"),
                KaaveFaliAPIClientRemote.class.getDeclaredField("apiClient"),
                APIClientServiceHelperRemote.class.getDeclaredField("instance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance") }) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        OpenHelperManager.setHelper(null);
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");   // kept with the folders of the installation before
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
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
    }
}
