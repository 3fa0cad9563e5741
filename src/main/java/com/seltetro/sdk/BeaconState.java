package com.seltetro.sdk;

/**
 * Proximity status 11 within, 10 moved out, 0 unknown; and what the last scan that reported an
 * event saw of the beacon.
 */
public class BeaconState extends InventoryState {
    private String beaconType;
    private boolean foundInPreviousScan;
    private boolean hoverReported;
    private boolean dwellReported;
    private Double proximity;
    private String scannedMac;
    private Integer rssi;
    private int manufacturer;
    private String bluetoothName;
    private int txPower;

    public BeaconState(long inventoryId) {
        super(inventoryId);
    }

    public String getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(String beaconType) {
        this.beaconType = beaconType;
    }

    public void setFoundInPreviousScan(boolean foundInPreviousScan) {
        this.foundInPreviousScan = foundInPreviousScan;
    }

    public boolean isHoverReported() {
        return hoverReported;
    }

    public void setHoverReported(boolean hoverReported) {
        this.hoverReported = hoverReported;
    }

    public boolean isDwellReported() {
        return dwellReported;
    }

    public void setDwellReported(boolean dwellReported) {
        this.dwellReported = dwellReported;
    }

    /** Distance in metres at the last reported event, null after an exit. */
    public Double getProximity() {
        return proximity;
    }

    public void setProximity(Double proximity) {
        this.proximity = proximity;
    }

    public void setScannedMac(String scannedMac) {
        this.scannedMac = scannedMac;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }
}
