package com.jaltanex.mediation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Zones and show tags the launch config switches off, and the tags' frequency caps.
 */
public class ConfigCache {
    private static final ConfigCache instance = new ConfigCache();

    private HashSet<String> blockedZones = new HashSet<>();
    private HashSet<String> blockedTags = new HashSet<>();
    private HashMap<String, int[]> tagCaps = new HashMap<>();

    public static ConfigCache getInstance() {
        return instance;
    }

    /**
     * Reads "blockedZones" and "blockedTags" (arrays of names) and "tags" ({tag: {fcDaily,
     * fcHourly}}, -1 or absent meaning no cap) from the config's settings.
     */
    synchronized void load(JSONObject settings) {
        HashSet<String> zones = new HashSet<>();
        HashSet<String> tags = new HashSet<>();
        HashMap<String, int[]> caps = new HashMap<>();
        JSONArray array = settings.optJSONArray("blockedZones");
        for (int i = 0; array != null && i < array.length(); i++) {
            zones.add(array.optString(i));
        }
        array = settings.optJSONArray("blockedTags");
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add(array.optString(i));
        }
        JSONObject tagObject = settings.optJSONObject("tags");
        if (tagObject != null) {
            JSONArray names = tagObject.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                JSONObject cap = tagObject.optJSONObject(names.optString(i));
                if (cap != null) {
                    caps.put(names.optString(i), new int[]{cap.optInt("fcDaily", -1), cap.optInt("fcHourly", -1)});
                }
            }
        }
        blockedZones = zones;
        blockedTags = tags;
        tagCaps = caps;
    }

    public synchronized boolean isZoneBlocked(String zone) {
        return zone != null && blockedZones.contains(zone);
    }

    public synchronized boolean isTagBlocked(String tag) {
        return tag != null && blockedTags.contains(tag);
    }

    /**
     * @return {daily, hourly} caps of the tag, or null when it has none
     */
    synchronized int[] getTagCaps(String tag) {
        return tagCaps.get(tag);
    }
}
