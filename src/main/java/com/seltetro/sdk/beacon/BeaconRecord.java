package com.seltetro.sdk.beacon;

import android.annotation.TargetApi;

public class BeaconRecord {



    /**
     * Record type
     **/
    public byte type;

    /**
     * Record length
     **/
    public int length;

    /**
     * Index of the first data byte
     **/
    public int dataStart;

    /**
     * Index of the last data byte
     **/
    public int dataEnd;

    /**
     * Parses from the supplied byte data
     *
     * @param bytes data
     * @param start start byte index
     * @return the parsed record, or null if the data is too short
     */
    @TargetApi(9)
    public static BeaconRecord parse(byte[] bytes, int start) {
        // Check we have data
        if ((bytes.length - start) < 2) {
            return null;
        }



        // The length byte is signed, so values above 127 read as negative and are rejected below.
        // It counts the type byte plus data: start 0, length 3 gives type at 1 and data at 2..3.
        byte length = bytes[start];

        // Check length > 0
        if (length <= 0) {
            return null;
        }



        byte type = bytes[start + 1];



        // Check we have data after this byte
        int dataStart = start + 2;
        // A record needs at least one byte after its type byte.
        if (dataStart >= bytes.length) {
            return null;
        }

        // Create model
        BeaconRecord model = new BeaconRecord();
        model.dataEnd = start + length;
        // A length that runs past the array is cut to the last index, so dataEnd always stays
        // inside bytes.
        if (model.dataEnd >= bytes.length)
            model.dataEnd = bytes.length - 1;
        model.type = type;
        model.length = length;
        model.dataStart = dataStart;
        return model;
    }

    public byte getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getDataStart() {
        return dataStart;
    }

    public int getDataEnd() {
        return dataEnd;
    }
}
