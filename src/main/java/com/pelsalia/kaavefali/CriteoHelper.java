/*
 * Sends analytics events to a Criteo EventService held by a lazily created singleton: app
 * launches, deep links, views of product lists and single products, purchases, and user data.
 * getInstance creates the instance and calls init on first use; later calls drop the service if
 * the app has since turned Criteo off. init creates the service and sets country, language and
 * email, unless the code runs in the Torrerio process or Criteo is disabled. Every track method
 * checks the app's enabled flag, calls init when the service is null, and sends only if a service
 * exists after that. Prices come from the app's subscription and credit pack details, or from
 * store SkuDetails given in micros.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.criteo.events.AppLaunchEvent;
import com.criteo.events.BasketViewEvent;
import com.criteo.events.DataEvent;
import com.criteo.events.DeeplinkEvent;
import com.criteo.events.EventService;
import com.criteo.events.HomeViewEvent;
import com.criteo.events.ProductListViewEvent;
import com.criteo.events.ProductViewEvent;
import com.criteo.events.TransactionConfirmationEvent;
import com.criteo.events.product.BasketProduct;
import com.criteo.events.product.Product;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APISubscriptionDetails;

import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.torrerio.sdk.Torrerio;

public class CriteoHelper {

    /**
     * Null before init, while Criteo is disabled, after getInstance drops it, and in the Torrerio
     * process; every track method treats null as "send nothing".
     */
    private EventService criteoEventService;
    private static CriteoHelper instance;
    private static String TAG = CriteoHelper.class.getSimpleName();


    /**
     * The first call creates the instance and initialises it. Later calls only remove the service
     * when Criteo has been turned off; they never recreate it, because the next track call does
     * that through init once Criteo is enabled again.
     */
    public static CriteoHelper getInstance() {
        if (instance == null) {
            instance = new CriteoHelper();
            instance.init();
        } else {
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            if(!app.getCriteoEnabled() && instance.criteoEventService != null) {
                Log.d(TAG, "Criteo is disabled, removing the service");
                instance.criteoEventService = null;
            }
        }
        return instance;
    }

    private EventService getCriteoService() {
        return criteoEventService;
    }

    /**
     * Writes through the static instance rather than this, so instance must already be assigned;
     * getInstance assigns it before calling init. When the service already exists it is reused,
     * and country, language and email are applied again.
     */
    public void init() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // In the Torrerio process no service is created, so every track method finds it still null
        // and sends nothing.
        if (Torrerio.isInTorrerioProcess(app)) {
            Log.d(TAG, "We are in Torrerio process, skipping init");
        } else {
            if(app.getCriteoEnabled()) {
                Log.d(TAG, "Criteo is enabled, initiating");
                if (instance.criteoEventService == null) {
                    instance.criteoEventService = new EventService(app);
                }
                // Country falls back from the SIM country ISO to the app's stored country code,
                // then to the default locale's country. For example, an empty SIM ISO and an app
                // code of "tr" give "TR" after upper-casing.
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                String countryCode = tm.getSimCountryIso();
                if(countryCode == null || countryCode.isEmpty()) {
                    countryCode = app.getCountryCode();
                }

                if (countryCode == null || countryCode.isEmpty()) {
                    countryCode = Locale.getDefault().getCountry();
                }
                // If all three sources are null or empty, no country is set on the service.
                if (countryCode != null && !countryCode.isEmpty()) {
                    instance.getCriteoService().setCountry(countryCode.toUpperCase(Locale.ENGLISH));
                }
                instance.getCriteoService().setLanguage(app.getActiveLanguage().toLowerCase());
                // The profile email is preferred; the contact email is used only when it is null;
                // if both are null, no email is set.
                if (app.getUserProfile().getEmail() != null) {
                    instance.getCriteoService().setEmail(app.getUserProfile().getEmail());
                } else if (app.getUserProfile().getContactEmail() != null) {
                    instance.getCriteoService().setEmail(app.getUserProfile().getContactEmail());
                }
            } else {
                Log.d(TAG, "Criteo is disabled, skipping init");
            }
        }
    }


    /**
     * The referrer is attached only when it is non-null and non-empty; otherwise the launch event
     * is sent without one.
     */
    public void trackAppLaunch(String referer) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            // Calling init here brings the service back after getInstance dropped it and Criteo
            // was re-enabled. The second null check covers the Torrerio process, where init leaves
            // the service null.
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                AppLaunchEvent event = new AppLaunchEvent();
                if (referer != null && !referer.isEmpty()) {
                    event.setGoogleReferrer(referer);
                }
                getCriteoService().send(event);
                Log.d(TAG, "trackAppLaunch");
            }
        }
    }

    /**
     * The deep link string goes into the event unchanged, and this method checks nothing about its
     * value.
     */
    public void trackDeepLink(String deeplink) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                DeeplinkEvent event = new DeeplinkEvent(deeplink);
                getCriteoService().send(event);
            }
        }
    }

    public void trackHomeView() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                HomeViewEvent event = new HomeViewEvent();
                getCriteoService().send(event);
                Log.d(TAG, "trackHomeView");
            }
        }
    }

    /**
     * Picks the discounted or the regular subscription list and sends it as one product-list view.
     * Any exception, such as a null list or a currency code that Currency.getInstance rejects with
     * IllegalArgumentException, is logged and reported to Crashlytics instead of reaching the
     * caller.
     */
    public void trackSubscriptionsListing(boolean discounted) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                try {
                    List<APISubscriptionDetails> subscriptions;
                    if (discounted) {
                        subscriptions = app.getDiscountedSubscriptions();
                    } else {
                        subscriptions = app.getSubscriptions();
                    }
                    Set<Product> products = new HashSet<>();
                    String currencyCode = null;
                    for (APISubscriptionDetails subscription : subscriptions) {
                        // A null price is sent as 0. Products go into a HashSet, so their order is
                        // not kept.
                        products.add(new Product(subscription.getProductId(), subscription.getPrice() == null ? 0 : subscription.getPrice()));
                        // The currency of the last subscription overwrites the earlier ones, so
                        // one currency is set for the whole list, on the assumption that all items
                        // share it.
                        currencyCode = subscription.getCurrencyCode();
                    }
                    ProductListViewEvent event = new ProductListViewEvent(products);
                    // An empty list leaves currencyCode null, so an empty product-list event is
                    // sent without a currency.
                    if (currencyCode != null && !currencyCode.isEmpty()) {
                        event.setCurrency(Currency.getInstance(currencyCode));
                    }
                    getCriteoService().send(event);
                    Log.d(TAG, "trackSubscriptionsListing");
                } catch (Exception ex) {
                    Log.e(TAG, "Could not track subscriptions listing", ex);
                    Crashlytics.logException(ex);
                }
            }
        }
    }

    /**
     * Reports a single subscription view, with a null price sent as 0. There is no try block here,
     * so an unknown currency code makes Currency.getInstance throw out to the caller.
     */
    public void trackSubscriptionView(APISubscriptionDetails subscription) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                ProductViewEvent event = new ProductViewEvent(subscription.getProductId(), subscription.getPrice() == null ? 0 : subscription.getPrice());
                if (subscription.getCurrencyCode() != null && !subscription.getCurrencyCode().isEmpty()) {
                    event.setCurrency(Currency.getInstance(subscription.getCurrencyCode()));
                }
                getCriteoService().send(event);
                Log.d(TAG, "trackSubscriptionView");
            }
        }
    }

    public void trackSuccessfulSubscriptionPurchase(APISubscriptionDetails subscription) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            // The purchase is sent only when the subscription has a price, so a purchase with an
            // unknown price is never reported.
            if (getCriteoService() != null && subscription.getPrice() != null) {
                BasketProduct basketProduct = new BasketProduct(new Product(subscription.getProductId(), subscription.getPrice() == null ? 0 : subscription.getPrice()), 1);
                // The transaction id is "sub" followed by the current epoch milliseconds, which
                // sets it apart from the "cred" and "read" ids used for the other purchases.
                TransactionConfirmationEvent event = new TransactionConfirmationEvent("sub" + System.currentTimeMillis(), basketProduct);
                if (subscription.getCurrencyCode() != null && !subscription.getCurrencyCode().isEmpty()) {
                    event.setCurrency(Currency.getInstance(subscription.getCurrencyCode()));
                }
                getCriteoService().send(event);
                Log.d(TAG, "trackSuccessfulSubscriptionPurchase");
            }
        }
    }

    /**
     * Works like the subscription listing, but over the discounted or regular credit packs. It
     * also takes the currency from the last item, and exceptions are caught and sent to
     * Crashlytics.
     */
    public void trackCreditPacksListing(boolean discounted) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                try {
                    List<APICreditPackDetails> creditPacks;
                    if (discounted) {
                        creditPacks = app.getDiscountedCreditPacks();
                    } else {
                        creditPacks = app.getCreditPacks();
                    }
                    Set<Product> products = new HashSet<>();
                    String currencyCode = null;
                    for (APICreditPackDetails creditPack : creditPacks) {
                        products.add(new Product(creditPack.getProductId(), creditPack.getPrice() == null ? 0 : creditPack.getPrice()));
                        currencyCode = creditPack.getCurrencyCode();
                    }
                    ProductListViewEvent event = new ProductListViewEvent(products);
                    if (currencyCode != null && !currencyCode.isEmpty()) {
                        event.setCurrency(Currency.getInstance(currencyCode));
                    }
                    getCriteoService().send(event);
                    Log.d(TAG, "trackCreditPacksListing");
                } catch (Exception ex) {
                    Log.e(TAG, "Could not track credit packs listing", ex);
                    Crashlytics.logException(ex);
                }
            }
        }
    }

    /**
     * Reports a single credit pack view. A null price is sent as 0, and an unknown currency code
     * throws to the caller.
     */
    public void trackCreditPackView(APICreditPackDetails creditPack) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                ProductViewEvent event = new ProductViewEvent(creditPack.getProductId(), creditPack.getPrice() == null ? 0 : creditPack.getPrice());
                if (creditPack.getCurrencyCode() != null && !creditPack.getCurrencyCode().isEmpty()) {
                    event.setCurrency(Currency.getInstance(creditPack.getCurrencyCode()));
                }
                getCriteoService().send(event);
                Log.d(TAG, "trackCreditPackView");
            }
        }
    }

    /**
     * Unlike the subscription purchase, this sends even when the price is null, reporting it as 0.
     * The transaction id is "cred" plus the current epoch milliseconds.
     */
    public void trackSuccessfulCreditPackPurchase(APICreditPackDetails creditPack) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                BasketProduct basketProduct = new BasketProduct(new Product(creditPack.getProductId(), creditPack.getPrice() == null ? 0 : creditPack.getPrice()), 1);
                TransactionConfirmationEvent event = new TransactionConfirmationEvent("cred" + System.currentTimeMillis(), basketProduct);
                if (creditPack.getCurrencyCode() != null && !creditPack.getCurrencyCode().isEmpty()) {
                    event.setCurrency(Currency.getInstance(creditPack.getCurrencyCode()));
                }
                getCriteoService().send(event);
                Log.d(TAG, "trackSuccessfulCreditPackPurchase");
            }
        }
    }

    /**
     * For each requested id, scans the store products for a matching SKU, so the work grows with
     * ids times store products. Ids with no matching SKU are left out of the event, and exceptions
     * are logged and sent to Crashlytics.
     */
    public void trackReadingsListing(List<String> productIds) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                try {
                    Set<Product> products = new HashSet<>();
                    String currencyCode = null;
                    for (String productId : productIds) {
                        for (SkuDetails productDetails : app.getStoreProducts()) {
                            if (productId.equals(productDetails.getSku())) {
                                // Store prices are in micros. For example, 4990000 micros divided
                                // by 1000000.0 gives 4.99.
                                Double price = productDetails.getPriceAmountMicros() / 1000000.0;
                                products.add(new Product(productDetails.getSku(), price));
                                currencyCode = productDetails.getPriceCurrencyCode();
                            }
                        }
                    }
                    ProductListViewEvent event = new ProductListViewEvent(products);
                    if (currencyCode != null && !currencyCode.isEmpty()) {
                        event.setCurrency(Currency.getInstance(currencyCode));
                    }
                    getCriteoService().send(event);
                    Log.d(TAG, "trackReadingsListing");
                } catch (Exception ex) {
                    Log.e(TAG, "Could not track readings listing", ex);
                    Crashlytics.logException(ex);
                }
            }
        }
    }

    /**
     * If several store products share the SKU, the last match supplies the price and currency.
     * With no match, the view is still sent, with price 0.0 and no currency.
     */
    public void trackReadingsView(String productId) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                Double price = null;
                String currencyCode = null;
                for (SkuDetails productDetails : app.getStoreProducts()) {
                    if (productId.equals(productDetails.getSku())) {
                        price = productDetails.getPriceAmountMicros() / 1000000.0;
                        currencyCode = productDetails.getPriceCurrencyCode();
                    }
                }
                if (price == null) {
                    price = 0.0;
                }
                ProductViewEvent event = new ProductViewEvent(productId, price);
                if (currencyCode != null && !currencyCode.isEmpty()) {
                    event.setCurrency(Currency.getInstance(currencyCode));
                }
                getCriteoService().send(event);
                Log.d(TAG, "trackReadingsView");
            }
        }
    }

    /**
     * Looks up the price the same way as trackReadingsView and falls back to 0.0 with no currency.
     * The transaction id is "read" plus the current epoch milliseconds.
     */
    public void trackSuccessfulReadingPurchase(String productId) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                Double price = null;
                String currencyCode = null;
                for (SkuDetails productDetails : app.getStoreProducts()) {
                    if (productId.equals(productDetails.getSku())) {
                        price = productDetails.getPriceAmountMicros() / 1000000.0;
                        currencyCode = productDetails.getPriceCurrencyCode();
                    }
                }
                if (price == null) {
                    price = 0.0;
                }
                BasketProduct basketProduct = new BasketProduct(new Product(productId, price), 1);
                TransactionConfirmationEvent event = new TransactionConfirmationEvent("read" + System.currentTimeMillis(), basketProduct);
                if (currencyCode != null && !currencyCode.isEmpty()) {
                    event.setCurrency(Currency.getInstance(currencyCode));
                }
                getCriteoService().send(event);
                Log.d(TAG, "trackSuccessfulReadingPurchase");
            }
        }
    }


    /**
     * Each teller string becomes a product with price 1. A LinkedList is used, so order and
     * duplicates are kept, and no currency is set.
     */
    public void trackTellersListing(List<String> tellers) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                List<Product> products = new LinkedList<>();
                for (String teller : tellers) {
                    products.add(new Product(teller, 1));
                }
                ProductListViewEvent event = new ProductListViewEvent(products);
                getCriteoService().send(event);
                Log.d(TAG, "trackTellersListing");
            }
        }
    }


    /**
     * A denied teller is reported as a basket view holding one BasketProduct built from the teller
     * string, with both numeric arguments set to 1.
     */
    public void trackDeniedTeller(String teller) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                BasketProduct product = new BasketProduct(teller, 1, 1);
                BasketViewEvent event = new BasketViewEvent(product);
                getCriteoService().send(event);
                Log.d(TAG, "trackDeniedTeller");
            }
        }
    }

    /**
     * Sends the credit count, the freebie count and the subscription type. The type's enum name is
     * lower-cased with the English locale, so the value does not change with the device locale.
     */
    public void trackUserStatus() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                DataEvent event = new DataEvent();
                event.addExtraData("n_credits", app.getUserProfile().getCredits());
                event.addExtraData("n_cups", app.getUserProfile().getFreebies());
                event.addExtraData("ui_status", app.getUserProfile().getSubscriptionType().name().toLowerCase(Locale.ENGLISH));
                getCriteoService().send(event);
            }
        }
    }

    /**
     * Sends one data event with the fixed pair ui_data = registered.
     */
    public void trackRegistration() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                DataEvent event = new DataEvent();
                event.addExtraData("ui_data", "registered");
                getCriteoService().send(event);
            }
        }
    }

    /**
     * Marks the start of a submission with ui_ftell = ftstart. trackSubmissionEnd uses the same
     * key with the value ftend, so the two form a pair.
     */
    public void trackSubmissionStart() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                DataEvent event = new DataEvent();
                event.addExtraData("ui_ftell", "ftstart");
                getCriteoService().send(event);
            }
        }

    }

    public void trackSubmissionEnd() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(app.getCriteoEnabled()) {
            if (getCriteoService() == null) {
                init();
            }
            if (getCriteoService() != null) {
                DataEvent event = new DataEvent();
                event.addExtraData("ui_ftell", "ftend");
                getCriteoService().send(event);
            }
        }
    }

}
