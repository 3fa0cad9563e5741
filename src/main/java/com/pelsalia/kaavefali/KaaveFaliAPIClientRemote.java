/*
 * Sends the app's requests to a remote JSON HTTP API and turns each reply into an Android Message
 * for a Handler.Callback. getInstance builds one shared object, and its refresh sets the common
 * request headers and the base URL. Each public call then fills RequestParams and goes through
 * get, post or delete. Those helpers rely on getClient to pick the blocking client on threads
 * without a Looper and the asynchronous one otherwise. In every handler arg1 is 1 only when the
 * reply's success flag was true; parse errors are logged through KaaveCrash and the callback still
 * runs. rewardUser and finalizeRaffle sign their requests with a double SHA-256 over the static
 * installation id that refresh stores.
 */
package com.pelsalia.kaavefali;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.pelsalia.kaavefali.api.APIAddContactMessageResult;
import com.pelsalia.kaavefali.api.APIAddSubmissionImageResult;
import com.pelsalia.kaavefali.api.APIAddSubmissionResult;
import com.pelsalia.kaavefali.api.APICancelChatResult;
import com.pelsalia.kaavefali.api.APIChatDetails;
import com.pelsalia.kaavefali.api.APICreateRaffleResult;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APIFinalizeRaffleResult;
import com.pelsalia.kaavefali.api.APIGetHelpTopicsResult;
import com.pelsalia.kaavefali.api.APIGetSponsorshipResult;
import com.pelsalia.kaavefali.api.APIGetUserMessagesResult;
import com.pelsalia.kaavefali.api.APIGetVirtualCupResult;
import com.pelsalia.kaavefali.api.APIHelpCategoryDetails;
import com.pelsalia.kaavefali.api.APIPickQuestionAnswerResult;
import com.pelsalia.kaavefali.api.APIPingChatResult;
import com.pelsalia.kaavefali.api.APIQuestionDetails;
import com.pelsalia.kaavefali.api.APIRateChatResult;
import com.pelsalia.kaavefali.api.APISendChatMessageResult;
import com.pelsalia.kaavefali.api.APISponsorshipDetails;
import com.pelsalia.kaavefali.api.APIStoreAdIdResult;
import com.pelsalia.kaavefali.api.APIStoreMACAddressResult;
import com.pelsalia.kaavefali.api.APISubmissionDetails;
import com.pelsalia.kaavefali.api.APISyncAdDetailsResult;
import com.pelsalia.kaavefali.api.APITargetedAdDetails;
import com.pelsalia.kaavefali.api.APIUserDetails;
import com.pelsalia.kaavefali.api.APIUserMessageDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectionKeepAliveStrategy;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class KaaveFaliAPIClientRemote {

    /**
     * Shared by every caller. SimpleDateFormat is not thread-safe, so addSubmission formats under
     * a lock on this object. The pattern gives a four-digit year, a two-digit month and a
     * two-digit day joined by hyphens, in the default time zone because none is set.
     */
    public static final SimpleDateFormat API_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    private static final String TAG = LogUtils.makeLogTag("KaaveFaliAPIClientRt");
    /**
     * One Gson instance, reused by all handlers to map nested JSON objects and arrays onto the api
     * result classes.
     */
    private static Gson gson = new Gson();
    /**
     * Singleton slot filled on the first getInstance call; later calls return it and ignore their
     * arguments.
     */
    private static KaaveFaliAPIClientRemote apiClient = null;
    /**
     * Static, so every instance shares it. refresh writes it, and rewardUser and finalizeRaffle
     * fold its upper-cased form into their verifiers, so refresh must have run before those calls.
     */
    private static String installationId;
    /**
     * Used when the calling thread has a Looper; the response handler is then run back through
     * that Looper.
     */
    private AsyncHttpClient asyncClient;
    /**
     * Used from threads without a Looper; its requests block the caller, and the handler has
     * already run when get, post or delete returns.
     */
    private SyncHttpClient syncClient;
    /**
     * Candidate base URLs as passed to refresh; only element 0 is read, to set BASE_URL.
     */
    private String[] API_URLS;
    /**
     * Prefix that getAbsoluteUrl puts before every relative path; it is null until refresh runs.
     */
    private String BASE_URL;

    /**
     * Creates both clients and then calls refresh, which gives them their headers and sets
     * BASE_URL. The order matters because refresh adds headers to clients that must already exist.
     */
    private KaaveFaliAPIClientRemote(String installationId, String[] apiUrls) {
        KaaveFaliAPIClientHelper.getInstance();
        asyncClient = new AsyncHttpClient();
        syncClient = new SyncHttpClient();
        refresh(installationId, apiUrls);
    }

    /**
     * Lazily creates the single instance. The keep-alive strategies below are installed only on
     * that first creation: every response lets its connection be reused for 5 * 1000 = 5000
     * milliseconds, whatever the response holds. To change the id or the URLs afterwards, call
     * refresh on the returned instance, since arguments to later getInstance calls are ignored.
     */
    public static KaaveFaliAPIClientRemote getInstance(String installationId, String[] apiUrls) {
        if (apiClient == null) {
            apiClient = new KaaveFaliAPIClientRemote(installationId, apiUrls);

            ((DefaultHttpClient)apiClient.asyncClient.getHttpClient()).setKeepAliveStrategy(
                new ConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse arg0, HttpContext arg1) {
                        return 5 * 1000;
                    }
                });

            ((DefaultHttpClient)apiClient.syncClient.getHttpClient()).setKeepAliveStrategy(
                new ConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse arg0, HttpContext arg1) {
                        return 5 * 1000;
                    }
                });
        }
        return apiClient;
    }

    /**
     * Builds a readable device label. If the model string already starts with the manufacturer (a
     * case-sensitive check), only the model is used: manufacturer "maker" with model "maker X1"
     * gives "Maker X1", while model "Z5" gives "Maker Z5". The label goes out as the devicename
     * header and is also encoded into rewardUser's txId.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Turns bytes into lowercase two-digit hex. Adding 0x100 to the unsigned value forces three
     * hex digits, so the leading one can be dropped and zero padding is kept: byte 0x0A gives 266,
     * "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff", then "ff". The output is always
     * twice as long as the input.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte theByte : bytes) {
            result.append(Integer.toString((theByte & 0xFF) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is, so "maker" becomes
     * "Maker". Null or empty input gives "", and a string that already starts upper-case comes
     * back unchanged.
     */
    private String capitalize(String s) {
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

    /**
     * Stores the installation id and adds the same seven headers to both clients, so a request
     * carries them whichever client getClient picks. The language header is the default locale's
     * display name and timezone is the default zone's long display name, both in the device
     * language; country is the locale's country code. apiUrls must hold at least one entry, since
     * element 0 becomes BASE_URL.
     */
    public void refresh(String installationId, String[] apiUrls) {
        // Assigns the static field through this, so the new value is seen by every instance and by
        // both verifier methods.
        this.installationId = installationId;

        // The installation id travels as the accesstoken header on every request.
        this.asyncClient.addHeader("accesstoken", installationId);
        this.asyncClient.addHeader("apiversion", "1.1");
        this.asyncClient.addHeader("devicetype", "ANDROID");
        this.asyncClient.addHeader("devicename", getDeviceName());
        this.asyncClient.addHeader("language", Locale.getDefault().getDisplayName());
        this.asyncClient.addHeader("timezone", TimeZone.getDefault().getDisplayName());
        this.asyncClient.addHeader("country", Locale.getDefault().getCountry());

        this.syncClient.addHeader("accesstoken", this.installationId);
        this.syncClient.addHeader("apiversion", "1.1");
        this.syncClient.addHeader("devicetype", "ANDROID");
        this.syncClient.addHeader("devicename", getDeviceName());
        this.syncClient.addHeader("language", Locale.getDefault().getDisplayName());
        this.syncClient.addHeader("timezone", TimeZone.getDefault().getDisplayName());
        this.syncClient.addHeader("country", Locale.getDefault().getCountry());

        this.API_URLS = apiUrls;
        this.BASE_URL = this.API_URLS[0];
    }

    /**
     * Posts a new reading request to submissions. The optional fields are left out when null:
     * birth date, gender, relationship, job, tempId, coin id, cup id and sponsorship id.
     * tosRevision is sent as text only when above zero, so 0 or a negative value omits it. On
     * success the callback gets an APIAddSubmissionResult under "result".
     */
    public void addSubmission(String name, Date birthDate, User.Gender gender,
        User.Relationship relationship, User.Job job, String tellerName, String tempId,
        String freeReadingCoinId, int tosRevision, String userLanguage, String readingMode,
        String entertainmentType, String virtualCupId, String sponsorshipId,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("name", name);
        if (birthDate != null) {
            // The lock is on the shared formatter itself and is the only guard against concurrent
            // format calls disturbing its internal calendar.
            synchronized (API_DATE_FORMATTER) {
                requestParams.put("birthDate", API_DATE_FORMATTER.format(birthDate));
            }
        }
        if (gender != null) {
            requestParams.put("gender", gender.toString());
        }
        if (relationship != null) {
            // Relationship is sent under the key maritalStatus and job under jobStatus, not under
            // their own names.
            requestParams.put("maritalStatus", relationship.toString());
        }
        if (job != null) {
            requestParams.put("jobStatus", job.toString());
        }

        // The teller name "gulumser", in any letter case, is sent as tellerName "falcibaci", and
        // the given name moves to tellerPersona. Any other name goes out unchanged, with no
        // persona.
        if ("gulumser".equalsIgnoreCase(tellerName)) {
            requestParams.put("tellerName", "falcibaci");
            requestParams.put("tellerPersona", tellerName);
        } else {
            requestParams.put("tellerName", tellerName);
        }

        if (tempId != null) {
            requestParams.put("tempId", tempId);
        }

        if (freeReadingCoinId != null) {
            requestParams.put("freeReadingCoinId", freeReadingCoinId);
        }

        if (virtualCupId != null) {
            requestParams.put("virtualCupId", virtualCupId);
        }

        if (tosRevision > 0) {
            // Concatenating with "" turns the number into a string, so 3 is sent as "3".
            requestParams.put("tosRevision", "" + tosRevision);
        }

        if (sponsorshipId != null) {
            requestParams.put("sponsorshipId", sponsorshipId);
        }

        // These three are put without a null check, unlike the optional fields above.
        requestParams.put("userLanguage", userLanguage);
        requestParams.put("readingMode", readingMode);
        requestParams.put("entertainmentType", entertainmentType);

        post("submissions", requestParams, new JsonHttpResponseHandler() {
            // Runs for a reply parsed as a JSON object. The message starts with arg1 0 and no
            // data. The callback gets it that way if success is false, or if any required key is
            // missing or mistyped: submissionId, hasDelay, credits, freebies, requestedTeller, url
            // or images. The getter then throws and the catch skips the rest.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();
                message.arg1 = 0;

                try {
                    // Reparses the received object from its text form; all later reads use this
                    // copy.
                    JSONObject jsonObject = new JSONObject(response.toString());

                    // getBoolean throws when success is absent, which also ends with the callback
                    // seeing arg1 0.
                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        APIAddSubmissionResult apiAddSubmissionResult = new APIAddSubmissionResult();
                        apiAddSubmissionResult.setSubmissionId(jsonObject.getLong("submissionId"));
                        apiAddSubmissionResult.setHasDelay(jsonObject.getBoolean("hasDelay"));

                        // Optional id, left unset when the key is absent.
                        if (jsonObject.has("autoRequestId")) {
                            apiAddSubmissionResult
                                .setAutoRequestId(jsonObject.getLong("autoRequestId"));
                        }

                        apiAddSubmissionResult.setCredits(jsonObject.getInt("credits"));
                        apiAddSubmissionResult.setFreebies(jsonObject.getInt("freebies"));
                        apiAddSubmissionResult.setTeller(jsonObject.getString("requestedTeller"));
                        if (jsonObject.has("tellerPersona")) {
                            apiAddSubmissionResult
                                .setPersona(jsonObject.getString("tellerPersona"));
                        }

                        apiAddSubmissionResult.setUrl(jsonObject.getString("url"));
                        // Gson maps the images object's names onto Submission.ImageType keys. A
                        // type the object lacks yields a null URL from get below rather than an
                        // error.
                        Map<Submission.ImageType, String> images1 = gson.fromJson(
                            jsonObject.get("images").toString(),
                            new TypeToken<HashMap<Submission.ImageType, String>>() {
                            }.getType());
                        apiAddSubmissionResult.setImageUrl(images1.get(Submission.ImageType.CUP));
                        apiAddSubmissionResult
                            .setImageUrlBack(images1.get(Submission.ImageType.CUPB));
                        apiAddSubmissionResult
                            .setImageUrlPlate(images1.get(Submission.ImageType.PLT));

                        // Each motd and twitter field is optional: has() guards its getter, so an
                        // absent key gives null instead of throwing.
                        apiAddSubmissionResult
                            .setMotd(jsonObject.has("motd") ? jsonObject.getString("motd") : null);
                        apiAddSubmissionResult.setMotdUrl(
                            jsonObject.has("motdUrl") ? jsonObject.getString("motdUrl") : null);
                        apiAddSubmissionResult
                            .setMotdApp(jsonObject.has("motdApp") ? jsonObject.getString("motdApp")
                                : null);

                        apiAddSubmissionResult.setTwitterMessage(
                            jsonObject.has("twitterMessage") ? jsonObject
                                .getString("twitterMessage") : null);
                        apiAddSubmissionResult.setTwitterTweet(
                            jsonObject.has("twitterTweet") ? jsonObject.getString("twitterTweet")
                                : null);
                        apiAddSubmissionResult.setTwitterUrl(
                            jsonObject.has("twitterUrl") ? jsonObject.getString("twitterUrl")
                                : null);
                        apiAddSubmissionResult.setTwitterHashtag(
                            jsonObject.has("twitterHashtag") ? jsonObject
                                .getString("twitterHashtag") : null);

                        // Has its own try, so a malformed subscription object is logged without
                        // stopping the rest of the result from being delivered.
                        if (jsonObject.has("subscription")) {
                            try {
                                apiAddSubmissionResult.setSubscriptionType(
                                    jsonObject.getJSONObject("subscription").getString("type"));
                                apiAddSubmissionResult.setSubscriptionEndDate(
                                    jsonObject.getJSONObject("subscription").getString("endDate"));
                            } catch (Exception e) {
                                e.getMessage();
                                KaaveCrash.getInstance().log(e);
                            }
                        }

                        // Maps the whole adDetails object with Gson into APITargetedAdDetails;
                        // this step is skipped when the key is absent.
                        if (jsonObject.has("adDetails")) {
                            apiAddSubmissionResult.setAdDetails(gson.fromJson(
                                jsonObject.getJSONObject("adDetails").toString(),
                                APITargetedAdDetails.class));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiAddSubmissionResult);
                        message.setData(bundle);

                        // Set only after all parsing above has finished, so arg1 1 here always
                        // comes with a result in the data.
                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                // The parameter is typed Handler.Callback, so this test is false only for a null
                // callback; a null callback just drops the outcome.
                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            // Failure overload with a text body. The callback gets arg1 0 and no data, the same
            // shape as a reply whose success flag was false.
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Asks users/reward to grant a reward for the given network. txId is the current time in
     * milliseconds, a colon, then the hex of the Base64 form of the device name's UTF-8 bytes. The
     * verifier is the hex of SHA-256 applied twice to the upper-cased installation id, a colon and
     * that txId, giving 64 hex characters.
     */
    public void rewardUser(String network, final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("network", network);

        try {
            // A new timestamp goes into each call, so calls made in different milliseconds produce
            // different txIds and therefore different verifiers.
            String txId = System.currentTimeMillis() + ":" + bytesToHex(Base64.encode(
                getDeviceName().getBytes("UTF-8"), 0));
            requestParams.put("txId", txId);

            // Locale.US keeps the upper-casing independent of the device language, so letters such
            // as i become the same capital under every locale and the server can rebuild the same
            // salt.
            String salt = KaaveFaliAPIClientRemote.installationId.toUpperCase(Locale.US) + ":"
                + txId;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // digest() completes the hash and resets the MessageDigest, which lets the same
            // instance hash the first 32-byte result a second time.
            byte[] saltBytes = digest.digest(digest.digest(salt.getBytes("UTF-8")));
            String verifier = bytesToHex(saltBytes);
            requestParams.put("verifier", verifier);
        } catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }

        post("users/reward", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts an image id to users/reward/gulumser. The reply's resultCode goes into arg2 whether or
     * not success is true. On success the data carries reward, credits and freebies as ints under
     * those names rather than a Parcelable result.
     */
    public void rewardGulumserUser(Integer imageId, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("imageId", imageId);

        post("users/reward/gulumser", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    // Read before the success test, so resultCode is required: if it is missing
                    // the getter throws and both arg1 and arg2 stay 0.
                    message.arg2 = jsonObject.getInt("resultCode");
                    if (success) {
                        message.arg1 = 1;

                        Integer reward = jsonObject.getInt("reward");
                        Integer credits = jsonObject.getInt("credits");
                        Integer freebies = jsonObject.getInt("freebies");

                        Bundle bundle = new Bundle();
                        bundle.putInt("reward", reward);
                        bundle.putInt("credits", credits);
                        bundle.putInt("freebies", freebies);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    // arg2 stays at its obtain value of 0 here, so 0 is what a caller sees in arg2
                    // for a failed request.
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Fetches sponsorship for a submission temp id and entertainment type with GET sponsorship,
     * which puts the params in the query string. On success a result is always sent, with details
     * set only when the reply has a details object.
     */
    public void getSponsorship(String submissionTempId, String entertainmentType,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("submissionTempId", submissionTempId);
        requestParams.put("entertainmentType", entertainmentType);

        get("sponsorship", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APIGetSponsorshipResult apiGetSponsorshipResult = new
                            APIGetSponsorshipResult();
                        if (jsonObject.has("details")) {
                            apiGetSponsorshipResult.setDetails(gson.fromJson(jsonObject
                                    .getJSONObject("details").toString(),
                                APISponsorshipDetails.class));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiGetSponsorshipResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * GETs help/topics with no parameters. The categories array is mapped into a list of
     * APIHelpCategoryDetails; without that key the result still goes out, with no categories set.
     */
    public void getHelpTopics(final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        get("help/topics", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APIGetHelpTopicsResult apiGetHelpTopicsResult = new APIGetHelpTopicsResult();

                        if (jsonObject.has("categories")) {
                            // The anonymous TypeToken subclass keeps the generic element type at
                            // runtime, which Gson needs to build APIHelpCategoryDetails items
                            // rather than plain maps.
                            apiGetHelpTopicsResult.setCategories((gson.fromJson(
                                jsonObject.get("categories").toString(),
                                new TypeToken<ArrayList<APIHelpCategoryDetails>>() {
                                }.getType())));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiGetHelpTopicsResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * GETs contact with startFrom as a query parameter. The messages array comes back mapped to
     * APIUserMessageDetails items inside an APIGetUserMessagesResult.
     */
    public void getUserMessages(Long startFrom, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("startFrom", startFrom);

        get("contact", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APIGetUserMessagesResult apiGetUserMessagesResult = new
                            APIGetUserMessagesResult();

                        if (jsonObject.has("messages")) {
                            // Without the messages key the result is still sent, with its message
                            // list left unset.
                            apiGetUserMessagesResult.setMessages((gson.fromJson(
                                jsonObject.get("messages").toString(),
                                new TypeToken<ArrayList<APIUserMessageDetails>>() {
                                }.getType())));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiGetUserMessagesResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Sends DELETE to contact/ followed by the message id, with no body. On success the given id
     * is copied into the data under messageId, so the callback knows which message was removed
     * without tracking it itself.
     */
    public void delUserMessage(final String messageId, final Handler.Callback callback)
        throws JSONException {
        delete("contact/" + messageId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                        Bundle bundle = new Bundle();
                        // messageId is final so the anonymous handler can capture it after this
                        // method has returned.
                        bundle.putString("messageId", messageId);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts a new contact message with sender name, email, text and a submission id that may be
     * null. If the reply has a messageDetails object, it comes back as an APIUserMessageDetails
     * inside APIAddContactMessageResult.
     */
    public void addContactMessage(String name, String email, String messageText,
        Long submissionId, final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("name", name);
        requestParams.put("email", email);
        requestParams.put("message", messageText);
        requestParams.put("submissionId", submissionId);

        post("contact", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APIAddContactMessageResult apiAddContactMessageResult = new
                            APIAddContactMessageResult();
                        if (jsonObject.has("messageDetails")) {
                            apiAddContactMessageResult.setMessage(gson.fromJson(
                                jsonObject.getJSONObject("messageDetails").toString(),
                                APIUserMessageDetails.class));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiAddContactMessageResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts a reply to the contact thread contactId, with an optional file read from pDesc and
     * attached as a multipart part named image.jpg. The file is copied fully into memory first,
     * because pDesc is closed in the finally block before post is called. A read failure ends the
     * call with arg1 0 and nothing posted.
     */
    public void addContactReply(String contactId, String messageText, ParcelFileDescriptor pDesc,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("message", messageText);

        if (pDesc != null) {
            InputStream in = null;
            ByteArrayOutputStream bo = null;
            try {
                in = new FileInputStream(pDesc.getFileDescriptor());

                // Copies in 8000-byte chunks until read returns -1; for a 20000-byte file that
                // means reads of 8000, 8000 and 4000 bytes.
                byte[] b = new byte[8000];
                int bytesRead;
                bo = new ByteArrayOutputStream();
                while ((bytesRead = in.read(b)) != -1) {
                    bo.write(b, 0, bytesRead);
                }

                ByteArrayInputStream bs = new ByteArrayInputStream(bo.toByteArray());

                // The part name is always image.jpg, whatever the bytes read hold.
                requestParams.put("attachment", bs, "image.jpg");
            } catch (Exception e) {
                e.getMessage();
                KaaveCrash.getInstance().log(e);
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
                // Returning here skips the post, while the finally block still closes both streams
                // and pDesc.
                return;
            } finally {
                if (bo != null) {
                    try {
                        bo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // FileInputStream(FileDescriptor) does not own the descriptor; close it here.
                try {
                    pDesc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Without a file, only the message text is posted.
        post("contact/" + contactId, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APIAddContactMessageResult apiAddContactMessageResult = new
                            APIAddContactMessageResult();
                        if (jsonObject.has("messageDetails")) {
                            apiAddContactMessageResult.setMessage(gson.fromJson(
                                jsonObject.getJSONObject("messageDetails").toString(),
                                APIUserMessageDetails.class));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiAddContactMessageResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts a raffle of the given type, with countryCodes sent under options. The server's nonce
     * carries a prize code. The result stores the nonce with that code cut out, the matching
     * RafflePrize, the raffle id and the reported credit and freebie counts.
     */
    public void createRaffle(KaaveFaliApplication.RaffleType type, String countryCodes,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("type", type);
        requestParams.put("options", countryCodes);

        post("raffles", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APICreateRaffleResult apiCreateRaffleResult = new APICreateRaffleResult();
                        String nonce = jsonObject.getString("nonce");
                        KaaveFaliApplication.RafflePrize prize = null;
                        // the prize code is embedded at positions 6-7 of the nonce
                        String prizeCode = nonce.substring(6, 8);
                        // Removes those two characters: for the nonce "abcdefXYghij" the code is
                        // "XY" and cleanNonce is "abcdefghij". A nonce under eight characters
                        // makes substring throw, and the catch logs it.
                        String cleanNonce = nonce.substring(0, 6) + nonce.substring(8);

                        // Codes are compared ignoring case. If several prizes share a code, the
                        // last one in values() order wins because the loop does not stop at a
                        // match.
                        for (KaaveFaliApplication.RafflePrize p : KaaveFaliApplication.RafflePrize
                            .values()) {
                            if (prizeCode.equalsIgnoreCase(p.getCode())) {
                                prize = p;
                            }
                        }

                        // A code that no prize uses falls back to RAFFLE_FALLBACK_PRIZE instead of
                        // failing.
                        if (prize == null) {
                            prize = KaaveFaliApplication.RAFFLE_FALLBACK_PRIZE;
                        }

                        apiCreateRaffleResult.setRaffleId(jsonObject.getString("raffleId"));
                        apiCreateRaffleResult.setNonce(cleanNonce);
                        apiCreateRaffleResult.setPrize(prize);
                        apiCreateRaffleResult.setCredits(jsonObject.getInt("credits"));
                        apiCreateRaffleResult.setFreebies(jsonObject.getInt("freebies"));

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiCreateRaffleResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts to raffles/ plus the raffle id, with the chosen prize and a verifier. The verifier is
     * the hex of SHA-256 applied twice to type, an underscore, nonce, an underscore and the
     * upper-cased installation id, joined in that order, so any change to that joined text changes
     * the 64-character result. On success the result holds credits, freebies and an optional
     * details map.
     */
    public void finalizeRaffle(String raffleId, KaaveFaliApplication.RaffleType type, String nonce,
        KaaveFaliApplication.RafflePrize prize, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();

        try {
            String salt = type + "_" + nonce + "_" + KaaveFaliAPIClientRemote.installationId
                .toUpperCase(Locale.US);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] saltBytes = digest.digest(digest.digest(salt.getBytes("UTF-8")));
            String verifier = bytesToHex(saltBytes);
            requestParams.put("verifier", verifier);
        } catch (Exception e) {
            // If hashing fails, the post still goes out, only without a verifier.
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }

        requestParams.put("prize", prize);

        post("raffles/" + raffleId, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APIFinalizeRaffleResult apiFinalizeRaffleResult = new
                            APIFinalizeRaffleResult();
                        apiFinalizeRaffleResult.setCredits(jsonObject.getInt("credits"));
                        apiFinalizeRaffleResult.setFreebies(jsonObject.getInt("freebies"));
                        if (jsonObject.has("details")) {
                            // details is mapped as a flat String to String map; nested values in
                            // it would not fit this type.
                            apiFinalizeRaffleResult.setDetails(gson.fromJson(jsonObject.get("details").toString(),
                                                                             new TypeToken<Map<String, String>>() {
                                                                             }.getType()));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiFinalizeRaffleResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Polls chats/ping for one chat. autoRequest decides whether the id is sent as autoRequestId
     * or as requestId, and since is added only when given. The reply's details become an
     * APIChatDetails inside APIPingChatResult.
     */
    public void pingReadingChat(
        final Long requestId,
        final Boolean autoRequest,
        final Boolean userActive,
        Long since,
        final Handler.Callback callback
    ) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("userActive", userActive);
        if (since != null) {
            requestParams.put("since", since);
        }

        // autoRequest is a Boolean object unboxed here; exactly one of the two id keys is sent.
        if (autoRequest) {
            requestParams.put("autoRequestId", requestId);
        } else {
            requestParams.put("requestId", requestId);
        }

        post("chats/ping", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");

                    // the result carries the request id even when the ping was not successful
                    APIPingChatResult apiPingChatResult = new APIPingChatResult();
                    // The same flag that chose the request key picks the setter, so the result
                    // names the id the way it was sent.
                    if (autoRequest) {
                        apiPingChatResult.setAutoRequestId(requestId);
                    } else {
                        apiPingChatResult.setRequestId(requestId);
                    }

                    // On success the details object must be present; otherwise the getter throws
                    // and the bundle below is never attached.
                    if (success) {
                        message.arg1 = 1;
                        apiPingChatResult
                            .setChatDetails(gson.fromJson(
                                jsonObject.getJSONObject("details").toString(),
                                APIChatDetails.class));
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result", apiPingChatResult);
                    message.setData(bundle);
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts the chosen category to chats/ping for an automatic request. The reply's details become
     * an APISendChatMessageResult that also carries the request id and the caller's localId
     * unchanged, so the callback can match the reply with the local entry that triggered it.
     */
    public void selectChatCategory(
        Long requestId, String chosenCategory, final String localId, Long since,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();
        // requestId is only ever sent as autoRequestId here, unlike the chat methods that take an
        // autoRequest flag.
        requestParams.put("autoRequestId", requestId);
        requestParams.put("chosenCategory", chosenCategory);
        if (since != null) {
            requestParams.put("since", since);
        }

        post("chats/ping", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();
                message.arg1 = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                        APISendChatMessageResult apiSendChatMessageResult = new
                            APISendChatMessageResult();
                        apiSendChatMessageResult
                            .setChatDetails(gson.fromJson(
                                jsonObject.getJSONObject("details").toString(),
                                APIChatDetails.class));
                        // Both ids come from the call's arguments, not from the reply.
                        apiSendChatMessageResult.setAutoRequestId(requestId);
                        apiSendChatMessageResult.setLocalId(localId);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiSendChatMessageResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Same flow as selectChatCategory, but sends an answer index instead of a category; the result
     * again echoes the auto request id and localId.
     */
    public void selectChatAnswer(
        Long requestId, Integer answerIndex, final String localId, Long since,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("autoRequestId", requestId);
        requestParams.put("answerIndex", answerIndex);
        if (since != null) {
            requestParams.put("since", since);
        }

        post("chats/ping", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();
                message.arg1 = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                        APISendChatMessageResult apiSendChatMessageResult = new
                            APISendChatMessageResult();
                        apiSendChatMessageResult
                            .setChatDetails(gson.fromJson(
                                jsonObject.getJSONObject("details").toString(),
                                APIChatDetails.class));
                        apiSendChatMessageResult.setAutoRequestId(requestId);
                        apiSendChatMessageResult.setLocalId(localId);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiSendChatMessageResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Same flow again, this time sending a numeric value under the key fingerprint for an
     * automatic request; localId and the request id are echoed in the result.
     */
    public void sendChatCupFingerprint(
        Long requestId, Long fingerprint, final String localId, Long since,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("autoRequestId", requestId);
        requestParams.put("fingerprint", fingerprint);
        if (since != null) {
            requestParams.put("since", since);
        }

        post("chats/ping", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();
                message.arg1 = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                        APISendChatMessageResult apiSendChatMessageResult = new
                            APISendChatMessageResult();
                        apiSendChatMessageResult
                            .setChatDetails(gson.fromJson(
                                jsonObject.getJSONObject("details").toString(),
                                APIChatDetails.class));
                        apiSendChatMessageResult.setAutoRequestId(requestId);
                        apiSendChatMessageResult.setLocalId(localId);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiSendChatMessageResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts chat text to chats/ping. As in pingReadingChat, autoRequest decides both the request
     * key and which id setter is used on the result. localId is copied back so the sender can pair
     * its pending message with the returned chat details.
     */
    public void sendReadingChatMessage(
        Long requestId,
        final Boolean autoRequest,
        String messageText,
        final String localId,
        Long since,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("message", messageText);
        if (since != null) {
            requestParams.put("since", since);
        }

        if (autoRequest) {
            requestParams.put("autoRequestId", requestId);
        } else {
            requestParams.put("requestId", requestId);
        }

        post("chats/ping", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APISendChatMessageResult apiSendChatMessageResult = new
                            APISendChatMessageResult();
                        apiSendChatMessageResult
                            .setChatDetails(gson.fromJson(
                                jsonObject.getJSONObject("details").toString(),
                                APIChatDetails.class));
                        // Mirrors the key choice made before the request, so the result reports
                        // the id under the same kind it was sent as.
                        if (autoRequest) {
                            apiSendChatMessageResult.setAutoRequestId(requestId);
                        } else {
                            apiSendChatMessageResult.setRequestId(requestId);
                        }
                        apiSendChatMessageResult.setLocalId(localId);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiSendChatMessageResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts a rating for a chat through chats/ping, with the id keyed as autoRequestId or
     * requestId according to autoRequest. The rating passed in is copied into APIRateChatResult
     * next to the returned chat details, so the callback need not keep it.
     */
    public void rateReadingChat(
        Long requestId,
        final Boolean autoRequest,
        Integer rating,
        Long since,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("rating", rating);
        if (since != null) {
            requestParams.put("since", since);
        }

        if (autoRequest) {
            requestParams.put("autoRequestId", requestId);
        } else {
            requestParams.put("requestId", requestId);
        }

        post("chats/ping", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APIRateChatResult apiRateChatResult = new APIRateChatResult();
                        apiRateChatResult
                            .setChatDetails(gson.fromJson(
                                jsonObject.getJSONObject("details").toString(),
                                APIChatDetails.class));
                        if (autoRequest) {
                            apiRateChatResult.setAutoRequestId(requestId);
                        } else {
                            apiRateChatResult.setRequestId(requestId);
                        }
                        apiRateChatResult.setRating(rating);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiRateChatResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts cancel=true with the id under requestId, never under autoRequestId, to chats/ping. On
     * success the result holds that id plus the credits and freebies the reply reports.
     */
    public void cancelReadingChat(Long requestId, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("cancel", true);
        requestParams.put("requestId", requestId);

        post("chats/ping", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;

                        APICancelChatResult apiCancelChatResult = new APICancelChatResult();
                        apiCancelChatResult.setRequestId(requestId);
                        apiCancelChatResult.setCredits(jsonObject.getInt("credits"));
                        apiCancelChatResult.setFreebies(jsonObject.getInt("freebies"));

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiCancelChatResult);
                        message.setData(bundle);
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts tellers/notify with the teller, the entertainment type and the requested flag; the
     * callback gets only arg1.
     */
    public void updateTellerNotification(String tellerName, String entertainmentType,
        Boolean requested, final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("tellerName", tellerName);
        requestParams.put("entertainmentType", entertainmentType);
        requestParams.put("requested", requested);

        post("tellers/notify", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts the statsData string to ads. The data bundle is attached even when success is false,
     * and is empty in that case. On success it holds an APISyncAdDetailsResult whose adDetails
     * stays unset when the reply lacks that key.
     */
    public void syncAdDetails(String statsData, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("statsData", statsData);

        post("ads", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();
                message.arg1 = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");

                    Bundle bundle = new Bundle();
                    if (success) {
                        APISyncAdDetailsResult apiSyncAdDetailsResult = new
                            APISyncAdDetailsResult();

                        message.arg1 = 1;
                        if (jsonObject.has("adDetails")) {
                            apiSyncAdDetailsResult.setAdDetails(gson.fromJson(
                                jsonObject.getJSONObject("adDetails").toString(),
                                APITargetedAdDetails.class));
                        }
                        bundle.putParcelable("result", apiSyncAdDetailsResult);

                    }
                    message.setData(bundle);
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts a chosen answer to submissions/ followed by the id and /question. The data always
     * echoes submissionId, questionId and answerIndex, plus notEnoughFunds, so the callback can
     * react to a refused payment even when arg1 is 0. On success the question with the same id is
     * taken from the full submission details and returned, along with optional ad details.
     */
    public void pickQuestionAnswer(Long submissionId, Long questionId, int answerIndex,
        String payType, final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("questionId", questionId);
        requestParams.put("answerIndex", answerIndex);
        requestParams.put("payType", payType);

        post("submissions/" + submissionId + "/question", requestParams,
             new JsonHttpResponseHandler() {
                 @Override
                 public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                     Message message = Message.obtain();
                     message.arg1 = 0;

                     try {
                         JSONObject jsonObject = new JSONObject(response.toString());

                         Boolean success = jsonObject.getBoolean("success");

                         // resultCode is required: without it the getter throws before any data is
                         // attached, so the callback gets arg1 0 and an empty message.
                         Integer resultCode = jsonObject.getInt("resultCode");

                         Bundle bundle = new Bundle();
                         bundle.putLong("submissionId", submissionId);
                         bundle.putLong("questionId", questionId);
                         bundle.putInt("answerIndex", answerIndex);
                         // The Integer is unboxed against the int literal, so this is a numeric
                         // test: resultCode 403 gives true and 200 gives false.
                         bundle.putBoolean("notEnoughFunds", resultCode == 403);

                         if (success) {
                             APIPickQuestionAnswerResult apiPickQuestionAnswerResult =
                                 new APIPickQuestionAnswerResult();

                             APISubmissionDetails submissionDetails = gson.fromJson(jsonObject
                                     .getJSONObject("submissionDetails").toString(),
                                 APISubmissionDetails.class);

                             // Walks every question: with ids 41 and 42 and a questionId of 42,
                             // the second is kept. If none match, no question details are set, and
                             // if several match, the last one wins. equals on the Long questionId
                             // compares values where == would compare references.
                             for (APIQuestionDetails questionDetails :
                                 submissionDetails.getQuestions()) {
                                 if (questionId.equals(questionDetails.getId())) {
                                     apiPickQuestionAnswerResult
                                         .setQuestionDetails(questionDetails);
                                 }
                             }

                             if (jsonObject.has("adDetails")) {
                                 apiPickQuestionAnswerResult.setAdDetails(gson.fromJson(
                                     jsonObject.getJSONObject("adDetails").toString(),
                                     APITargetedAdDetails.class));
                             }
                             bundle.putParcelable("result", apiPickQuestionAnswerResult);

                             // Set after parsing, so arg1 1 always comes with a result under
                             // "result".
                             message.arg1 = 1;
                         }
                         message.setData(bundle);
                     } catch (Exception e) {
                         e.getMessage();
                         KaaveCrash.getInstance().log(e);
                     }
                     if (callback instanceof Handler.Callback) {
                         callback.handleMessage(message);
                     }
                 }

                 @Override
                 public void onFailure(int statusCode, Header[] headers, String errorResponse,
                     Throwable throwable) {
                     if (callback instanceof Handler.Callback) {
                         Message message = Message.obtain();
                         message.arg1 = 0;
                         callback.handleMessage(message);
                     }
                 }
             });
    }

    /**
     * Uses the same endpoint as pickQuestionAnswer but without answerIndex. The data echoes only
     * the two ids and is attached before the success test, so it is present whenever the reply had
     * a success flag; arg1 reports that flag.
     */
    public void checkQuestionAnswer(Long submissionId, Long questionId, String payType,
        final Handler.Callback callback) throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("questionId", questionId);
        requestParams.put("payType", payType);

        post("submissions/" + submissionId + "/question", requestParams,
             new JsonHttpResponseHandler() {
                 @Override
                 public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                     Message message = Message.obtain();
                     message.arg1 = 0;
                     try {
                         JSONObject jsonObject = new JSONObject(response.toString());

                         Boolean success = jsonObject.getBoolean("success");

                         Bundle bundle = new Bundle();
                         bundle.putLong("submissionId", submissionId);
                         bundle.putLong("questionId", questionId);
                         message.setData(bundle);
                         if (success) {
                             message.arg1 = 1;
                         }
                     } catch (Exception e) {
                         e.getMessage();
                         KaaveCrash.getInstance().log(e);
                     }
                     if (callback instanceof Handler.Callback) {
                         callback.handleMessage(message);
                     }
                 }

                 @Override
                 public void onFailure(int statusCode, Header[] headers, String errorResponse,
                     Throwable throwable) {
                     if (callback instanceof Handler.Callback) {
                         Message message = Message.obtain();
                         message.arg1 = 0;
                         callback.handleMessage(message);
                     }
                 }
             });
    }

    /**
     * GETs virtualcups with the setting's constant name, so DEFAULT is sent as "DEFAULT". On
     * success cupId is required, and imageUrls is an optional map of strings.
     */
    public void getVirtualCup(VirtualCupSetting setting, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();

        requestParams.put("setting", setting.name());

        get("virtualcups", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();
                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");

                    // The bundle is attached even when the flag is false, and is then empty.
                    Bundle bundle = new Bundle();
                    if (success) {
                        APIGetVirtualCupResult apiGetVirtualCupResult = new APIGetVirtualCupResult();

                        apiGetVirtualCupResult.setCupId(jsonObject.getString("cupId"));
                        if (jsonObject.has("imageUrls")) {
                            apiGetVirtualCupResult.setImageUrls(gson.fromJson(
                                jsonObject.get("imageUrls").toString(),
                                new TypeToken<Map<String, String>>() {
                                }.getType()));
                        }

                        bundle.putParcelable("result", apiGetVirtualCupResult);

                        // Set after cupId was read, so arg1 1 always comes with a cup id in the
                        // result.
                        message.arg1 = 1;
                    }
                    message.setData(bundle);
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Uploads one image for a submission known by id or by temp id. With sendNoCup true it posts
     * the ids without any image. The file is copied into memory and pDesc is closed before the
     * post, as in addContactReply. The result covers credits, an optional auto request, loyalty
     * card progress, an in-app product, reading tips and discounted packs.
     */
    public void addSubmissionImage(Long submissionId, String tempId, boolean sendNoCup,
        ParcelFileDescriptor pDesc, String imageType, final Handler.Callback callback)
        throws JSONException {
        // Unless sendNoCup is true, a file and at least one of submissionId or tempId are
        // required. A null submissionId with tempId "t1" and a file passes, while both ids null
        // fails. With sendNoCup true every combination passes, even with no ids at all. A failure
        // sends arg1 0 at once and no request is made.
        if (!(sendNoCup) && ((submissionId == null && tempId == null) || pDesc == null)) {
            Message message = Message.obtain();
            message.arg1 = 0;
            if (callback instanceof Handler.Callback) {
                callback.handleMessage(message);
            }

            return;
        }

        RequestParams requestParams = new RequestParams();
        if (submissionId != null) {
            requestParams.put("submissionId", submissionId.toString());
        }
        if (tempId != null) {
            requestParams.put("tempId", tempId);
        }

        // With sendNoCup true, pDesc is neither read nor closed here, and imageType is not sent.
        if (!sendNoCup) {
            InputStream in = null;
            ByteArrayOutputStream bo = null;
            try {
                in = new FileInputStream(pDesc.getFileDescriptor());

                byte[] b = new byte[8000];
                int bytesRead;
                bo = new ByteArrayOutputStream();
                while ((bytesRead = in.read(b)) != -1) {
                    bo.write(b, 0, bytesRead);
                }

                ByteArrayInputStream bs = new ByteArrayInputStream(bo.toByteArray());

                // imageType is added only together with the image, after all its bytes have been
                // read.
                requestParams.put("imageFile", bs, "image.jpg");
                requestParams.put("imageType", imageType);
            } catch (Exception e) {
                e.getMessage();
                KaaveCrash.getInstance().log(e);
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
                return;
            } finally {
                if (bo != null) {
                    try {
                        bo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // FileInputStream(FileDescriptor) does not own the descriptor; close it here.
                try {
                    pDesc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        post("submissions/images", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();
                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        APIAddSubmissionImageResult apiAddSubmissionImageResult = new
                            APIAddSubmissionImageResult();
                        apiAddSubmissionImageResult.setSubmissionId(jsonObject
                            .getLong("submissionId"));
                        apiAddSubmissionImageResult.setProcessInitiated(jsonObject
                            .getBoolean("processInitiated"));
                        apiAddSubmissionImageResult.setCredits(jsonObject.getInt("credits"));
                        apiAddSubmissionImageResult.setFreebies(jsonObject.getInt("freebies"));

                        if (jsonObject.has("autoRequestId")) {
                            apiAddSubmissionImageResult.setAutoRequestId(jsonObject
                                .getLong("autoRequestId"));
                        }

                        if (jsonObject.has("offerTeller")) {
                            apiAddSubmissionImageResult
                                .setOfferTeller(jsonObject.getString("offerTeller"));
                        }

                        // Parsing of loyaltyCard has its own try, so a bad card object is logged
                        // without losing the rest of the result; filled defaults to 0 through
                        // optInt when absent.
                        if (jsonObject.has("loyaltyCard")) {
                            try {
                                if (jsonObject.getJSONObject("loyaltyCard").has("id")) {
                                    apiAddSubmissionImageResult
                                        .setLoyaltyCardId(jsonObject.getJSONObject("loyaltyCard")
                                            .getString("id"));
                                } else {
                                    // An explicit null, so a card without an id leaves the result
                                    // with no card id.
                                    apiAddSubmissionImageResult.setLoyaltyCardId(null);
                                }
                                apiAddSubmissionImageResult
                                    .setLoyaltyCardFilledSlots(jsonObject.getJSONObject("loyaltyCard")
                                        .optInt("filled", 0));
                            } catch (Exception e) {
                                e.getMessage();
                                KaaveCrash.getInstance().log(e);
                            }
                        }

                        // The product code is stored only when a price key is also present; the
                        // price itself is not copied into the result.
                        if (jsonObject.has("inappProductCode") && jsonObject
                            .has("inappProductPrice")) {
                            apiAddSubmissionImageResult
                                .setInappProductCode(jsonObject.getString("inappProductCode"));
                        }

                        if (jsonObject.has("customReadingTip")) {
                            apiAddSubmissionImageResult
                                .setCustomReadingTip(jsonObject.getString("customReadingTip"));
                        }

                        if (jsonObject.has("customReadingTeller")) {
                            apiAddSubmissionImageResult.setCustomReadingTeller(
                                jsonObject.getString("customReadingTeller"));
                        }

                        if (jsonObject.has("autoReadingTip")) {
                            apiAddSubmissionImageResult
                                .setAutoReadingTip(jsonObject.getString("autoReadingTip"));
                        }

                        // Both keys are needed. The packs array is mapped to APICreditPackDetails
                        // items and copied into a new ArrayList before it is set.
                        if (jsonObject.has("discountedPacks") && jsonObject
                            .has("discountOffer")) {
                            apiAddSubmissionImageResult
                                .setDiscountOffer(jsonObject.getString("discountOffer"));

                            ArrayList<APICreditPackDetails> apiCreditPackDetails = new
                                ArrayList<APICreditPackDetails>();
                            apiCreditPackDetails.addAll((List<APICreditPackDetails>) gson.fromJson(
                                jsonObject.get("discountedPacks").toString(),
                                new TypeToken<List<APICreditPackDetails>>() {
                                }
                                    .getType()));
                            apiAddSubmissionImageResult.setDiscountPacks(apiCreditPackDetails);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiAddSubmissionImageResult);
                        message.setData(bundle);

                        // Set last, so arg1 1 means the whole result parsed.
                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Registers a push token with users/tokens with isFCM set to false. storeFCMId posts to the
     * same path with the flag set to true, and that flag is the only difference between the two.
     */
    public void storeGCMId(String deviceToken, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("deviceToken", deviceToken);
        requestParams.put("isFCM", false);

        post("users/tokens", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Same request as storeGCMId, with isFCM true; the callback gets only arg1.
     */
    public void storeFCMId(String deviceToken, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("deviceToken", deviceToken);
        requestParams.put("isFCM", true);

        post("users/tokens", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts an address to users/mac. On success the given address is echoed in the result.
     * switchUser defaults to false when absent; only when it is true is a userDetails object
     * required and mapped to APIUserDetails.
     */
    public void storeMACAddress(final String address, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("address", address);

        post("users/mac", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        APIStoreMACAddressResult apiStoreMACAddressResult = new
                            APIStoreMACAddressResult();
                        apiStoreMACAddressResult.setAddress(address);

                        apiStoreMACAddressResult
                            .setSwitchUser(jsonObject.optBoolean("switchUser", false));

                        // If switchUser is true but userDetails is missing, the getter throws, no
                        // data is attached and arg1 stays 0, because arg1 is set last.
                        if (apiStoreMACAddressResult.getSwitchUser()) {
                            apiStoreMACAddressResult.setUserDetails(gson.fromJson(
                                jsonObject.getJSONObject("userDetails").toString(),
                                APIUserDetails.class));
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiStoreMACAddressResult);
                        message.setData(bundle);

                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Posts the id to users/adid under the lowercase key adid and, on success, echoes it back in
     * APIStoreAdIdResult.
     */
    public void storeAdId(final String adId, final Handler.Callback callback)
        throws JSONException {
        RequestParams requestParams = new RequestParams();
        requestParams.put("adid", adId);

        post("users/adid", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Message message = Message.obtain();

                message.arg1 = 0;

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    Boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        APIStoreAdIdResult apiStoreAdIdResult = new
                            APIStoreAdIdResult();
                        apiStoreAdIdResult.setAdId(adId);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("result", apiStoreAdIdResult);
                        message.setData(bundle);

                        message.arg1 = 1;
                    }
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }

                if (callback instanceof Handler.Callback) {
                    callback.handleMessage(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse,
                Throwable throwable) {
                if (callback instanceof Handler.Callback) {
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    callback.handleMessage(message);
                }
            }
        });
    }

    /**
     * Plain concatenation with no separator, so BASE_URL must end with a slash: a base ending in
     * /api/ plus "contact" gives /api/contact, while a base without the slash runs the two
     * together.
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    // threads without a looper cannot receive async callbacks, so they use the sync client
    private AsyncHttpClient getClient() {
        // SyncHttpClient extends AsyncHttpClient, which is why either fits the return type; the
        // choice is made on each call from the current thread.
        if (Looper.myLooper() == null) {
            return this.syncClient;
        } else {
            return this.asyncClient;
        }
    }

    /**
     * Each helper picks the client on every call, so the same public method blocks on a thread
     * without a Looper but returns at once on a Looper thread such as the main thread. GET sends
     * params as a query string.
     */
    private void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * POST sends params as the request body, which is multipart when a stream such as an image was
     * added.
     */
    private void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * DELETE carries no params, so any id must already be part of the path.
     */
    private void delete(String url, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient();
        client.delete(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * The only setting; getVirtualCup sends its name().
     */
    public enum VirtualCupSetting {
        DEFAULT
    }

    public enum ReadingTag {
        LOVE, FRIENDS, MONEY
    }
}
