/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): one beacon identifier
   (UUID, major or minor) as text. */
package org.altbeacon.beacon;

import java.io.Serializable;

public class Identifier implements Serializable {

    private final String value;

    public Identifier(String value) {
        this.value = value;
    }

    /* The identifier as a number (decimal or 0x hex). */
    public int toInt() {
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
