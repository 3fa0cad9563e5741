/*
 * Room database with nine entity tables at schema version 12; Room generates the concrete subclass
 * and the body of each of the six DAO getters.
 */
package com.seltetro.sdk;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Room needs this version raised whenever the schema of a listed entity changes.
 */
@Database(entities = { GeofenceEntity.class, WifiEntity.class, BeaconEntity.class, GeofenceState.class, WifiState.class, BeaconState.class, TrackBody.class, AroundMeTrigger.class, BatchedLocation.class }, version = 12)
public abstract class LocalDatabase extends RoomDatabase {

    public abstract GeofenceDao geofenceDao();
    public abstract WifiDao wifiDao();
    public abstract BeaconDao beaconDao();
    public abstract HitDao hitDao();
    public abstract AroundMeTriggerDao aroundMeTriggerDao();
    public abstract BatchedLocationDao batchedLocationDao();

}
