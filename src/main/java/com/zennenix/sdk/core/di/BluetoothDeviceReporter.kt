package com.zennenix.sdk.core.di

/**
 * Provided by ServiceModule.createZennenixEventTracker; nothing in the SDK asks for it, and the
 * Bluetooth devices (beacons) are reported by BeaconScanner.
 */
class BluetoothDeviceReporter
