package com.criteo.events;

import android.content.Context;
import android.util.Patterns;

import com.criteo.events.product.BasketProduct;
import com.criteo.events.product.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends events to Criteo, one POST of a JSON payload per event, on a background thread. The
 * account is the app's package name; country, language and e-mail (sent only as its MD5 hash) go
 * with every event. A failed post is logged and dropped.
 */
public class EventService {
    static final String EVENT_URL = "https://widget.criteo.com/m/event";

    private final Context context;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private String country;
    private String language;
    private String hashedEmail;

    public EventService(Context context) {
        this.context = context.getApplicationContext();
        this.country = Locale.getDefault().getCountry();
        this.language = Locale.getDefault().getLanguage();
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEmail(String email) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            CRTOLog.e("Argument email is not a valid email address");
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase(Locale.ENGLISH).getBytes("UTF-8"));
            hashedEmail = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            CRTOLog.e("Could not hash email: " + e);
        }
    }

    public void send(Event event) {
        final String payload;
        try {
            payload = payload(event).toString();
        } catch (JSONException e) {
            CRTOLog.e("Could not serialize event: " + e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(payload);
            }
        });
    }

    private JSONObject payload(Event event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", System.currentTimeMillis());
        if (event instanceof AppLaunchEvent) {
            json.put("event", "appLaunch");
            json.putOpt("google_referrer", ((AppLaunchEvent) event).getGoogleReferrer());
        } else if (event instanceof DeeplinkEvent) {
            json.put("event", "appDeeplink");
            json.putOpt("deeplink_uri", ((DeeplinkEvent) event).getDeeplinkUrl());
        } else if (event instanceof HomeViewEvent) {
            json.put("event", "viewHome");
        } else if (event instanceof ProductListViewEvent) {
            ProductListViewEvent listView = (ProductListViewEvent) event;
            JSONArray products = new JSONArray();
            for (Product product : listView.getProducts()) {
                products.put(product(product));
            }
            json.put("event", "viewListing");
            json.put("product", products);
            putCurrency(json, listView.getCurrency());
        } else if (event instanceof ProductViewEvent) {
            ProductViewEvent view = (ProductViewEvent) event;
            json.put("event", "viewProduct");
            json.put("product", product(view.getProduct()));
            putCurrency(json, view.getCurrency());
        } else if (event instanceof BasketViewEvent) {
            json.put("event", "viewBasket");
            json.put("product", new JSONArray().put(product(((BasketViewEvent) event).getBasketProduct())));
        } else if (event instanceof TransactionConfirmationEvent) {
            TransactionConfirmationEvent transaction = (TransactionConfirmationEvent) event;
            json.put("event", "trackTransaction");
            json.put("id", transaction.getTransactionId());
            json.put("product", new JSONArray().put(product(transaction.getBasketProduct())));
            putCurrency(json, transaction.getCurrency());
        } else {
            json.put("event", "setData");
        }
        for (Map.Entry<String, Object> extra : event.getExtraData().entrySet()) {
            json.put(extra.getKey(), extra.getValue());
        }

        JSONObject payload = new JSONObject();
        payload.put("account", context.getPackageName());
        payload.putOpt("country", country);
        payload.putOpt("language", language);
        payload.putOpt("email", hashedEmail);
        payload.put("events", new JSONArray().put(json));
        return payload;
    }

    private static JSONObject product(Product product) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", product.getProductId());
        json.put("price", product.getPrice());
        if (product instanceof BasketProduct) {
            json.put("quantity", ((BasketProduct) product).getQuantity());
        }
        return json;
    }

    private static void putCurrency(JSONObject json, Currency currency) throws JSONException {
        if (currency != null) {
            json.put("currency", currency.getCurrencyCode());
        }
    }

    private void post(String payload) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(EVENT_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                CRTOLog.e("Event not accepted, HTTP " + code);
            }
        } catch (Exception e) {
            CRTOLog.e("Network error while posting event: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
