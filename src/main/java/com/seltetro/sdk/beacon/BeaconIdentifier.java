package com.seltetro.sdk.beacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One identifier field of a beacon advertisement, as its bytes in transmission order.
 */
public class BeaconIdentifier {
    private final byte[] value;

    public BeaconIdentifier(byte[] value) {
        this.value = value;
    }

    /** A 16-byte identifier read as a UUID. */
    public UUID getUuidValue() {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /** The bytes read as an unsigned big-endian number. */
    public Integer getIntValue() {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    /** The bytes in hexadecimal, "0x" first. */
    public String getStringValue() {
        StringBuilder builder = new StringBuilder("0x");
        for (byte b : value) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return value.length == 16 ? getUuidValue().toString() : getStringValue();
    }
}
