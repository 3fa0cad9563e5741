/*
 * Resolves, caches and creates per-network ad adapters by reflection. loadLauncher builds each
 * network's launch adapter once, after checks for network availability, child users, GMS or HMS
 * presence, SDK level and init ids, and stores it in launchers. getLauncher and getLaunchStatus
 * read that cached launcher, and createVideoAdapter and createNativeAdapter create an adapter only
 * when the status is 0. Class names come from getAdapterClassName and are cached in
 * adapterClassNames, while zoneItems holds per-zone item lists that sortZoneItems orders by
 * fpValue.
 */
package com.jaltanex.mediation;

import android.content.Context;
import android.os.Build;

import com.jaltanex.mediation.adapter.AdInstance;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.jaltanex.mediation.adapter.NativeAdapter;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.NetworkConfig;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class AdapterManager {
    private static AdapterManager instance;
    private static final Object instanceLock = new Object();

    /**
     * Keyed by network; loadLauncher adds an entry once per network, fallback empty launchers
     * included, so a failed class lookup is not retried and later error flags live on the cached
     * object.
     */
    public ConcurrentHashMap<String, LaunchAdapter> launchers = new ConcurrentHashMap<>();
    /**
     * Keyed by the original network plus "_" plus the adapter type, holding the resolved class
     * name.
     */
    public ConcurrentHashMap<String, String> adapterClassNames = new ConcurrentHashMap<>();

    /**
     * Creates the shared instance lazily; the second null check inside instanceLock keeps two
     * threads that both saw null from each creating one.
     */
    public static AdapterManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AdapterManager();
                }
            }
        }
        return instance;
    }

    /**
     * Get {{nw}}_Launch adapter.
     *
     * @return null if network not available
     */
    public LaunchAdapter getLauncher(AdMediatorZoneResponseItem zoneItem) {
        // A verified item is refused before any launcher is loaded when its network is not a
        // bidder.
        if (zoneItem.verified && !AdNetwork.isBidder(zoneItem.network)) {
            // verified items require a bidding network
            return null;
        }

        LaunchAdapter launcher = loadLauncher(zoneItem.network);
        // Even a bidding network is refused for verified items once its cached launcher has
        // hasBiddingError set.
        if (zoneItem.verified && launcher != null && launcher.hasBiddingError) {
            return null;
        }

        return launcher;
    }

    public final ConcurrentHashMap<String, ArrayList<AdMediatorZoneResponseItem>> zoneItems = new ConcurrentHashMap<>();

    public void sortZoneItems(String zoneId) {
        ArrayList<AdMediatorZoneResponseItem> items = null;
        // The map lock makes the lookup, the insert of an empty list and the sort one step for
        // other code that also locks zoneItems.
        synchronized (zoneItems) {
            items = zoneItems.get(zoneId);
            if (items == null) {
                // An unknown zone gets an empty list, so getZoneItems returns an empty list rather
                // than null for it afterwards.
                zoneItems.put(zoneId, new ArrayList<>());
                return;
            } else {
                // descending by fpValue; unparsable values compare as equal
                Collections.sort(items, (o1, o2) -> {
                    int result = 0;
                    try {
                        // o2 is compared to o1, so fpValues "5" and "12" sort as 12 then 5; a pair
                        // where either value is unparsable, such as "x" and "3", compares as 0.
                        result = Integer.valueOf(o2.fpValue).compareTo(Integer.valueOf(o1.fpValue));
                    } catch (Exception e) {
                    }
                    return result;
                });
            }
        }
    }

    private int gmsAvailability = -1; // cached: -1 unknown, 0 unavailable, 1 available
    private int hmsAvailability = -1; // cached: -1 unknown, 0 unavailable, 1 available


    /**
     * @return 0 if usable, 1 if the launcher is missing or failed, 2 if not launched yet,
     *         9 if the ad type is not supported
     */
    public int getLaunchStatus(AdMediatorZoneResponseItem zoneItem,
                               boolean ignoreServerLaunchSettings,
                               boolean checkClassAvailability) {
        // A missing launcher or one with hasLaunchError gives 1 before any launch is requested.
        LaunchAdapter launcher = loadLauncher(zoneItem.network);
        if (launcher == null || launcher.hasLaunchError) {
            return 1;
        }

        if (launcher.launchRequired && !launcher.isLaunched) {

            if (ignoreServerLaunchSettings == false) {
                // Asks the config to launch the network unless the caller chose to ignore server
                // launch settings.
                AdMediator.getInstance().getConfig().requestLaunch(zoneItem.network);
            }

            // A lightweight launcher, or a call with checkClassAvailability true, goes on to the
            // ad type check instead of returning 2; createNativeAdapter passes true and
            // createVideoAdapter passes false.
            if (launcher.isLaunchLightWeight == false) {
                if (checkClassAvailability == false) {
                    return 2;
                }
            }

        }

        // The supported key joins zoneType and type with "_", so zoneType "A" and type "B" look up
        // "A_B".
        if (launcher.supportedAdTypes.contains(zoneItem.zoneType + "_" + zoneItem.type) == false) {
            return 9;
        }

        return 0;

    }


    /**
     * Example: network "ab" and adType "Video" give com.jaltanex.mediation.networks.AbVideoAdapter.
     * The cache key keeps the original network, so AX is cached under its own key but resolves to
     * the AM class. An empty network throws StringIndexOutOfBoundsException.
     */
    private String getAdapterClassName(String network, String adType) {
        // The key is built before the AX remap, so AX and AM hold separate entries with the same
        // class name.
        String cache = network + "_" + adType;
        String className = "";

        if (adapterClassNames.containsKey(cache)) {
            className = adapterClassNames.get(cache);
        } else {
            if (network.equals(AdNetwork.AX.getKey())) {
                // AX shares the AM adapters
                network = AdNetwork.AM.getKey();
            }

            // Locale.ENGLISH keeps the case mapping independent of the device locale, for example
            // the Turkish dotted i.
            className = "com.jaltanex.mediation.networks." +
                    network.substring(0, 1).toUpperCase(Locale.ENGLISH) +
                    network.substring(1).toLowerCase(Locale.ENGLISH) +
                    adType + "Adapter";
            adapterClassNames.put(cache, className);
        }

        return className;
    }


    /**
     * @return Launch Adapter object or null(Failure)
     */
    synchronized public LaunchAdapter loadLauncher(String network) {
        String clName = "Launch";
        StringBuilder errMsg = new StringBuilder();

        // data cache
        if (launchers.containsKey(network)) {
            // A cached launcher is returned without repeating the checks below, so later changes
            // to child status or service availability do not affect it.
            return launchers.get(network);
        }


        // Refusals before the launcher is created are not cached, so they are checked again on
        // every call.
        if (AdNetwork.isAvailable(network) == false) {
            return null;
        }

        boolean isGMSRequiredAndUnavailable = false;
        boolean isHMSRequiredAndUnavailable = false;

        NetworkConfig c = AdMediator.getInstance().getConfig().getAdNetworkMeta(network);

        // Missing network metadata does not block; only metadata without googleCertified blocks,
        // and only for a child user.
        if (c != null && !c.googleCertified &&
                AdMediator.getInstance().isUserChild()) {
            return null;
        }

        // Only one service family is checked, chosen by the platform; the other flag stays false.
        if (AdMediator.getInstance().getConfig().isGmsPlatform()) {
            isGMSRequiredAndUnavailable = AdMediator.getInstance().getConfig().isAdNetworkGMSRequired(network) &&
                    isGmsAvailable(AdMediator.getInstance().getContext()) == false;
        } else {
            isHMSRequiredAndUnavailable = AdMediator.getInstance().getConfig().isAdNetworkHMSRequired(network) &&
                    isHmsAvailable(AdMediator.getInstance().getContext()) == false;
        }

        if (isGMSRequiredAndUnavailable) {
            return null;

        } else if (isHMSRequiredAndUnavailable) {
            return null;

        } else {
            // load launcher
            String className = getAdapterClassName(network, clName);

            LaunchAdapter launcher;
            try {
                // Any failure here, a missing class or a failed cast included, gives an anonymous
                // LaunchAdapter that is cached like a real one.
                launcher = (LaunchAdapter) Class.forName(className).newInstance();
            } catch (Exception e) {
                // fall back to an empty launcher
                launcher = new LaunchAdapter(false, 0, 0) {
                };
            }
            launchers.put(network, launcher);

            // Error flags are set after caching, so they mutate the stored launcher and
            // getLaunchStatus returns 1 for it from then on.
            if (Build.VERSION.SDK_INT < launcher.minSdkVersion) {
                errMsg.append("Min SDK version is not compatible : " + network).append("\n");
                launcher.hasLaunchError = true;
            }

            if (launcher.launchParameterCount > 0) {
                // check launcher parameter

                boolean launchParametersValid = true;
                String[] initId;

                // Needs at least one init id; a launcher needing two or more parameters also needs
                // the config's init id to have at least two entries.
                initId = AdMediator.getInstance().getInitIds(network);
                if (initId == null || initId.length == 0) {
                    launchParametersValid = false;
                } else if (launcher.launchParameterCount > 1
                        && (AdMediator.getInstance().getConfig().getInitId(network) == null
                        || AdMediator.getInstance().getConfig().getInitId(network).length < 2)) {
                    launchParametersValid = false;
                }

                if (!launchParametersValid) {
                    launcher.hasLaunchError = true;
                }
            }


            if (!errMsg.toString().equals("")) {
            }

            return launcher;
        }
    }

    private boolean isHmsAvailable(Context context) {
        // The first answer is cached in hmsAvailability, failures included, so a later install or
        // update of the services is not seen.
        if (hmsAvailability >= 0) {
            return hmsAvailability == 1;
        }
        boolean isAvailable = false;
        try {
            if (context != null &&
                    AdUtils.isClassAvailable("com.huawei.hms.api.HuaweiApiAvailability") &&

                    HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0
            ) {
                isAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hmsAvailability = isAvailable ? 1 : 0;
        return isAvailable;
    }

    private boolean isGmsAvailable(Context context) {
        // Same caching as the HMS check: the first result, including false after an exception, is
        // kept in gmsAvailability.
        if (gmsAvailability >= 0) {
            return gmsAvailability == 1;
        }
        boolean isAvailable = false;
        try {
            if (context != null &&
                    AdUtils.isClassAvailable("com.google.android.gms.common.GoogleApiAvailability") &&

                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0
            ) {
                isAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        gmsAvailability = isAvailable ? 1 : 0;
        return isAvailable;
    }

    public ArrayList<AdMediatorZoneResponseItem> getZoneItems(String zoneId) {
        // Null for a zone never stored or sorted.
        return zoneItems.get(zoneId);
    }


    /**
     * @param nativeAdapterRequired - return only adapters that implement AdInstance
     * @return "Video" adapter or null(error)
     */
    public VideoAdapterBase createVideoAdapter(AdMediatorZoneResponseItem item, boolean ignoreServerLaunchSettings, boolean nativeAdapterRequired) {
        // With checkClassAvailability false, a required, non-lightweight launcher that has not
        // launched yet returns 2 here and no adapter is made.
        int status = getLaunchStatus(item, ignoreServerLaunchSettings, false);
        if (status != 0) {
            return null;
        }


        String clName = "Video";
        try {

            // The adapter returned is the object that setZoneResponseItem returns; a missing class
            // ends quietly in null, while other errors are printed.
            VideoAdapterBase instance = ((VideoAdapterBase) Class.forName(getAdapterClassName(item.network, clName)).newInstance())
                    .setZoneResponseItem(item);


            if (instance != null) {
                // When native adapters are required, an adapter that does not implement AdInstance
                // is dropped.
                if (nativeAdapterRequired) {
                    if (instance instanceof AdInstance) {
                        return instance;
                    } else {
                        return null;
                    }
                }
                return instance;
            } else {
                return null;
            }


        } catch (ClassNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }


    public NativeAdapter createNativeAdapter(AdMediatorZoneResponseItem item) {
        // Always requests a launch when one is needed, and passes checkClassAvailability true, so
        // a heavy launcher that has not launched yet can still give status 0.
        int status = getLaunchStatus(item, false, true);
        if (status != 0) {
            String.valueOf(status);
            return null;
        }


        String clName = "Native";
        try {

            NativeAdapter instance = ((NativeAdapter) Class.forName(getAdapterClassName(item.network, clName)).newInstance())
                    .setZoneResponseItem(item);


            if (instance != null) {
                return instance;
            } else {
                return null;
            }


        } catch (ClassNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }


}
