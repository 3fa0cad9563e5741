package com.seltetro.sdk;

import android.content.Context;

import java.util.List;

/**
 * The SDK's stored inventory (geofences and beacons with their states) and its hit tracking.
 */
public interface DataRepositories {

    Inventory inventory();

    Hits hits();

    interface Inventory {

        List<StoredGeofence> getGeofences();

        StoredGeofence getGeofence(long id);

        void updateGeofenceState(GeofenceState state);

        List<StoredBeacon> getBeacons();

        /** Stored beacons with this proximity status that the last scan did not find. */
        List<StoredBeacon> getBeaconsNotFoundByStatus(int proximityStatus);

        void updateBeaconState(BeaconState state);

        /** Clears the found-in-previous-scan mark of every beacon. */
        void resetBeaconsFound();

        StoredBeacon getEddystone(String namespace, String instance);

        StoredBeacon getAltBeacon(String uuid, Integer major, Integer minor);

        void reportAroundMeBleBeacon(Context context, String uuid, Integer major, Integer minor, String rawMac,
                                     Integer rssi, Integer manufacturer, String name, Integer txPower);

        void reportAroundMeEddystone(Context context, String namespace, String instance, String rawMac,
                                     Integer rssi, Integer manufacturer, String name, Integer txPower);
    }

    interface Hits {

        void trackGeofenceHit(Context context, StoredGeofence geofence);

        void trackBeaconHit(Context context, StoredBeacon beacon);
    }
}
