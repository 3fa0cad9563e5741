/*
 * Maps between short constant names and network keys, and at class-load time works out which
 * networks and bidders can run by probing whether the classes named in networkSpecs load. Both
 * probe results are frozen in static arrays, so isAvailable and isBidder are plain lookups that do
 * not notice classes becoming loadable later. keyToName and nameToKey translate in opposite
 * directions and pass unknown strings through unchanged.
 */
package com.jaltanex.mediation;

import java.util.ArrayList;
import java.util.StringTokenizer;

public enum AdNetwork {
    AC("ADCOLONY"),
    AM("ADMOB"),
    FB("FACEBOOK"),
    TJ("TAPJOY"),
    UA("UNITYADS"),
    VU("VUNGLE"),
    MO("MOPUB"),
    IS("IRONSOURCE"),
    CR("CRITEO"),
    HW("HUAWEI"),
    AX("ADX"),
    NO("NO_NETWORK");
    
    // Each entry: "<marker class> <network key>[ <bidder class>]".
    private static final String[] networkSpecs = {
            "com.adcolony.sdk.AdColony ADCOLONY com.jaltanex.mediation.networks.AdcolonyBiddingManager", 
            "com.google.android.gms.ads.MobileAds ADMOB", 
            "com.facebook.ads.InterstitialAd FACEBOOK com.jaltanex.mediation.networks.FacebookBiddingManager", 
            "com.tapjoy.Tapjoy TAPJOY", 
            "com.unity3d.ads.UnityAds UNITYADS", 
            "com.vungle.warren.Vungle VUNGLE", 
            "com.mopub.mobileads.MoPubInterstitial MOPUB", 
            "com.ironsource.mediationsdk.IronSource IRONSOURCE", 
            "com.criteo.publisher.Criteo CRITEO com.criteo.publisher.Bid", 
            "com.huawei.hms.ads.AdParam HUAWEI", 
            "com.google.android.gms.ads.MobileAds ADX"
    };
    
    /**
     * Static fields initialise in textual order, and this one reads networkSpecs, so networkSpecs
     * has to stay declared above it.
     */
    private static final String[] availableNetworks = findAvailableNetworks();

    // Networks whose bidder class is present at runtime.
    private static final String[] availableBidders;
    static {
        ArrayList<String> bidders = new ArrayList<String>();
        // The bound 11 equals the number of entries in networkSpecs; changing the spec count
        // without changing it either skips specs or throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 11; i++) {
            String[] parts = networkSpecs[i].split("\\ ");
            // Only specs with a third token can count as bidders, and the network key is what gets
            // stored: a spec "A KEY B" adds KEY when class B loads, while a two-token spec never
            // does.
            if (parts.length > 2 && AdUtils.isClassAvailable(parts[2])) {
                bidders.add(parts[1]);
            }
        }
        availableBidders = bidders.toArray(new String[0]);
    }

    private String key;
    
    private AdNetwork(String key) {
        this.key = key;
    }
    
    /**
     * Returns the constant name whose key equals str; an unknown key comes back as given, and a
     * null str throws NullPointerException.
     */
    public static String keyToName(String str) {
        AdNetwork[] values = values();
        int length = values.length;
        for (int i = 0; i < length; i++) {
            AdNetwork adNetwork = values[i];
            if (str.equals(adNetwork.key)) {
                return adNetwork.name();
            }
        }
        return str;
    }
    
    /**
     * Exact, case-sensitive match against the keys whose marker class was found at class load.
     */
    public static boolean isAvailable(String str) {
        for (String s : availableNetworks) {
            if (str.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as isAvailable, but against keys whose bidder class was found.
     */
    public static boolean isBidder(String str) {
        for (String s : availableBidders) {
            if (str.equals(s)) {
                return true;
            }
        }
        return false;
    }
   
    
    public String getKey() {
        return this.key;
    }
    
    /**
     * Inverse of keyToName: constant name to key, with unknown names returned unchanged.
     */
    public static String nameToKey(String str) {
        AdNetwork[] values = values();
        int length = values.length;
        for (int i = 0; i < length; i++) {
            AdNetwork network = values[i];
            if (str.equals(network.name())) {
                return network.key;
            }
        }
        return str;
    }
    
    /**
     * The first token of each spec is the probed class and the second is the key added when that
     * class loads. The last two specs share a marker class, so both their keys are added together
     * or not at all.
     */
    static String[] findAvailableNetworks() {
        ArrayList<String> arrayList = new ArrayList<>();
        StringTokenizer tokenizer;
        for(String spec : networkSpecs) {
            tokenizer = new StringTokenizer(spec, " ");
            String sdk = tokenizer.nextToken();
            if (AdUtils.isClassAvailable(sdk)) {
                arrayList.add(tokenizer.nextToken());
            }
        }
        return arrayList.toArray(new String[0]);
    }
}
