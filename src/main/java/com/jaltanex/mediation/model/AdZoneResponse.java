/*
 * Turns a zone's mediation JSON response into three ordered item lists. Bid entries go straight
 * into bidItems. Each numbered placement group is filtered by activation window, optionally passed
 * through floor-price tier selection, reweighted and then drawn in weighted order into mainItems
 * or fallbackItems. The constructor does all the work in one pass and calls the helpers in a fixed
 * order: applyZoneSettings per item, then cacheItems and applyFloorPrices per group, then
 * pickWeightedItem repeatedly. The helpers pass state through flags on the shared item objects
 * (weight, fpEnabled, bidded, waterfallLog) and through the sortRequired field, and floor-price
 * leftovers are finally prepended to fallbackItems.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdUtils;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.CacheStore;
import com.jaltanex.mediation.MediationCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdZoneResponse {

    public boolean success;
    public String zoneId;

    public String zoneCode;

    public String zoneType;

    public String subType;

    public long fcThreshold;

    public int nffTime;

    /**
     * Both caps default to -1 when the config omits them.
     */
    public int dailyFrequencyCap;
    public int hourlyFrequencyCap;

    public int impressionInterval;

    public int randomizerCount;

    public int randomizerInterval;

    public int requestTimeout;

    public int overallTimeout;

    public long requestInterval;

    public int refreshInterval;

    public boolean floorPriceEnabled;
    public int floorPriceResetThreshold;
    /**
     * When the config omits this flag it is true only for FULLSCREEN zones. When set,
     * applyFloorPrices may enable one extra item whose weight is above the zone's last eCPM.
     */
    public boolean aboveLastEcpmEnabled;

    public boolean rmEnabled;

    /**
     * mainItems gets groups whose key is 10 or lower. fallbackItems gets groups above 10, with
     * floor-price leftovers placed at its front. bidItems keeps the kept bid entries in response
     * order.
     */
    public ArrayList<AdMediatorZoneResponseItem> mainItems;
    public ArrayList<AdMediatorZoneResponseItem> fallbackItems;
    public ArrayList<AdMediatorZoneResponseItem> bidItems;

    /**
     * Set by applyFloorPrices once any weight has been averaged with fpValue, and never cleared,
     * so every later placement group in the same response is also sorted by weight.
     */
    private boolean sortRequired;
    /**
     * Result of AdUtils.checkRequestLimit. It gates both the randomizer weight multipliers and the
     * random first draw in pickWeightedItem.
     */
    private boolean randomizerEnabled;

    public AdZoneResponse() {}

    /**
     * Orders items by ecpm, highest first, because p2 is compared against p1. Used to order the
     * floor-price leftovers added to fallbackItems.
     */
    public class ResponseItemSComparator implements Comparator
    {
        public int compare(Object a, Object b)
        {
            AdMediatorZoneResponseItem p1 = (AdMediatorZoneResponseItem)a;
            AdMediatorZoneResponseItem p2 = (AdMediatorZoneResponseItem)b;
            return Integer.valueOf(p2.ecpm).compareTo(p1.ecpm);
        }
    }

    /**
     * Orders items by weight, highest first, so cumulative weights in pickWeightedItem start from
     * the heaviest item.
     */
    public class ResponseItemPriceComparator implements Comparator
    {
        public int compare(Object a, Object b)
        {
            AdMediatorZoneResponseItem p1 = (AdMediatorZoneResponseItem)a;
            AdMediatorZoneResponseItem p2 = (AdMediatorZoneResponseItem)b;
            return Integer.valueOf(p2.weight).compareTo(p1.weight);
        }
    }

    /**
     * Orders items by fpValue, highest first. Any exception during the comparison is swallowed and
     * the pair is treated as equal.
     */
    public class ResponseItemXComparator implements Comparator
    {
        public int compare(Object a, Object b)
        {
            AdMediatorZoneResponseItem p1 = (AdMediatorZoneResponseItem) a;
            AdMediatorZoneResponseItem p2 = (AdMediatorZoneResponseItem) b;
            int retVal = 0;
            try {
                retVal = Integer.valueOf(p2.fpValue).compareTo(p1.fpValue);
            }catch (Exception e){

            }
            return retVal;
        }
    }

    /**
     * Groups a placement's items by network and, for each network whose meta has an enabled
     * fpConfig, decides which items keep bidding (fpEnabled); the rest are marked bidded so the
     * weighted draw skips them. The centre tier comes from the cached PlacementStatus, or the
     * middle item on a first request, and FloorPriceConfig spreads placementCount targets around
     * it. Returns the per-network lists, or null when there is no floor-price config or any step
     * throws.
     */
    private HashMap<String, ArrayList<AdMediatorZoneResponseItem>> applyFloorPrices(ArrayList<AdMediatorZoneResponseItem> responseItems)
    {
        try {
            //1. Get config

            FloorPriceConfig fpConfig = AdMediator.getInstance().getConfig().getFloorPriceConfig();

            if ( null == fpConfig ) {
                return null;
            }

            //2. Store all responseitems in HashMap, by network
            HashMap<String, ArrayList<AdMediatorZoneResponseItem>> networkItemsMap = new HashMap<String, ArrayList<AdMediatorZoneResponseItem>>();

            //3. For each network apply floor price calculations
            HashMap<String, Integer> networkSelectedTierMap = new HashMap<String, Integer>();
            HashMap<String, String> networkSelectedReasonMap = new HashMap<String, String>();
            // The value MediationCache.getCount returns for this zone serves as the last-eCPM
            // target in the above-last-eCPM step.
            int lastEcpm = MediationCache.getInstance().getCount(zoneId);

            for ( int i=0; i<responseItems.size(); i++ ) {
                AdMediatorZoneResponseItem item = responseItems.get(i);
                String networkKey = item.network;
                // Items of networks without meta, without an fpConfig, or with it disabled are
                // left untouched and keep their original weight.
                if ( null == AdMediator.getInstance().getConfig().getAdNetworkMeta(networkKey)
                        || null == AdMediator.getInstance().getConfig().getAdNetworkMeta(networkKey).fpConfig
                        || !AdMediator.getInstance().getConfig().getAdNetworkMeta(networkKey).fpConfig.enabled ) {
                    continue;
                }

                // The list is created even when every item of the network is alwaysWaterfall, so
                // such a network can sit in the map with an empty list.
                if ( null == networkItemsMap.get(networkKey) ) {
                    networkItemsMap.put(networkKey, new ArrayList<>());
                }

               if ( !item.alwaysWaterfall ) {
                   //do the calculation
                   item.weight = (item.weight + item.fpValue) / 2;
                   sortRequired = true;
                   networkItemsMap.get(networkKey).add(item);
               }
               else {
                   // alwaysWaterfall items stay out of the network list, so nothing here marks
                   // them fpEnabled or bidded and they remain ordinary waterfall entries.
                   item.waterfallLog.alwaysWaterfall = true;
               }
            }

            //4. Sort by fpValue
            Iterator it = networkItemsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String networkKey = (String)pair.getKey();
                ArrayList<AdMediatorZoneResponseItem> networkItems = (ArrayList<AdMediatorZoneResponseItem>)pair.getValue();

                // After this sort index 0 holds the highest fpValue and the end holds the lowest.
                // Every tier index below refers to this order.
                if ( null != networkItems && networkItems.size() > 1 ) {
                    //sort it.
                    Collections.sort(networkItems, new ResponseItemXComparator());
                }

                // The network's cached choice for this zone. Its placementName and status decide
                // which tier the targets are centred on.
                PlacementStatus placementStatus = MediationCache.getInstance().getCachedItem(networkKey, zoneId);

                //get user selected placement
                for ( int i=0; i<networkItems.size(); i++ ) {
                    AdMediatorZoneResponseItem item = networkItems.get(i);
                    AdMediatorWaterfallLog waterfallLog = item.waterfallLog;
                    waterfallLog.position = i;
                    waterfallLog.total = networkItems.size();

                    // An empty cached name selects the item flagged fpDefault; otherwise the item
                    // whose placementId matches is selected. If several items match, the last
                    // one's index wins the tier map, while each match keeps its selected log flag.
                    if (( placementStatus.placementName.equals("") && item.fpDefault ) ||
                            placementStatus.placementName.equals(item.placementId)) {
                        networkSelectedTierMap.put(networkKey, i);

                        //check if this was user selected
                        networkSelectedReasonMap.put(networkKey, placementStatus.status);
                        waterfallLog.selected = true;
                        waterfallLog.selectReason = placementStatus.status;
                    }
                }

                // With no match, first_request is recorded in the cache and the middle index
                // becomes the tier: 5 items give tier 2, and 4 items also give 2. An empty list
                // gets tier 0 and no log flag.
                if ( null == networkSelectedReasonMap.get(networkKey) ) {
                    //Store as "first_request"
                    MediationCache.getInstance().storeItem(this.zoneId, networkKey, "first_request", "", 0);
                    //set selected tier and selection reason

                    networkSelectedReasonMap.put(networkKey, "first_request");
                    networkSelectedTierMap.put(networkKey, networkItems.size()/2);
                    if ( networkItems.size() > 0 ) {
                        AdMediatorWaterfallLog waterfallLog = networkItems.get(networkItems.size()/2).waterfallLog;
                        waterfallLog.selected = true;
                        waterfallLog.selectReason = "first_request";
                    }
                }

                NetworkConfig.FpConfig networkFpConfig = AdMediator.getInstance().getConfig().getAdNetworkMeta(networkKey).fpConfig;
                //Now mark all the responseItems that need to use fpValue instead of weight
                int underflow = 0;
                int overflow = 0;
                int highestWeightBidded = 0;
                // Computes placementCount target indexes around the selected tier. Each in-range
                // target not already enabled becomes fpEnabled.
                for ( int n=0; n<networkFpConfig.placementCount; n++ ) {
                    if ( null == networkSelectedTierMap.get(networkKey) ) {
                        continue;
                    }
                    int index = networkSelectedTierMap.get(networkKey);

                    if ( "first_request".equals(networkSelectedReasonMap.get(networkKey)) ) {
                        // A first request spreads targets by gapMultiplier. With tier 2,
                        // placementCount 3, tierStep 1 and gapMultiplier 3, n = 0, 1, 2 give 2 - 3
                        // = -1, then 2, then 2 + 3 = 5.
                        index = index - ((networkFpConfig.placementCount - fpConfig.firstRequest.tierStep - 1 - n) * fpConfig.firstRequest.gapMultiplier);
                    }
                    else {
                        if ( "no_fill".equals(networkSelectedReasonMap.get(networkKey)) ) {
                            // After a no_fill the window slides by hitWindow: tier 4, hitWindow 1
                            // and placementCount 3 give 3, 4, 5.
                            index = index + n - fpConfig.hitWindow;
                        }
                        else {
                            // Any other status offsets by placementCount - tierCount - 1, so tier
                            // 4, placementCount 3 and tierCount 1 also give 3, 4, 5.
                            index = index - (networkFpConfig.placementCount - fpConfig.tierCount - 1) + n;
                        }

                        //apply lower and upper thresholds
                        if ( index < networkSelectedTierMap.get(networkKey) ) {
                            // Distances below the tier are stretched by lowerFactor and distances
                            // above it by upperFactor. With factors 3 and 2, targets 3 and 5
                            // around tier 4 become 1 and 6.
                            index = networkSelectedTierMap.get(networkKey) - ((networkSelectedTierMap.get(networkKey) - index) * fpConfig.lowerFactor);
                        }
                        else if ( index > networkSelectedTierMap.get(networkKey) ) {
                            index = networkSelectedTierMap.get(networkKey) + ((index - networkSelectedTierMap.get(networkKey)) * fpConfig.upperFactor);
                        }
                    }

                    // Out-of-range targets are only counted here and made up for below. A target
                    // that lands on an already enabled index is not counted.
                    if ( index < 0 ) {
                        underflow++;
                    }
                    if ( index >= networkItems.size() ) {
                        overflow++;
                    }

                    // highestWeightBidded tracks the largest weight among the items enabled by
                    // this method, for the above-last-eCPM check.
                    if ( index < networkItems.size() && index >= 0 && !networkItems.get(index).fpEnabled ) {
                        networkItems.get(index).fpEnabled = true;
                        if ( networkItems.get(index).weight > highestWeightBidded ) {
                            highestWeightBidded = networkItems.get(index).weight;
                        }
                    }
                }

                // Each underflowed target enables the next not-yet-enabled item from the front of
                // the list, where fpValue is highest.
                if ( underflow > 0 ) {
                    //take lefover from the beginning (lowest placement)
                    for ( int n=0; n<networkItems.size(); n++ ) {
                        if ( networkItems.get(n).fpEnabled ) {
                            continue;
                        }
                        networkItems.get(n).fpEnabled = true;
                        if ( networkItems.get(n).weight > highestWeightBidded ) {
                            highestWeightBidded = networkItems.get(n).weight;
                        }
                        underflow--;
                        if ( underflow <= 0 ) {
                            break;
                        }
                    }
                }

                // Each overflowed target enables the next not-yet-enabled item from the end. With
                // 4 items and targets -1, 2 and 5, indexes 0, 2 and 3 end up enabled.
                if ( overflow > 0 ) {
                    //take lefover from the end (highest placement)
                    for ( int n=networkItems.size()-1; n>=0; n-- ) {
                        if ( networkItems.get(n).fpEnabled ) {
                            continue;
                        }
                        networkItems.get(n).fpEnabled = true;
                        if ( networkItems.get(n).weight > highestWeightBidded ) {
                            highestWeightBidded = networkItems.get(n).weight;
                        }
                        overflow--;
                        if ( overflow <= 0 ) {
                            break;
                        }
                    }
                }

                // If every enabled weight is below lastEcpm, the item with the smallest weight
                // still strictly above lastEcpm is also enabled. For example, lastEcpm 30 with
                // weights 50, 35 and 20 picks 35; if no item is above lastEcpm, nothing changes.
                if ( aboveLastEcpmEnabled && highestWeightBidded < lastEcpm ) {
                    //we will go to the lowest placement that is still above
                    int lowestAT = -1;
                    for ( int n=0; n<networkItems.size(); n++ ) {
                        int w = networkItems.get(n).weight;
                        if ( w > lastEcpm &&
                                (lowestAT == -1 || w < networkItems.get(lowestAT).weight) ) {
                            lowestAT = n;
                        }
                    }
                    if ( lowestAT >= 0 ) {
                        networkItems.get(lowestAT).fpEnabled = true;

                        networkItems.get(lowestAT).waterfallLog.aboveLastEcpm = true;
                        networkItems.get(lowestAT).waterfallLog.aboveLastEcpmTarget = lastEcpm;

                    }
                }

                //Mark all others as bidded
                for ( int n=0; n<networkItems.size(); n++ ) {
                    // Items still not fpEnabled become bidded, which removes them from the weight
                    // sum and the draw in the constructor. The network's last item may later be
                    // prepended to fallbackItems.
                    if ( !networkItems.get(n).fpEnabled ) {
                        networkItems.get(n).bidded = true;
                    }
                }
            }

            return networkItemsMap;
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Formats every item of the three lists through logItem, with position numbering restarting at
     * 1 for each list.
     */
    void logAllItems() {

        if ( null != mainItems && mainItems.size() > 0 ) {
            for (int i=0; i<mainItems.size(); i++) {
                AdMediatorZoneResponseItem item = mainItems.get(i);
                logItem(i+1, item);
            }
        }

        if ( null != fallbackItems && fallbackItems.size() > 0 ) {
            for (int i=0; i<fallbackItems.size(); i++) {
                AdMediatorZoneResponseItem item = fallbackItems.get(i);
                logItem(i+1, item);
            }
        }

        if ( null != bidItems && bidItems.size() > 0 ) {
            for (int i=0; i<bidItems.size(); i++) {
                AdMediatorZoneResponseItem item = bidItems.get(i);
                logItem(i+1, item);
            }
        }
    }

    /**
     * Parses the response and builds all the item lists. Any exception is printed and rethrown, so
     * a failure such as a non-numeric placement key aborts construction.
     */
    public AdZoneResponse(JSONObject jsonObject) throws Exception {
        try {
            success = jsonObject.optBoolean("success", false);

            JSONObject zoneObject = jsonObject.optJSONObject("zone");
            if (zoneObject != null) {
                zoneId = zoneObject.optString("id");
                zoneCode = zoneObject.optString("code");

                zoneType = zoneObject.optString("type");
                subType = zoneObject.optString("subType", "");

                JSONObject config = zoneObject.optJSONObject("config");
                if (config != null) {
                    fcThreshold = config.optLong("fcThreshold", 0);
                    nffTime = config.optInt("nffTime", 1);

                    dailyFrequencyCap = config.optInt("fcDaily", -1);
                    hourlyFrequencyCap = config.optInt("fcHourly", -1);

                    impressionInterval = config.optInt("impInt", -1);

                    randomizerCount = config.optInt("rndCnt", 0);
                    randomizerInterval = config.optInt("rndInt", 0);

                    requestTimeout = config.optInt("reqTout", 0);
                    overallTimeout = config.optInt("overallTout", 0);

                    requestInterval = config.optLong("reqInt", 0);

                    // Values below 10 are multiplied by 1000, so 5 becomes 5000, while 10 or more
                    // is kept as given and 0 stays 0.
                    if (requestTimeout < 10) {
                        requestTimeout = requestTimeout * 1000;
                    }

                    if (overallTimeout < 10) {
                        overallTimeout = overallTimeout * 1000;
                    }

                    refreshInterval = config.optInt("refInt", 0);

                    floorPriceEnabled = config.optBoolean("fpEnabled", false);
                    floorPriceResetThreshold = config.optInt("fpDefaultResetThreshold", 0);
                    // zoneType comes from optString, which returns a string rather than null for a
                    // missing key, so the FULLSCREEN default check has a value to compare.
                    aboveLastEcpmEnabled = config.optBoolean("aboveLastECPMEnabled", zoneType.equals("FULLSCREEN"));

                    rmEnabled = config.optBoolean("rmEnabled", false);
                }
            }

            // Called only after the config fields above are set, since this object is passed in.
            randomizerEnabled = AdUtils.checkRequestLimit(this);

            mainItems = new ArrayList<AdMediatorZoneResponseItem>();
            fallbackItems = new ArrayList<AdMediatorZoneResponseItem>();
            bidItems = new ArrayList<AdMediatorZoneResponseItem>();

            //user can optionally override activation percentage
            int uap = -1;

            // uap stays -1 when no CacheStore instance exists, which turns off activation
            // filtering for every item.
            if (null != CacheStore.getInstance()) {
                uap = CacheStore.getInstance().getActivationPercentage();
            }

            //add openrtb items to bidItems
            JSONArray bidsArray = jsonObject.optJSONArray("bids");
            if (bidsArray != null) {
                for (int i = 0; i < bidsArray.length(); i++) {
                    JSONObject bidObject = bidsArray.getJSONObject(i);
                    if (bidObject != null) {
                        AdMediatorZoneResponseItem item = new AdMediatorZoneResponseItem(bidObject);
                        // Bid entries are flagged verified, which makes logItem format them by
                        // bidScore instead of weight.
                        item.verified = true;

                        applyZoneSettings(item);

                        // Items whose status is false are dropped before the activation check.
                        if ( !item.status ) {
                            continue;
                        }

                        // The activation window starts at actPerOrg, spans actPer points and wraps
                        // past 100. With actPerOrg 90 and actPer 20 the item is kept for uap 90
                        // and above or below 10; with 20 and 30, only for uap 20 to 49. An actPer
                        // of 0 or a uap of -1 always keeps the item.
                        if (item.actPer != 0 && uap != -1) {
                            if (item.actPerOrg + item.actPer > 100) {
                                if (item.actPerOrg <= uap || uap < ((item.actPerOrg + item.actPer) - 100)) {
                                    bidItems.add(item);
                                }
                            } else {
                                if (item.actPerOrg <= uap && uap < item.actPerOrg + item.actPer) {
                                    bidItems.add(item);
                                }
                            }
                        } else {
                            bidItems.add(item);
                        }
                    }
                }
            }

            JSONObject placementsObject = jsonObject.optJSONObject("placements");
            if (placementsObject != null) {
                HashMap<String, ArrayList<AdMediatorZoneResponseItem>> floorPriceNetworkItems = null;
                Iterator iterator = placementsObject.keys();
                while (iterator.hasNext()) {
                    String placement = (String) iterator.next();

                    if (placementsObject.get(placement) instanceof JSONArray) {
                        JSONArray placementObjectArray = placementsObject.getJSONArray(placement);
                        ArrayList<AdMediatorZoneResponseItem> tempArray = new ArrayList<AdMediatorZoneResponseItem>();
                        if (placementObjectArray != null) {
                            for (int i = 0; i < placementObjectArray.length(); i++) {
                                AdMediatorZoneResponseItem item = new AdMediatorZoneResponseItem(placementObjectArray.getJSONObject(i));

                                applyZoneSettings(item);

                                if ( !item.status ) {
                                    continue;
                                }

                                // Same activation-window filter as for bids.
                                if (item.actPer != 0 && uap != -1) {
                                    if (item.actPerOrg + item.actPer > 100) {
                                        if (item.actPerOrg <= uap || uap < ((item.actPerOrg + item.actPer) - 100)) {
                                            tempArray.add(item);
                                        }
                                    } else {
                                        if (item.actPerOrg <= uap && uap < item.actPerOrg + item.actPer) {
                                            tempArray.add(item);
                                        }
                                    }
                                } else {
                                    tempArray.add(item);
                                }
                            }
                        }

                        if (tempArray.size() > 0) {
                            //cache Unity items
                            cacheItems(tempArray);

                            if ( floorPriceEnabled ) {
                                // Every group is processed and its items changed, but only the
                                // first non-empty network map is kept for the fallback step at the
                                // end.
                                HashMap<String, ArrayList<AdMediatorZoneResponseItem>> floorPriceNetworkItemsTemp = applyFloorPrices(tempArray);
                                if ( null == floorPriceNetworkItems || floorPriceNetworkItems.size() == 0 ) {
                                    floorPriceNetworkItems = floorPriceNetworkItemsTemp;
                                }
                            }

                            // Sorted only once sortRequired is set. Groups with no averaged weight
                            // therefore keep response order, unless an earlier group already set
                            // the flag.
                            if (sortRequired && tempArray.size() > 1) {
                                Collections.sort(tempArray, new ResponseItemPriceComparator());
                            }

                            // Check user weight test bucket
                            if (AdMediator.getInstance().getConfig().getRandomizerConfig() != null && randomizerEnabled) {
                                // wm is the largest original weight seen so far, so after a
                                // descending sort it is the group's top weight. The first param
                                // whose threshold (p percent of wm) the weight reaches multiplies
                                // it by m. With wm 100 and params (80, x3) then (50, x2), weight
                                // 90 becomes 270 and weight 60 becomes 120.
                                RandomizerConfig rc = AdMediator.getInstance().getConfig().getRandomizerConfig();
                                double wm = 0;

                                // Check user weight test bucket
                                for (int i = 0; i < tempArray.size(); i++) {
                                    // Bidded items are skipped here, in the sum below and in the
                                    // draw.
                                    if ( tempArray.get(i).bidded ) {
                                        continue;
                                    }

                                    int weight = tempArray.get(i).weight;
                                    wm = (double) weight > wm ? (double) weight : wm;

                                    for (int j = 0; j < rc.params.size(); j++) {
                                        int m = rc.params.get(j).multiplier;
                                        int p = rc.params.get(j).percentThreshold;

                                        double threshold = (double) p * wm / 100.0;
                                        if ((double) weight >= threshold) {
                                            tempArray.get(i).weight = weight * m;
                                            break;
                                        }
                                    }
                                }
                            }

                            int weightSum = 0;

                            for (int i = 0; i < tempArray.size(); i++) {
                                if ( tempArray.get(i).bidded ) {
                                    continue;
                                }
                                weightSum += tempArray.get(i).weight;
                            }

                            // The placement key is the group's order number: keys above 10 go to
                            // fallbackItems and the rest to mainItems. A non-numeric key throws
                            // out of the constructor.
                            int order = Integer.parseInt(placement);
                            // Makes one draw per item. pickWeightedItem marks each returned item
                            // bidded so it cannot be drawn twice, and its weight is removed from
                            // the sum; a draw that finds nothing returns null and is skipped.
                            for (int i = 0; i < tempArray.size(); i++) {
                                AdMediatorZoneResponseItem item = pickWeightedItem(tempArray, weightSum, i);
                                if (item != null) {
                                    if (order > 10) {
                                        fallbackItems.add(item);
                                    } else {
                                        mainItems.add(item);
                                    }

                                    weightSum -= item.weight;
                                }
                            }
                        }
                    }
                }

                //add floor price items to the start of fallbackItems
                if ( floorPriceEnabled && null != floorPriceNetworkItems ) {
                    // From each network in the kept map, its last item (lowest fpValue) is
                    // collected if it did not become fpEnabled. These items are ordered by ecpm,
                    // highest first, and placed ahead of all existing fallback items.
                    ArrayList<AdMediatorZoneResponseItem> temp = new ArrayList<AdMediatorZoneResponseItem>();
                    Iterator it = floorPriceNetworkItems.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        ArrayList<AdMediatorZoneResponseItem> networkItems = (ArrayList<AdMediatorZoneResponseItem>)pair.getValue();

                        if ( networkItems.size() > 0 ) {
                            AdMediatorZoneResponseItem item = networkItems.get(networkItems.size()-1);
                            if ( !item.fpEnabled ) {
                                temp.add(item);
                            }
                        }
                    }

                    if (temp.size() > 1) {
                        Collections.sort(temp, new ResponseItemSComparator());
                    }

                    fallbackItems.addAll(0, temp);
                }

                logAllItems();
            }
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Runs only while the AdapterManager holds no items for this zone. UnityAds items are added
     * under the zoneItems lock and keyed by item.zoneId, which applyZoneSettings set to this
     * zone.
     */
    void cacheItems(ArrayList<AdMediatorZoneResponseItem> responseItems)
    {
        try {
            ArrayList<AdMediatorZoneResponseItem> zoneItems = AdapterManager.getInstance().getZoneItems(zoneId);
            if (zoneItems == null)
            {
                //Store unityads items
                for (int i = 0; i < responseItems.size(); i++) {
                    if (AdNetwork.UA.getKey().equals(responseItems.get(i).network))
                    {
                        AdapterManager adapterManager = AdapterManager.getInstance();
                        AdMediatorZoneResponseItem item = responseItems.get(i);
                        // The read, append and put happen under the zoneItems lock, so they form
                        // one step with respect to other code that locks the same map.
                        synchronized (adapterManager.zoneItems) {
                            ArrayList<AdMediatorZoneResponseItem> items = adapterManager.getZoneItems(item.zoneId);
                            if (items == null) {
                                items = new ArrayList<>();
                            }
                            items.add(item);
                            adapterManager.zoneItems.put(item.zoneId, items);
                        }
                    }
                }

                // Sorted once after all items are added. This runs even when no UnityAds item was
                // found.
                AdapterManager.getInstance().sortZoneItems(zoneId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Verified (bid) items show position and bidScore. Other items show position, weight, then
     * ecpm and fpValue, for example 3 32(40/25).
     */
    private void logItem(int posIndex, AdMediatorZoneResponseItem item) {
        if ( item.verified ) {
            String str = String.valueOf(posIndex) + " " + String.valueOf(item.bidScore);
        }
        else {
            String str = String.valueOf(posIndex) + " " + String.valueOf(item.weight) + "(" + String.valueOf(item.ecpm) + "/" + String.valueOf(item.fpValue) + ")";
        }
    }

    /**
     * Runs before any filtering, so item.zoneId is already set when cacheItems keys UnityAds items
     * by it.
     */
    private void applyZoneSettings(AdMediatorZoneResponseItem item)
    {
        try {
            item.zoneId = zoneId;
            item.nffTime = nffTime;
            item.zoneType = zoneType;
            item.zoneFpResetThreshold = floorPriceResetThreshold;
            item.zoneFpEnabled = floorPriceEnabled;
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the next item of a weighted waterfall and marks it bidded. Only the first draw (i =
     * 0) with the randomizer enabled is random: a value in 0..weightSum-1 selects the item whose
     * cumulative weight first exceeds it, so weights 50, 30, 20 and value 65 pick the second item.
     * Every other draw uses -1 and returns the first non-bidded item.
     */
    private AdMediatorZoneResponseItem pickWeightedItem(ArrayList<AdMediatorZoneResponseItem> items, int weightSum, int i) throws Exception {
        try {
            int random = -1;

            if (randomizerEnabled && i <= 0) {
                // Random.nextInt needs a positive bound, so a sum below 1 uses 0 instead. That
                // picks the first non-bidded item whose cumulative weight is positive.
                if (weightSum < 1) {
                    random = 0;
                } else {
                    random = new Random().nextInt(weightSum);
                }
            }

            int x = 0;
            for (int n = 0; n < items.size(); n++) {
                if (items.get(n).bidded) {
                    continue;
                }

                AdMediatorZoneResponseItem item = items.get(n);
                x += item.weight;
                if (random < x) {
                    if (random >= 0) {
                        // randomPick is logged on the drawn item even if an earlier item is
                        // returned in its place below.
                        item.waterfallLog.randomPick = true;
                    }

                    // An earlier non-bidded item of the same network takes the slot when both are
                    // fpEnabled or floor pricing is off. That item is marked bidded and swapped,
                    // while the drawn item stays available for a later draw.
                    if (item.fpEnabled || !floorPriceEnabled) {
                        //Check if the same network appears in any of the previous items, then mark that one as bidded and use it
                        for (int m = 0; m < n; m++) {
                            if (!items.get(m).bidded && items.get(m).network.equals(item.network) && ((item.fpEnabled && items.get(m).fpEnabled) || !floorPriceEnabled)) {
                                //bidded
                                items.get(m).bidded = true;
                                items.get(m).waterfallLog.swapped = true;
                                return items.get(m);
                            }
                        }
                    }

                    items.get(n).bidded = true;

                    return item;
                }
            }
        } catch (Exception e){
            throw e;
        }

        // Reached when no non-bidded item's cumulative weight exceeds the value, including an
        // empty or fully bidded list.
        return null;
    }
}
