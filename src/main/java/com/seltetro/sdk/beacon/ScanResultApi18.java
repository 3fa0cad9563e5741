package com.seltetro.sdk.beacon;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen by the API 18 LE scan.
 */
public class ScanResultApi18 {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] data;

    public ScanResultApi18(BluetoothDevice device, int rssi, byte[] data) {
        this.device = device;
        this.rssi = rssi;
        this.data = data;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getData() {
        return data;
    }
}
