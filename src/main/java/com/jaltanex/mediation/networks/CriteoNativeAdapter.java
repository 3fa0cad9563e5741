/*
 * Bids on and renders Criteo native ads for one zone, using the Criteo launcher's completion as a
 * gate. bid() defers itself until the launcher finishes, then requests a Bid and stores it in
 * lastBid, whose price, scaled by the zone's bidScore, is reported to the caller. requestAd()
 * loads a native ad with that stored bid if there is one, or without a bid otherwise, and stores
 * the received ad in mAd. createAdView() must set viewBinder before the renderer runs, because the
 * renderer inflates and fills views by the binder's ids. It also swaps the icon and main image
 * placeholders for CriteoMediaView instances.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdMediatorViewBinder;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.listener.StatusListener;
import com.jaltanex.mediation.listener.ValueListener;
import com.jaltanex.mediation.adapter.AdInstance;
import com.jaltanex.mediation.adapter.NativeAdapter;
import com.criteo.publisher.Bid;
import com.criteo.publisher.BidResponseListener;
import com.criteo.publisher.Criteo;
import com.criteo.publisher.CriteoErrorCode;
import com.criteo.publisher.advancednative.CriteoMediaView;
import com.criteo.publisher.advancednative.CriteoNativeAd;
import com.criteo.publisher.advancednative.CriteoNativeAdListener;
import com.criteo.publisher.advancednative.CriteoNativeLoader;
import com.criteo.publisher.advancednative.CriteoNativeRenderer;
import com.criteo.publisher.advancednative.RendererHelper;
import com.criteo.publisher.model.NativeAdUnit;

import java.lang.ref.WeakReference;

public class CriteoNativeAdapter extends NativeAdapter implements AdInstance {

    private NativeAdUnit nativeAdUnit;
    private AdMediatorViewBinder viewBinder;
    private CriteoMediaView mediaView;

    @Override
    public void bid(final ValueListener listener) {
        // If the launcher has not completed, a listener is registered that retries this bid on
        // onReset or fails the ad on onFailed, and no bid is sent now.
        if (!AdapterManager.getInstance().loadLauncher(AdNetwork.CR.getKey()).isLaunchAdNetworkCompletedSuccessfully) {
            AdapterManager.getInstance().loadLauncher(AdNetwork.CR.getKey()).setLaunchListener(new StatusListener() {
                @Override
                public void onReset() {
                    bid(listener);
                }

                @Override
                public void onFailed(String reason) {
                    onAdFail();
                }
            });
            return;
        }

        // Created lazily and shared by bid and requestAd, so zoneResponseItem must already be set.
        if (nativeAdUnit == null) nativeAdUnit = new NativeAdUnit(zoneResponseItem.spaceId);

        Criteo.getInstance().loadBid(nativeAdUnit, new BidResponseListener() {
            @Override
            public void onResponse(Bid bid) {
                // A null response overwrites any earlier bid, so requestAd then falls back to a
                // load without a bid.
                lastBid = bid;
                if (lastBid != null) {
                    listener.onValue(getBiddingPrice());
                } else {
                    listener.onMessage("bid failed");
                }
            }
        });
    }

    @Override
    public double getBiddingPrice() {
        if (lastBid != null) {
            double price = lastBid.getPrice();
            // Example: price 1.5 with no zone item uses score 100, giving 150.
            double bidScore = zoneResponseItem == null ? 100 : zoneResponseItem.bidScore;
            return price * bidScore;
        }
        return 0;
    }

    @Override
    public void sendWinNotice(double topBidPrice) {

    }

    @Override
    public void sendLossNotice(double topBidPrice, int reason) {

    }

    /**
     * Written by bid, read by getBiddingPrice and requestAd.
     */
    private Bid lastBid;

    @Override
    protected boolean requestAd(WeakReference<Activity> activityWeakReference) {
        // A return of true only means the load started; the outcome arrives later through
        // onAdReady or onAdFail.
        if (activityWeakReference != null && activityWeakReference.get() != null) {

            if (nativeAdUnit == null) nativeAdUnit = new NativeAdUnit(zoneResponseItem.spaceId);

            CriteoNativeLoader nativeLoader = new CriteoNativeLoader(nativeAdUnit, new CriteoNativeAdListener() {

                @Override
                public void onAdReceived(CriteoNativeAd mAd) {
                    // Stored in the inherited mAd field, which createAdView later casts back to
                    // CriteoNativeAd.
                    CriteoNativeAdapter.this.mAd = mAd;
                    onAdReady();
                }

                @Override
                public void onAdFailedToReceive(CriteoErrorCode errorCode) {
                    onAdFail();
                }

                @Override
                public void onAdImpression() {

                }

                @Override
                public void onAdClicked() {
                    onAdClick();
                }
            }, new CriteoNativeRenderer() {
                @Override
                public View createNativeView(Context context, ViewGroup parent) {
                    // This depends on viewBinder, which is only set in createAdView just before
                    // rendering.
                    return LayoutInflater.from(context)
                            .inflate(viewBinder.layoutId, parent, false);
                }

                @Override
                public void renderNativeView(RendererHelper helper, View nativeView, CriteoNativeAd nativeAd) {

                    ((TextView) nativeView.findViewById(viewBinder.titleId)).setText(nativeAd.getTitle());
                    ((TextView) nativeView.findViewById(viewBinder.attributionId)).setText(String.format("Ads by %s", nativeAd.getAdvertiserDomain()));
                    ((TextView) nativeView.findViewById(viewBinder.callToActionId)).setText(nativeAd.getCallToAction());
                    ((ImageView) nativeView.findViewById(viewBinder.privacyIconId)).setVisibility(View.GONE);
                    View iconView = nativeView.findViewById(viewBinder.iconImageId);

                    // Swap the icon placeholder for a CriteoMediaView in the same position
                    CriteoMediaView cmv = new CriteoMediaView(iconView.getContext());
                    ((ViewGroup) iconView.getParent()).addView(cmv, ((ViewGroup) iconView.getParent()).indexOfChild(iconView), iconView.getLayoutParams());
                    ((ViewGroup) iconView.getParent()).removeView(iconView);
                    // Reusing the placeholder's id keeps later lookups by binder id pointing at
                    // the media view.
                    cmv.setId(viewBinder.iconImageId);

                    helper.setMediaInView(nativeAd.getAdvertiserLogoMedia(), cmv);

                    View mainImageView = nativeView.findViewById(viewBinder.mainImageId);

                    // Layouts without a main image still get text and logo, but no product media.
                    if (mainImageView == null) return;

                    ViewGroup.LayoutParams bannerParams = mainImageView.getLayoutParams();

                    // Fill in a missing dimension using a 10:7 aspect ratio
                    if (bannerParams.height > 0 && bannerParams.width <= 0) {
                        // Example: height 140 with no width gives 200; integer division truncates.
                        bannerParams.width = (bannerParams.height * 10) / 7;
                    } else if (bannerParams.height <= 0 && bannerParams.width > 0) {
                        // Example: width 300 with no height gives 210, and when both or neither
                        // dimension is set the params stay unchanged.
                        bannerParams.height = (bannerParams.width * 7) / 10;
                    }

                    // Only the view from the most recent render is kept in this field.
                    mediaView = new CriteoMediaView(mainImageView.getContext());
                    ((ViewGroup) mainImageView.getParent()).addView(mediaView, ((ViewGroup) mainImageView.getParent()).indexOfChild(mainImageView), bannerParams);
                    ((ViewGroup) mainImageView.getParent()).removeView(mainImageView);
                    mediaView.setId(viewBinder.mainImageId);
                    helper.setMediaInView(nativeAd.getProductMedia(), mediaView);

                }
            });

            if (lastBid != null) {
                nativeLoader.loadAd(lastBid);
            } else {
                nativeLoader.loadAd();
            }

        } else {
            onAdFail();
            return false;
        }
        return true;
    }

    @Override
    protected View createAdView(LayoutInflater inflater, AdMediatorViewBinder bannerView, WeakReference<Activity> activityWeakReference, ViewGroup parent) {
        // This assumes onAdReceived has already set mAd.
        CriteoNativeAd mNativeAd = (CriteoNativeAd) mAd;
        this.viewBinder = bannerView;
        // Renders with the mediator's context rather than the activity passed in.
        return mNativeAd.createNativeRenderedView(AdMediator.getInstance().getContext(), parent);
    }

    @Override
    protected void releaseAd() {
    }
}
