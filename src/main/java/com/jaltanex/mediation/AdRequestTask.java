/*
 * Runs the mediation SDK's HTTP calls off the main thread as an AsyncTask whose result type T is
 * chosen by the caller to match the ServiceType. The constructor fixes the URL and timeout from
 * the type, start() launches the task, and doInBackground dispatches on the type to a GET or POST
 * routine. onPostExecute hands a non-null result to the Callback on the main thread, while
 * failures reach Callback.onError from the worker thread. Config and zone responses are cached in
 * a static in-memory map backed by CacheStore, with lifetimes taken from the Cache-Control header.
 * Zone lookups can serve a cached response and refresh it in the background.
 */
package com.jaltanex.mediation;

import android.content.Context;
import android.os.AsyncTask;

import com.jaltanex.mediation.listener.Callback;
import com.jaltanex.mediation.model.AdMediatorBiddingException;
import com.jaltanex.mediation.model.AdMediatorServerException;
import com.jaltanex.mediation.model.AdZoneResponse;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * T must match what the chosen branch returns: AdZoneResponse for ZONE_SERVICE and JSONObject for
 * every other type. The casts in doInBackground are unchecked, so a mismatch surfaces as a
 * ClassCastException where the callback uses the result, not inside this class.
 */
public class AdRequestTask<T> extends AsyncTask<String, Integer, T> {

    /**
     * Each value selects the URL in getURL, the timeout in timeoutFor and the branch in
     * doInBackground. Declaration order matters, because getCacheEntry tests ordinal 1, which is
     * ZONE_SERVICE here.
     */
    public enum ServiceType {
        CONFIG_SERVICE,
        ZONE_SERVICE,
        IMPRESSION_SERVICE,
        REWARD_SHOWN,
        REWARD_COMPLETED,
        COUNTRY_SERVICE,
        BIDDING_REQUEST,
        BIDDING_WIN_LOSS_REQUEST
    }

    /**
     * Process-wide cache shared by every task. It is keyed by "LAUNCH" for config and by "ZONE*"
     * plus the zone id for zones, and getCacheEntry fills it lazily from CacheStore.
     */
    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * Makes getCacheEntry's containsKey, get and CacheStore load happen as one step relative to
     * cacheResult's puts. ConcurrentHashMap alone only makes single calls atomic.
     */
    private static final Object lock = new Object();

    /**
     * Holds the zone id for ZONE_SERVICE. For the two bidding types getURL returns this value
     * unchanged, so the caller passes the complete request URL here.
     */
    private String zone;
    private String baseUrl;
    private Callback<T> listener;
    private ServiceType type;
    /**
     * Milliseconds, applied to both the connect and the read timeout of every connection this task
     * opens.
     */
    private int timeout;

    /**
     * The URL is resolved here, so AdMediator's zone id, version and country are read when the
     * task is created, not when it runs.
     */
    public AdRequestTask(ServiceType type, String zone, Callback<T> listener) {
        this.type = type;
        this.timeout = timeoutFor(type);
        this.baseUrl = getURL(type, zone);
        this.listener = listener;
        this.zone = zone;
    }

    /**
     * Prefixes MEDIATION_URL plus "v2" onto a per-type path. For example, ZONE_SERVICE yields
     * api/zone/<zone>/<version>/<country>. CONFIG_SERVICE's path is later extended by params[0] in
     * doInBackground.
     */
    private String getURL(ServiceType type, String zone) {
        String api = BuildConfig.MEDIATION_URL + "v2";
        switch (type) {
            case CONFIG_SERVICE:
                return String.format("%s/config/%s/%s", api, AdMediator.getInstance().getZoneId(), AdMediator.getInstance().getVersion());
            case ZONE_SERVICE:
                return String.format("%s/zone/%s/%s/%s", api, zone, AdMediator.getInstance().getVersion(), AdMediator.getInstance().getCountry());
            case IMPRESSION_SERVICE:
                return api + "/impression";
            case REWARD_SHOWN:
                return String.format("%s/reward/secure/show/%s", api, AdMediator.getInstance().getZoneId());
            case REWARD_COMPLETED:
                return String.format("%s/reward/secure/complete/%s", api, AdMediator.getInstance().getZoneId());
            case COUNTRY_SERVICE:
                return api + "/country";
            case BIDDING_REQUEST:
            case BIDDING_WIN_LOSS_REQUEST:
                return zone;
        }
        return "";
    }

    /**
     * Runs on the worker thread, and params carry per-type arguments. Config and win/loss calls
     * take a path suffix, impression and reward posts take a JSON body, and bidding takes a
     * service name, a body and an optional token. Returning null signals failure or nothing to
     * deliver, so onPostExecute then skips onResult.
     */
    @Override
    protected T doInBackground(String... params) {

        switch (type){
            case CONFIG_SERVICE:
                if (type == ServiceType.CONFIG_SERVICE) {
                    // Serves an unexpired config from the cache without a network call. An entry
                    // stored with max-age 0 expires at its creation time, so it never passes this
                    // check.
                    CacheEntry cacheEntry = getCacheEntry(ServiceType.CONFIG_SERVICE, "LAUNCH");
                    if (cacheEntry != null && cacheEntry.getExpiresAt() > System.currentTimeMillis())
                        return (T) cacheEntry.getData();
                }
                HttpURLConnection con = null;
                try {
                    // Used only to put the elapsed time into the error message.
                    long beginTimestamp = System.currentTimeMillis();
                    URL url = new URL(baseUrl + params[0]);
                    con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    con.setConnectTimeout(timeout);
                    con.setReadTimeout(timeout);
                    con.setRequestProperty("Accept-Charset", "UTF-8");
                    // Get HTTP response code from server and check
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = new BufferedInputStream(con.getInputStream());
                        BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = responseStreamReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        String responseBody = stringBuilder.toString();
                        //Close
                        inputStream.close();
                        parseMaxAge(con);
                        final JSONObject response = new JSONObject(responseBody);
                        int cacheMaxAge = parseMaxAge(con);
                        // Stores the config under the fixed key "LAUNCH" with the header's max-age
                        // in seconds, replacing any earlier config entry.
                        cacheResult("LAUNCH", response, type, cacheMaxAge);
                        return (T) response;
                    } else {
                        // Server returned HTTP error code.
                        final long duration = System.currentTimeMillis() - beginTimestamp;
                        // Produces text such as "850 ms Error:500 " followed by the request URL,
                        // because getURL returns the URL actually requested.
                        String errorMessage = duration + " ms Error:" + con.getResponseCode() + " " + con.getURL().toString();
                        AdMediatorServerException ex = null;

                        // If getErrorStream returns null or reading fails, ex stays null and only
                        // the plain message is thrown.
                        try {
                            InputStream errorInputStream = new BufferedInputStream(con.getErrorStream());
                            BufferedReader errorResponseStreamReader = new BufferedReader(new InputStreamReader(errorInputStream, "UTF-8"));
                            StringBuilder errorStringBuilder = new StringBuilder();
                            String errorLine;
                            while ((errorLine = errorResponseStreamReader.readLine()) != null) {
                                errorStringBuilder.append(errorLine);
                            }
                            ex = new AdMediatorServerException(con.getResponseCode(), errorStringBuilder.toString());
                        } catch (Exception innerEx) {
                            innerEx.printStackTrace();
                        }

                        // Throwing sends HTTP errors into the catch below. Both network failures
                        // and server errors then reach onError with an empty entity body.
                        if (ex != null)
                            throw new Exception(errorMessage, ex);
                        else
                            throw new Exception(errorMessage);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onError("", ex);
                    }
                } finally {
                    if (con != null)
                        con.disconnect();
                }
                return null;
            case ZONE_SERVICE:
                // Must match the key fetchZone writes, or cached zones would never be found.
                String key = "ZONE*" + this.zone;
                CacheEntry cacheEntry = getCacheEntry(ServiceType.ZONE_SERVICE, key);
                // getCacheEntry sets state -1 for an expired entry. States 0 and 1 are served from
                // the cache without waiting on the network.
                if (cacheEntry != null && cacheEntry.getState() != -1) {
                    try {
                        AdZoneResponse response = new AdZoneResponse(cacheEntry.getData());
                        return (T) response;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This runs whether or not the cached data parsed. State 0 marks a zone
                        // entry in its last 60 seconds. Entries whose stored lifetime exceeds 120
                        // seconds are refreshed on AsyncTask's shared executor. fetchZone's return
                        // value is discarded there, so new data reaches only later calls, through
                        // the cache.
                        if (cacheEntry.getState() == 0 && cacheEntry.getMaxAge() > 120) {
                            // Refresh the zone in the background while the cached response is served
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    fetchZone(cacheEntry);
                                }
                            });
                        }
                    }

                    // Reached only when the cached JSON could not be turned into an
                    // AdZoneResponse, so nothing is delivered.
                    return null;
                } else {
                    // For an expired or absent entry, fetches now and passes the stale entry,
                    // which may be null, as the fallback.
                    return (T) fetchZone(cacheEntry);
                }
            case IMPRESSION_SERVICE:
                // The JSON body to POST. It is also passed as the entity body to onError if the
                // request throws.
                String postData = params[0];
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(baseUrl);
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    connection.setRequestProperty("Content-Length", "" + postData.getBytes().length);
                    try {
                        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString().toLowerCase());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    //Send request
                    DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                    writer.write(postData.getBytes("UTF-8"));
                    writer.flush();
                    writer.close();

                    // Only 200 counts as success, so any other 2xx status goes through the error
                    // path.
                    if (connection.getResponseCode() == 200) {
                        String responseStringBody = readStream(connection.getInputStream());
                        JSONObject bodyObject = new JSONObject(responseStringBody);
                        return (T) bodyObject;
                    } else {
                        final int responseCode = connection.getResponseCode();
                        StringBuilder errorStringBuilder = new StringBuilder();

                        try {
                            // If getErrorStream returns null, building the reader throws. The
                            // error is then reported with an empty body.
                            InputStream errorInputStream = new BufferedInputStream(connection.getErrorStream());
                            BufferedReader errorResponseStreamReader = new BufferedReader(new InputStreamReader(errorInputStream, "UTF-8"));
                            String errorLine;
                            while ((errorLine = errorResponseStreamReader.readLine()) != null) {
                                errorStringBuilder.append(errorLine);
                            }
                        } catch (Exception innerEx) {
                            innerEx.printStackTrace();
                        }

                        // Reported here instead of being thrown, so the outer catch does not
                        // report the same failure a second time.
                        notifyError(errorStringBuilder.toString(), new AdMediatorServerException(responseCode, errorStringBuilder.toString()));
                        return null;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    notifyError(postData, ex);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
                // Leads to the method's final return null after an exception.
                break;
            // Both reward events share one routine; only the URL chosen by getURL differs.
            case REWARD_SHOWN:
            case REWARD_COMPLETED:
                String reqBody = params[0];
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(baseUrl);
                    httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    httpURLConnection.setConnectTimeout(timeout);
                    httpURLConnection.setReadTimeout(timeout);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    httpURLConnection.setRequestProperty("Content-Length", "" + reqBody.getBytes().length);
                    try {
                        httpURLConnection.setRequestProperty("Accept-Language", Locale.getDefault().toString().toLowerCase());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    //Send request
                    DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                    wr.write(reqBody.getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    if (httpURLConnection.getResponseCode() == 200) {
                        String responseStringBody = readStream(httpURLConnection.getInputStream());
                        JSONObject bodyObject = new JSONObject(responseStringBody);
                        return (T) bodyObject;
                    } else {
                        final int responseCode = httpURLConnection.getResponseCode();
                        StringBuilder errorStringBuilder = new StringBuilder();

                        try {
                            InputStream errorInputStream = new BufferedInputStream(httpURLConnection.getErrorStream());
                            BufferedReader errorResponseStreamReader = new BufferedReader(new InputStreamReader(errorInputStream, "UTF-8"));
                            String errorLine;
                            while ((errorLine = errorResponseStreamReader.readLine()) != null) {
                                errorStringBuilder.append(errorLine);
                            }
                        } catch (Exception innerEx) {
                            innerEx.printStackTrace();
                        }

                        notifyError(errorStringBuilder.toString(), new AdMediatorServerException(responseCode, errorStringBuilder.toString()));
                        return null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    notifyError(reqBody, ex);
                } finally {
                    if (httpURLConnection != null)
                        httpURLConnection.disconnect();
                }
                break;
            // Makes a GET with no status check. HttpURLConnection.getInputStream throws for 4xx
            // and 5xx statuses, and that exception reaches onError.
            case COUNTRY_SERVICE:
                HttpURLConnection countryURLLineConnection = null;
                try {
                    URL url = new URL(baseUrl);
                    countryURLLineConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    countryURLLineConnection.setConnectTimeout(timeout);
                    countryURLLineConnection.setReadTimeout(timeout);
                    countryURLLineConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    String responseStringBody = readStream(countryURLLineConnection.getInputStream());
                    JSONObject bodyObject = new JSONObject(responseStringBody);
                    return (T) bodyObject;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onError("", ex);
                    }
                } finally {
                    if (countryURLLineConnection != null)
                        countryURLLineConnection.disconnect();
                }
                break;
            case BIDDING_REQUEST:
                // postBiddingRequest returns null on failure after reporting it itself.
                return (T) postBiddingRequest(params);
            case BIDDING_WIN_LOSS_REQUEST:
                // Appends params[0] to the URL that was passed as zone.
                return (T) requestJson(params);
        }

        return null;
    }

    /**
     * ZONE_SERVICE and COUNTRY_SERVICE get 5000 ms and every other type gets 10000 ms, each used
     * for connect and read alike.
     */
    private int timeoutFor( ServiceType type) {
        switch ( type ) {
            case ZONE_SERVICE:
            case COUNTRY_SERVICE:
                return 5 * 1000;
            default:
                return 10 * 1000;
        }
    }


    /**
     * Performs a GET of baseUrl plus p[0]. It returns a JSONObject on 200 or 204, and null after
     * reporting any other status or exception through listener.onError.
     */
    private JSONObject requestJson( String... p) {
        HttpURLConnection connection = null;
        try {
            long beginTimestamp = System.currentTimeMillis();
            URL url = new URL(baseUrl + p[0]);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            // 204 yields an empty JSONObject rather than null, so onPostExecute still calls
            // onResult.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                return new JSONObject();
            }
            else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String responseBody = stringBuilder.toString();
                //Close
                inputStream.close();
                parseMaxAge(connection);
                // A 200 with an empty body is likewise turned into an empty object instead of a
                // JSON parse failure.
                if (responseBody != null && !responseBody.equals("")) {
                    return new JSONObject(responseBody);
                } else {
                    return new JSONObject();
                }
            } else {
                final long duration = System.currentTimeMillis() - beginTimestamp;
                String errorMessage = duration + " ms Error:" + connection.getResponseCode() + " " + connection.getURL().toString();
                AdMediatorServerException ex = null;
                try {
                    InputStream errorInputStream = new BufferedInputStream(connection.getErrorStream());
                    BufferedReader errorResponseStreamReader = new BufferedReader(new InputStreamReader(errorInputStream, "UTF-8"));
                    StringBuilder errorStringBuilder = new StringBuilder();
                    String errorLine;
                    while ((errorLine = errorResponseStreamReader.readLine()) != null) {
                        errorStringBuilder.append(errorLine);
                    }
                    ex = new AdMediatorServerException(connection.getResponseCode(), errorStringBuilder.toString());
                } catch (Exception innerEx) {
                    innerEx.printStackTrace();
                }
                if (ex != null)
                    throw new Exception(errorMessage, ex);
                else
                    throw new Exception(errorMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (listener != null) {
                listener.onError("", ex);
            }
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Runs on the main thread. Clearing listener means the task delivers at most one result. A
     * background zone refresh that fails afterwards finds no listener, and its error is dropped.
     */
    @Override
    protected void onPostExecute(T result) {
        if (result != null && listener != null) {
            listener.onResult(result);
        }
        listener = null;
    }

    /**
     * Looks in memory first, then in CacheStore, copying a stored entry into memory. It then
     * stamps the entry's state: -1 for expired, 1 for fresh, and 0 for a zone entry near expiry.
     */
    static CacheEntry getCacheEntry(ServiceType type, String key) {
        try {
            CacheEntry cacheEntry;
            synchronized (lock) {
                if (cache.containsKey(key)) {
                    //Cache hit
                    cacheEntry = cache.get(key);
                } else {
                    //No item in memory cache, check the persistent store
                    if (CacheStore.getInstance() == null) {
                        // CacheStore is initialised lazily with the application context on the
                        // first miss.
                        Context applicationContext = AdMediator.getInstance().getContext().getApplicationContext();
                        CacheStore.init(applicationContext);
                    }

                    cacheEntry = CacheStore.getInstance().get(key);
                    if (cacheEntry != null) {
                        //Insert to memory cache
                        cache.put(key, cacheEntry);
                    }
                }
            }
            long currentTimestamp = System.currentTimeMillis();
            if (cacheEntry != null) {
                // The state is written on the shared entry object, so every holder of that entry
                // sees the latest stamp.
                if (cacheEntry.getExpiresAt() < currentTimestamp) {
                    //Cache expired
                    cacheEntry.setState(-1);
                } else {
                    //Cache hit
                    cacheEntry.setState(1);
                    if (type.ordinal() == 1) {
                        // For example, if expiresAt is 45 seconds ahead, the state becomes 0. At
                        // 90 seconds ahead it stays 1.
                        if ((cacheEntry.getExpiresAt() - currentTimestamp) < 60 * 1000) {
                            cacheEntry.setState(0);
                        }
                    }
                }
            }
            return cacheEntry;
        } catch (Exception ignorableException) {
            // Any failure, such as AdMediator having no context, returns null, and callers treat
            // that as a cache miss.
            return null;
        }
    }

    /**
     * POSTs params[1] as UTF-8 JSON to the URL passed as zone. params[0] names the bidding
     * service. When params[0] equals AdNetwork.FB's key, params[2] must also be present.
     */
    private JSONObject postBiddingRequest(String... params) {
        String serviceName = params[0];
        String postData = params[1];

        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            if (AdNetwork.FB.getKey().equals(serviceName)) {
                // Sent only for AdNetwork.FB's key. Without a third param this line throws, and
                // the catch reports the failure.
                connection.setRequestProperty("X-FB-Pool-Routing-Token", params[2]);
            }
            connection.setRequestProperty("Content-Length", "" + postData.getBytes().length);
            try {
                connection.setRequestProperty("Accept-Language", Locale.getDefault().toString().toLowerCase());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.write(postData.getBytes("UTF-8"));
            writer.flush();
            writer.close();

            if (connection.getResponseCode() == 200) {
                String responseStringBody = readStream(connection.getInputStream());
                JSONObject bodyObject = new JSONObject(responseStringBody);
                return bodyObject;
            } else {
                final int responseCode = connection.getResponseCode();
                StringBuilder errorStringBuilder = new StringBuilder();

                try {
                    InputStream errorInputStream = new BufferedInputStream(connection.getErrorStream());
                    BufferedReader errorResponseStreamReader = new BufferedReader(new InputStreamReader(errorInputStream, "UTF-8"));
                    String errorLine;
                    while ((errorLine = errorResponseStreamReader.readLine()) != null) {
                        errorStringBuilder.append(errorLine);
                    }
                } catch (Exception innerEx) {
                    innerEx.printStackTrace();
                }

                // Collect the error body and the network's debug headers
                JSONObject errorData = new JSONObject();
                // The error body is always recorded, possibly empty.
                errorData.put("err-data", errorStringBuilder.toString());

                // Headers are copied by service name. JSONObject.put with a null value removes the
                // key, so absent headers simply do not appear.
                if (AdNetwork.FB.getKey().equals(serviceName)) {
                    errorData.put("x-fb-an-errors", connection.getHeaderField("x-fb-an-errors"));
                    errorData.put("x-fb-debug", connection.getHeaderField("x-fb-debug"));
                    errorData.put("x-fb-an-request-id", connection.getHeaderField("x-fb-an-request-id"));
                } else if (AdNetwork.AC.getKey().equals(serviceName)) {
                    errorData.put("x-adc-requestid", connection.getHeaderField("x-adc-requestid"));
                }

                // The bidding exception carries the status code and errorData, so callers can read
                // the headers collected above.
                notifyError(errorStringBuilder.toString(), new AdMediatorBiddingException(responseCode, errorData));
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            notifyError(postData, ex);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Fetches a zone with a GET and caches it, returning the fresh response. On any failure it
     * falls back to cacheEntry's data. It calls onError only when neither source yields an
     * AdZoneResponse.
     */
    private AdZoneResponse fetchZone(CacheEntry cacheEntry) {
        String key = "ZONE*" + this.zone;
        HttpURLConnection con = null;
        Exception failure = null;
        try {
            URL url = new URL(baseUrl);
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestProperty("Accept-Charset", "UTF-8");
            String responseStringBody = readStream(con.getInputStream());
            JSONObject bodyObject = new JSONObject(responseStringBody);
            AdZoneResponse response = new AdZoneResponse(bodyObject);
            int cacheMaxAge = parseMaxAge(con);
            if (cacheMaxAge != 0) {
                // Extends the lifetime by 60 seconds. For example, max-age 300 is stored as 360:
                // the entry is fresh for 300 seconds, then spends its last 60 seconds in state 0.
                // Because 360 exceeds 120, it is refreshed in the background during that window.
                cacheMaxAge += 60;
            }
            // A max-age of 0 stays 0, so the stored entry is already expired when it is next read.
            cacheResult(key, bodyObject, ServiceType.ZONE_SERVICE, cacheMaxAge);
            return response;
        } catch (Exception ignorableException) {
            failure = ignorableException;
            // Fall back to the cached entry below
        } finally {
            if (con != null)
                con.disconnect();
        }
        if (cacheEntry != null) {
            try {
                JSONObject bodyObject = cacheEntry.getData();
                AdZoneResponse response = new AdZoneResponse(bodyObject);
                return response;
            } catch (Exception ignorableException) {
                // Cached entry is unusable
            }
        }
        // failure is non-null here, because reaching this line requires the try block to have
        // thrown.
        notifyError("", failure);
        return null;
    }

    /**
     * Returns false without caching for an empty key, an empty JSON object or any type other than
     * config and zone.
     */
    private boolean cacheResult(String key, JSONObject result, ServiceType type, int cacheMaxAge) {
        if (key.equals("") || result.length() <= 0)
            return false;
        long currentTimestamp = System.currentTimeMillis();
        switch (type) {
            case CONFIG_SERVICE:
            case ZONE_SERVICE:
                // expiresAt is in milliseconds. For example, max-age 300 at time t gives t +
                // 300000, and the multiply is done in long.
                CacheEntry entry = new CacheEntry(result, currentTimestamp + (cacheMaxAge * 1000L), type, cacheMaxAge);
                synchronized (lock) {
                    cache.put(key, entry);
                }
                // Persisted as well, so getCacheEntry can reload it after the memory map no longer
                // holds the key.
                CacheStore.getInstance().put(key, entry);
                return true;
        }
        return false;
    }

    /**
     * Returns a lifetime in seconds from Cache-Control, defaulting to 0. Directives are scanned in
     * order, and the first recognised one decides.
     */
    private int parseMaxAge(HttpURLConnection con) {
        try {
            String cacheControl = con.getHeaderField("Cache-Control");
            // A missing header makes getHeaderField return null. The equals call then throws, and
            // the outer catch returns 0.
            if (cacheControl.equals("")){
                return 0;
            }

            // For example, "public, max-age=300" returns 300, while "no-cache, max-age=300"
            // returns 0. "max-age=abc" also returns 0.
            String[] params = cacheControl.split(",");
            for (String param : params) {
                param = param.trim();
                if (param.equals("no-cache") || param.equals("no-store")) {
                    return 0;
                } else if (param.startsWith("max-age=")) {
                    try {
                        return Integer.parseInt(param.substring(8));
                    } catch (Exception ignorableException) {
                        return 0;
                    }
                } else if (param.equals("must-revalidate") || param.equals("proxy-revalidate")) {
                    return 0;
                }
            }
        } catch (Exception ignorableException) {
            return 0;
        }
        return 0;
    }

    /**
     * Uses AdMediator's executor once a config exists. Before that, execute runs the task on
     * AsyncTask's default executor.
     */
    public void start(String... params) {
        if (AdMediator.getInstance().hasConfig())
            this.executeOnExecutor(AdMediator.getInstance().getExecutor(), params);
        else
            this.execute(params);
    }

    /**
     * Called on the worker thread, so onError runs off the main thread, unlike onResult. Errors
     * are dropped once onPostExecute has cleared listener.
     */
    private void notifyError( String entityBody, Exception ex ) {
        if (listener != null) {
            listener.onError(entityBody, ex);
        }
    }

    /**
     * Decodes with the platform default charset and ends each line with '\r'; for example, "a\nb"
     * becomes "a\rb\r", which JSON parsing treats as whitespace. On failure it returns "", which
     * then makes the caller's JSONObject constructor throw.
     */
    private String readStream(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\r');
            }
            reader.close();
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

}
