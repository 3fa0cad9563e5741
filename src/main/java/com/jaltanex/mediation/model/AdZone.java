/*
 * Turns a mediation server response into an ordered waterfall of placement items for one zone. The
 * constructor reads the zone settings and then handles each array under "placements" in turn. For
 * each array it drops inactive items and items outside the device's consent bucket, and when floor
 * pricing is on it lets applyFloorPrices blend weights and flag the slots that may not run. It can
 * then scale weights with the randomizer and draw items one at a time with selectItem into the
 * primary or secondary list. The flagged and fpEnabled fields on the shared item objects carry
 * state between these steps, and selectItem changes flagged as it picks.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.PlacementStore;
import com.jaltanex.mediation.ConsentStore;
import com.jaltanex.mediation.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdZone
{
    //<editor-fold desc="Properties">
    public boolean success;
    /**
     * Copied onto every parsed item so each item keeps its own zone context, and used as the zone
     * key for the stored placement status and last eCPM.
     */
    public String zoneId;
    public String zoneCode;
    public String zoneType;
    public String subType;

    /**
     * Config values keep their Java defaults (0 or false) when the response has no "zone" or no
     * "config" object.
     */
    public long fcThreshold;
    public int nffTime;
    public int fcDaily;
    public int fcHourly;
    public int impInterval;
    public int randomCount;
    public int randomInterval;
    public int requestTimeout;
    public int overallTimeout;
    public long requestInterval;
    public int refreshInterval;

    public boolean floorPriceEnabled;
    public int floorPriceResetThreshold;
    public boolean aboveLastEcpmEnabled;
    public boolean rmEnabled;
    public boolean randomizerEnabled;

    /**
     * Filled only by the constructor: arrays keyed 10 or lower go to primaryItems, higher keys go
     * to secondaryItems, and floor-price fallbacks are put at the front of secondaryItems.
     */
    public ArrayList<AdMediatorZoneResponseItem> primaryItems;
    public ArrayList<AdMediatorZoneResponseItem> secondaryItems;

    /**
     * Set by applyFloorPrices once any weight has been blended and never reset, so every later
     * placement array in the same response is also sorted by weight.
     */
    public boolean needsSort;
    //</editor-fold>

    public AdZone()
    {

    }

    /**
     * Walks the primary list and then the secondary list, numbering each one from 1, so both lists
     * restart at priority 1.
     */
    public void logItems()
    {
        if (primaryItems != null && primaryItems.size() > 0)
        {
            for (int i = 0; i < primaryItems.size(); i++)
            {
                logItem(i + 1, primaryItems.get(i));
            }
        }
        if (secondaryItems != null && secondaryItems.size() > 0)
        {
            for (int i = 0; i < secondaryItems.size(); i++)
            {
                logItem(i + 1, secondaryItems.get(i));
            }
        }
    }

    private void logItem(int priority, AdMediatorZoneResponseItem item)
    {
        String priString = String.valueOf(priority);
        String network = item.network;
        String pname = item.placementName;
        String pid = item.placementId;
        String weight = String.valueOf(item.weight);
        String ecpm = String.valueOf(item.ecpm);
        String floor = String.valueOf(item.fpValue);
    }

    //<editor-fold desc="Model Objects">
    public class WeightComparator implements Comparator<Object>
    {
        /**
         * Orders items by descending weight, so after sorting the heaviest item comes first.
         */
        public int compare(Object objA, Object objB)
        {
            AdMediatorZoneResponseItem a = (AdMediatorZoneResponseItem) objA;
            AdMediatorZoneResponseItem b = (AdMediatorZoneResponseItem) objB;

            // The arguments are reversed (b before a) to get descending order.
            return Integer.valueOf(b.weight).compareTo(a.weight);
        }
    }

    public class PriorityComparator implements Comparator<Object>
    {
        /**
         * Despite the name, this orders by descending ecpm; the constructor uses it for the
         * floor-price fallback items.
         */
        public int compare(Object objA, Object objB)
        {
            AdMediatorZoneResponseItem a = (AdMediatorZoneResponseItem) objA;
            AdMediatorZoneResponseItem b = (AdMediatorZoneResponseItem) objB;

            return Integer.valueOf(b.ecpm).compareTo(a.ecpm);
        }
    }

    /**
     * Orders by descending fpValue, so slot 0 of a floor-price group holds the highest floor and
     * the last slot holds the lowest.
     */
    public class EcpmComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object objA, Object objB)
        {
            AdMediatorZoneResponseItem a = (AdMediatorZoneResponseItem) objA;
            AdMediatorZoneResponseItem b = (AdMediatorZoneResponseItem) objB;

            int result = 0;
            try
            {
                // Any exception leaves result at 0, which treats the pair as equal.
                result = Integer.valueOf(b.fpValue).compareTo(a.fpValue);
            }
            catch (Exception ignored) { }

            return result;
        }
    }

    //</editor-fold>

    public AdZone(JSONObject response)
            throws Exception
    {
        try
        {
            // Missing keys fall back to the opt* defaults, so a sparse response still builds a
            // zone.
            success = response.optBoolean("success", false);

            JSONObject zone = response.optJSONObject("zone");
            if (zone != null)
            {
                // optString returns an empty string for a missing key, which keeps zoneType
                // non-null for the equals call further down.
                zoneId = zone.optString("id");
                zoneCode = zone.optString("code");
                zoneType = zone.optString("type");
                subType = zone.optString("subType", "");

                JSONObject config = zone.optJSONObject("config");
                if (config != null)
                {
                    fcThreshold = config.optLong("fcThreshold", 0);
                    nffTime = config.optInt("nffTime", 1);
                    // -1 is the default for the frequency caps and the impression interval when
                    // the response omits them.
                    fcDaily = config.optInt("fcDaily", -1);
                    fcHourly = config.optInt("fcHourly", -1);
                    impInterval = config.optInt("impInt", -1);
                    randomCount = config.optInt("rndCnt", 0);
                    randomInterval = config.optInt("rndInt", 0);
                    requestTimeout = config.optInt("reqTout", 0);
                    overallTimeout = config.optInt("overallTout", 0);
                    requestInterval = config.optLong("reqInt", 0);
                    // Values under 10 are read as seconds and turned into milliseconds: 5 becomes
                    // 5000, while 15 is kept as 15. A value of 0 stays 0, and negative values are
                    // multiplied too.
                    if (requestTimeout < 10) requestTimeout = requestTimeout * 1000;
                    if (overallTimeout < 10) overallTimeout = overallTimeout * 1000;
                    refreshInterval = config.optInt("refInt", 0);
                    floorPriceEnabled = config.optBoolean("fpEnabled", false);
                    floorPriceResetThreshold = config.optInt("fpDefaultResetThreshold", 0);
                    // When the key is absent, the above-last-eCPM rule is on only for zones typed
                    // "FULLSCREEN".
                    aboveLastEcpmEnabled = config.optBoolean("aboveLastECPMEnabled", zoneType.equals("FULLSCREEN"));
                    rmEnabled = config.optBoolean("rmEnabled", false);
                }
            }
            // Read after the config is parsed, so the randomizer check sees this zone's fields
            // already filled in.
            randomizerEnabled = DebugLog.isRandomizerEnabled(this);
            // The lists are created even when placements are missing, so callers get empty lists
            // rather than null.
            primaryItems = new ArrayList<>();
            secondaryItems = new ArrayList<>();

            JSONObject placements = response.optJSONObject("placements");
            // Keeps the first floor-price group map that is non-null and non-empty; after the
            // loop, the last slot of each network in it becomes a fallback.
            HashMap<String, ArrayList<AdMediatorZoneResponseItem>> latestPlacementMap = null;

            // consent status
            int consentBucket = -1;
            // A bucket of -1 means no consent store is available, and then the percentage filter
            // below lets every item through.
            if (ConsentStore.getInstance() != null) {
                consentBucket = ConsentStore.getInstance().getBucket();
            }

            if (placements != null)
            {
                for (Iterator<String> it = placements.keys(); it.hasNext(); )
                {
                    String key = it.next();
                    // Non-array values under a key are skipped, so they never reach the integer
                    // parse of the key further down.
                    if ( !(placements.get(key) instanceof  JSONArray)) {
                        continue;
                    }

                    JSONArray itemArray = placements.getJSONArray(key);
                    ArrayList<AdMediatorZoneResponseItem> items = new ArrayList<>();

                    if (itemArray != null)
                    {
                        for (int i = 0; i < itemArray.length(); i++)
                        {
                            AdMediatorZoneResponseItem item = new AdMediatorZoneResponseItem(itemArray.getJSONObject(i));
                            // add data to the item
                            try
                            {
                                // Zone-level settings are copied onto each item before filtering,
                                // so dropped items carry them too.
                                item.zoneId = zoneId;
                                item.nffTime = nffTime;
                                item.zoneType = zoneType;
                                item.zoneFpResetThreshold = floorPriceResetThreshold;
                                item.zoneFpEnabled = floorPriceEnabled;
                                item.extraData = subType;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // Items whose status is false are never added. Items with actPer 0
                            // skip the range test. Otherwise an item is kept only when the bucket
                            // falls in [actPerOrg, actPerOrg + actPer) on a 0–100 circle.
                            if (item.status)
                            {
                                // apply act per filter
                                if (item.actPer == 0 || consentBucket == -1) {
                                    items.add(item);
                                } else {
                                    // A range that passes 100 wraps around. For example, actPerOrg
                                    // 90 and actPer 20 keep buckets 90 and up, plus buckets below
                                    // 10.
                                    if ((item.actPerOrg + item.actPer) > 100) {
                                        if (item.actPerOrg <= consentBucket || consentBucket < ((item.actPerOrg + item.actPer) - 100)) {
                                            items.add(item);
                                        }
                                    } else {
                                        // A range that does not wrap, such as actPerOrg 30 with
                                        // actPer 20, keeps buckets 30 through 49.
                                        if (item.actPerOrg <= consentBucket && consentBucket < (item.actPerOrg + item.actPer)) {
                                            items.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Empty groups are skipped before floor pricing and before the key is parsed.
                    if (items.size() <= 0) {
                        continue;
                    }

                    if (floorPriceEnabled)
                    {
                        // Groups floor-price items per network and sets fpEnabled, flagged and
                        // weight on the same objects held in items, so the selection below sees
                        // those changes.
                        HashMap<String, ArrayList<AdMediatorZoneResponseItem>> placementMap = applyFloorPrices(items);

                        if (latestPlacementMap == null || latestPlacementMap.size() == 0)
                        {
                            latestPlacementMap = placementMap;
                        }
                    }

                    // Sorting puts the heaviest item first, which matters because non-random picks
                    // below take items in list order.
                    if (needsSort && items.size() > 1)
                    {
                        Collections.sort(items, new WeightComparator());
                    }

                    // check randomizer config
                    if (AdMediator.getInstance().getConfig().getRandomizerConfig() != null && randomizerEnabled)
                    {
                        // For each unflagged item, highest is the largest original weight seen so
                        // far, including the item itself. The first param whose priority percent
                        // of highest the weight reaches applies its multiplier. Example: highest
                        // 100 and params {80,×3},{50,×2}; a weight of 60 fails 80 but passes 50
                        // and becomes 120.
                        RandomizerConfig rConfig = AdMediator.getInstance().getConfig().getRandomizerConfig();

                        // get the highest weight within unflagged groups
                        double highest = 0;
                        for (int i = 0; i < items.size(); i++)
                        {
                            if (items.get(i).flagged) continue;
                            int weight = items.get(i).weight;
                            double dw = weight;
                            if (highest < dw)
                            {
                                highest = dw;
                            }

                            // Params are checked in list order and only the first match is
                            // applied, so their order decides which multiplier wins.
                            for (int x = 0; x < rConfig.params.size(); x++)
                            {
                                int m = rConfig.params.get(x).multiplier;
                                int p = rConfig.params.get(x).priority;
                                double dp = p;

                                // check if weight is within the range of the highest
                                if (dw >= ((dp * highest) / 100.0))
                                {
                                    items.get(i).weight = weight * m;
                                    break;
                                }
                            }
                        }
                    }

                    // The sum covers only unflagged items, since flagged ones (including
                    // floor-price slots that were not enabled) can never be drawn.
                    int maxWeight = 0;
                    for (int i = 0; i < items.size(); i++)
                    {
                        if (items.get(i).flagged) {
                            continue;
                        }

                        maxWeight = maxWeight + items.get(i).weight;
                    }

                    // The key must be numeric; a non-numeric key with a kept item throws here, and
                    // the constructor prints and rethrows it.
                    int pointer = Integer.parseInt(key);
                    for (int i = 0; i < items.size(); i++)
                    {
                        // Called once per item with i as the priority, so at most items.size()
                        // picks are made. Only the i == 0 call can roll randomly; the later calls
                        // take the next unflagged item in order. A null result means nothing
                        // unflagged was left.
                        AdMediatorZoneResponseItem item = selectItem(items, maxWeight, i);
                        if (item != null)
                        {
                            // Keys above 10 go to the secondary waterfall.
                            if (pointer > 10)
                            {
                                secondaryItems.add(item);
                            }
                            else
                            {
                                primaryItems.add(item);
                            }
                            // The picked item's weight is removed from the total so later rolls
                            // stay within the remaining weight.
                            maxWeight = maxWeight - item.weight;
                        }
                    }
                }

                if (floorPriceEnabled && latestPlacementMap != null)
                {
                    // Items collected here were flagged in applyFloorPrices, so the draw above
                    // never picked them; they are added again as fallbacks.
                    ArrayList<AdMediatorZoneResponseItem> items = new ArrayList<>();

                    for (Map.Entry<String, ArrayList<AdMediatorZoneResponseItem>> groups : latestPlacementMap.entrySet())
                    {
                        ArrayList<AdMediatorZoneResponseItem> val = groups.getValue();

                        // Each group was sorted by descending fpValue, so the last entry is that
                        // network's lowest-floor slot; it is added only if it was not enabled.
                        // Groups are never empty because each one is created only when an item is
                        // about to be added to it.
                        AdMediatorZoneResponseItem lastItem = val.get(val.size() - 1);
                        if ( !lastItem.fpEnabled)
                        {
                            items.add(lastItem);
                        }
                    }

                    // The fallbacks are ordered by descending ecpm and inserted before all
                    // existing secondary items.
                    if (items.size() > 1) {
                        Collections.sort(items, new PriorityComparator());
                    }

                    secondaryItems.addAll(0, items);
                }

                logItems();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The exception is printed and then rethrown, so a failed parse never gives back a
            // half-built zone as if it had succeeded.
            throw e;
        }
    }

    /**
     * Weighted draw. When the randomizer is on and priority is 0, roll is a random value in [0,
     * max). Otherwise roll stays -1, which makes the first unflagged item match. Example: weights
     * 50, 30, 20, max 100 and roll 65 give running totals 50 and 80, so the second item is picked.
     */
    private AdMediatorZoneResponseItem selectItem(ArrayList<AdMediatorZoneResponseItem> items, int max, int priority)
            throws Exception
    {
        int roll = -1;
        if ((randomizerEnabled && priority <= 0))
        {
            // With max 0 (all weights zero or everything flagged), nextInt would throw, so roll is
            // fixed at 0.
            if (max < 1)
            {
                roll = 0;
            }
            else
            {
                Random rand = new Random();
                roll = rand.nextInt(max);
            }
        }

        int lastWeight = 0;
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).flagged) {
                continue;
            }

            AdMediatorZoneResponseItem item = items.get(i);
            lastWeight = lastWeight + item.weight;

            // A roll of -1 is below any running total of zero or more, so the first unflagged item
            // is chosen.
            if (roll < lastWeight)
            {
                if (roll >= 0)
                {
                    // The loaded log mark goes on the drawn item, even if an earlier item of the
                    // same network is returned in its place.
                    item.waterfallLog.loaded = true;
                }

                // if the item has a floor price slot or fp is disabled,
                // prefer an earlier unflagged item of the same network
                if (item.fpEnabled || !floorPriceEnabled)
                {
                    // Searches only items earlier in the list. With floor pricing on, the earlier
                    // item must also be fpEnabled. The substitute is flagged and marked fromCache,
                    // and the drawn item stays unflagged and can still be picked later.
                    for (int x = 0; x < i; x++)
                    {
                        if ( !items.get(x).flagged
                                && items.get(x).network.equals(item.network)
                                && ((item.fpEnabled && items.get(x).fpEnabled) || !floorPriceEnabled))
                        {
                            items.get(x).flagged = true;
                            items.get(x).waterfallLog.fromCache = true;
                            return items.get(x);
                        }
                    }
                }

                // no replacements for placement, return original
                items.get(i).flagged = true;
                return item;
            }
        }

        // Reached only when no unflagged item matches the roll, for example when every item is
        // already flagged.
        return null;
    }

    /**
     * Returns the floor-priced items grouped by network, each group sorted by descending fpValue.
     * Items outside the groups are left as they are. Returns null when no floor-price config
     * exists or when any exception occurs, in which case the items may already be partly changed.
     */
    private HashMap<String, ArrayList<AdMediatorZoneResponseItem>> applyFloorPrices(ArrayList<AdMediatorZoneResponseItem> items)
    {
        try
        {
            FloorPriceConfig fpConfig = AdMediator.getInstance().getConfig().getFloorPriceConfig();
            if (fpConfig == null) {
                return null;
            }

            HashMap<String, ArrayList<AdMediatorZoneResponseItem>> adNetworkMap = new HashMap<>();
            HashMap<String, Integer> lastPFs = new HashMap<>();
            HashMap<String, String> lastStatus = new HashMap<>();

            // get the last ecpm achieved in the zone
            int lastEcpm = PlacementStore.getInstance().getLastEcpm(zoneId);

            // blend the fp value into the weight of each item with floor pricing
            for (int i = 0; i < items.size(); i++)
            {
                AdMediatorZoneResponseItem item = items.get(i);

                String network = item.network;
                // Items of networks without an enabled floor-price config keep their weight and
                // fpEnabled value, stay out of the groups, and are never flagged here.
                if (AdMediator.getInstance().getConfig().getAdNetworkMeta(network) == null
                        ||  AdMediator.getInstance().getConfig().getAdNetworkMeta(network).fpConfig == null
                        || !AdMediator.getInstance().getConfig().getAdNetworkMeta(network).fpConfig.enabled) {
                    continue;
                }

                // group items by network to identify slot positions within the group
                if (adNetworkMap.get(network) == null && ! item.alwaysWaterfall)
                {
                    adNetworkMap.put(network, new ArrayList<AdMediatorZoneResponseItem>());
                }

                // alwaysWaterfall items are not grouped or blended; only their log is marked
                // completed.
                if ( ! item.alwaysWaterfall)
                {
                    // apply floor price as weight
                    item.weight = (item.weight + item.fpValue) / 2;
                    // Integer average of weight and floor: weight 41 with fpValue 60 gives 50.
                    needsSort = true;

                    adNetworkMap.get(network).add(item);
                }
                else
                {
                    item.waterfallLog.completed = true;
                }
            }

            // re-order each group for slot determination
            for (Map.Entry<String, ArrayList<AdMediatorZoneResponseItem>> group : adNetworkMap.entrySet())
            {
                String key = group.getKey();
                ArrayList<AdMediatorZoneResponseItem> val = group.getValue();

                if (val != null && val.size() > 1)
                {
                    // After sorting, the index of an item is its slot number: 0 has the highest
                    // floor.
                    Collections.sort(val, new EcpmComparator());
                }

                // get last recorded placement status
                final String network = key;
                // Stored status for this network and zone. It holds the placement id that ran last
                // (or an empty string) and how that request ended.
                PlacementStatus lastPlacement = PlacementStore.getInstance().getPlacementStatus(network, zoneId);

                // set slot info for logging
                int findAttempt = 0;
                for (int i = 0; i < val.size(); i++)
                {
                    final AdMediatorZoneResponseItem item = val.get(i);

                    // attemptIndex stores the slot index and responseCode stores the group size;
                    // the later slot math does not read these log fields.
                    item.waterfallLog.attemptIndex = findAttempt;
                    item.waterfallLog.responseCode = val.size();

                    // Matches the stored placement id, or the default slot when nothing was
                    // stored. If several items match, the last one in slot order sets the
                    // position.
                    if ((lastPlacement.placement.equals("") && item.fpDefault)
                            || (lastPlacement.placement.equals(item.placementId)))
                    {
                        lastPFs.put(network, findAttempt);
                        lastStatus.put(network, lastPlacement.status);
                        item.waterfallLog.requested = true;
                        item.waterfallLog.errorCode = lastPlacement.status;
                    }
                    findAttempt++;
                }

                // we have our first request
                if (lastStatus.get(network) == null)
                {
                    // With no match, the search starts at the middle slot: a size of 5 gives slot
                    // 2, and a size of 4 gives slot 2 as well. "first_request" is also saved for
                    // the network.
                    int lastIndex = val.size() / 2;
                    PlacementStore.getInstance().savePlacementStatus(zoneId, network, "first_request", "", 0);

                    // start from the middle slot
                    lastStatus.put(network, "first_request");
                    lastPFs.put(network, lastIndex);

                    AdMediatorZoneResponseItem defItem = val.get(lastIndex);
                    defItem.waterfallLog.requested = true;
                    defItem.waterfallLog.errorCode = "first_request";
                }

                // placementCount from the network's config sets how many slot positions are worked
                // out below, one per loop pass.
                AdMediatorNetworkConfig.FpConfig config = AdMediator.getInstance().getConfig().getAdNetworkMeta(network).fpConfig;
                int startPos = 0;
                int endPos = 0;
                int topWeight = 0;

                // now start assigning values
                for (int i = 0; i < config.placementCount; i++)
                {
                    if (lastPFs.get(network) != null)
                    {
                        int pos = lastPFs.get(network);
                        int posFactor = 0;

                        // The first request spreads slots out from pos. With placementCount 3,
                        // firstRequest.type 0, granularity 1 and pos 2, passes i = 0, 1, 2 give
                        // slots 0, 1, 2.
                        if ("first_request".equals(lastStatus.get(network)))
                        {
                            posFactor = fpConfig.firstRequest.granularity
                                    * (config.placementCount - fpConfig.firstRequest.type - 1 - i);
                            posFactor = pos - posFactor;
                        }
                        else if ("no_fill".equals(lastStatus.get(network)))
                        {
                            // After a no-fill, the window shifts by i minus hours: pos 3 and hours
                            // 1 give 2, 3, 4 for three passes.
                            posFactor = lastPFs.get(network) + i - fpConfig.hours;
                        }
                        else
                        {
                            // p is the offset from pos for this pass: offsets below pos are scaled
                            // by unit and offsets above it by level. With placementCount 3, type
                            // 1, pos 2, unit 2 and level 1, passes give 0, 2 and 3.
                            int p = (config.placementCount - fpConfig.type - 1) - i;
                            posFactor = pos - p;

                            // if the factor is less, negative so 'pull' it off
                            if (posFactor < pos)
                            {
                                posFactor = pos - ((pos - posFactor) * fpConfig.unit);
                            }
                            // otherwise it is a 'push' by multiplying the level
                            else if (posFactor > pos)
                            {
                                posFactor = pos + ((posFactor - pos) * fpConfig.level);
                            }
                        }

                        // if the price factor is negative, push further up
                        if (posFactor < 0)
                        {
                            // A slot below 0 is counted and later made up by enabling items from
                            // the top of the group.
                            startPos++;
                        }

                        // if the slot > the available size, move it down
                        if (posFactor >= val.size())
                        {
                            // A slot past the end is counted and later made up by enabling items
                            // from the bottom of the group.
                            endPos++;
                        }

                        // the item should be between possible positions
                        if (posFactor < val.size() && posFactor >= 0)
                        {
                            // if it was set to true, it means another item was listed
                            // at the same slot number, so move on to the next
                            if ( !val.get(posFactor).fpEnabled)
                            {
                                // An already enabled slot is left alone and not made up, so a
                                // repeated position enables nothing extra.
                                val.get(posFactor).fpEnabled = true;
                                // topWeight only counts items switched on in this call, not items
                                // that already had fpEnabled set.
                                if (val.get(posFactor).weight > topWeight)
                                {
                                    topWeight = val.get(posFactor).weight;
                                }
                            }
                        }
                    }
                }

                // enable items from the top for each slot that fell below zero
                if (startPos > 0)
                {
                    // Enables one not-yet-enabled item, starting from the highest floor, for each
                    // slot that fell below 0.
                    for (int i = 0; i < val.size(); i++)
                    {
                        if ( ! val.get(i).fpEnabled)
                        {
                            val.get(i).fpEnabled = true;
                            if (val.get(i).weight > topWeight)
                            {
                                topWeight = val.get(i).weight;
                            }

                            startPos--;
                            if (startPos <= 0) {
                                break;
                            }
                        }
                    }
                }

                // enable items from the bottom for each slot beyond the size
                if (endPos > 0)
                {
                    // Enables one not-yet-enabled item, starting from the lowest floor, for each
                    // slot that ran past the end.
                    for (int i = val.size() - 1; i >= 0; i--)
                    {
                        if ( ! val.get(i).fpEnabled)
                        {
                            val.get(i).fpEnabled = true;
                            if (val.get(i).weight > topWeight)
                            {
                                topWeight = val.get(i).weight;
                            }

                            endPos--;
                            if (endPos <= 0) {
                                break;
                            }
                        }
                    }
                }

                // if no enabled item beats the last ecpm, enable the cheapest item above it
                if (aboveLastEcpmEnabled && topWeight < lastEcpm)
                {
                    // Picks the item with the smallest blended weight strictly above lastEcpm.
                    // Example: lastEcpm 30 and weights 50, 35, 20 select 35. Nothing is picked if
                    // no weight is above it.
                    int finalIndex = -1;
                    for (int i = 0; i < val.size(); i++)
                    {
                        AdMediatorZoneResponseItem item = val.get(i);
                        if (item.weight > lastEcpm)
                        {
                            if (finalIndex == -1)
                            {
                                finalIndex = i;
                            }
                            else if (item.weight < val.get(finalIndex).weight)
                            {
                                finalIndex = i;
                            }
                        }
                    }

                    if (finalIndex >= 0)
                    {
                        // The failed and attempts log fields are used to record that this slot was
                        // forced on and what the last eCPM was.
                        val.get(finalIndex).fpEnabled = true;
                        // mark for logging purposes
                        val.get(finalIndex).waterfallLog.failed = true;
                        val.get(finalIndex).waterfallLog.attempts = lastEcpm;
                    }
                }

                // anything fpEnabled set to false needs to be flagged as 'true'
                for (int i = 0; i < val.size(); i++)
                {
                    // Items left disabled are flagged, which removes them from the weight total
                    // and from selection in the constructor.
                    if ( ! val.get(i).fpEnabled)
                    {
                        val.get(i).flagged = true;
                    }
                }
            }

            return adNetworkMap;
        }
        catch (Exception e)
        {
            // The error is printed and swallowed; the caller then gets null and treats it as
            // having no floor-price map.
            e.printStackTrace();
        }

        return null;
    }
}
