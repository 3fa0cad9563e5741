package com.seltetro.sdk.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recognises one beacon format in a BLE scan record, by a layout of comma-separated terms with
 * byte offsets into the data of an advertisement structure (after its type byte):
 * m:start-end=hex the matching bytes, s:start-end=hex a 16-bit service UUID (service data
 * structure, UUID little-endian) instead of manufacturer data, i:start-end an identifier,
 * p:start-end[:correction] the calibrated power, d:start-end a data field and x a frame that
 * carries no identifiers of its own.
 */
public class BeaconParser {
    private static final byte TYPE_SERVICE_DATA = 0x16;
    private static final byte TYPE_MANUFACTURER_DATA = (byte) 0xff;

    private final String identifier;
    private int[] matchRange;
    private byte[] matchValue;
    private byte[] serviceUuid;
    private int[] powerRange;
    private int powerCorrection;
    private final List<int[]> identifierRanges = new ArrayList<>();

    public BeaconParser(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Sets the layout; returns this parser.
     */
    public BeaconParser setLayout(String layout) {
        for (String term : layout.split(",")) {
            if (term.equals("x")) {
                continue;
            }
            String body = term.substring(2);
            String value = null;
            int correction = 0;
            int equals = body.indexOf('=');
            if (equals >= 0) {
                value = body.substring(equals + 1);
                body = body.substring(0, equals);
            }
            int colon = body.indexOf(':');
            if (colon >= 0) {
                correction = Integer.parseInt(body.substring(colon + 1));
                body = body.substring(0, colon);
            }
            String[] bounds = body.split("-");
            int[] range = {Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1])};

            switch (term.charAt(0)) {
                case 'm':
                    matchRange = range;
                    matchValue = hex(value);
                    break;
                case 's':
                    // Sent little-endian: "feaa" is transmitted as aa fe.
                    byte[] uuid = hex(value);
                    serviceUuid = new byte[uuid.length];
                    for (int i = 0; i < uuid.length; i++) {
                        serviceUuid[i] = uuid[uuid.length - 1 - i];
                    }
                    break;
                case 'i':
                    identifierRanges.add(range);
                    break;
                case 'p':
                    powerRange = range;
                    powerCorrection = correction;
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    private static byte[] hex(String value) {
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The beacon in the scan record, or null when no structure of the record has this layout. The
     * beacon's uuid is the device address, its minor the manufacturer (company id) of manufacturer
     * data.
     */
    public Beacon parse(byte[] scanRecord, int rssi, BluetoothDevice device) {
        if (scanRecord == null) {
            return null;
        }
        for (BeaconRecord record : new AdStructureParser(scanRecord).getStructures()) {
            int start = record.getDataStart();
            int end = record.getDataEnd();
            if (serviceUuid != null) {
                if (record.getType() != TYPE_SERVICE_DATA || !matches(scanRecord, start, end, new int[]{0, serviceUuid.length - 1}, serviceUuid)) {
                    continue;
                }
            } else if (record.getType() != TYPE_MANUFACTURER_DATA) {
                continue;
            }
            if (matchRange != null && !matches(scanRecord, start, end, matchRange, matchValue)) {
                continue;
            }

            Beacon beacon = new Beacon();
            beacon.type = identifier;
            for (int[] range : identifierRanges) {
                if (start + range[1] > end) {
                    return null;
                }
                beacon.identifiers.add(new BeaconIdentifier(Arrays.copyOfRange(scanRecord, start + range[0], start + range[1] + 1)));
            }
            if (powerRange != null && start + powerRange[0] <= end) {
                beacon.txPower = scanRecord[start + powerRange[0]] + powerCorrection;
            }
            if (record.getType() == TYPE_MANUFACTURER_DATA && start + 1 <= end) {
                beacon.minor = (scanRecord[start] & 0xff) | ((scanRecord[start + 1] & 0xff) << 8);
            }
            beacon.rssi = rssi;
            beacon.addRssi(rssi);
            if (device != null) {
                beacon.uuid = device.getAddress();
                try {
                    beacon.name = device.getName();
                } catch (SecurityException ignored) {
                }
            }
            return beacon;
        }
        return null;
    }

    private static boolean matches(byte[] data, int start, int end, int[] range, byte[] value) {
        if (start + range[1] > end) {
            return false;
        }
        for (int i = 0; i <= range[1] - range[0]; i++) {
            if (data[start + range[0] + i] != value[i]) {
                return false;
            }
        }
        return true;
    }
}
