/*
 * Snapshots every stored beacon as a BeaconTrigger on whatever thread runs it, then posts the list
 * to handler so that callback receives it on that handler's thread. handler, callback and scanner
 * must be set before run, and scanner must have been initialized, since its repositories field is
 * read directly.
 */
package com.seltetro.sdk.beacon;

import android.os.Handler;

import com.seltetro.sdk.StoredBeacon;
import com.seltetro.sdk.SeltetroRequestCallback;

import java.util.ArrayList;
import java.util.List;

public class BeaconTriggerFetcher implements Runnable {

    public Handler handler;
    public SeltetroRequestCallback callback;
    public BeaconScanner scanner;

    @Override
    public void run() {
        final List<BeaconTrigger> triggers = new ArrayList<>();

        // Retrieve all stored beacons
        List<StoredBeacon> beacons = scanner.repositories.inventory().getBeacons();
        if(beacons != null) {
            for (StoredBeacon beacon : beacons) {
                triggers.add(new BeaconTrigger(beacon.entity, beacon.state));
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(triggers);
            }
        });
    }
}
