/*
 * Keeps one TJPlacement per Tapjoy placement name in a map, seeded at construction with
 * "CreditStore", and pushes user id, level and cohort values to the Tapjoy SDK. A shared listener
 * re-requests content after a placement is dismissed, except that a "Notification" placement is
 * dropped from the map instead. Setters return the shared instance for chaining, and fetchContent
 * requests every stored placement only once the SDK reports it is connected.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TapJoyHelper {

    private static TapJoyHelper instance;
    private static String TAG = TapJoyHelper.class.getSimpleName();
    private Map<String, TJPlacement> placements = new HashMap<>();
    private List<String> placementIds = new LinkedList<String>() {{
        add("CreditStore");
    }};

    private TJPlacementListener placementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            // Removing the "Notification" entry means a later refreshPlacement for that name
            // builds a fresh TJPlacement; every other placement asks for new content right away so
            // it is ready for the next show.
            if ("Notification".equals(tjPlacement.getName())) {
                Log.d(TAG, "Tapjoy removing content");
                placements.remove("Notification");
            } else {
                Log.d(TAG, "Tapjoy refreshing content");
                tjPlacement.requestContent();
            }
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        }
    };

    private TapJoyHelper(Context ctx) {
        for (String placementId : placementIds) {
            placements.put(placementId, new TJPlacement(ctx, placementId, placementListener));
        }
    }

    /**
     * The context is used only on the first call, to build the initial placements; later calls
     * ignore it.
     */
    public static TapJoyHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new TapJoyHelper(ctx);
        }
        return instance;
    }

    /**
     * Sets the Tapjoy user id to the app's installation id and registers the GCM sender id.
     */
    public TapJoyHelper initTapJoy() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Tapjoy.setUserID(app.getInstallationId());
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
        return instance;
    }

    /**
     * Ten submissions per level below 100, then one per hundred: 45 gives 5, 99 gives 10, 100
     * gives 11 and 250 gives 12.
     */
    public TapJoyHelper setUserLevel(int submissionCount) {
        int userLevel;
        if (submissionCount < 100) {
            userLevel = 1 + submissionCount / 10;
        } else {
            userLevel = 10 + submissionCount / 100;
        }
        Tapjoy.setUserLevel(userLevel);
        return instance;
    }

    /**
     * This and the next three setters all write cohort variable 1, each with a different label.
     */
    public TapJoyHelper setUserAsAutoRequester() {
        Tapjoy.setUserCohortVariable(1, "AutoRequester");
        return instance;
    }

    public TapJoyHelper setUserAsCustomRequester() {
        Tapjoy.setUserCohortVariable(1, "CustomRequester");
        return instance;
    }

    public TapJoyHelper setUserAsGoldMember() {
        Tapjoy.setUserCohortVariable(1, "GoldMember");
        return instance;
    }

    public TapJoyHelper setUserAsPlatinumMember() {
        Tapjoy.setUserCohortVariable(1, "PlatinumMember");
        return instance;
    }

    /**
     * Unknown names get a new placement stored before content is requested, so this returns a
     * non-null placement for any name.
     */
    public TJPlacement refreshPlacement(Context ctx, String placementId) {
        TJPlacement placement = getPlacement(placementId);
        if (placement == null) {
            placements.put(placementId, new TJPlacement(ctx, placementId, placementListener));
            placement = getPlacement(placementId);
        }
        if (placement != null) {
            Log.d(TAG, "Requesting content for " + placementId);
            placement.requestContent();
        }
        return placement;
    }

    public TJPlacement getPlacement(String placementId) {
        return placements.get(placementId);
    }

    /**
     * Returns false and requests nothing while the SDK is not connected, so callers can retry
     * later.
     */
    public boolean fetchContent() {
        boolean result;
        if (Tapjoy.isConnected()) {
            Log.d(TAG, "Tapjoy requesting content");
            for (TJPlacement p : placements.values()) {
                p.requestContent();
            }
            result = true;
        } else {
            Log.d(TAG, "Tapjoy SDK must finish connecting before requesting content.");
            result = false;
        }
        return result;
    }

    public void notifyEngagement() {
        Tapjoy.actionComplete("YOUR_TAPJOY_ENGAGEMENT_ACTION_ID");
    }
}
