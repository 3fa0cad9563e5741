package com.criteo.events;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the events sent through EventService. Extra data travels with the event as given.
 */
public class Event {
    private final Map<String, Object> extraData = new LinkedHashMap<>();

    public void addExtraData(String key, int value) {
        extraData.put(key, value);
    }

    public void addExtraData(String key, String value) {
        extraData.put(key, value);
    }

    Map<String, Object> getExtraData() {
        return extraData;
    }
}
