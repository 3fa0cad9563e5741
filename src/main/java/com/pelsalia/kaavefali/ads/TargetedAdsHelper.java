/*
 * Keeps the details of the current targeted ad and counts how often each ad is shown, storing both
 * in the secure preferences store. setDetailsWithAdDetails copies an ad's fields into that store,
 * one key per field. logImpression adds each showing to an hourly entry in the in-memory stats set
 * and writes the whole set back as JSON. syncAds uploads that JSON at most once every ten minutes
 * and subtracts the counts the server acknowledged. The constructor rebuilds the set from the
 * stored JSON, so counts outlive a restart. CallImpressionUrlTask separately fills placeholders in
 * tracking URLs and requests each one in the background.
 */
package com.pelsalia.kaavefali.ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.SecureSharedPreferencesWrapper;
import com.pelsalia.kaavefali.api.APITargetedAdDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import static com.pelsalia.kaavefali.utils.LogUtils.LOGD;
import static com.pelsalia.kaavefali.utils.LogUtils.LOGE;
import static com.pelsalia.kaavefali.utils.LogUtils.makeLogTag;

public class TargetedAdsHelper {
    private static final String TAG = makeLogTag("TargetedAdsHelper");
    private static final String PREF_KEY_AD_ID = "TARGETED_AD_ID";
    private static final String PREF_KEY_AD_TYPE = "TARGETED_AD_TYPE";
    private static final String PREF_KEY_AD_TITLE = "TARGETED_AD_TITLE";
    private static final String PREF_KEY_AD_SUB_TEXT = "TARGETED_AD_SUB_TEXT";
    private static final String PREF_KEY_AD_CTA_TEXT = "TARGETED_AD_CTA_TEXT";
    private static final String PREF_KEY_AD_IMAGE_URL = "TARGETED_AD_IMAGE_URL";
    private static final String PREF_KEY_AD_CLICK_URL = "TARGETED_AD_CLICK_URL";
    private static final String PREF_KEY_LAST_UPDATE = "TARGETED_AD_LAST_UPDATE";
    private static final String PREF_KEY_LAST_CHECK = "TARGETED_AD_LAST_CHECK";
    /**
     * Holds the JSON of the whole stats set. It is read once in the constructor and rewritten
     * after every counted impression and every acknowledged sync.
     */
    private static final String PREF_KEY_STATS = "TARGETED_AD_STATS";

    /**
     * One counting window for one ad. timestamp is when the window opened, impressions counts
     * showings not yet taken off by a sync, and lastUpdate is when the last one was counted (0
     * before the first). Gson reads and writes these private fields by name, so renaming a field
     * changes both the stored and the uploaded JSON.
     */
    public static class TargetedAdStats {
        private String adId;
        private Long timestamp;
        private Integer impressions;
        private Long lastUpdate;

        /**
         * A fresh entry counts nothing; the caller still has to call incImpressions for the
         * showing that created it.
         */
        public TargetedAdStats(String adId, Long timestamp) {
            super();
            this.adId = adId;
            this.timestamp = timestamp;
            this.impressions = 0;
            this.lastUpdate = 0L;
        }

        public String getAdId() {
            return this.adId;
        }

        public Long getTimestamp() {
            return this.timestamp;
        }

        public Long getLastUpdate() {
            return this.lastUpdate;
        }

        /**
         * Stamping lastUpdate here is what lets logImpression ignore a repeat for the same entry
         * within three seconds.
         */
        public void incImpressions() {
            this.impressions++;
            this.lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * TargetedAdStats defines no equals or hashCode, so entries are matched by object identity.
     * The removals in syncAds depend on getting back the very objects that were sent.
     */
    private Set<TargetedAdStats> stats;
    private SecureSharedPreferencesWrapper storage;
    private WeakReference<Activity> activity;

    private static Gson gson = new Gson();

    /**
     * Loads the stats set from its stored JSON. A missing, empty or unparsable value starts an
     * empty set instead, and a parse failure is also logged and reported.
     */
    TargetedAdsHelper(SecureSharedPreferencesWrapper storage, Activity activity) {
        this.storage = storage;
        this.activity = new WeakReference<Activity>(activity);

        if (this.stats == null) {
            String str = getStats();
            if (str != null && !str.isEmpty()) {
                try {
                    // The TypeToken carries the element type, so Gson builds TargetedAdStats
                    // objects rather than untyped maps.
                    Type type = new TypeToken<Set<TargetedAdStats>>(){}.getType();
                    this.stats = gson.fromJson(str, type);
                }catch (Exception ex) {
                    LOGE(TAG, ex.getMessage());
                    KaaveCrash.getInstance().log(ex);

                    this.stats = new HashSet<>();
                }
            }
            else {
                this.stats = new HashSet<>();
            }
        }

    }

    /**
     * When the ad has a type, every field is stored and the update time is set to now. Otherwise
     * only the update time is reset to 0, and the previously stored fields stay as they were.
     * Returns false only when a step throws. A null adDetails throws at the first call, before
     * anything is written. A failure in a later setter leaves the earlier keys already updated.
     */
    public Boolean setDetailsWithAdDetails(APITargetedAdDetails adDetails) {
        boolean retVal = true;
        try {
            if (adDetails.getAdType() != null) {
                setAdId(adDetails.getAdId());
                setAdType(adDetails.getAdType());
                setTitle(adDetails.getTitle());
                setSubText(adDetails.getSubText());
                setCtaText(adDetails.getCtaText());
                setImageUrl(adDetails.getImageUrl());
                setClickUrl(adDetails.getClickUrl());
                setLastUpdate(System.currentTimeMillis());
            }
            else {
                setLastUpdate(0L);
            }
        } catch (Exception e) {
            LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
            retVal = false;
        }

        return retVal;
    }

    public void syncAds() {
        // Ten minutes is 600000 ms. With lastCheck still 0, the elapsed time is the whole clock
        // value, so the first call syncs. After that, a call 9 minutes later is skipped and one 10
        // minutes and 1 ms later goes ahead.
        final long TIME_GAP = 10 * DateUtils.MINUTE_IN_MILLIS; // a gap for again checking stats
        long elapsedFromLastCheck = System.currentTimeMillis() - getLastCheck();
        if (elapsedFromLastCheck > TIME_GAP) {
            // The class lock covers stamping the check time and taking the snapshot, and it
            // applies across all instances.
            synchronized (TargetedAdsHelper.class) {
                // The check time is stamped before sending, so a failed upload still waits the
                // full gap before the next try.
                setLastCheck(System.currentTimeMillis());
                String str = gson.toJson(stats);
                // Remembers how many impressions each entry object had when sent. For example, an
                // entry sent with 5 that gains 2 more before a successful reply is left with 7 - 5
                // = 2 for the next sync.
                final Map<TargetedAdStats, Integer> sent = new IdentityHashMap<>();
                for (TargetedAdStats adStats : stats) {
                    sent.put(adStats, adStats.impressions);
                }
                KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
                // Only when the reply has arg1 > 0 are the sent counts taken off their entries,
                // entries with nothing left dropped and the set saved. Impressions logged while
                // the request was out stay for the next sync, and on failure or a null message all
                // counts are kept.
                app.getAPIClient().syncAdDetails(str, app, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean retVal = false;
                        if (msg != null) {
                            retVal = msg.arg1 > 0;
                            LOGD(TAG, String.valueOf(retVal));
                            if (retVal) {
                                try {
                                    for (Map.Entry<TargetedAdStats, Integer> entry : sent.entrySet()) {
                                        entry.getKey().impressions -= entry.getValue();
                                        if (entry.getKey().impressions <= 0) {
                                            // Removing from stats is fine inside this loop because
                                            // the loop walks the sent map, not the set itself.
                                            stats.remove(entry.getKey());
                                        }
                                    }
                                    setStats(gson.toJson(stats));
                                } catch (Exception ex) {
                                    LOGE(TAG, ex.getMessage());
                                    KaaveCrash.getInstance().log(ex);
                                }
                            }
                        }
                        return retVal;
                    }
                });
            }
        }
    }

    /**
     * Requests each given URL in the background, skipping null or empty ones. Before each request
     * it replaces the [USERID], [INSTADID] and [ADID] placeholders.
     */
    public static class CallImpressionUrlTask extends AsyncTask<String, Void, Void> {
        public CallImpressionUrlTask(Handler.Callback callback) {
        }

        @Override
        protected Void doInBackground(String... urls) {
            KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
            try {
                for (String url : urls) {
                    if (url != null && !url.isEmpty()) {
                        if (url.contains("[USERID]")) {
                            // A missing user id or installation id is replaced by an empty string,
                            // so the placeholder disappears from the URL.
                            url = url.replace("[USERID]", app.getUserProfile().getId() != null ? app.getUserProfile().getId().toString() : "");
                        }
                        if (url.contains("[INSTADID]")) {
                            url = url.replace("[INSTADID]", app.getInstallationId() != null ? app.getInstallationId() : "");
                        }
                        if (url.contains("[ADID]")) {
                            try {
                                AdvertisingIdClient.Info adInfo = null;
                                // getAdvertisingIdInfo is a blocking call that must not run on the
                                // main thread, and doInBackground meets that. If it fails, the URL
                                // keeps its [ADID] text and is still requested.
                                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(app);
                                url = url.replace("[ADID]", adInfo.getId() != null ? adInfo.getId() : "");
                            } catch (Exception e) {
                                LOGE(TAG, e.getMessage());
                                KaaveCrash.getInstance().log(e);
                            }
                        }
                        LOGD(TAG, url);
                        // The reply is only logged and is not passed back to anyone. An exception
                        // thrown for one URL ends the whole loop, so the later URLs in the same
                        // call are not requested.
                        app.getAPIClient().getUrl(url, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                boolean retVal = false;
                                if (msg != null) {
                                    retVal = msg.arg1 > 0;
                                    LOGD(TAG, String.valueOf(retVal));
                                }
                                else {
                                    LOGE(TAG, "IMPRESSION TRACKING FAILED");
                                }
                                return retVal;
                            }
                        });
                    }
                }
            }
            catch (Exception e) {
                LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
            return null;
        }
    }

    /**
     * Counts one showing of adId. The first entry for the same ad whose window opened less than 60
     * minutes away from now, in either direction because of the abs, gets the count; otherwise a
     * new entry opens now. A repeat within 3 seconds of that entry's last count is dropped and
     * nothing is saved. Example: a window opened at 10:00 was last counted at 10:20:00. A call at
     * 10:20:02 is dropped, one at 10:20:05 becomes its second impression, and one at 11:01 opens a
     * new entry.
     */
    public void logImpression(String adId) {
        try {
            long currentTimestamp = System.currentTimeMillis();
            TargetedAdStats adStats = null;
            // get stats for the same ad, if one exists within the last hour
            final long TIME_GAP = 60 * DateUtils.MINUTE_IN_MILLIS; // a gap for adding stats
            final long FRAUD_GAP = 3 * DateUtils.SECOND_IN_MILLIS; // a gap for preventing a corrupt data
            for (TargetedAdStats statsOfAdId : stats) {
                if (statsOfAdId.getAdId().equals(adId)) {
                    long delta = Math.abs(currentTimestamp - statsOfAdId.getTimestamp());
                    if (delta < TIME_GAP) {
                        // is this a fraud?
                        if (currentTimestamp - statsOfAdId.getLastUpdate() < FRAUD_GAP) {
                            return;
                        }

                        adStats = statsOfAdId;
                        break;
                    }
                }
            }

            if (adStats == null) {
                adStats = new TargetedAdStats(adId, currentTimestamp);
                stats.add(adStats);
            }

            // add impression
            adStats.incImpressions();
            // Saving the whole set after each counted impression keeps the stored JSON in step
            // with memory.
            setStats(gson.toJson(stats));
        } catch (Exception ex) {
            LOGE(TAG, ex.getMessage());
            KaaveCrash.getInstance().log(ex);
        }
    }

    public void setAdId(String adId) {
        this.storage.putString(PREF_KEY_AD_ID, adId);
    }

    public void setAdType(String adType) {
        this.storage.putString(PREF_KEY_AD_TYPE, adType);
    }

    public void setTitle(String title) {
        this.storage.putString(PREF_KEY_AD_TITLE, title);
    }

    public void setSubText(String subText) {
        this.storage.putString(PREF_KEY_AD_SUB_TEXT, subText);
    }

    public void setCtaText(String ctaText) {
        this.storage.putString(PREF_KEY_AD_CTA_TEXT, ctaText);
    }

    public void setImageUrl(String imageUrl) {
        this.storage.putString(PREF_KEY_AD_IMAGE_URL, imageUrl);
    }

    public void setClickUrl(String clickUrl) {
        this.storage.putString(PREF_KEY_AD_CLICK_URL, clickUrl);
    }

    public void setLastUpdate(Long lastUpdate) {
        this.storage.putLong(PREF_KEY_LAST_UPDATE, lastUpdate);
    }

    /**
     * Returns 0 when no check was ever stored, which lets the next syncAds go ahead.
     */
    public Long getLastCheck() {
        return this.storage.getLong(PREF_KEY_LAST_CHECK, 0L);
    }

    public void setLastCheck(Long lastCheck) {
        this.storage.putLong(PREF_KEY_LAST_CHECK, lastCheck);
    }

    /**
     * Returns null when nothing has been stored yet; the constructor treats that as an empty set.
     */
    public String getStats() {
        return this.storage.getString(PREF_KEY_STATS, null);
    }

    public void setStats(String stats) {
        this.storage.putString(PREF_KEY_STATS, stats);
    }
}
