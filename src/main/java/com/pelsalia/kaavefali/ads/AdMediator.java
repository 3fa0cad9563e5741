/*
 * Manages one mediation-SDK ad object per AdPlacement behind a lazily created singleton. Callers
 * preload with fetchAd, check getAvailableAd, then call showAd, and all three do nothing unless
 * the application's getArmsEnabled flag is on. POST_SUBMISSION, POST_SUBMISSION_REWARDED and
 * NOTIFICATION interstitials are preloaded and shown only once loaded, and SUBMISSIONS is a native
 * view that is handed out rather than shown. The credits store, raffle, question, freebies and
 * boost ads are instead built fresh inside showAd and requested with refreshAd(true). Listener
 * callbacks report back through delayed local broadcasts (AD_READY, AD_CLOSED, AD_COMPLETED) that
 * carry the placement, and onDestroy tears down every ad object still alive.
 */
package com.pelsalia.kaavefali.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaltanex.mediation.AdMediatorInterstitial;
import com.jaltanex.mediation.AdMediatorView;
import com.jaltanex.mediation.AdMediatorViewBinder;
import com.jaltanex.mediation.listener.AdMediatorAdListener;
import com.jaltanex.mediation.listener.AdMediatorViewListener;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.utils.LogUtils;

/**
 * Holds at most one live ad object per placement: each request for a placement destroys the object
 * already in its field before assigning a new one.
 */
public class AdMediator {

    /**
     * Created on the first getInstance call and reused afterwards, so ad objects outlive the
     * activity that created them until onDestroy runs.
     */
    private static AdMediator instance;
    private static final String TAG = LogUtils.makeLogTag("AdMediator");

    /**
     * Preloaded by fetchAd and shown by showAd only once isLoaded reports true.
     */
    private AdMediatorInterstitial postSubmission;
    private AdMediatorInterstitial postSubmissionRewarded;
    private AdMediatorInterstitial notification;
    /**
     * Built only inside showAd; fetchAd's CREDITS_STORE case does no work.
     */
    private AdMediatorInterstitial creditStore;

    /**
     * These two are created on demand in showAd, never preloaded.
     */
    private AdMediatorInterstitial questionRewarded;
    private AdMediatorInterstitial raffleRewarded;

    /**
     * Native view for the submissions list, created and loaded by fetchAd and returned as the ad
     * object from getAvailableAd.
     */
    private AdMediatorView submission;
    private AdMediatorInterstitial freebies;
    private AdMediatorInterstitial boost;

    /**
     * Set once by setTargetedAdsHelper and null until then.
     */
    private TargetedAdsHelper targetedAdsHelper;

    /**
     * Selects both the ad field and the mediation placement string, for example POST_SUBMISSION
     * maps to "POSTSUBMISSION" and BOOST to "KF_AND_BOOST". The value also travels as the
     * "placement" extra of every broadcast, which works because enums are Serializable.
     */
    public enum AdPlacement {
        SUBMISSIONS,
        NOTIFICATION,
        POST_SUBMISSION,
        CREDITS_STORE,
        QUESTION_REWARDED,
        RAFFLE_REWARDED,
        POST_SUBMISSION_REWARDED,
        FREEBIES,
        BOOST
    }

    /**
     * Only NAT is used in this class, for the SUBMISSIONS native ad.
     */
    public enum AdType {
        NAT, VID, RVID, INT
    }

    /**
     * Only AM is reported by this class, as the network of the SUBMISSIONS native ad.
     */
    public enum AdNetwork {
        SMT("smaato"),
        MO("mopub"),
        TJ("tapjoy"),
        AC("adcolony"),
        ML("mobilike"),
        VU("vungle"),
        AV("avocarrot"),
        AM("admob"),
        DL("pelsalia"),
        UA("unityads");

        AdNetwork(String name) {
        }
    }

    /**
     * Lazy creation with no locking: the first caller creates the instance and later callers get
     * the same one.
     */
    public static AdMediator getInstance() {
        if (instance == null) {
            instance = new AdMediator();
        }
        return instance;
    }

    private AdMediator() {
    }

    /**
     * Only the first call builds the helper, so later calls with a different activity keep the
     * helper bound to the first activity.
     */
    public void setTargetedAdsHelper(KaaveFaliApplication application, Activity activity) {
        if (targetedAdsHelper == null) {
            this.targetedAdsHelper = new TargetedAdsHelper(application.getSecurePreferences(), activity);
        }
    }

    public TargetedAdsHelper getTargetedAdsHelper() {
        return targetedAdsHelper;
    }

    /**
     * Each object is destroyed only if it exists and is not already destroyed, so calling this
     * twice is harmless. The fields keep their references, so a later fetch sees non-null objects.
     */
    public void onDestroy() {
        if (postSubmission != null && !postSubmission.isDestroyed()) {
            postSubmission.destroy();
        }

        if (postSubmissionRewarded != null && !postSubmissionRewarded.isDestroyed()) {
            postSubmissionRewarded.destroy();
        }

        if (notification != null && !notification.isDestroyed()) {
            notification.destroy();
        }

        if (creditStore != null && !creditStore.isDestroyed()) {
            creditStore.destroy();
        }

        if (questionRewarded != null && !questionRewarded.isDestroyed()) {
            questionRewarded.destroy();
        }

        if (raffleRewarded != null && !raffleRewarded.isDestroyed()) {
            raffleRewarded.destroy();
        }

        if (submission != null && !submission.isDestroyed()) {
            submission.destroy();
        }

        if (freebies != null && !freebies.isDestroyed()) {
            freebies.destroy();
        }

        if (boost != null && !boost.isDestroyed()) {
            boost.destroy();
        }
    }

    /**
     * Silently does nothing when ads are disabled or activity is null, because the listeners and
     * ad objects need an activity.
     */
    public void fetchAd(Activity activity, AdPlacement placement) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if (application.getArmsEnabled() && activity != null) {
            fetchAdFromMediator(activity, placement);
        }
    }

    /**
     * A placement's ad is rebuilt only when it is missing or not yet loaded, and a loaded ad is
     * kept as is. For example, a second fetch while the first request is still loading finds
     * isLoaded false, so it destroys that request and starts a new one. Placements without a case
     * here (the rewarded on-demand ones, FREEBIES, BOOST) fall through with no action.
     */
    private void fetchAdFromMediator(final Activity activity, AdPlacement placement) {
        switch (placement) {
            case POST_SUBMISSION:
                if (postSubmission == null || !postSubmission.isLoaded()) {
                    if (postSubmission != null && !postSubmission.isDestroyed()) postSubmission.destroy();
                    postSubmission = new AdMediatorInterstitial(activity, "POSTSUBMISSION", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                            // Only the post-submission ad records a direct play on dismissal.
                            application.addDirectPlay();

                            // The closed broadcast fires 1500 ms later, while the reload below
                            // starts right away.
                            sendDelayedAdClosedIntent(AdPlacement.POST_SUBMISSION);

                            // Preload the next ad once this one is dismissed
                            fetchAdFromMediator(activity, AdPlacement.POST_SUBMISSION);
                        }

                        // A failed load here sends no broadcast, so receivers waiting on this
                        // placement hear nothing until a later fetch succeeds.
                        @Override
                        public void onFail(int error) {
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.POST_SUBMISSION);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        @Override
                        public void onComplete(String adType) {
                        }
                    });
                    postSubmission.refreshAd(false);
                }
                break;
            case POST_SUBMISSION_REWARDED:
                if (postSubmissionRewarded == null || !postSubmissionRewarded.isLoaded()) {
                    if (postSubmissionRewarded != null && !postSubmissionRewarded.isDestroyed()) postSubmissionRewarded.destroy();
                    // Unlike POST_SUBMISSION and NOTIFICATION, dismissal here does not start a
                    // reload, so the next fetchAd call has to request it.
                    postSubmissionRewarded = new AdMediatorInterstitial(activity, "POSTSUBMISSION_REWARDED", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            sendDelayedAdClosedIntent(AdPlacement.POST_SUBMISSION_REWARDED);
                        }

                        // A failed load is reported as AD_CLOSED, the same as a dismissal.
                        @Override
                        public void onFail(int error) {
                            sendDelayedAdClosedIntent(AdPlacement.POST_SUBMISSION_REWARDED);
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.POST_SUBMISSION_REWARDED);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        // AD_COMPLETED is sent only from onComplete, separately from the close
                        // that follows a dismissal.
                        @Override
                        public void onComplete(String adType) {
                            sendDelayedAdCompletedIntent(AdPlacement.POST_SUBMISSION_REWARDED);
                        }
                    });
                    postSubmissionRewarded.refreshAd(false);
                }
                break;
            case NOTIFICATION:
                if (notification == null || !notification.isLoaded()) {
                    if (notification != null && !notification.isDestroyed()) notification.destroy();
                    notification = new AdMediatorInterstitial(activity, "NOTIFICATION", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            sendDelayedAdClosedIntent(AdPlacement.NOTIFICATION);

                            // Reloads immediately after dismissal so a notification ad is ready
                            // for the next showAd.
                            fetchAdFromMediator(activity, AdPlacement.NOTIFICATION);
                        }

                        @Override
                        public void onFail(int error) {
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.NOTIFICATION);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        @Override
                        public void onComplete(String adType) {
                        }
                    });
                    notification.refreshAd(false);
                }
                break;
            // Nothing to preload; showAd builds and requests this ad each time.
            case CREDITS_STORE:
                break;
            case SUBMISSIONS:
                // Uses isAdLoaded on the view instead of isLoaded, and the previous view is
                // replaced without a destroy call.
                if (submission == null || !submission.isAdLoaded()) {

                    // Maps each part of the native ad to a view id inside the given layout.
                    // Rounded and fixed modes are both off.
                    AdMediatorViewBinder adViewBinder = new AdMediatorViewBinder.Builder(R.layout.adco_from_map_view_holder)
                            .titleId(R.id.native_ad_title)
                            .callToActionId(R.id.native_ad_call_to_action)
                            .iconImageId(R.id.native_ad_icon_image)
                            .mainImageId(R.id.native_ad_main_image)
                            .backImageId(R.id.native_ad_back_image)
                            .attributionId(R.id.adco_wrapper)
                            .privacyIconId(R.id.native_ad_privacy_info_icon)
                            .isRoundedMode(false)
                            .isFixed(false).build();

                    // Every callback is empty, so no broadcast is sent for this placement and
                    // readiness is never tracked here.
                    submission = new AdMediatorView(activity, "SUBMISSIONLIST", new AdMediatorViewListener() {
                        @Override
                        public void onReady(String adType, int price, View rootView) {
                        }

                        @Override
                        public void onFail(int error) {
                        }

                        @Override
                        public void onClick(String adType) {
                        }
                    }, adViewBinder);
                    // Native views start with load() rather than refreshAd.
                    submission.load();
                }
                break;
        }
    }

    /**
     * Returns null both when ads are disabled and when the placement has nothing ready, so callers
     * cannot tell the two cases apart.
     */
    public AdDetails getAvailableAd(AdPlacement placement) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if (application.getArmsEnabled()) {
            return isAdAvailableFromMediator(placement);
        }
        return null;
    }

    /**
     * Returns false when ads are disabled; otherwise the result comes from showAdFromMediator.
     */
    public boolean showAd(Activity activity, AdPlacement placement) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if (application.getArmsEnabled()) {
            return showAdFromMediator(activity, placement);
        }
        return false;
    }

    /**
     * For interstitials, a non-null AdDetails with all-null contents only signals "ready". The
     * on-demand placements always report available because they are loaded when shown. SUBMISSIONS
     * reports available as soon as the view exists, even before it finishes loading.
     */
    private AdDetails isAdAvailableFromMediator(AdPlacement placement) {
        switch (placement) {
            case POST_SUBMISSION:
                if (postSubmission != null && postSubmission.isLoaded()) {
                    return new AdDetails(null, null, null);
                }
                break;
            case POST_SUBMISSION_REWARDED:
                if (postSubmissionRewarded != null && postSubmissionRewarded.isLoaded()) {
                    return new AdDetails(null, null, null);
                }
                break;
            case NOTIFICATION:
                if (notification != null && notification.isLoaded()) {
                    return new AdDetails(null, null, null);
                }
                break;
            case CREDITS_STORE:
                // Always available, since showAd creates and requests this ad itself.
                return new AdDetails(null, null, null);
            case SUBMISSIONS:
                if (submission != null) {
                    // Callers get the native view through getAd and can cast it back to
                    // AdMediatorView.
                    return new AdDetails(AdNetwork.AM, AdType.NAT, submission);
                }
                break;
            case RAFFLE_REWARDED:
            case QUESTION_REWARDED:
            case FREEBIES:
            case BOOST:
                return new AdDetails(null, null, null);
        }
        return null;
    }

    /**
     * Preloaded placements return true only if the loaded ad was shown. On-demand placements
     * destroy any previous object, build a new one, call refreshAd(true) and return true straight
     * away, so true here means the request started and the outcome arrives later through the
     * broadcasts. SUBMISSIONS and a null activity give false.
     */
    private boolean showAdFromMediator(final Activity activity, AdPlacement placement) {
        switch (placement) {
            case POST_SUBMISSION:
                if (postSubmission != null && postSubmission.isLoaded()) {
                    postSubmission.show();
                    return true;
                }
                break;
            case POST_SUBMISSION_REWARDED:
                if (postSubmissionRewarded != null && postSubmissionRewarded.isLoaded()) {
                    postSubmissionRewarded.show();
                    return true;
                }
                break;
            case NOTIFICATION:
                if (notification != null && notification.isLoaded()) {
                    notification.show();
                    return true;
                }
                break;
            case CREDITS_STORE:
                // A null activity skips creation and the method returns false.
                if (activity != null) {
                    if (creditStore != null && !creditStore.isDestroyed()) creditStore.destroy();
                    creditStore = new AdMediatorInterstitial(activity, "CREDITSTORE", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            sendDelayedAdClosedIntent(AdPlacement.CREDITS_STORE);
                        }

                        @Override
                        public void onFail(int error) {
                            sendDelayedAdClosedIntent(AdPlacement.CREDITS_STORE);
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.CREDITS_STORE);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        @Override
                        public void onComplete(String adType) {
                        }
                    });
                    // On-demand ads use refreshAd(true), unlike the refreshAd(false) preloads in
                    // fetchAdFromMediator.
                    creditStore.refreshAd(true);
                    return true;
                }
                break;
            case RAFFLE_REWARDED:
                if (activity != null) {
                    if (raffleRewarded != null && !raffleRewarded.isDestroyed()) raffleRewarded.destroy();
                    raffleRewarded = new AdMediatorInterstitial(activity, "RAFFLE_REWARDED", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            sendDelayedAdClosedIntent(AdPlacement.RAFFLE_REWARDED);
                        }

                        // On failure, raffle, question and boost send AD_COMPLETED and then
                        // AD_CLOSED. Both use the same 1500 ms delay on one looper, so completed
                        // is delivered first.
                        @Override
                        public void onFail(int error) {
                            sendDelayedAdCompletedIntent(AdPlacement.RAFFLE_REWARDED);
                            sendDelayedAdClosedIntent(AdPlacement.RAFFLE_REWARDED);
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.RAFFLE_REWARDED);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        @Override
                        public void onComplete(String adType) {
                            sendDelayedAdCompletedIntent(AdPlacement.RAFFLE_REWARDED);
                        }
                    });
                    raffleRewarded.refreshAd(true);
                    return true;
                }
                break;
            case QUESTION_REWARDED:
                if (activity != null) {
                    if (questionRewarded != null && !questionRewarded.isDestroyed()) questionRewarded.destroy();
                    questionRewarded = new AdMediatorInterstitial(activity, "QUESTION_REWARDED", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            sendDelayedAdClosedIntent(AdPlacement.QUESTION_REWARDED);
                        }

                        @Override
                        public void onFail(int error) {
                            sendDelayedAdCompletedIntent(AdPlacement.QUESTION_REWARDED);
                            sendDelayedAdClosedIntent(AdPlacement.QUESTION_REWARDED);
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.QUESTION_REWARDED);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        @Override
                        public void onComplete(String adType) {
                            sendDelayedAdCompletedIntent(AdPlacement.QUESTION_REWARDED);
                        }
                    });
                    questionRewarded.refreshAd(true);
                    return true;
                }
                break;
            case FREEBIES:
                if (activity != null) {
                    if (freebies != null && !freebies.isDestroyed()) freebies.destroy();
                    freebies = new AdMediatorInterstitial(activity, "FREEBIES", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            sendDelayedAdClosedIntent(AdPlacement.FREEBIES);
                        }

                        // Freebies failure sends only AD_CLOSED, with no AD_COMPLETED, unlike
                        // raffle, question and boost.
                        @Override
                        public void onFail(int error) {
                            sendDelayedAdClosedIntent(AdPlacement.FREEBIES);
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.FREEBIES);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        @Override
                        public void onComplete(String adType) {
                            sendDelayedAdCompletedIntent(AdPlacement.FREEBIES);
                        }
                    });
                    freebies.refreshAd(true);
                    return true;
                }
                break;
            case BOOST:
                if (activity != null) {
                    if (boost != null && !boost.isDestroyed()) boost.destroy();
                    boost = new AdMediatorInterstitial(activity, "KF_AND_BOOST", new AdMediatorAdListener() {
                        @Override
                        public void onDismiss(String adType) {
                            sendDelayedAdClosedIntent(AdPlacement.BOOST);
                        }

                        @Override
                        public void onFail(int error) {
                            sendDelayedAdCompletedIntent(AdPlacement.BOOST);
                            sendDelayedAdClosedIntent(AdPlacement.BOOST);
                        }

                        @Override
                        public void onReady(String adType, int price) {
                            sendDelayedAdReadyIntent(AdPlacement.BOOST);
                        }

                        @Override
                        public void onShown(String adType) {
                        }

                        @Override
                        public void onClicked(String adType) {
                        }

                        @Override
                        public void onComplete(String adType) {
                            sendDelayedAdCompletedIntent(AdPlacement.BOOST);
                        }
                    });
                    boost.refreshAd(true);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Broadcasts are posted on the main looper, so receivers run on the UI thread whatever thread
     * the SDK callback used. Delivery is local to the app, and receivers must filter on the action
     * string and read the "placement" extra.
     */
    private void sendDelayedAdReadyIntent(final AdPlacement placement) {
        Runnable runnable = () -> {
            Intent intent = new Intent("com.kaavefali.localcast.AdMediator.AD_READY");
            intent.putExtra("placement", placement);
            LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext())
                    .sendBroadcast(intent);
        };
        // Ready waits 1000 ms against 1500 ms for closed and completed. If ready and closed are
        // triggered at the same moment, ready still arrives 500 ms earlier.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 1000);
    }

    /**
     * Sent for dismissals and, in most placements, for failed loads too.
     */
    private void sendDelayedAdClosedIntent(final AdPlacement placement) {
        Runnable runnable = () -> {
            Intent intent = new Intent("com.kaavefali.localcast.AdMediator.AD_CLOSED");
            intent.putExtra("placement", placement);
            LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext())
                    .sendBroadcast(intent);
        };
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 1500);
    }

    /**
     * Shares the 1500 ms delay with the closed intent, so the two arrive in the order they were
     * called.
     */
    private void sendDelayedAdCompletedIntent(final AdPlacement placement) {
        Runnable runnable = () -> {
            Intent intent = new Intent("com.kaavefali.localcast.AdMediator.AD_COMPLETED");
            intent.putExtra("placement", placement);
            LocalBroadcastManager.getInstance(KaaveFaliApplication.getAppContext())
                    .sendBroadcast(intent);
        };
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 1500);
    }

    /**
     * Result of getAvailableAd. The network and ad object are filled only for SUBMISSIONS and are
     * null for every other placement.
     */
    public static class AdDetails {

        public AdDetails(AdNetwork network, AdType type, Object object) {
            adNetwork = network;
            ad = object;
        }

        private AdNetwork adNetwork;
        private Object ad;

        public AdNetwork getAdNetwork() {
            return adNetwork;
        }

        public Object getAd() {
            return ad;
        }
    }
}
