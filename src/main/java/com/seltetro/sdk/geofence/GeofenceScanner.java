/*
 * Keeps the device's Play services geofences in line with the stored inventory and turns reported
 * transitions into saved state, notifications, broadcasts and tracked hits. initialize must run
 * before the other methods, since it supplies the client, preferences, repositories, executor and
 * the PendingIntent used for both adding and removing. registerGeofences splits the stored
 * geofences into two requests by saved proximity status. updateGeofences maps a transition to an
 * event code and a proximity status and hands each geofence to applyTransition, which runs on the
 * executor and calls triggerHit only when the event code changes.
 */
package com.seltetro.sdk.geofence;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.seltetro.sdk.DataRepositories;
import com.seltetro.sdk.GeofenceEntity;
import com.seltetro.sdk.GeofenceState;
import com.seltetro.sdk.NotificationUtils;
import com.seltetro.sdk.PermissionUtils;
import com.seltetro.sdk.PreferencesManager;
import com.seltetro.sdk.StoredGeofence;
import com.seltetro.sdk.SeltetroLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeofenceScanner {

    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls receive the
     * same object.
     */
    public static GeofenceScanner instance;
    public GeofencingClient geofencingClient;
    public PreferencesManager preferences;
    public DataRepositories repositories;
    public ExecutorService executor;
    /**
     * The same intent is passed to addGeofences and removeGeofences, so removal clears the
     * geofences that were added with it.
     */
    public PendingIntent pendingIntent;

    public static synchronized GeofenceScanner getInstance() {
        if (instance == null) {
            instance = new GeofenceScanner();
        }
        return instance;
    }

    public void initialize(Context context, PreferencesManager preferencesManager, DataRepositories dataRepositories, ExecutorService executorService) {
        geofencingClient = LocationServices.getGeofencingClient(context.getApplicationContext());
        preferences = preferencesManager;
        repositories = dataRepositories;
        executor = executorService;
        pendingIntent = GeofenceTransitionReceiver.getPendingIntent(context);
    }

    public void registerGeofences(final Context context) {
        // Before initialize there is no executor, so the call silently does nothing.
        if (executor == null) return;

        executor.submit(new Runnable() {

            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                // Also guards against a scanner that was never initialised; the inventory is read
                // on the executor thread, not the caller's.
                if (geofencingClient != null) {
                    List<StoredGeofence> storedGeofenceList = repositories.inventory().getGeofences();
                    List<Geofence> nonEntered = new ArrayList<>();
                    List<Geofence> entered = new ArrayList<>();
                    for (StoredGeofence storedGeofence : storedGeofenceList) {
                        GeofenceEntity entity = storedGeofence.entity;
                        if (entity != null) {
                            // Each entity builds its Geofence with the default dwell delay from
                            // preferences; stored entries with a null entity go into neither list.
                            Geofence geofence = entity.toGeofence(preferences.getDefaultGeofenceDwellDelay());
                            // 20 = exited, 0 = unknown proximity status
                            if (storedGeofence.state != null && (storedGeofence.state.getProximityStatus() != 20 && storedGeofence.state.getProximityStatus() != 0)) {
                                // Any status other than 20 or 0 counts as inside, for example 21
                                // from toProximityStatus after an enter or dwell; a missing state
                                // counts as outside.
                                entered.add(geofence);
                            } else {
                                nonEntered.add(geofence);
                            }
                        }
                    }

                    // Without fine location permission nothing is registered and no error is
                    // logged; the two lists are simply dropped.
                    if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (!entered.isEmpty()) {
                            // Entered geofences go through buildRequest with hasEntered true, so
                            // their request gets no explicit initial trigger; both listeners only
                            // log the outcome.
                            geofencingClient.addGeofences(buildRequest(entered, true), pendingIntent)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            SeltetroLog.d("GeofenceScanner", "Entered Geofences registered successfully.");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            SeltetroLog.d("GeofenceScanner", "Unable to register entered geofences.", e);
                                        }
                                    });

                        }
                        if (!nonEntered.isEmpty()) {
                            // Geofences that are outside or unknown get INITIAL_TRIGGER_ENTER, so
                            // if the device is already inside one when it is added, an enter
                            // transition is reported straight away.
                            geofencingClient.addGeofences(buildRequest(nonEntered, false), pendingIntent)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            SeltetroLog.d("GeofenceScanner", "Not Entered Geofences registered successfully.");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            SeltetroLog.d("GeofenceScanner", "Unable to register non entered geofences.", e);
                                        }
                                    });
                        }
                    }
                }
            }

        });

    }

    /**
     * hasEntered affects only the initial trigger: false sets INITIAL_TRIGGER_ENTER, and true
     * leaves the builder's default; every geofence in the list shares that setting.
     */
    public final GeofencingRequest buildRequest(List<Geofence> geofenceList, boolean hasEntered) {
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        if (!hasEntered) {
            request.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        }
        request.addGeofences(geofenceList);
        return request.build();
    }

    /**
     * Does nothing before initialize; otherwise it removes the geofences registered with
     * pendingIntent, and the returned task is not observed.
     */
    public void removeGeofences() {
        if (geofencingClient != null) {
            geofencingClient.removeGeofences(pendingIntent);
        }
    }

    /**
     * The transition is mapped once for the whole list, for example DWELL gives event code 22 and
     * proximity status 21; each geofence is then updated separately on the executor.
     */
    public void updateGeofences(Context context, int transition, List<Geofence> geofenceList) {
        int eventCode = toEventCode(transition);
        int proximityStatus = toProximityStatus(transition);
        for (Geofence geofence : geofenceList) {
            applyTransition(context.getApplicationContext(), eventCode, proximityStatus, geofence);
        }
    }

    public final void showTransitionNotification(Context context, StoredGeofence storedGeofence) {
        final String STATUS;
        // Reads the state field directly; a last event outside 21 to 23 is shown as Unknown.
        switch (storedGeofence.state.getLastEvent()) {
            case 21:
                STATUS = "Enter";
                break;
            case 22:
                STATUS = "Dwell";
                break;
            case 23:
                STATUS = "Exit";
                break;
            default:
                STATUS = "Unknown";
                break;
        }

        SeltetroLog.d("GeofenceScanner", "Geofence update: " + STATUS + ": " + storedGeofence.entity.getName());
        // The current time cast to int serves as the notification id, so successive calls normally
        // add new notifications rather than replacing the last one.
        NotificationUtils.showDebugNotification(context, (int) System.currentTimeMillis(), "Geofence Trigger Hi", String.format(Locale.UK, "%s : %s", STATUS, storedGeofence.entity.getName()));
    }

    public final void applyTransition(final Context context, final int eventCode, final int proximityStatus, final Geofence geofence) {
        if (executor == null) return;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The request id is parsed as the inventory's numeric geofence id; a non-numeric
                // id makes parseLong throw NumberFormatException inside this task.
                StoredGeofence storedGeofence = repositories.inventory().getGeofence(Long.parseLong(geofence.getRequestId()));
                if (storedGeofence != null && storedGeofence.entity != null) {

                    GeofenceState state = storedGeofence.getEntityState();
                    // Example: a stored state with last event 21 and status 21 that receives DWELL
                    // (22, 21) changes only the event, so the event and its timestamp are updated,
                    // the state is saved and a hit fires.
                    boolean hasEventChanged = state.getLastEvent() != eventCode;
                    boolean hasProximityStatusChanged = state.getProximityStatus() != proximityStatus;
                    if (hasEventChanged) {
                        state.setLastEvent(eventCode);
                        state.setLastEventTimeStamp(System.currentTimeMillis());
                    }
                    if (hasProximityStatusChanged) {
                        state.setProximityStatus(proximityStatus);
                        state.setProximityStatusTimestamp(System.currentTimeMillis());
                    }

                    // Saving only on a change keeps repeated identical transitions from rewriting
                    // the stored state.
                    if (hasEventChanged || hasProximityStatusChanged) {
                        repositories.inventory().updateGeofenceState(state);
                    }

                    /** only trigger hit if event updated **/
                    if (hasEventChanged) {
                        // A change in proximity alone, for example status 0 becoming 21 while the
                        // event stays 21, is saved but fires no hit.
                        triggerHit(context, storedGeofence);
                    }

                }
            }
        });
    }

    /**
     * Called from the executor thread in applyTransition; the debug notification, the local
     * broadcast and the hit tracking happen in that order.
     */
    public final void triggerHit(Context context, StoredGeofence storedGeofence) {
        GeofenceTrigger trigger = new GeofenceTrigger(storedGeofence.entity, storedGeofence.state);

        showTransitionNotification(context, storedGeofence);

        GeofenceBroadcast.sendHit(context, trigger);

        repositories.hits().trackGeofenceHit(context, storedGeofence);

    }

    /**
     * Falls back to a new single-thread executor when none was set; the fallback is not stored, so
     * each such call creates another one.
     */
    public ExecutorService getExecutor() {
        ExecutorService executor = this.executor;
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        return executor;
    }

    // Maps a geofence transition to an event code: 21 = enter, 22 = dwell, 23 = exit, 0 = unknown
    public final int toEventCode(int geofenceTransition) {

        // Any other transition value, including combined flags, yields 0.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return 21;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return 22;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return 23;
            default:
                return 0;
        }
    }

    // Maps a geofence transition to a proximity status: 21 = entered, 20 = exited, 0 = unknown
    public final int toProximityStatus(int geofenceTransition) {

        // Dwell counts as being inside, so it maps to the same status as enter.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return 21;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return 20;
            default:
                return 0;
        }
    }

}
