/*
 * Wraps the app's backend HTTP API. Most public methods build RequestParams and send a GET, POST
 * or DELETE through the private get, post and delete helpers to the current base URL. They then
 * parse the JSON answer, apply parts of it to the user profile, the application settings or the
 * local database, and report to an android.os.Handler.Callback. A single instance built by
 * getInstance holds two HTTP clients with identical headers, and the calling thread's Looper
 * decides which one a call uses. The base URL moves through a list of endpoints when a packs fetch
 * fails. getPacks also refreshes the store, bonus and feature settings and can start a
 * terms-of-service download.
 */
package com.pelsalia.kaavefali;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelsalia.kaavefali.ads.TapJoyHelper;
import com.pelsalia.kaavefali.api.APIAppTellerDetails;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APIFreebiePackDetails;
import com.pelsalia.kaavefali.api.APIGetTellerDetailsResult;
import com.pelsalia.kaavefali.api.APIGetUserMessagesResult;
import com.pelsalia.kaavefali.api.APIQuestionDetails;
import com.pelsalia.kaavefali.api.APIReadingDetails;
import com.pelsalia.kaavefali.api.APIReadingRequestDetails;
import com.pelsalia.kaavefali.api.APISubmissionDetails;
import com.pelsalia.kaavefali.api.APISubscriptionDetails;
import com.pelsalia.kaavefali.api.APISyncAdDetailsResult;
import com.pelsalia.kaavefali.api.APITargetedAdDetails;
import com.pelsalia.kaavefali.api.APIUserDetails;
import com.pelsalia.kaavefali.api.APIUserMessageDetails;
import com.pelsalia.kaavefali.api.APIUserMessageItemDetails;
import com.pelsalia.kaavefali.api.APIVenueDetails;
import com.pelsalia.kaavefali.models.Notification;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingChat;
import com.pelsalia.kaavefali.models.ReadingChatItem;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.Symbol;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.models.UserMessageItem;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.DateUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.pelsalia.kaavefali.utils.StringUtils;
import com.facebook.appevents.internal.AppEventUtility;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectionKeepAliveStrategy;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each report to a callback is a Message from Message.obtain() passed straight to handleMessage,
 * not sent through a Handler, so it runs on the thread where the response handler runs. arg1 is 1
 * for success and 0 otherwise. A few calls use arg2 as an extra flag, and several return data in a
 * Bundle.
 */
public class KaaveFaliAPIClient {

    // Enums
    public enum SubscriptionType {SILVER, GOLD, PLATINUM}
    public enum AdNetwork {AC, ML, FB, MO}

    // Constants
    private static final String TAG = LogUtils.makeLogTag("KaaveFaliAPIClient");

    // Static variables
    public static final SimpleDateFormat API_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The one shared instance. Only getInstance assigns it, on its first call, so the installation
     * id, headers and endpoint list it was built with stay in force for the life of the process.
     */
    private static KaaveFaliAPIClient apiClient = null;
    /**
     * Static copy of the id passed to the first getInstance call. It is sent as the accesstoken
     * header and is mixed, upper-cased, into the verifier hashes of boostSubmission and
     * rewardFreebies.
     */
    private static String installationId;
    /**
     * One Gson instance serves every parse in this class. Gson instances are thread-safe, so
     * handlers running on different threads can share it.
     */
    private static Gson gson = new Gson();

    // Private variables
    private String[] API_URLS;
    /**
     * Base URL in use, always taken from API_URLS. switchAPIUrl moves it forward after a failed
     * packs fetch, and getAbsoluteUrl puts it in front of every relative path.
     */
    private String BASE_URL;
    /**
     * Chosen when the calling thread has a Looper; the response handler is then called back on
     * that Looper's thread.
     */
    private AsyncHttpClient asyncClient;
    /**
     * Blocking client, chosen on threads without a Looper, so the request completes before get,
     * post or delete returns.
     */
    private SyncHttpClient syncClient;
    /**
     * Stores the readings, requests, symbols, questions and user messages parsed from responses.
     * All handlers of this instance share it.
     */
    private KaaveFaliAPIClientHelper helper;

    // Constructor
    private KaaveFaliAPIClient(String installationId) {
        this.helper = KaaveFaliAPIClientHelper.getInstance();
        this.asyncClient = new AsyncHttpClient();
        this.syncClient = new SyncHttpClient();
        KaaveFaliAPIClient.installationId = installationId;

        // The installation id is the only credential header. Both clients get the same seven
        // headers, added once here, so a later change of locale or time zone is not reflected in
        // requests made by this instance.
        asyncClient.addHeader("accesstoken", installationId);
        asyncClient.addHeader("apiversion", "1.1");
        asyncClient.addHeader("devicetype", "ANDROID");
        asyncClient.addHeader("devicename", getDeviceName());
        // getDisplayName gives a readable name, such as "English (United States)" for the en_US
        // locale, not a language code. The country header below carries the code itself, for
        // example "US".
        asyncClient.addHeader("language", Locale.getDefault().getDisplayName());
        asyncClient.addHeader("timezone", TimeZone.getDefault().getDisplayName());
        asyncClient.addHeader("country", Locale.getDefault().getCountry());

        // The blocking client gets an identical set, so a request carries the same headers
        // whichever client getClient picks.
        syncClient.addHeader("accesstoken", installationId);
        syncClient.addHeader("apiversion", "1.1");
        syncClient.addHeader("devicetype", "ANDROID");
        syncClient.addHeader("devicename", getDeviceName());
        syncClient.addHeader("language", Locale.getDefault().getDisplayName());
        syncClient.addHeader("timezone", TimeZone.getDefault().getDisplayName());
        syncClient.addHeader("country", Locale.getDefault().getCountry());

        // The endpoint list comes from the application first. A null or empty array falls back to
        // the built-in KaaveFaliApplication.API_URLS.
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String[] apiEndpoints = app.getAPIEndpoints();
        if (apiEndpoints != null && apiEndpoints.length != 0) {
            API_URLS = apiEndpoints;
        } else {
            API_URLS = KaaveFaliApplication.API_URLS;
        }
        // Requests start on the first endpoint. Indexing [0] throws on an empty array, so the
        // built-in list must hold at least one URL.
        BASE_URL = API_URLS [0];
    }

    // Getters for global helper instance
    public static KaaveFaliAPIClient getInstance(String installationId) {
        // Builds the singleton lazily. Later calls return the same object and ignore their
        // installationId argument, so the first caller's id is the one in use.
        if (apiClient == null) {
            apiClient = new KaaveFaliAPIClient(installationId);

            // Define a connection keep-alive strategy, and set it to the client
            ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    // Connections are kept for five seconds after each response, whatever
                    // Keep-Alive value the server sends. The same strategy object is installed on
                    // both clients.
                    return 5000;
                }
            };
            ((DefaultHttpClient)apiClient.asyncClient.getHttpClient()).setKeepAliveStrategy(keepAliveStrategy);
            ((DefaultHttpClient)apiClient.syncClient.getHttpClient()).setKeepAliveStrategy(keepAliveStrategy);

            // Add SSL out-of-the-box support for desired architectures
            try {
                // SSL setup runs only when the singleton is first built. If any step throws, the
                // error is logged and a client not yet configured keeps the socket factory it was
                // created with.
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty key store of the platform's default type,
                // which is then handed to KFSSLSocketFactory.
                trustStore.load(null, null);
                KFSSLSocketFactory sf = new KFSSLSocketFactory(trustStore);
                apiClient.asyncClient.setSSLSocketFactory(sf);
                // Each client gets its own factory instance, both built on the same key store.
                apiClient.syncClient.setSSLSocketFactory(new KFSSLSocketFactory(trustStore));
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        return apiClient;
    }

    // API Rotation
    private boolean switchAPIUrl() {
        // Moves BASE_URL to the entry after the current one and returns true. On the last entry,
        // or when BASE_URL is not in the list, it wraps to the first entry and returns false. With
        // [A, B, C]: from A it picks B, from B it picks C, and from C it resets to A and returns
        // false, so one failing chain tries each endpoint once.
        boolean currentReached = false;
        for (String url: API_URLS) {
            if (currentReached) {
                BASE_URL = url;
                return true;
            } else if (BASE_URL == null) {
                BASE_URL = url;
                return true;
            } else if (url.equals(BASE_URL)) {
                currentReached = true;
            }
        }

        // After a full failed round the base is back at the first URL, so the next call starts
        // from the top of the list.
        BASE_URL = API_URLS[0];
        return false;
    }

    // Private method to fetch device name
    private String getDeviceName() {
        // Builds the device label sent in the devicename header and encoded into transaction ids.
        // Manufacturer "acme" with model "X1" gives "Acme X1". Model "acme X1" already starts with
        // the manufacturer, so only the model is used, which also gives "Acme X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive: manufacturer "Acme" with model "acme X1" does not match,
        // so the result is "Acme acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    private String capitalize(String s) {
        // Upper-cases only the first character: "x1" becomes "X1", a string that already starts
        // upper-case is returned unchanged, and null or empty gives an empty string.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // New Reading
    public void requestNewReading(
            final Long submissionId,
            final String tellerName,
            final String readingMode,
            final int lastTosRevision,
            final String freeReadingCoinId,
            final Callback callback) throws JSONException {
        // Asks the server for a new reading on an existing local submission. The answer holds a
        // new child submission, whose readings and requests are stored locally, plus the new
        // balance. submissionId must not be null, because toString is called on it before anything
        // is sent.
        RequestParams params = new RequestParams();
        params.put("submissionId", submissionId.toString());
        params.put("tellerName", tellerName);
        params.put("readingMode", readingMode);
        // A revision of 0 or less counts as none accepted, so no tosRevision parameter is sent.
        if (lastTosRevision > 0) {
            params.put("tosRevision", "" + lastTosRevision);
        }
        // Only a non-empty coin id is sent; null and "" are both left out.
        if (!(freeReadingCoinId == null || freeReadingCoinId.isEmpty())) {
            params.put("freeReadingCoinId", freeReadingCoinId);
        }
        final KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        // The parent is loaded from the local database, and the new submission is later stored as
        // its child.
        final Submission parent = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        // With no local submission for this id, nothing is posted and the callback is never
        // called.
        if (parent instanceof Submission) {
            post("submissions/" + submissionId + "/readings", params, new JsonHttpResponseHandler() {
                // Handlers
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The message starts as a failure and becomes 1 only after everything is
                    // saved. Any exception below leaves arg1 at 0, and the callback still fires.
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    try {
                        // Parse API response
                        JSONObject responseJSON = new JSONObject(response.toString());
                        // A false success skips all storage and reports arg1 0. An absent success
                        // key throws and ends the same way, through the logged catch.
                        if (Boolean.valueOf(responseJSON.getBoolean("success"))) {
                            // Inform tracking service about automatic request status
                            TapJoyHelper.getInstance().setUserAsAutoRequester();
                            // Create submission with credentials returned by API
                            APISubmissionDetails parsedSubmissionDetails = gson.fromJson(responseJSON.getJSONObject("submissionDetails").toString(), APISubmissionDetails.class);
                            Submission newSubmission;
                            try {
                                // The child takes most fields from the response, but its language
                                // is the app's active language, lower-cased, and its creation time
                                // is the device clock. An entertainment type or reading mode name
                                // that matches no enum constant makes valueOf throw; the error is
                                // rethrown below with the cause's message.
                                newSubmission = new Submission(
                                        parsedSubmissionDetails.getId(),
                                        parsedSubmissionDetails.getName(),
                                        parsedSubmissionDetails.getBirthDate(),
                                        parsedSubmissionDetails.getGender(),
                                        parsedSubmissionDetails.getMaritalStatus(),
                                        parsedSubmissionDetails.getJobStatus(),
                                        parsedSubmissionDetails.getUrl(),
                                        parsedSubmissionDetails.getHasDelay(),
                                        parsedSubmissionDetails.getExpedited(),
                                        parsedSubmissionDetails.getImageURL(Submission.ImageType.CUP),
                                        parsedSubmissionDetails.getImageURL(Submission.ImageType.CUPB),
                                        parsedSubmissionDetails.getImageURL(Submission.ImageType.PLT),
                                        parsedSubmissionDetails.getRequestedTeller(),
                                        parsedSubmissionDetails.getTellerPersona(),
                                        parsedSubmissionDetails.getReply(),
                                        parent,
                                        app.getActiveLanguageTranslated().toLowerCase(),
                                        EntertainmentType.valueOf(parsedSubmissionDetails.getEntertainmentType()),
                                        KaaveFaliApplication.ReadingMode.valueOf(parsedSubmissionDetails.getReadingMode()),
                                        parsedSubmissionDetails.getAutoRequestId(),
                                        new Date()
                                );
                                // Validity and refund are not constructor arguments, so they are
                                // set after construction.
                                newSubmission.setValid(parsedSubmissionDetails.getIsValid());
                                newSubmission.setRefund(parsedSubmissionDetails.getIsRefund());
                            } catch (Exception ex) {
                                throw new Exception("Could not create submission, giving up! (" + ex.getMessage() + ")");
                            }
                            try {
                                // Get readings from the same place
                                APIReadingDetails reading;
                                // Each returned reading is created or updated against the new
                                // submission before that submission is saved. The first reading
                                // the helper cannot store stops the loop, but readings already
                                // stored stay in the database.
                                Iterator<APIReadingDetails> iterator = parsedSubmissionDetails.getReadings().iterator();
                                while (iterator.hasNext()) {
                                    reading = iterator.next();
                                    if (helper.createOrUpdateReading(app, newSubmission, reading) == null) {
                                        throw new Exception("Could not create reading, giving up!");
                                    }
                                }
                                // Get requests too
                                Reading request_reading;
                                APIReadingRequestDetails request;
                                Iterator<APIReadingRequestDetails> requestIterator = parsedSubmissionDetails.getRequests().iterator();
                                while (requestIterator.hasNext()) {
                                    request = requestIterator.next();
                                    request_reading = null;
                                    // Get reading from the request
                                    APIReadingDetails request_reading_details = request.getReadingDetails();
                                    // A request can arrive without a reading. It is then stored
                                    // with a null reading, and only a request that carries one
                                    // creates or updates a reading first.
                                    if (request_reading_details != null) {
                                        // Create reading
                                        request_reading = helper.createOrUpdateReading(app, newSubmission, request_reading_details);
                                        if (request_reading == null) {
                                            throw new Exception("Could not create reading, giving up!");
                                        }
                                    }
                                    // Create request
                                    helper.createOrUpdateReadingRequest(app, newSubmission, request_reading, request);
                                }
                                // Save new submission
                                newSubmission.save(app, app.getDatabaseHelper().getSubmissionDao());

                                // Extract credit data
                                Integer newCredits = responseJSON.getInt("credits");
                                // credits and freebies are required. getInt throws when either is
                                // absent, which leaves arg1 at 0 even though the new submission is
                                // already saved.
                                Integer newFreebies = responseJSON.getInt("freebies");
                                Bundle bundle = new Bundle();
                                bundle.putInt("credits", newCredits);
                                bundle.putInt("freebies", newFreebies);
                                // Both ids go back to the caller: mainSubmissionId is the parent
                                // the call was made for, and submissionId is the child just
                                // created.
                                bundle.putLong("mainSubmissionId", submissionId);
                                bundle.putLong("submissionId", newSubmission.getId());

                                // Update in-app helper
                                app.getUserProfile().setCredits(newCredits);
                                // The local balance is replaced with the server's figures from
                                // this answer, not adjusted by a difference.
                                app.getUserProfile().setFreebies(newFreebies);

                                // Load message
                                msg.setData(bundle);
                                msg.arg1 = 1;

                            } catch (Exception ex) {
                                throw ex;
                            }
                        }
                    } catch (Exception e) {
                        // Every parse or storage error in the handler ends here. It is logged, and
                        // the callback below is still called with whatever arg1 holds.
                        KaaveCrash.getInstance().log(e);
                    }
                    // instanceof is false for null, so this test only skips a null callback.
                    if (callback instanceof Callback) {
                        callback.handleMessage(msg);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Transport and HTTP errors report arg1 0 with no Bundle; the status code and
                    // response body are not passed on.
                    if (callback instanceof Callback) {
                        Message msg = Message.obtain();
                        msg.arg1 = 0;
                        callback.handleMessage(msg);
                    }
                }
            });
        }
    }

    // Save User Settings
    public void updateSettings(UserProfile profile, final Callback callback) throws JSONException {

        // A new formatter is created for each call, so unlike the shared API_DATE_FORMATTER it
        // needs no lock. birthDate is sent as yyyy-MM-dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // All five profile fields must be set. If any is null, nothing is posted and the callback
        // is never called.
        if (! (profile.getName()     == null ||
               profile.getBirthDate() == null ||
               profile.getGender()    == null ||
               profile.getJob()       == null ||
               profile.getRelationship() == null)) {

            final KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
            RequestParams params = new RequestParams();
            params.put("name", profile.getName());
            params.put("birthDate", sdf.format(profile.getBirthDate()));
            params.put("gender", profile.getGender().name());
            params.put("maritalStatus", profile.getRelationship().name());
            params.put("jobStatus", profile.getJob().name());
            params.put("contactEmail", profile.getContactEmail());
            // The three flags are turned into strings with toString, as is the active language
            // below, so each must be non-null or the method throws before posting.
            params.put("canSendEmail", profile.getSendEmail().toString());
            params.put("publishSubmissions", profile.getPublishSubmissions().toString());
            params.put("soundsEnabled", profile.getSoundsEnabled().toString());
            // The language value is upper-cased with the device's default locale before sending.
            params.put("language", profile.getActiveLanguage().toString().toUpperCase());
            post("users/settings", params, new JsonHttpResponseHandler() {
                // Handlers
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    try {
                        JSONObject responseJSON = new JSONObject(response.toString());
                        Boolean isSaved = Boolean.valueOf(responseJSON.getBoolean("success"));
                        if (isSaved) {
                            // A successful save also starts a packs refresh through the
                            // application's service helper. The callback below does not wait for
                            // that refresh.
                            msg.arg1 = 1;
                            // Also, fetch packs
                            app.getAPIClientServiceHelper().getPacks(app);
                        }
                    } catch (Exception e) {
                        KaaveCrash.getInstance().log(e);
                    }
                    if (callback instanceof Callback) {
                        callback.handleMessage(msg);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (callback instanceof Callback) {
                        Message msg = Message.obtain();
                        msg.arg1 = 0;
                        callback.handleMessage(msg);
                    }
                }
            });
        }
    }

    // Save registration token
    public void storeRegistrationToken(String registrationToken, boolean isHuawei, final Callback callback) throws JSONException {
        // Registers a push token. Exactly one of the flags isHMS and isFCM is added, chosen by
        // isHuawei; the other is left out rather than sent as false.
        RequestParams params = new RequestParams();
        params.put("deviceToken", registrationToken);
        if (isHuawei) {
            params.put("isHMS", Boolean.TRUE);
        } else {
            params.put("isFCM", Boolean.TRUE);
        }
        post("users/tokens", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isSaved = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isSaved) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Get User Messages
    public void getUserMessages(Long fromId, final KaaveFaliApplication app, final Callback callback) {
        // Fetches contact messages starting from fromId and stores each one with its items. The
        // parsed result also goes back in the Bundle under "result".
        RequestParams params = new RequestParams();
        params.put("startFrom", fromId);
        get("contact", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        msg.arg1 = 1;

                        // This local shadows the app argument, so storage here goes through the
                        // application context rather than the object passed in.
                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        APIGetUserMessagesResult result = new APIGetUserMessagesResult();
                        if (responseJSON.has("messages")) {
                            Type user_messages_type = new TypeToken<ArrayList<APIUserMessageDetails>>() {}.getType();
                            // The TypeToken keeps the list's element type. Without it, Gson would
                            // build generic maps instead of APIUserMessageDetails objects.
                            result.setMessages((ArrayList<APIUserMessageDetails>) gson.fromJson(responseJSON.get("messages").toString(), user_messages_type));
                        }

                        // Get list of user messages
                        Iterator<APIUserMessageDetails> iterator = result.getMessages().iterator();
                        while (iterator.hasNext()) {
                            APIUserMessageDetails user_message = iterator.next();
                            // Each message has its own try, so one that fails to store is logged
                            // and the loop moves on. arg1 is already 1 at this point and stays 1.
                            try {
                                Submission submission = null;
                                // A message is linked to a submission only when it names one that
                                // exists locally; otherwise null is passed to the helper.
                                if (user_message.getSubmissionId() != null) {
                                    submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(user_message.getSubmissionId());
                                }
                                UserMessage message = KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessage(app, submission, user_message);
                                Iterator<APIUserMessageItemDetails> item_iterator = user_message.getMessageItems().iterator();
                                while (item_iterator.hasNext()) {
                                    // Items are stored after their parent message so that each can
                                    // be attached to the stored message.
                                    KaaveFaliAPIClientHelper.getInstance().createOrUpdateUserMessageItem(app, message, item_iterator.next());
                                }
                            } catch (Exception e2) {
                                KaaveCrash.getInstance().log(e2);
                            }
                        }

                        // Load message
                        Bundle bundle = new Bundle();
                        // The result goes back even when no message was stored. The Bundle is only
                        // set on this success path.
                        bundle.putParcelable("result", result);
                        msg.setData(bundle);

                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Sync Ad Details
    public void syncAdDetails(String statsData, final KaaveFaliApplication app, final Callback callback) {
        // Posts collected ad statistics. A successful answer can carry targeted ad details, which
        // go back under "result".
        RequestParams params = new RequestParams();
        params.put("statsData", statsData);
        post("ads", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;

                try {

                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");

                    // The Bundle is attached even when success is false, so in that case the
                    // receiver gets an empty Bundle rather than none.
                    Bundle bundle = new Bundle();
                    if (isOK) {

                        APISyncAdDetailsResult result = new APISyncAdDetailsResult();
                        msg.arg1 = 1;

                        // adDetails is optional. Without it, the result goes back with no ad
                        // details set.
                        if (responseJSON.has("adDetails")) {
                            result.setAdDetails(gson.fromJson(responseJSON.getJSONObject("adDetails").toString(), APITargetedAdDetails.class));
                        }

                        // Post results
                        bundle.putParcelable("result", result);

                    }

                    msg.setData(bundle);

                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save E-mail
    public void storeEmailAddress(final String email, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Sends a contact email address. The profile keeps its old address unless the server
        // confirms the new one.
        RequestParams params = new RequestParams();
        params.put("email", email);
        post("users/email", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isSaved = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isSaved) {
                        app.getUserProfile().setContactEmail(email);
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Log Error
    public void logError(String errorMessage, String sourceLocation, KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Reports an error message with its source location. arg1 tells whether the server
        // accepted the report.
        RequestParams params = new RequestParams();
        params.put("errorMessage", errorMessage);
        params.put("location", sourceLocation);
        post("errors", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isSaved = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isSaved) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Log Deeplink
    public void logDeeplink(String deeplink, KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Reports an opened deep link under the deepLink key; only success is reported back.
        RequestParams params = new RequestParams();
        params.put("deepLink", deeplink);
        post("deeplinks", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isSaved = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isSaved) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Send Web Login Code
    public void sendWebLoginCode(String code, KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Sends a web login code. A refusal is checked further for a forbidden result.
        RequestParams params = new RequestParams();
        params.put("code", code);
        post("users/web", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isSaved = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isSaved) {
                        msg.arg1 = 1;
                    }
                    else if (Integer.valueOf(responseJSON.getInt("resultCode")) == HttpURLConnection.HTTP_FORBIDDEN) {
                        // arg2 = 1 marks a 403 resultCode, so the caller can tell this refusal
                        // from others. A refusal without resultCode throws and is logged, which
                        // leaves arg2 at 0.
                        msg.arg2 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Fetch TOS
    public void getTOS(final int tosRevision, final KaaveFaliApplication app) throws JSONException {
        // Downloads the terms text for the active language and stores it with the revision it was
        // asked for. It takes no callback, and getPacks starts it when the server reports a newer
        // revision.
        RequestParams params = new RequestParams();
        params.put("userLanguage", app.getActiveLanguageTranslated());
        get("tos", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // tos is required in a successful answer; if it is absent, getString
                        // throws before anything is stored.
                        String tos = responseJSON.getString("tos");
                        // Update TOS
                        app.setTOS(tos);
                        // The revision is stored after the text. If reading the text fails, the
                        // revision stays old and the next packs answer asks for the terms again.
                        app.setTOSRevision(tosRevision);
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
            }
            // A failed download is dropped without a trace. Because the stored revision has not
            // moved, a later packs answer with the higher revision triggers another attempt.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

    // Save App Sharing
    public void addAppSharing(final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Reports that the app was shared. A successful answer carries credits and freebies, which
        // replace the local balance; if either is absent the call reports 0.
        post("app/sharing", new RequestParams(), new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Extract credit data
                        Integer newCredits = responseJSON.getInt("credits");
                        Integer newFreebies = responseJSON.getInt("freebies");
                        // Update in-app helper
                        app.getUserProfile().setCredits(newCredits);
                        app.getUserProfile().setFreebies(newFreebies);
                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Instagram Follow
    public void addInstagramFollow(final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Same flow as addAppSharing, against app/instagram, posted with no parameters.
        post("app/instagram", null, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Extract credit data
                        Integer newCredits = responseJSON.getInt("credits");
                        Integer newFreebies = responseJSON.getInt("freebies");

                        // Update in-app helper
                        app.getUserProfile().setCredits(newCredits);
                        app.getUserProfile().setFreebies(newFreebies);

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Add App Rating
    public void addAppRating(final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Same flow against app/rating: the new credits and freebies replace the local balance,
        // and the absence of either turns the call into a failure.
        post("app/rating", null, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Extract credit data
                        Integer newCredits = responseJSON.getInt("credits");
                        Integer newFreebies = responseJSON.getInt("freebies");

                        // Update in-app helper
                        app.getUserProfile().setCredits(newCredits);
                        app.getUserProfile().setFreebies(newFreebies);

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // New Reading Request
    public void addReadingRequest(
            final Submission submission,
            final String question,
            final Set<KaaveFaliAPIClientRemote.ReadingTag> requestedTags,
            final AppTeller requestedTeller,
            final KaaveFaliApplication.ReadingMode readingMode,
            final String loyaltyCardId,
            final String freeReadingCoinId,
            final Boolean expedited,
            final KaaveFaliApplication app,
            final Callback callback
    ) {
        // Adds a follow-up question to a submission. The optional extras below are sent only when
        // given.
        RequestParams params = new RequestParams();
        params.put("message", question);

        // An empty loyalty card id is treated like null and not sent.
        if (loyaltyCardId != null && loyaltyCardId.length() > 0) {
            params.put("loyaltyCardId", loyaltyCardId);
        }

        // expedited is sent on every call, and null counts as false.
        if (expedited == null) {
            params.put("expedited", Boolean.FALSE);
        } else {
            params.put("expedited", expedited);
        }

        // Tags are joined with commas in the set's iteration order, so for a set without a fixed
        // order the same two tags may go out in either order.
        if (requestedTags != null) {
            params.put("requestedTags", TextUtils.join(",", requestedTags));
        }
        if (requestedTeller != null) {
            // The teller name is lower-cased and the reading mode upper-cased with Locale.US, so
            // the result does not depend on device locale rules such as the Turkish dotted and
            // dotless i.
            params.put("requestedTeller", requestedTeller.name().toLowerCase(Locale.US));
        }
        if (readingMode != null) {
            params.put("readingMode", readingMode.name().toUpperCase(Locale.US));
        }
        // Here the coin id goes out under readingCoinId, not under freeReadingCoinId as in
        // requestNewReading.
        if (!(freeReadingCoinId == null || freeReadingCoinId.isEmpty())) {
            params.put("readingCoinId", freeReadingCoinId);
        }
        // submission must be non-null, since its id forms the request path.
        post("submissions/" + submission.getId() + "/requests", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Inform tracking service about custom request status
                        TapJoyHelper.getInstance().setUserAsCustomRequester();

                        // Extract credit data
                        Integer newCredits = responseJSON.getInt("credits");
                        Integer newFreebies = responseJSON.getInt("freebies");
                        // offHours is required in a successful answer. If it is absent, the call
                        // throws before the request is stored and reports arg1 0.
                        Boolean isOffHours = responseJSON.getBoolean("offHours");

                        // Parse submission details
                        Boolean filledRewardSlot = false;
                        // The slot count is read before the answer is applied so that growth can
                        // be detected. 3 before and 4 after sets slotFilled; a card going from 9
                        // to 0 does not.
                        int previouslyFilledSlots = app.getUserProfile().getLoyaltyCardFilledSlots();
                        APIReadingRequestDetails parsedRequestDetails = gson.fromJson(responseJSON.getJSONObject("requestDetails").toString(), APIReadingRequestDetails.class);
                        // The request is stored with a null reading. updateSubmissions passes the
                        // reading once the request comes back with one.
                        helper.createOrUpdateReadingRequest(app, submission, null, parsedRequestDetails);

                        // Extract loyalty card data
                        if (responseJSON.has("loyaltyCard")) {
                            try {
                                // Extract loyalty card code
                                if (responseJSON.getJSONObject("loyaltyCard").has("id")) {
                                    // A card object without an id clears the stored id. The
                                    // loyalty block has its own try, so a malformed card is logged
                                    // without failing the call.
                                    String newLoyaltyId = responseJSON.getJSONObject("loyaltyCard").getString("id");
                                    app.getUserProfile().setLoyaltyCardId(newLoyaltyId);
                                } else {
                                    app.getUserProfile().setLoyaltyCardId(null);
                                }
                                // Update count of filled slots
                                Integer newFilledSlots = responseJSON.getJSONObject("loyaltyCard").optInt("filled", 0);
                                // filled defaults to 0 when absent, so such a card never counts as
                                // a newly filled slot.
                                app.getUserProfile().setLoyaltyCardFilledSlots(newFilledSlots);
                                if (newFilledSlots > previouslyFilledSlots) {
                                    filledRewardSlot = true;
                                }
                            } catch (Exception ex) {
                                KaaveCrash.getInstance().log(ex);
                            }
                        }

                        // Update in-app helper
                        app.getUserProfile().setCredits(newCredits);
                        app.getUserProfile().setFreebies(newFreebies);

                        // Load message
                        Bundle bundle = new Bundle();
                        // offHours, slotFilled, and the teller and mode the server echoes back go
                        // to the caller in the Bundle.
                        bundle.putBoolean("offHours", isOffHours);
                        bundle.putBoolean("slotFilled", filledRewardSlot);
                        bundle.putString("requestedTeller", parsedRequestDetails.getRequestedTeller());
                        bundle.putString("readingMode", parsedRequestDetails.getReadingMode());
                        msg.setData(bundle);

                        msg.arg1 = 1;

                    } else if (Integer.valueOf(responseJSON.getInt("resultCode")) == HttpURLConnection.HTTP_NOT_FOUND) {
                        // On a refusal, arg2 = 1 marks a 404 resultCode so the caller can tell it
                        // from other refusals. A refusal without resultCode throws and leaves arg2
                        // at 0.
                        msg.arg2 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Filter Event
    public void sendFaceFilterEvent(final String filterName, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // The filter name is inserted into the path as given, and the post carries no parameters.
        post(String.format("facefilter/%s", filterName), null, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Purchase
    public void addPurchase(final String receipt, final String signature, boolean isHuawei, final KaaveFaliApplication app, final Callback callback) {
        // Sends a store receipt with its signature. Which of the flags hms and iab3 is set depends
        // on isHuawei; each is sent as the string "true".
        RequestParams params = new RequestParams();
        params.put("receipt", receipt);
        params.put("signature", signature);
        // Only one flag is sent per call; the other is left out rather than sent as false.
        if (isHuawei) {
            params.put("hms", "true");
        } else {
            params.put("iab3", "true");
        }
        post("users/purchases", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    if (isOK) {
                        // Extract credit data
                        Integer newCredits = responseJSON.getInt("credits");
                        Integer newFreebies = responseJSON.getInt("freebies");

                        // Update in-app helper
                        app.getUserProfile().setCredits(newCredits);
                        app.getUserProfile().setFreebies(newFreebies);

                        // Extract subscription data
                        if (responseJSON.has("subscription")) {
                            // Subscription data is optional and parsed in its own try. A bad type
                            // or date is logged while the balance update above stands.
                            try{
                                String subscriptionType = responseJSON.getJSONObject("subscription").getString("type");
                                // valueOf needs an exact match with SILVER, GOLD or PLATINUM. Any
                                // other type throws, and the end date is then not read.
                                app.getUserProfile().setSubscriptionType(KaaveFaliAPIClient.SubscriptionType.valueOf(subscriptionType));
                                String subscriptionEndDate = responseJSON.getJSONObject("subscription").getString("endDate");
                                // SimpleDateFormat is not thread-safe and API_DATE_FORMATTER is
                                // shared by all handlers, so each parse of it in this class holds
                                // its lock.
                                synchronized (API_DATE_FORMATTER) {
                                    app.getUserProfile().setSubscriptionEndDate(API_DATE_FORMATTER.parse(subscriptionEndDate));
                                }
                            } catch (Exception ex) {
                                // A logged subscription error does not fail the purchase; arg1
                                // still becomes 1 further down.
                                KaaveCrash.getInstance().log(ex);
                            }
                        }

                        // Extract promotion of conversion message
                        String message = responseJSON.has("promotionMessage") ? responseJSON.getString("promotionMessage"): null;
                        // Both promotion keys are optional, and getString is only called after
                        // has() finds the key.
                        String url = responseJSON.has("promotionURL") ? responseJSON.getString("promotionURL"): null;
                        // A promotion notification is created or updated only for a non-empty
                        // message; the URL may be null.
                        if (message != null && message.length() > 0) {
                            Notification.createOrUpdatePromotionNotification(app, message, url);
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Purchase Freebies
    public void purchaseFreebies(Long packId, final KaaveFaliApplication app, final Callback callback) throws JSONException {

        // Buys the freebie pack with this id. packId must be non-null, since toString is called on
        // it before posting.
        RequestParams params = new RequestParams();
        params.put("packId", packId.toString());
        post("users/freebies", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Extract credit data
                        Integer newCredits = responseJSON.getInt("credits");
                        Integer newFreebies = responseJSON.getInt("freebies");

                        // Update in-app helper
                        app.getUserProfile().setCredits(newCredits);
                        app.getUserProfile().setFreebies(newFreebies);

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Promo Code
    public void consumePromoCode(final String promoCode, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Create request parameters
        RequestParams params = new RequestParams();
        // Redeems a promo code. The server's userMessage comes back in the Bundle whether the code
        // was accepted or not.
        params.put("promoCode", promoCode);
        // Post request
        post("users/promocode", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    // credits and freebies are read before success is checked, so they must be
                    // present even in a refusal. If either is absent, the call reports 0 with no
                    // userMessage.
                    Integer newCredits = responseJSON.getInt("credits");
                    Integer newFreebies = responseJSON.getInt("freebies");

                    // Update in-app helper
                    app.getUserProfile().setCredits(newCredits);
                    app.getUserProfile().setFreebies(newFreebies);

                    // The balance is applied whether or not the code was accepted, because it is
                    // read and set before this point.
                    msg.arg1 = isOK ? 1 : 0;
                    // An absent userMessage becomes an empty string, so after a parsed answer the
                    // Bundle key is always present.
                    String userMessage = (responseJSON.has("userMessage")) ? responseJSON.getString("userMessage") : "";
                    Bundle bundle = new Bundle();
                    bundle.putString("userMessage", userMessage);
                    msg.setData(bundle);
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Update Submission E-mail address
    public void updateSubmissionEmail(
            final Long submissionId,
            final String emailAddress,
            final KaaveFaliApplication app,
            final Callback callback
    ) throws JSONException {
        // Create request parameters
        RequestParams params = new RequestParams();
        // A null address sends no emailAddress parameter, and a success then stores null on the
        // local submission.
        if (emailAddress != null) {
            params.put("emailAddress", emailAddress);
        }

        // Request
        post("submissions/" + submissionId + "/email", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        msg.arg1 = 1;

                        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                        // Save e-mail address to submission
                        Submission submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                        // On success the address passed to the call is copied onto the stored
                        // submission with this id and saved.
                        submission.setEmailAddress(emailAddress);
                        submission.save(app, app.getDatabaseHelper().getSubmissionDao());

                    } else if (Integer.valueOf(responseJSON.getInt("resultCode")) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // On a refusal, arg2 = 1 marks a 401 resultCode.
                        msg.arg2 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Register Mobile Number
    public void registerPhoneNumber(
            final String mobileNumber,
            final KaaveFaliApplication app,
            final Callback callback
    ) throws JSONException {
        // Create request parameters
        RequestParams params = new RequestParams();
        // Sends a mobile number for registration. Success returns nothing more; a refusal passes
        // the server's userMessage back, or an empty string if there is none.
        params.put("mobileNumber", mobileNumber);
        // Post request
        post("users/phonenumber", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    if (isOK) {
                        msg.arg1 = 1;
                    } else {
                        String userMessage = (responseJSON.has("userMessage")) ? responseJSON.getString("userMessage") : "";
                        Bundle bundle = new Bundle();
                        bundle.putString("userMessage", userMessage);
                        msg.setData(bundle);
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Confirm Mobile Number
    public void confirmPhoneNumber(
            final String mobileNumber,
            final String pin,
            final KaaveFaliApplication app,
            final Callback callback
    ) throws JSONException {
        // Create request parameters
        RequestParams params = new RequestParams();
        // Sends the number with its pin for confirmation. A refusal passes the server's
        // userMessage back.
        params.put("mobileNumber", mobileNumber);
        params.put("pin", pin);

        // Post request
        post("users/phonenumber/confirm", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    // credits and freebies are required in every parsed answer and are applied
                    // before success is checked, so a refused confirmation also updates the
                    // balance.
                    Integer newCredits = responseJSON.getInt("credits");
                    Integer newFreebies = responseJSON.getInt("freebies");

                    // Update in-app helper
                    app.getUserProfile().setCredits(newCredits);
                    app.getUserProfile().setFreebies(newFreebies);

                    if (isOK) {
                        msg.arg1 = 1;
                    } else {
                        String userMessage = (responseJSON.has("userMessage")) ? responseJSON.getString("userMessage") : "";
                        Bundle bundle = new Bundle();
                        bundle.putString("userMessage", userMessage);
                        msg.setData(bundle);
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Get Tellers (And Associated info)
    public void getTellers(EntertainmentType entertainmentType, final KaaveFaliApplication app, final Callback callback) {

        // Loads teller details for one entertainment type in the active language. The map goes
        // back keyed by the keys of the tellers object.
        RequestParams params = new RequestParams();
        params.put("entertainmentType", entertainmentType);
        // The language is the translated active language, as in getPacks and the terms calls, so
        // all of them ask for the same language.
        params.put("userLanguage", app.getActiveLanguageTranslated());

        get("tellers/details", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    // The balance comes with this answer too and is applied even when success is
                    // false; without it the call reports 0.
                    Integer newCredits = responseJSON.getInt("credits");
                    Integer newFreebies = responseJSON.getInt("freebies");

                    // Update in-app helper
                    app.getUserProfile().setCredits(newCredits);
                    app.getUserProfile().setFreebies(newFreebies);

                    if (isOK) {
                        msg.arg1 = 1;

                        APIGetTellerDetailsResult result = new APIGetTellerDetailsResult();
                        // The TypeToken keeps the map's value type so that Gson builds
                        // APIAppTellerDetails objects rather than nested maps.
                        Type type = new TypeToken<Map<String, APIAppTellerDetails>>() {
                        }.getType();
                        result.setTellers((Map<String, APIAppTellerDetails>) gson.fromJson(responseJSON.getJSONObject("tellers").toString(), type));

                        // Call the callback function
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", result);
                        msg.setData(bundle);
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Get Credit and Freebie Packs
    public void getPacks(final KaaveFaliApplication app, final Callback callback) {

        // Fetches store packs and the app's server-driven settings. It sends build, OS, language,
        // data opt-out, referrer and time zone values, applies the answer to the profile and the
        // application, and moves to another endpoint on failure.
        RequestParams params = new RequestParams();
        params.put("bundleVersion", "1.9.60");
        params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.put("buildNumber", String.valueOf(282));
        params.put("userLanguage", app.getActiveLanguageTranslated());
        params.put("dataOptOut", app.getUserProfile().getDataSharingOptOut());
        params.put("refChannel", app.getReferrerChannel());
        params.put("refCampaign", app.getReferrerCampaign());
        params.put("tzOffset", DateUtils.getTimezoneOffset());

        get("packs", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Update user credit and freebie info
                        UserProfile profile = app.getUserProfile();
                        // Here credits and freebies are optional, unlike in most calls, so an
                        // answer without them leaves the balance unchanged.
                        if (responseJSON.has("credits")) {
                            profile.setCredits(responseJSON.getInt("credits"));
                        }
                        if (responseJSON.has("freebies")) {
                            profile.setFreebies(responseJSON.getInt("freebies"));
                        }
                        // Update subscription if applicable
                        if (responseJSON.has("subscription")) {
                            // Subscription and loyalty card data are parsed as in addPurchase and
                            // addReadingRequest, each in its own try, so a bad block is logged and
                            // the rest of the answer is still applied.
                            try{
                                String subscriptionType = responseJSON.getJSONObject("subscription").getString("type");
                                profile.setSubscriptionType(SubscriptionType.valueOf(subscriptionType));
                                String subscriptionEndDate = responseJSON.getJSONObject("subscription").getString("endDate");
                                synchronized (API_DATE_FORMATTER) {
                                    profile.setSubscriptionEndDate(API_DATE_FORMATTER.parse(subscriptionEndDate));
                                }
                            } catch (Exception ex) {
                                KaaveCrash.getInstance().log(ex);
                            }
                        }
                        // Update loyalty card if applicable
                        if (responseJSON.has("loyaltyCard")) {
                            try {
                                // Update loyalty card code
                                if (responseJSON.getJSONObject("loyaltyCard").has("id")) {
                                    profile.setLoyaltyCardId(responseJSON.getJSONObject("loyaltyCard").getString("id"));
                                } else {
                                    profile.setLoyaltyCardId(null);
                                }
                                // Update count of filled slots
                                profile.setLoyaltyCardFilledSlots(responseJSON.getJSONObject("loyaltyCard").optInt("filled", 0));
                            } catch (Exception ex) {
                                KaaveCrash.getInstance().log(ex);
                            }
                        }

                        // Check if user needs to accept a new ToS

                        Integer newTOSRevision = responseJSON.optInt("tosRevision", 0);
                        // Optional values get fallbacks: no symbols repository, adsEnabled true,
                        // the other feature flags false, and null for the surveys, country code,
                        // discount key and store banner.
                        String symbolsRepository = responseJSON.has("symbolsRepository") ? responseJSON.getString("symbolsRepository") : null;
                        Boolean adsEnabled = responseJSON.optBoolean("adsEnabled", true);
                        Boolean uxcam = responseJSON.optBoolean("uxcamEnabled", false);
                        String surveySatisfaction = responseJSON.optString("surveySatisfaction", null);
                        String surveyBonus = responseJSON.optString("surveyBonus", null);
                        String surveyFree = responseJSON.optString("surveyFree", null);

                        // Fetch API endpoints
                        Type type = new TypeToken<List<String>>() {}.getType();
                        // endpoints is required. Without it get throws, every setting below is
                        // skipped and arg1 stays 0, although the balance, subscription and loyalty
                        // card above have already been applied.
                        List<String> endpoints = gson.fromJson(responseJSON.get("endpoints").toString(), type);
                        Integer bonusCreditsForLogin = responseJSON.optInt("bonusCreditsForLogin", 0);
                        Integer bonusCreditsForInstagram = responseJSON.optInt("bonusCreditsForInstagram", 0);
                        Integer bonusCreditsForRating = responseJSON.optInt("bonusCreditsForRating", 0);
                        Integer bonusCreditsForSharing = responseJSON.optInt("bonusCreditsForSharing", 0);
                        Integer bonusCreditsForInviting = responseJSON.optInt("bonusCreditsForInviting", 0);
                        Integer bonusCreditsForPhone = responseJSON.optInt("bonusCreditsForPhone", 0);
                        Integer bonusCreditsForSurvey = responseJSON.optInt("bonusCreditsForSurvey", 0);
                        Integer bonusFreebiesForRequests = responseJSON.optInt("bonusFreebiesForRequests", 0);
                        Boolean offerWallEnabled = responseJSON.optBoolean("offerWall", false);
                        Boolean nonPayingUser = responseJSON.optBoolean("nonPaying", false);
                        // dailyDP falls back to 1, not 0, when absent.
                        Integer dailyDirectPlay = responseJSON.optInt("dailyDP", 1);
                        Boolean subscriptionDiscount = responseJSON.optBoolean("subscriptionDiscount", false);
                        String countryCode = responseJSON.optString("countryCode", null);
                        String discountKey = responseJSON.optString("discountKey", null);

                        String storeBanner = responseJSON.optString("storeBanner", null);
                        String storeBannerLink = responseJSON.optString("storeBannerLink", null);

                        // Fetch raffle type
                        if (responseJSON.has("raffleType")) {
                            // raffleType and faceFilters are cleared when absent, while raffleCost
                            // keeps its previous value when absent.
                            app.setRaffleType(responseJSON.getString("raffleType"));
                        } else {
                            app.setRaffleType(null);
                        }

                        // Fetch face filters
                        if (responseJSON.has("faceFilters")) {
                            type = new TypeToken<Map<String, String>>() {}.getType();
                            Map<String, String> faceFilters = gson.fromJson(responseJSON.get("faceFilters").toString(), type);
                            app.setFaceFilters(faceFilters);
                        } else {
                            app.setFaceFilters(null);
                        }

                        if (responseJSON.has("raffleCost")) {
                            app.setRaffleCost(responseJSON.getInt("raffleCost"));
                        }

                        // Reset the stored help timestamp if the server has a newer one
                        if (responseJSON.has("helpTimestamp")) {
                            // The stored help timestamp is cleared only when one is stored and the
                            // server's is newer. Stored 100 with server 150 clears it; stored
                            // null, or server 100, leaves it.
                            Long helpTimestamp = responseJSON.getLong("helpTimestamp");
                            Long prevHelpTimestamp = app.getHelpTimestamp();
                            if (prevHelpTimestamp != null && helpTimestamp > prevHelpTimestamp) {
                                app.setHelpTimestamp(null);
                            }
                        }

                        // Get active entertainment types
                        Set<EntertainmentType> newEntertainmentTypes = new HashSet<>();
                        // Without entTypes only COFFEE is enabled. When the key is present, the
                        // server's set replaces that default entirely.
                        if (responseJSON.has("entTypes")) {
                            type = new TypeToken<Set<EntertainmentType>>() {}.getType();
                            newEntertainmentTypes = gson.fromJson(responseJSON.get("entTypes").toString(), type);
                        } else {
                            newEntertainmentTypes.add(EntertainmentType.COFFEE);
                        }

                        // Fetch addon packages included in fetched packs
                        type = new TypeToken<List<APICreditPackDetails>>() {}.getType();
                        // creditPacks is required, like endpoints. If it is absent, the call
                        // aborts here, after raffle type, face filters, raffle cost and the help
                        // timestamp were already updated.
                        List<APICreditPackDetails> newCreditPacks = gson.fromJson(responseJSON.get("creditPacks").toString(), type);
                        List<APIFreebiePackDetails> newFreebiePacks = new LinkedList<>();
                        if (responseJSON.has("freebiePacks")) {
                            type = new TypeToken<List<APIFreebiePackDetails>>() {}.getType();
                            newFreebiePacks = gson.fromJson(responseJSON.get("freebiePacks").toString(), type);
                        }
                        List<APICoinDetails> newCoinProducts = new LinkedList<>();
                        if (responseJSON.has("coins")) {
                            type = new TypeToken<List<APICoinDetails>>() {}.getType();
                            newCoinProducts = gson.fromJson(responseJSON.get("coins").toString(), type);
                        }

                        List<APISubscriptionDetails> newSubscriptions = new LinkedList<>();
                        if (responseJSON.has("subscriptions")) {
                            type = new TypeToken<List<APISubscriptionDetails>>() {}.getType();
                            newSubscriptions = gson.fromJson(responseJSON.get("subscriptions").toString(), type);
                        }

                        // Each optional list starts empty, so an absent key clears the matching
                        // store data once the values are applied below.
                        List<APICreditPackDetails> newDiscountedCreditPacks = new ArrayList<>();
                        if (responseJSON.has("discountedPacks")) {
                            type = new TypeToken<List<APICreditPackDetails>>() {}.getType();
                            newDiscountedCreditPacks = gson.fromJson(responseJSON.get("discountedPacks").toString(), type);
                        }

                        List<APISubscriptionDetails> newDiscountedSubscriptions = new LinkedList<>();
                        if (responseJSON.has("discountedSubscriptions")) {
                            type = new TypeToken<List<APISubscriptionDetails>>() {}.getType();
                            newDiscountedSubscriptions = gson.fromJson(responseJSON.get("discountedSubscriptions").toString(), type);
                        }

                        Boolean armsEnabled = responseJSON.optBoolean("armsEnabled", false);

                        // List of guest tellers
                        Map<String, String> guestTellers;
                        type = new TypeToken<Map<String, String>>() {}.getType();
                        // guestTellers falls back to an empty map, never to null.
                        if (responseJSON.has("guestTellers")) {
                            guestTellers = gson.fromJson(responseJSON.get("guestTellers").toString(), type);
                        } else {
                            guestTellers = new HashMap<>();
                        }

                        List<String> newInappProductIds = new LinkedList<>();
                        if (responseJSON.has("inappProductIds")) {
                            type = new TypeToken<List<String>>() {}.getType();
                            newInappProductIds = gson.fromJson(responseJSON.get("inappProductIds").toString(), type);
                        }

                        // Update user settings
                        if (responseJSON.has("settings")) {
                            // Settings are applied through the profile. A positive top-level
                            // userId overrides the id inside them, while 0 or an absent userId
                            // leaves that id as parsed.
                            APIUserDetails userData = gson.fromJson(responseJSON.get("settings").toString(), APIUserDetails.class);
                            Long userId = responseJSON.has("userId") ? responseJSON.getLong("userId"): 0L;
                            if (userId > 0) {
                                userData.id = userId;
                            }
                            app.getUserProfile().setSettingsByAPIUserData(userData, app);
                        }

                        // Log out when the server no longer knows an auth provider for this user
                        String authProvider = responseJSON.has("authProvider") ? responseJSON.get("authProvider").toString(): null;
                        // When the answer has no authProvider but the profile holds a non-blank
                        // one, the user is logged out locally. A provider that is present,
                        // whatever its value, leaves the session alone.
                        if (authProvider == null) {
                            if (!StringUtils.isBlank(app.getUserProfile().getProfileAuthProvider())) {
                                app.logoutUser();
                            }
                        }

                        // All collected values are applied together after parsing, so a required
                        // key absent above leaves every setting in this block at its previous
                        // value.
                        app.setCreditPacks(newCreditPacks);
                        app.setFreebiePacks(newFreebiePacks);
                        app.setSubscriptions(newSubscriptions);
                        app.setCoinProducts(newCoinProducts);
                        app.setInAppProductIds(newInappProductIds);
                        app.setDiscountedCreditPacks(newDiscountedCreditPacks);
                        app.setDiscountedSubscriptions(newDiscountedSubscriptions);
                        app.setEntertainmentTypes(newEntertainmentTypes);
                        app.setStoreBanner(storeBanner);
                        app.setStoreBannerLink(storeBannerLink);
                        app.setGuestTellers(guestTellers);
                        app.setBonusCreditsForLogin(bonusCreditsForLogin);
                        app.setBonusCreditsForInstagram(bonusCreditsForInstagram);
                        app.setBonusCreditsForRating(bonusCreditsForRating);
                        app.setBonusCreditsForSharing(bonusCreditsForSharing);
                        app.setBonusCreditsForInviting(bonusCreditsForInviting);
                        app.setBonusCreditsForPhone(bonusCreditsForPhone);
                        app.setBonusCreditsForSurvey(bonusCreditsForSurvey);
                        app.setBonusFreebiesForRequests(bonusFreebiesForRequests);
                        // The endpoints go to the application. This client's API_URLS was read
                        // when the singleton was built and is not changed here.
                        app.setAPIEndpoints(endpoints);
                        app.setSymbolsRepository(symbolsRepository);
                        app.setOfferWallEnabled(offerWallEnabled);
                        app.setNonPayingUser(nonPayingUser);
                        app.setAdsEnabled(adsEnabled);
                        app.setUxcamEnabled(uxcam);
                        app.setDailyDirectPlayLimit(dailyDirectPlay);
                        app.setArmsEnabled(armsEnabled);
                        app.setSubscriptionDiscount(subscriptionDiscount);
                        app.setCountryCode(countryCode);
                        app.setDiscountKey(discountKey);
                        app.setSurveySatisfaction(surveySatisfaction);
                        app.setSurveyBonus(surveyBonus);
                        app.setSurveyFree(surveyFree);

                        // Update store splash screen message
                        String splashMessage = responseJSON.has("storeSplash") ? responseJSON.getString("storeSplash") : null;
                        String splashAppLink = responseJSON.has("storeSplashApp") ? responseJSON.getString("storeSplashApp") : null;
                        // The splash message, app link and URL are passed as found, nulls
                        // included, so an answer without storeSplash passes null for the message.
                        String splashLink = responseJSON.has("storeSplashUrl") ? responseJSON.getString("storeSplashUrl") : null;
                        StoreSplashMessage.setMessage(splashMessage, splashAppLink, splashLink, app);

                        // Update twitter campaign message
                        String twitterMessage = (responseJSON.has("dynamicPricingMessage")) ? responseJSON.getString("dynamicPricingMessage") : null;
                        // The campaign notification is updated only when dynamicPricingMessage is
                        // present; an absent key leaves the previous notification.
                        if (twitterMessage != null) {
                            Notification.updateTwitterCampaignNotification(app, twitterMessage);
                        }

                        // Check if ToS has been updated
                        if (newTOSRevision != null && newTOSRevision > app.getTOSRevision()) {
                            // A higher server revision starts getTOS for that revision. Stored 3
                            // with server 4 fetches the terms; 4 with 4 does not, and neither does
                            // an answer without tosRevision, which reads as 0.
                            getTOS(newTOSRevision, app);
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only a failed request rotates the endpoint; a refused or unparsable answer does
                // not. While switchAPIUrl finds a next URL, the callback is held back and the call
                // is repeated five seconds later against that URL. After the last endpoint fails,
                // the callback gets arg1 0.
                if (switchAPIUrl()) {
                    // The delayed retry is posted to the main Looper, and it calls getPacks again
                    // with the same app and callback.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry runs on the main thread, which has a Looper, so it goes
                            // through the asynchronous client even when the first attempt used the
                            // blocking one.
                            getPacks(app, callback);
                        }
                    }, 5000);
                } else if (callback instanceof Callback) {
                    // Reached only after the rotation has wrapped back to the first endpoint,
                    // where the next call will start.
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Survey Completion
    public void addSurveyCompletion(final String surveyCode, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Reports a completed survey by its code. credits and freebies are applied only when
        // present, and only success is reported back.
        RequestParams params = new RequestParams();
        params.put("surveyCode", surveyCode);
        post("app/survey", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {

                        // Update user credit and freebie info
                        UserProfile profile = app.getUserProfile();
                        if (responseJSON.has("credits")) {
                            profile.setCredits(responseJSON.getInt("credits"));
                        }
                        if (responseJSON.has("freebies")) {
                            profile.setFreebies(responseJSON.getInt("freebies"));
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Send Freebie
    public void sendFreebie(String requestToken, String recipientId, final KaaveFaliApplication app, final Callback callback) throws JSONException {

        // Sends a freebie for the given request token to the user identified under recipientToken,
        // then applies whatever balance the answer carries.
        RequestParams params = new RequestParams();
        params.put("requestToken", requestToken);
        params.put("recipientToken", recipientId);

        post("cups/send", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Update user credit and freebie info
                        UserProfile profile = app.getUserProfile();
                        if (responseJSON.has("credits")) {
                            profile.setCredits(responseJSON.getInt("credits"));
                        }
                        if (responseJSON.has("freebies")) {
                            profile.setFreebies(responseJSON.getInt("freebies"));
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Generate Freebie link
    public void addFreebieRequestLink(final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Posts to links/freebie with no parameters. Only success is reported, and nothing from
        // the answer is kept.
        post("links/freebie", new RequestParams(), new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Reveal App Invitation
    public void addAppInvitationTake(Long inviterId, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // inviterId goes out as a decimal string and is left out when null.
        RequestParams params = new RequestParams();
        if (inviterId != null) {
            params.put("inviterId", "" + inviterId);
        }
        post("links/invitation/take", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));

                    if (isOK) {
                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Reading Share
    public void addReadingShare(String channel, String actor, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // channel is sent under channel and actor under teller, each only when non-null.
        RequestParams params = new RequestParams();
        if (channel != null) {
            params.put("channel", channel);
        }
        if (actor != null) {
            // The server key is teller even though the value comes from the actor parameter.
            params.put("teller", actor);
        }
        post("share/reading", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Get TOS
    public void getTos(final Callback callback) {
        // Unlike getTOS, this returns the terms text to the caller under "tos" and stores nothing.
        // It reads the language from the application context because it takes no app argument.
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        RequestParams params = new RequestParams();
        params.put("userLanguage", app.getActiveLanguageTranslated());
        get("tos", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                final Message msg = Message.obtain();
                msg.arg1 = 0;
                // The Bundle is attached to every message built from a response, so a refusal
                // delivers an empty Bundle.
                Bundle bundle = new Bundle();
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        bundle.putString("tos", responseJSON.getString("tos"));
                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                msg.setData(bundle);
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Boost submission
    public void boostSubmission(final Long submissionId, final Callback callback) {
        // Asks the server to expedite a submission and marks it expedited locally on success. The
        // request carries a transaction id and a verifier that the server can recompute from the
        // same inputs.
        RequestParams params = new RequestParams();
        final KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        try {
            // txId is the current time in milliseconds, a colon, and the hex form of the Base64
            // encoding of the UTF-8 device name. For the device "Acme X1", the Base64 part starts
            // as "QWNtZSBYMQ==" before hex encoding.
            String txId = (
                    System.currentTimeMillis() +
                            ":" +
                            AppEventUtility.bytesToHex(Base64.encode(getDeviceName().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT))
            );
            params.put("txId", txId);
            // The hashed text is the submission id, the installation id upper-cased with
            // Locale.US, and txId, joined by colons: for id 42 and installation id "abc" it starts
            // "42:ABC:".
            String concat =
                    (submissionId + ":" + installationId.toUpperCase(Locale.US) + ":" + txId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 is applied twice: the digest of the UTF-8 bytes is hashed again. digest()
            // resets the MessageDigest, so the same instance can hash its own output. The 32-byte
            // result is hex-encoded as the verifier.
            byte[] hash = digest.digest(digest.digest(concat.getBytes("UTF-8")));
            params.put("verifier", AppEventUtility.bytesToHex(hash));
        } catch (Exception e) {
            // If hashing fails, the error is logged and the request still goes out. It then
            // carries no txId if the failure came before txId was set, or txId without a verifier
            // if it came after.
            KaaveCrash.getInstance().log(e);
        }
        post("submissions/" + submissionId + "/boost", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    if (isOK) {
                        Submission submission =
                                app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                        // A submission absent locally is tolerated; arg1 still becomes 1 because
                        // the server agreed.
                        if (submission != null) {
                            submission.setExpedited(true);
                            submission.save(app, app.getDatabaseHelper().getSubmissionDao());
                        }
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                // Here the callback is tested against null directly, which has the same effect as
                // the instanceof tests elsewhere.
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
                // On failure the throwable's message is logged after the callback has run.
                KaaveCrash.getInstance().log(throwable.getLocalizedMessage());
            }
        });
    }

    // Reward freebies
    public void rewardFreebies(final Integer freebies, final Callback callback) {
        // Claims a freebie reward of the given size. It is signed like boostSubmission, but with
        // the freebie count in place of the submission id, so for 2 freebies the hashed text
        // starts with "2:".
        RequestParams params = new RequestParams();
        final KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        try {
            String txId = (
                    System.currentTimeMillis() +
                            ":" +
                            AppEventUtility.bytesToHex(Base64.encode(getDeviceName().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT))
            );
            params.put("txId", txId);
            String concat =
                    (freebies + ":" + installationId.toUpperCase(Locale.US) + ":" + txId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(digest.digest(concat.getBytes("UTF-8")));
            params.put("verifier", AppEventUtility.bytesToHex(hash));
            // freebies is added after the verifier, so a failure while hashing also leaves the
            // count out of the request.
            params.put("freebies", freebies);
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
        }
        post("users/reward/freebies", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    if (isOK) {
                        msg.arg1 = 1;
                        // Update user credit and freebie info
                        Integer credits = responseJSON.optInt("credits", 0);
                        // The optInt fallbacks mean a successful answer without credits or
                        // freebies sets that figure to 0.
                        Integer freebies = responseJSON.optInt("freebies", 0);
                        app.getUserProfile().setCredits(credits);
                        app.getUserProfile().setFreebies(freebies);
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback != null) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
                KaaveCrash.getInstance().log(throwable.getLocalizedMessage());
            }
        });
    }

    // Save Facebook user
    public void loginFacebookUser(String accessToken, String inviterId, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Signs in with a Facebook access token, naming the inviter when one is given. On success
        // it stores the returned user details, and the token that was sent becomes the profile's
        // auth token.
        RequestParams params = new RequestParams();
        params.put("fbAccessToken", accessToken);
        if (inviterId != null) {
            params.put("inviterToken", inviterId);
        }
        post("users/facebook", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {

                        // Save loaded user details to helper
                        APIUserDetails user = gson.fromJson(responseJSON.getJSONObject("userDetails").toString(), APIUserDetails.class);
                        // switchUser is required in a successful answer. When it is true, local
                        // submissions, readings, requests and user messages are wiped after the
                        // profile update.
                        Boolean switchUser = responseJSON.getBoolean("switchUser");
                        app.getUserProfile().setDetailsByAPIUserData(user, app);
                        // The token is kept as the auth token only after the server accepted it.
                        app.getUserProfile().setAuthToken(accessToken);

                        if (switchUser) {

                            // Delete existing submissions
                            List<Submission> submissions = app.getDatabaseHelper().getSubmissionDataDao().queryForAll();
                            // Only submissions without a parent go through deleteAll; the table
                            // resets follow.
                            for (Submission submission : submissions) {
                                if (submission.getParent() == null) {
                                    submission.deleteAll(app);
                                }
                            }

                            // Delete everything related to existing user
                            app.getDatabaseHelper().resetTable(Submission.class);
                            // Reading chats, chat items and questions are not reset on this path,
                            // unlike in logoutUser.
                            app.getDatabaseHelper().resetTable(Reading.class);
                            app.getDatabaseHelper().resetTable(ReadingRequest.class);
                            app.getDatabaseHelper().resetTable(UserMessage.class);
                            app.getDatabaseHelper().resetTable(UserMessageItem.class);
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Google user
    public void loginGoogleUser(String accessToken, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Same flow as loginFacebookUser, using a Google ID token and no inviter.
        RequestParams params = new RequestParams();
        params.put("googleIdToken", accessToken);
        post("users/google", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {

                        // Save loaded user details to helper
                        APIUserDetails user = gson.fromJson(responseJSON.getJSONObject("userDetails").toString(), APIUserDetails.class);
                        Boolean switchUser = responseJSON.getBoolean("switchUser");
                        app.getUserProfile().setDetailsByAPIUserData(user, app);
                        // The ID token that was sent is stored as the auth token.
                        app.getUserProfile().setAuthToken(accessToken);

                        if (switchUser) {

                            // Delete existing submissions
                            List<Submission> submissions = app.getDatabaseHelper().getSubmissionDataDao().queryForAll();
                            for (Submission submission : submissions) {
                                if (submission.getParent() == null) {
                                    submission.deleteAll(app);
                                }
                            }

                            // Delete everything related to existing user
                            app.getDatabaseHelper().resetTable(Submission.class);
                            app.getDatabaseHelper().resetTable(Reading.class);
                            app.getDatabaseHelper().resetTable(ReadingRequest.class);
                            app.getDatabaseHelper().resetTable(UserMessage.class);
                            app.getDatabaseHelper().resetTable(UserMessageItem.class);
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Huawei user
    public void loginHuaweiUser(String accessToken, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Same flow with an authorization code sent under authorizationCode; the code itself is
        // stored as the auth token.
        RequestParams params = new RequestParams();
        params.put("authorizationCode", accessToken);
        post("users/huawei", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {

                        // Save loaded user details to helper
                        APIUserDetails user = gson.fromJson(responseJSON.getJSONObject("userDetails").toString(), APIUserDetails.class);
                        Boolean switchUser = responseJSON.getBoolean("switchUser");
                        app.getUserProfile().setDetailsByAPIUserData(user, app);
                        app.getUserProfile().setAuthToken(accessToken);

                        if (switchUser) {

                            // Delete existing submissions
                            List<Submission> submissions = app.getDatabaseHelper().getSubmissionDataDao().queryForAll();
                            for (Submission submission : submissions) {
                                if (submission.getParent() == null) {
                                    submission.deleteAll(app);
                                }
                            }

                            // Delete everything related to existing user
                            app.getDatabaseHelper().resetTable(Submission.class);
                            app.getDatabaseHelper().resetTable(Reading.class);
                            app.getDatabaseHelper().resetTable(ReadingRequest.class);
                            app.getDatabaseHelper().resetTable(UserMessage.class);
                            app.getDatabaseHelper().resetTable(UserMessageItem.class);
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Save Apple user
    public void loginAppleUser(String authorizationCode, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Same switch-user handling, but the stored auth token comes from the answer's authToken,
        // and is null when absent, instead of being the value sent.
        RequestParams params = new RequestParams();
        params.put("authorizationCode", authorizationCode);
        post("users/apple", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {

                        // Save loaded user details to helper
                        APIUserDetails user = gson.fromJson(responseJSON.getJSONObject("userDetails").toString(), APIUserDetails.class);
                        Boolean switchUser = responseJSON.getBoolean("switchUser");
                        app.getUserProfile().setDetailsByAPIUserData(user, app);
                        // optString with a null fallback gives null when the key is absent, so an
                        // answer without authToken clears the stored token.
                        String authToken = responseJSON.optString("authToken", null);
                        app.getUserProfile().setAuthToken(authToken);

                        if (switchUser) {

                            // Delete existing submissions
                            List<Submission> submissions = app.getDatabaseHelper().getSubmissionDataDao().queryForAll();
                            for (Submission submission : submissions) {
                                if (submission.getParent() == null) {
                                    submission.deleteAll(app);
                                }
                            }

                            // Delete everything related to existing user
                            app.getDatabaseHelper().resetTable(Submission.class);
                            app.getDatabaseHelper().resetTable(Reading.class);
                            app.getDatabaseHelper().resetTable(ReadingRequest.class);
                            app.getDatabaseHelper().resetTable(UserMessage.class);
                            app.getDatabaseHelper().resetTable(UserMessageItem.class);
                        }

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Verify Apple user
    public void verifyAppleUser(String refreshToken, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Checks a refresh token. Success refreshes the user details and the auth token but never
        // wipes local data, since this path has no switchUser handling.
        RequestParams params = new RequestParams();
        params.put("refreshToken", refreshToken);
        post("users/apple/verify", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {

                        // Save loaded user details to helper
                        APIUserDetails user = gson.fromJson(responseJSON.getJSONObject("userDetails").toString(), APIUserDetails.class);
                        app.getUserProfile().setDetailsByAPIUserData(user, app);
                        String authToken = responseJSON.optString("authToken", null);
                        app.getUserProfile().setAuthToken(authToken);

                        // Load message
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Logout user
    public void logoutUser(final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Logs out on the server, then resets the profile, applies any anonymous user details the
        // server returns, and wipes user content locally.
        delete("users/auth", new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {

                        // arg1 is set before the local cleanup, so an error while wiping is logged
                        // but the caller still sees success.
                        msg.arg1 = 1;

                        // Reset local user data
                        app.getUserProfile().logout();

                        // Set anonymous user details
                        if (responseJSON.has("userDetails")) {
                            APIUserDetails user = gson.fromJson(responseJSON.getJSONObject("userDetails").toString(), APIUserDetails.class);
                            // A userDetails value that Gson turns into null, such as a JSON null,
                            // fails the instanceof test and is skipped.
                            if (user instanceof APIUserDetails) {
                                app.getUserProfile().setDetailsByAPIUserData(user, app);
                            }
                        }

                        // Delete existing submissions
                        List<Submission> submissions = app.getDatabaseHelper().getSubmissionDataDao().queryForAll();
                        for (Submission submission : submissions) {
                            if (submission.getParent() == null) {
                                submission.deleteAll(app);
                            }
                        }

                        // Delete everything related to existing user
                        app.getDatabaseHelper().resetTable(Submission.class);
                        app.getDatabaseHelper().resetTable(Reading.class);
                        app.getDatabaseHelper().resetTable(ReadingRequest.class);
                        // Logout also resets reading chats, chat items and questions, which the
                        // login switch-user path leaves in place.
                        app.getDatabaseHelper().resetTable(ReadingChat.class);
                        app.getDatabaseHelper().resetTable(ReadingChatItem.class);
                        app.getDatabaseHelper().resetTable(Question.class);
                        app.getDatabaseHelper().resetTable(UserMessage.class);
                        app.getDatabaseHelper().resetTable(UserMessageItem.class);

                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Mark Reading As Read
    public void markReadingAsRead(final Reading reading, final KaaveFaliApplication app, final Callback callback) throws JSONException {

        // Marks a reading read locally, recomputes its submission's status, then reports the read
        // date to the server. arg2 tells the caller whether this call was the first to mark the
        // reading read.
        final boolean isNewlyRead = reading.isRead() == false;
        Submission submission = reading.getSubmission();

        try {
            // A reading already read keeps its original date, so repeated calls send the same
            // dateRead.
            if (reading.isRead() == false) {
                reading.setDateRead(new Date());
                reading.update();
            }

            // Update status and unread count of associated submission
            int unreadCount = 0;
            int readingCount = 0;

            // Counts every reading of the submission, and as unread only those with non-empty
            // telling and no read date. Three readings, one with empty telling and one unread,
            // give 3 and 1.
            Iterator<Reading> iterator = submission.getReadings().iterator();
            while (iterator.hasNext()) {
                Reading itReading = iterator.next();
                ++readingCount;
                if (itReading.getTelling() != null &&
                        itReading.getTelling().length() > 0 &&
                        itReading.getDateRead() == null) {
                    ++unreadCount;
                }
            }
            // Status is derived only from these two counts and then saved, so it reflects the
            // reading just updated.
            submission.defineStatus(readingCount, unreadCount);
            submission.save(app, app.getDatabaseHelper().getSubmissionDao());

        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
        }
        RequestParams params = new RequestParams();
        // dateRead goes out in epoch milliseconds. It is left out only when the local update above
        // failed before setting a date.
        if (reading.getDateRead() != null) {
            params.put("dateRead", Long.valueOf(reading.getDateRead().getTime()).toString());
        }
        // submission must be non-null, since its id is read here outside any try block.
        params.put("submissionId", Long.valueOf(submission.getId()).toString());
        post("readings/" + reading.getId() + "/read", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                // isNewlyRead was captured before the local update, so it is 1 only for the call
                // that changed the reading. The failure path does not set arg2.
                msg.arg2 = isNewlyRead ? 1: 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Rate Reading
    public void rateReading(final Reading reading, final Reading.Rating rating, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // The rating is saved locally before the request, so it stays even if the post fails.
        try {
            reading.setRating(rating);
            reading.update();
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
        }
        RequestParams params = new RequestParams();
        // The rating is sent as its enum ordinal: the third constant goes out as "2". Reordering
        // Reading.Rating would therefore change what the server receives.
        params.put("rating", Integer.valueOf(rating.ordinal()).toString());
        // submissionId is added only when the reading has a submission.
        if (reading.getSubmission() != null) {
            params.put("submissionId", "" + reading.getSubmission().getId());
        }
        post("readings/" + reading.getId() + "/rating", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Teller Comment
    public void addCommentToRequest(ReadingRequest requestInstance, String comment, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Posts a comment on a reading request and stores the request details the server returns.
        RequestParams params = new RequestParams();
        params.put("comment", comment);
        post("requests/" + requestInstance.getId() + "/comment", params, new JsonHttpResponseHandler() {

            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    // Update reading request instance from parsed details
                    APIReadingRequestDetails parsedRequestDetails = gson.fromJson(responseJSON.getJSONObject("requestDetails").toString(), APIReadingRequestDetails.class);
                    // The request is stored from the answer before success is checked, keeping its
                    // current submission and reading. An answer without requestDetails throws and
                    // reports arg1 0.
                    helper.createOrUpdateReadingRequest(app, requestInstance.getSubmission(), requestInstance.getReading(), parsedRequestDetails);
                    if (isOK) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Remove Submission
    public void deleteSubmission(final Submission submission, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // The submission and its children get a deletion date locally before the server call, and
        // only when none is set yet, so a repeated call keeps the first date.
        if (submission.getDeletionDate() == null) {
            try {
                submission.setDeletionDate(new Date());
                submission.update();
                // Do the same to any child submission
                for (Submission child: submission.getChildren()) {
                    // Set deletion date
                    child.setDeletionDate(new Date());
                    // Each child gets its own new Date, taken a moment after the parent's.
                    child.update();
                }
            } catch (SQLException e) {
                KaaveCrash.getInstance().log(e);
            }
        }
        // The server request goes out whether or not the local marking succeeded.
        delete("submissions/" + submission.getId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                Bundle bundle = new Bundle();
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    // Delete the submission instance itself, and all the associated entities
                    submission.deleteAll(app);
                    msg.arg1 = 1;
                    // The id of the deleted submission goes back under submissionId.
                    bundle.putLong("submissionId", submission.getId());
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                msg.setData(bundle);
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Update submission(s)
    public void updateSubmissions(List<Long> submissionIds, Long startDate, final KaaveFaliApplication app, final Callback callback) throws JSONException {
        // Downloads the listed submissions, or those changed since startDate, and merges them into
        // the local database, then starts image downloads for what is new.
        RequestParams params = new RequestParams();
        if (submissionIds instanceof List) {
            // One id goes out as "42" and several as "1|2|3"; an empty or null list sends no
            // submissionIds.
            if (submissionIds.size() == 1) {
                params.put("submissionIds", submissionIds.get(0).toString());
            } else if (submissionIds.size() > 1) {
                params.put("submissionIds", TextUtils.join("|", submissionIds));
            }
        }
        // startDate arrives in milliseconds and is sent in whole seconds, truncated: 1700 ms
        // becomes "1". A null startDate sends nothing.
        if (startDate instanceof Long) {
            // startDate is in milliseconds by default
            // API accepts seconds
            params.put("startDate", "" + (startDate / 1000L));
        }

        get("submissions", params, new JsonHttpResponseHandler() {
            // Handlers
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;

                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = responseJSON.getBoolean("success");
                    // Both counts fall back to 0 and are applied on success, so a successful
                    // answer without them zeroes the local balance.
                    Integer credits = responseJSON.optInt("credits", 0);
                    Integer freebies = responseJSON.optInt("freebies", 0);

                    if (isOK) {

                        // Extract subscription data
                        if (responseJSON.has("subscription")) {
                            try{
                                String subscriptionType = responseJSON.getJSONObject("subscription").getString("type");
                                app.getUserProfile().setSubscriptionType(SubscriptionType.valueOf(subscriptionType));
                                String subscriptionEndDate = responseJSON.getJSONObject("subscription").getString("endDate");
                                synchronized (API_DATE_FORMATTER) {
                                    app.getUserProfile().setSubscriptionEndDate(API_DATE_FORMATTER.parse(subscriptionEndDate));
                                }
                            } catch (Exception ex) {
                                KaaveCrash.getInstance().log(ex);
                            }
                        }

                        app.getUserProfile().setCredits(credits);
                        app.getUserProfile().setFreebies(freebies);

                        // Parse submissions
                        JSONArray submissions = responseJSON.getJSONArray("submissions");
                        // Downloads are collected here and started after the loop: cup images of
                        // newly created submissions and images of symbols not yet available.
                        List<KaaveFaliAPIClientHelper.DownloadSubmissionImageRequest> newSubmissions = new LinkedList<>();
                        List<KaaveFaliAPIClientHelper.DownloadSymbolImageRequest> newSymbols = new LinkedList<>();
                        // Each submission has its own try, so a failing one is logged and the rest
                        // are still merged.
                        for (int i = 0; i < submissions.length(); ++i) {
                            try {
                                // Parse submission details
                                APISubmissionDetails parsedSubmissionDetails = gson.fromJson(submissions.getJSONObject(i).toString(), APISubmissionDetails.class);
                                // Get associated submission instance
                                Submission submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(parsedSubmissionDetails.getId());
                                // isNew decides below whether the submission's image is queued, so
                                // only submissions created in this pass are downloaded.
                                Boolean isNew = true;
                                // A stored submission only gets its delay, validity, reply and,
                                // when given, language refreshed; its other fields stay as first
                                // stored.
                                if (submission instanceof Submission) {
                                    // Just update some fields and re-save
                                    if (submission.getEntertainmentType() == EntertainmentType.COUNSEL && parsedSubmissionDetails.getRequests().isEmpty()) {
                                        // A stored counsel submission that now has no requests is
                                        // deleted locally and skipped.
                                        submission.deleteAll(app);
                                        continue;
                                    }
                                    submission.setHasDelay(parsedSubmissionDetails.getHasDelay());
                                    submission.setValid(parsedSubmissionDetails.getIsValid());
                                    submission.setReply(parsedSubmissionDetails.getReply());
                                    if (parsedSubmissionDetails.getLanguage() != null) {
                                        submission.setLanguage(parsedSubmissionDetails.getLanguage().toLowerCase());
                                    }
                                    isNew = false;
                                } else if (EntertainmentType.COUNSEL.name().equalsIgnoreCase(parsedSubmissionDetails.getEntertainmentType()) && parsedSubmissionDetails.getRequests().isEmpty()) {
                                    // Skip new counsel submissions without requests
                                    continue;
                                } else {
                                    try {
                                        // Parent
                                        Submission parentInstance = null;
                                        // A new child is linked to its parent only when the parent
                                        // is already stored; otherwise it is created without one.
                                        if (parsedSubmissionDetails.getParentId() != null) {
                                            parentInstance = app.getDatabaseHelper().getSubmissionDataDao().queryForId(parsedSubmissionDetails.getParentId());
                                        }
                                        // The language is lower-cased, or left null when the
                                        // answer has none.
                                        String submissionLanguage = (parsedSubmissionDetails.getLanguage() != null) ? parsedSubmissionDetails.getLanguage().toLowerCase() : null;
                                        // Create a basic Submission database entity
                                        submission = new Submission(
                                                parsedSubmissionDetails.getId(),
                                                parsedSubmissionDetails.getName(),
                                                parsedSubmissionDetails.getBirthDate(),
                                                parsedSubmissionDetails.getGender(),
                                                parsedSubmissionDetails.getMaritalStatus(),
                                                parsedSubmissionDetails.getJobStatus(),
                                                parsedSubmissionDetails.getUrl(),
                                                parsedSubmissionDetails.getHasDelay(),
                                                parsedSubmissionDetails.getExpedited(),
                                                parsedSubmissionDetails.getImageURL(Submission.ImageType.CUP),
                                                parsedSubmissionDetails.getImageURL(Submission.ImageType.CUPB),
                                                parsedSubmissionDetails.getImageURL(Submission.ImageType.PLT),
                                                parsedSubmissionDetails.getRequestedTeller(),
                                                parsedSubmissionDetails.getTellerPersona(),
                                                parsedSubmissionDetails.getReply(),
                                                parentInstance,
                                                submissionLanguage,
                                                EntertainmentType.valueOf(parsedSubmissionDetails.getEntertainmentType()),
                                                KaaveFaliApplication.ReadingMode.valueOf(parsedSubmissionDetails.getReadingMode()),
                                                parsedSubmissionDetails.getAutoRequestId(),
                                                parsedSubmissionDetails.getSubmissionDate()
                                        );
                                        submission.setValid(parsedSubmissionDetails.getIsValid());
                                        submission.setRefund(parsedSubmissionDetails.getIsRefund());
                                    } catch (Exception ex) {
                                        // Any construction error, such as an unknown enum name, is
                                        // rethrown with its message and logged by the
                                        // per-submission catch.
                                        throw new Exception("Could not create submission, giving up! (" + ex.getMessage() + ")");
                                    }
                                }
                                try {
                                    // Get readings from the same place
                                    int readings = 0;
                                    // readings counts every returned reading and unreadReadings
                                    // those with text and no read date; both feed defineStatus
                                    // below.
                                    int unreadReadings = 0;
                                    for (APIReadingDetails reading: parsedSubmissionDetails.getReadings()) {
                                        // A reading the helper cannot store aborts this
                                        // submission; readings and symbols handled before it
                                        // remain stored.
                                        Reading readingInstance = helper.createOrUpdateReading(app, submission, reading);
                                        if (readingInstance == null) {
                                            throw new Exception("Could not create reading, giving up!");
                                        }
                                        ++readings;
                                        if (readingInstance.getTelling() != null &&
                                                readingInstance.getTelling().length() > 0 &&
                                                readingInstance.getDateRead() == null) {
                                            ++unreadReadings;
                                        }

                                        // Create or update associated symbols, queueing unavailable ones for download
                                        Iterator iterator = readingInstance.getSymbolsMap().entrySet().iterator();
                                        while (iterator.hasNext()) {
                                            Map.Entry pair = (Map.Entry)iterator.next();
                                            Symbol symbol = helper.createOrUpdateSymbol(app, (String)pair.getKey());
                                            // Each key of a reading's symbol map is created or
                                            // updated as a symbol, and symbols not yet available
                                            // queue an image download.
                                            if (! symbol.isAvailable()) {
                                                newSymbols.add(new KaaveFaliAPIClientHelper.DownloadSymbolImageRequest(symbol));
                                            }
                                        }
                                    }

                                    // Get requests too
                                    Reading parsedReadingInstance;
                                    // Requests are handled after readings, and a request's own
                                    // reading is created or updated before the request that refers
                                    // to it.
                                    for (APIReadingRequestDetails requestDetails: parsedSubmissionDetails.getRequests()) {
                                        parsedReadingInstance = null;
                                        // Get reading from the request
                                        APIReadingDetails readingDetails = requestDetails.getReadingDetails();
                                        if (readingDetails != null) {
                                            parsedReadingInstance = helper.createOrUpdateReading(app, submission, readingDetails);
                                            if (parsedReadingInstance == null) {
                                                throw new Exception("Could not create reading, giving up!");
                                            }
                                        }
                                        // Create request
                                        helper.createOrUpdateReadingRequest(app, submission, parsedReadingInstance, requestDetails);
                                    }
                                    // Get questions too
                                    for (APIQuestionDetails questionDetails: parsedSubmissionDetails.getQuestions()) {
                                        // Create/update question
                                        helper.createOrUpdateQuestion(app, submission, questionDetails);
                                    }
                                    // Update status and unread count of associated submission
                                    submission.defineStatus(readings, unreadReadings);
                                    // If SubmissionDetails has an AdSponsorship, update sponsorship details
                                    if (parsedSubmissionDetails.getSponsorship() != null) {
                                        // Sponsorship details are set from the answer or removed
                                        // when absent, so a sponsorship the server drops also
                                        // disappears locally.
                                        submission.setSponsorshipDetails(
                                                parsedSubmissionDetails.getSponsorship().getAdId(),
                                                parsedSubmissionDetails.getSponsorship().getSubmissionImageUrl(),
                                                parsedSubmissionDetails.getSponsorship().getSubmissionImpressionUrl(),
                                                parsedSubmissionDetails.getSponsorship().getSubmissionClickUrl(),
                                                parsedSubmissionDetails.getSponsorship().getDateExpires()
                                        );
                                    } else {
                                        submission.removeSponsorshipDetails();
                                    }
                                    // Save new/updated submission
                                    submission.save(app, app.getDatabaseHelper().getSubmissionDao());
                                    // Only new submissions queue their cup image download; updated
                                    // ones keep the images they have.
                                    if (isNew) {
                                        // Add submission image to list of images being downloaded
                                        newSubmissions.add(new KaaveFaliAPIClientHelper.DownloadSubmissionImageRequest(submission, parsedSubmissionDetails.getImageURL(Submission.ImageType.CUP)));
                                    }
                                } catch (Exception e) {
                                    throw e;
                                }
                            } catch (Exception e) {
                                // A failed submission is skipped without changing arg1 or stopping
                                // the loop.
                                KaaveCrash.getInstance().log(e);
                            }
                        }

                        // Download symbols
                        if (! newSymbols.isEmpty()) {
                            // Symbol downloads start without reporting to the callback.
                            new KaaveFaliAPIClientHelper.DownloadSymbolImages(newSymbols).execute();
                        }

                        // When submission images are pending, DownloadSubmissionImages receives
                        // the callback and reports. This handler does not call the callback then,
                        // so the caller hears back once, after the images.
                        if (! newSubmissions.isEmpty()) {
                            // The image download task reports to the callback
                            new KaaveFaliAPIClientHelper.DownloadSubmissionImages(newSubmissions, callback).execute();
                        } else {
                            // No submissions with image pending, return success
                            msg.arg1 = 1;
                            // With nothing to download, success is reported here directly.
                            if (callback instanceof Callback) {
                                callback.handleMessage(msg);
                            }
                        }
                    } else if (callback instanceof Callback) {
                        callback.handleMessage(msg);
                    }
                } catch (Exception e) {
                    // An error outside the per-submission loop still reports, with arg1 0.
                    KaaveCrash.getInstance().log(e);
                    if (callback instanceof Callback) {
                        callback.handleMessage(msg);
                    }
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Get URL (For non-API calls)
    public void getUrl(String url, final Callback callback) {
        // Fetches a full URL as text, not a path under BASE_URL. On success the body goes back
        // under "response".
        RequestParams params = new RequestParams();
        // The client is chosen as for API calls, so the API headers, including the installation
        // id, go with this request too.
        AsyncHttpClient client = getClient();
        client.get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 1;
                    Bundle bundle = new Bundle();
                    bundle.putCharSequence("response", responseString);
                    msg.setData(bundle);
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Search Venues (for a check-in)
    public void searchVenues(Long submissionId, double latitude, double longitude, String query, String foursquareToken, final KaaveFaliApplication app, final Callback callback) {
        // Looks up venues near a position for a submission, passing the given query and token. The
        // coordinates go out as String.valueOf of the doubles, so 41.0 becomes "41.0".
        RequestParams params = new RequestParams();
        params.put("submissionId", String.valueOf(submissionId));
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        params.put("query", query);
        params.put("foursquareToken", foursquareToken);

        get("venues/search", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                Bundle bundle = new Bundle();
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        Type type = new TypeToken<ArrayList<APIVenueDetails>>() {}.getType();
                        // The venues array is required in a successful answer. The parsed list
                        // goes back as a parcelable list under "venues".
                        ArrayList<APIVenueDetails> venues = gson.fromJson(responseJSON.getJSONArray("venues").toString(), type);
                        bundle.putParcelableArrayList("venues", venues);
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                msg.setData(bundle);
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Check in at a venue with a submission
    public void checkinWithSubmission(Long submissionId, String venueId, double latitude, double longitude, String shout, String foursquareToken, final KaaveFaliApplication app, final Callback callback) {
        // Checks a submission in at a venue with the given message and position; only success is
        // reported back.
        RequestParams params = new RequestParams();
        params.put("venueId", venueId);
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        params.put("shout", shout);
        params.put("foursquareToken", foursquareToken);

        post("submissions/" + submissionId + "/checkin", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Create a Fortumo (SMS payment) transaction; its ref names the product paid for
    public void createFRTMTransaction(final KaaveFaliApplication app, final Callback callback) {
        post("payments/fortumo", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                Bundle bundle = new Bundle();
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // A successful answer must carry ref, which goes back under "ref".
                        // Otherwise the Bundle is attached but empty.
                        bundle.putString("ref", responseJSON.getString("ref"));
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                msg.setData(bundle);
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Check a Fortumo transaction: paid (the balance comes with it), pending (retry) or refused
    public void checkFRTMTransaction(String ref, final KaaveFaliApplication app, final Callback callback) {
        get("payments/fortumo/" + ref, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                Bundle bundle = new Bundle();
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Update user credit and freebie info
                        UserProfile profile = app.getUserProfile();
                        if (responseJSON.has("credits")) {
                            profile.setCredits(responseJSON.getInt("credits"));
                        }
                        if (responseJSON.has("freebies")) {
                            profile.setFreebies(responseJSON.getInt("freebies"));
                        }
                        msg.arg1 = 1;
                    } else {
                        // On a refusal, retry is true only when status is exactly "PENDING". An
                        // absent status reads as an empty string, giving retry false.
                        bundle.putBoolean("retry", "PENDING".equals(responseJSON.optString("status")));
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                msg.setData(bundle);
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        });
    }

    // Add a freebie transfer: the Facebook request (its result URL) that sent cups to friends
    public void addFreebieTransfer(String requestUrl, final KaaveFaliApplication app, final Callback callback) {
        // facebookId is sent only when the profile has one, and the shared freebies handler below
        // applies the answer.
        RequestParams params = new RequestParams();
        params.put("requestUrl", requestUrl);
        if (app.getUserProfile().getFacebookId() != null) {
            params.put("facebookId", app.getUserProfile().getFacebookId().toString());
        }
        post("freebies/transfers", params, freebiesResponseHandler(app, callback));
    }

    // Delete the freebie requests received from these Facebook friends
    public void deleteReceivedFreebieRequests(List<Long> facebookIds, final KaaveFaliApplication app, final Callback callback) {
        // The ids go in the query string, joined by ",": [5, 7] gives "5,7".
        String url = "freebies/requests/received?requesterIds=" + TextUtils.join(",", facebookIds);
        if (app.getUserProfile().getFacebookId() != null) {
            // The profile's id is added as a second query parameter, giving
            // "...?requesterIds=5,7&facebookId=9" for a profile id of 9.
            url += "&facebookId=" + app.getUserProfile().getFacebookId();
        }
        // The delete helper takes no parameters, so the ids travel in the query string.
        delete(url, freebiesResponseHandler(app, callback));
    }

    // Accept the freebie transfers received from some Facebook friends and turn down the others
    public void processReceivedFreebieTransfers(List<Long> acceptedFacebookIds, List<Long> rejectedFacebookIds, final KaaveFaliApplication app, final Callback callback) {
        // Both lists are joined with commas, and an empty list sends an empty string.
        RequestParams params = new RequestParams();
        params.put("acceptedIds", TextUtils.join(",", acceptedFacebookIds));
        params.put("rejectedIds", TextUtils.join(",", rejectedFacebookIds));
        if (app.getUserProfile().getFacebookId() != null) {
            params.put("facebookId", app.getUserProfile().getFacebookId().toString());
        }
        post("freebies/transfers/received", params, freebiesResponseHandler(app, callback));
    }

    /**
     * The freebie calls all answer with the balance and the user's freebie requests and transfers
     * as they stand; both are stored.
     */
    private JsonHttpResponseHandler freebiesResponseHandler(final KaaveFaliApplication app, final Callback callback) {
        // freebieRequests and freebieTransfers are required arrays in a successful answer. If
        // either is absent the call reports 0, although the balance has already been updated.
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message msg = Message.obtain();
                msg.arg1 = 0;
                try {
                    JSONObject responseJSON = new JSONObject(response.toString());
                    Boolean isOK = Boolean.valueOf(responseJSON.getBoolean("success"));
                    if (isOK) {
                        // Update user credit and freebie info
                        UserProfile profile = app.getUserProfile();
                        if (responseJSON.has("credits")) {
                            profile.setCredits(responseJSON.getInt("credits"));
                        }
                        if (responseJSON.has("freebies")) {
                            profile.setFreebies(responseJSON.getInt("freebies"));
                        }
                        // The TypeToken keeps the element type, and the same type serves both
                        // lists.
                        Type type = new TypeToken<LinkedList<APIFreebieFacebookRequest>>() {}.getType();
                        // Requests are stored before transfers, so a bad transfers array leaves
                        // the new requests next to the old transfers.
                        app.setFreebieRequests((List<APIFreebieFacebookRequest>) gson.fromJson(responseJSON.getJSONArray("freebieRequests").toString(), type));
                        app.setFreebieTransfers((List<APIFreebieFacebookRequest>) gson.fromJson(responseJSON.getJSONArray("freebieTransfers").toString(), type));
                        msg.arg1 = 1;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                if (callback instanceof Callback) {
                    callback.handleMessage(msg);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (callback instanceof Callback) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    callback.handleMessage(msg);
                }
            }
        };
    }

    /**
     * A Facebook friend who asked the user for a free cup (a request) or sent one (a transfer):
     * the friend's Facebook id and name.
     */
    public static class APIFreebieFacebookRequest {
        /**
         * Gson fills these fields by reflection from the id and name keys. There are no setters,
         * and renaming a field changes which JSON key it reads.
         */
        private Long id;
        private String name;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    // URL Absolutization Methods
    private String getAbsoluteUrl(String relativeUrl) {
        // Plain concatenation with no separator added, so BASE_URL must supply the slash between
        // base and path.
        return BASE_URL + relativeUrl;
    }

    // Client chooser
    private AsyncHttpClient getClient() {
        // Picks a client for each call from the calling thread. With a Looper, the async client
        // delivers the handler on that thread. Without one, the blocking client is used and the
        // call completes before returning.
        if (Looper.myLooper() == null) {
            return this.syncClient;
        } else {
            return this.asyncClient;
        }
    }

    // HTTP methods
    private void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // All relative API calls go through these three helpers, so a change of BASE_URL affects
        // every later request.
        AsyncHttpClient client = getClient();
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }
    private void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }
    private void delete(String url, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        // delete takes no parameters, so callers put their data in the path or the query string.
        client.delete(getAbsoluteUrl(url), responseHandler);
    }

}
