/*
 * Builds a lookup from teller type to remotely configured details, then answers questions about
 * one teller and reading combination: which config applies, its status, how it is paid for, its
 * displayed prices and its duration in hours. Instances come only from the two static factories,
 * which return null on unusable input. fetchConfig is the base lookup used by
 * determineTellerStatus. determinePaymentType decides the payment branch that both price methods
 * switch on. The formatted store prices passed in are shared by the payment decision and the IAP
 * price lookups.
 */
package com.pelsalia.kaavefali.tellers;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.api.APIAppTellerDetails;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TellerManager {
    /**
     * Holds only tellers with at least one config when filled from the API; a map passed to
     * createManager is stored as given.
     */
    private Map<AppTeller, AppTellerRemoteDetails> tellers;
    /**
     * Store price strings keyed by IAP code, never null after construction because the factories
     * substitute an empty map.
     */
    private Map<String, String> iapFormattedPrices;

    /**
     * Returns null when the entertainment type or the API map is missing or empty. Unlike
     * createManager, it still returns a manager when every entry is filtered out and the map stays
     * empty.
     */
    public static TellerManager createManagerFromAPI(EntertainmentType entertainment,
                                                     Map<String, APIAppTellerDetails> apiDetails,
                                                     Map<String, String> iapFormattedPrices) {

        if(entertainment == null) {
            return null;
        }

        if(apiDetails == null || apiDetails.isEmpty()) {
            return null;
        }

        if(iapFormattedPrices == null) {
            iapFormattedPrices = new HashMap<>();
        }

        Map<AppTeller, AppTellerRemoteDetails> tellers = new HashMap<>();
        // Skips keys with no matching teller type, null details, and details without configs, so
        // later lookups never meet an empty config list.
        for (String key : apiDetails.keySet()) {
            AppTeller appTeller = AppTeller.determineType(key);
            if (appTeller == null) {
                continue;
            }

            APIAppTellerDetails apiDetail = apiDetails.get(key);
            if (apiDetail == null) {
                continue;
            }

            AppTellerRemoteDetails details = new AppTellerRemoteDetails(apiDetail);
            if (details.getConfigs() == null || details.getConfigs().isEmpty()) {
                continue;
            }

            tellers.put(appTeller, details);
        }

        return new TellerManager(entertainment, tellers, iapFormattedPrices);
    }

    public static TellerManager createManager(EntertainmentType entertainment,
                                              Map<AppTeller, AppTellerRemoteDetails> tellers,
                                              Map<String, String> iapFormattedPrices) {

        if(entertainment == null) {
            return null;
        }

        if(tellers == null || tellers.isEmpty()) {
            return null;
        }

        if(iapFormattedPrices == null) {
            iapFormattedPrices = new HashMap<>();
        }

        return new TellerManager(entertainment, tellers, iapFormattedPrices);
    }

    /**
     * The entertainment argument is accepted but not stored.
     */
    private TellerManager(EntertainmentType entertainment,
                          Map<AppTeller, AppTellerRemoteDetails> tellers,
                          Map<String, String> iapFormattedPrices) {
        this.tellers = tellers;
        this.iapFormattedPrices = iapFormattedPrices;
    }

    public Map<AppTeller, AppTellerRemoteDetails> getTellers() {
        return tellers;
    }

    /**
     * Returns null for a teller type that has no entry.
     */
    public AppTellerRemoteDetails fetchDetails(AppTeller appTeller) {
        if(tellers != null) {
            return tellers.get(appTeller);
        }

        return null;
    }

    /**
     * Returns null if any input is null. Otherwise it returns the first config, in list order,
     * whose mode and extra both equal the requested ones by reference.
     */
    public AppTellerRemoteConfig fetchConfig(AppTeller appTeller,
                                             KaaveFaliApplication.ReadingMode readingMode,
                                             KaaveFaliApplication.ReadingExtra readingExtra) {
        AppTellerRemoteDetails details = fetchDetails(appTeller);
        if(details == null) {
            return null;
        }

        if(details.getConfigs() == null) {
            return null;
        }

        if(readingMode == null || readingExtra == null) {
            return null;
        }

        for (AppTellerRemoteConfig config : details.getConfigs()) {
            if(readingMode == config.getMode() && readingExtra == config.getExtra()) {
                return config;
            }
        }

        return null;
    }

    /**
     * Null means no config matched, not a particular status.
     */
    public KaaveFaliApplication.TellerStatus determineTellerStatus(AppTeller appTeller,
                                                                    KaaveFaliApplication.ReadingMode readingMode,
                                                                    KaaveFaliApplication.ReadingExtra readingExtra) {
        AppTellerRemoteConfig config = fetchConfig(appTeller, readingMode, readingExtra);
        if(config == null) {
            return null;
        }

        return config.getStatus();
    }

    /**
     * Checks in a fixed order. A null cost gives null and a cost of zero or less gives FREEBIES. A
     * card id gives CARD. A coin with zero discount gives COIN, as does a positive discount unless
     * IAP is strict. Strict IAP gives IAP. Flexible IAP gives IAP only when a store price exists
     * for its code. Everything else gives CREDITS.
     */
    public KaaveFaliApplication.PaymentType determinePaymentType(AppTellerRemoteConfig config) {
        if(config == null) {
            return null;
        }

        if(config.getCost() == null) {
            return null;
        }

        if(config.getCost() > 0) {
            if(!TextUtils.isBlank(config.getCardId())) {
                return KaaveFaliApplication.PaymentType.CARD;
            }

            // A negative coin discount matches neither branch, so it falls through to the IAP and
            // credit checks.
            if(!TextUtils.isBlank(config.getCoinId()) && config.getCoinDiscount() != null) {
                if (config.getCoinDiscount() == 0) {
                    return KaaveFaliApplication.PaymentType.COIN;
                }
                else if (config.getCoinDiscount() > 0) {
                    if(KaaveFaliApplication.IapOnlyType.STRICT != config.getIapOnly()) {
                        return KaaveFaliApplication.PaymentType.COIN;
                    }
                }
            }

            if(KaaveFaliApplication.IapOnlyType.STRICT == config.getIapOnly()) {
                return KaaveFaliApplication.PaymentType.IAP;
            }

            if(KaaveFaliApplication.IapOnlyType.FLEX == config.getIapOnly()) {
                if(iapFormattedPrices != null &&
                        !TextUtils.isBlank(config.getIapCode()) &&
                        iapFormattedPrices.containsKey(config.getIapCode())) {

                    return KaaveFaliApplication.PaymentType.IAP;
                }
            }

            return KaaveFaliApplication.PaymentType.CREDITS;
        }

        return KaaveFaliApplication.PaymentType.FREEBIES;
    }

    /**
     * Returns null when no payment type can be decided. For IAP the result is the store's
     * formatted string, or null if no price is mapped for the code.
     */
    public String determineTellerBasePrice(AppTellerRemoteConfig config) {
        KaaveFaliApplication.PaymentType paymentType = determinePaymentType(config);
        if(paymentType == null) {
            return null;
        }

        String value = "";
        switch (paymentType) {
            case IAP: {
                if(!TextUtils.isBlank(config.getIapCode()) && iapFormattedPrices != null) {
                    value = iapFormattedPrices.get(config.getIapCode());
                }
            }
            break;
            case COIN:
            case CARD:
            case CREDITS: {
                value = config.getCost()+"";
            }
            break;
            case FREEBIES: {
                value = "1";
            }
            break;
        }

        return value;
    }

    /**
     * CARD always shows "0". IAP, CREDITS and FREEBIES match the base price.
     */
    public String determineTellerDiscountedPrice(AppTellerRemoteConfig config) {
        KaaveFaliApplication.PaymentType paymentType = determinePaymentType(config);
        if(paymentType == null) {
            return null;
        }

        String value = "";
        switch (paymentType) {
            case IAP: {
                if(!TextUtils.isBlank(config.getIapCode()) && iapFormattedPrices != null) {
                    value = iapFormattedPrices.get(config.getIapCode());
                }
            }
            break;
            case CARD: {
                value = "0";
            }
            break;
            // COIN is reached only with a non-null coin discount, so the unboxing below is safe.
            // For example, cost 10, discount 2 and coin discount 3 give 5. Cost 3, discount 2 and
            // coin discount 5 give -4, which is clamped to 0.
            case COIN: {
                Integer price = config.getCost();
                if(config.getDiscount() != null && config.getDiscount() > 0) {
                    price -= config.getDiscount();
                }

                if(config.getCoinDiscount() > 0) {
                    price -= config.getCoinDiscount();
                    if(price < 0) {
                        price = 0;
                    }
                } else {
                    // Without a coin discount the reading is fully paid with the coin
                    price = 0;
                }

                value = price+"";
            }
            break;
            case CREDITS: {
                value = config.getCost()+"";
            }
            break;
            case FREEBIES: {
                value = "1";
            }
            break;
        }

        return value;
    }

    /**
     * Converts minutes to hours. For example, 120 gives "2", while 90 gives "1.5" through the
     * double's string form.
     */
    public String determineReadingDurationInHours(AppTellerRemoteConfig config) {
        double totalHours = config.getDuration().doubleValue() / 60.0;
        long integralPart = (long) totalHours;

        if (totalHours == integralPart) {
            // Whole hours are printed with US formatting so no locale-specific digits or grouping
            // appear.
            return String.format(Locale.US, "%d", integralPart);
        } else {
            return String.format("%s", totalHours);
        }
    }
}
