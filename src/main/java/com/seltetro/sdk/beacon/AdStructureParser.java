package com.seltetro.sdk.beacon;

import java.util.ArrayList;
import java.util.List;

public class AdStructureParser {
    /**
     * The BLE scan record
     */
    private byte[] scanRecord;

    /**
     * List of the structures encoded in the scan record
     */
    private List<BeaconRecord> structures;

    /**
     * Parses eagerly, so getStructures returns the same list each time without reparsing.
     */
    public AdStructureParser(byte[] scanRecord){
        this.scanRecord = scanRecord;
        this.structures = parseStructures();
    }

    private List<BeaconRecord> parseStructures(){
        int offset = 0;
        BeaconRecord record;
        List<BeaconRecord> foundStructures = new ArrayList<BeaconRecord>();

        // Stops at the first record that cannot be parsed or once the offset reaches the end of
        // the data.
        do {
            // start current loop by parsing the current offset of the scan record
            record = BeaconRecord.parse(scanRecord, offset);
            // compute the new offset, add 1 to include the length of the length byte.
            if(record != null) {
                // Example: a length byte of 26 at offset 0 puts the next structure at offset 27.
                offset = offset + record.getLength() + 1;
                // Store the structure
                foundStructures.add(record);
            }
        } while (record != null && offset < scanRecord.length);

        return foundStructures;
    }

    public List<BeaconRecord> getStructures(){
        return this.structures;
    }
}
