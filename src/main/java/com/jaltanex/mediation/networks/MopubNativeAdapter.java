/*
 * Adapts MoPub native ads and banner ads to the mediation NativeAdapter base. Both load paths
 * first check the launcher registered under the MO network key; until it has completed, they
 * attach a listener that re-runs load on onReset or reports failure on onFailed, and they return
 * false. A native load builds a MoPubNative request with a ViewBinder made from the mediator
 * binder, a reusable renderer wrapper and demographic keywords; success stores the NativeAd in mAd
 * and calls onAdReady. A banner load stores the MoPubView in mAd instead. releaseNativeResources
 * tears down the request, ad, binder, view and renderer so the adapter can load again.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdMediatorViewBinder;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.adapter.NativeAdapter;
import com.jaltanex.mediation.listener.StatusListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

public class MopubNativeAdapter extends NativeAdapter {
    /**
     * The view returned by createAdView2. It is passed back into AdapterHelper on the next call
     * and detached from its parent on release.
     */
    private View adView;

    @Override
    public boolean isActivityRequiredForLoad(Activity activity) {
        // Returns false for any activity; loadNativeAd gets its context from the inflater, the
        // activity reference or the mediator.
        return false;
    }

    @Override
    protected View getAdView2(WeakReference<Activity> context) {
        // Casts mAd to View, which fits the MoPubView that loadBanner stores there on success.
        return (View) mAd;
    }

    @Override
    protected View createAdView2(LayoutInflater inflater, AdMediatorViewBinder binder, WeakReference<Activity> context, ViewGroup parent) {
        ViewBinder vb = new ViewBinder.Builder(0)
                .build();
        final AdapterHelper adapterHelper = new AdapterHelper(inflater.getContext(), 0, 3);
        // Passes the previously created adView back in with the parent and the loaded ad; mAd must
        // hold a NativeAd here, which only a successful native load provides.
        adView = adapterHelper.getAdView(adView, parent, ((NativeAd) mAd), vb);
        return adView;
    }

    @Override
    public void addAdChoivesView(View view, AdMediatorViewBinder binder) {
        // The icon is looked up by the binder's privacy icon id; layouts without that id yield
        // null and are left untouched.
        ImageView adChoicesIcon = view.findViewById(binder.privacyIconId);
        if (adChoicesIcon != null) {
            adChoicesIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void removeAdChoicesView(View view, AdMediatorViewBinder binder) {
        ImageView adChoicesIcon = view.findViewById(binder.privacyIconId);
        if (adChoicesIcon != null) {
            adChoicesIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean loadNativeAd(final WeakReference<Activity> context) {
        // The binder supplies the inflater and every view id used below, so without it the load
        // fails at once.
        if (mBinder == null) {
            onAdFail();
            return false;
        }
        // The launcher is looked up by the MO network key on each check, and this load only
        // proceeds once that launcher reports a successful launch.
        if (!AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).isLaunchAdNetworkCompletedSuccessfully) {
            AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).setLaunchListener(new StatusListener() {
                @Override
                public void onReset() {
                    load(zoneResponseItem, context, mInterfaceListener);
                }

                @Override
                public void onFailed(String error) {
                    onAdFail();
                }
            });
            // False means no request was made now; a retry happens only through the listener's
            // onReset.
            return false;
        }

        LayoutInflater inflater = mBinder.inflater;
        // Context precedence is the inflater's context, then the activity if the weak reference is
        // still live, then the mediator's context.
        Context contextRef = (inflater != null) ? inflater.getContext() : (context.get() != null) ? context.get() : AdMediator.getInstance().getContext();
        mopubNative = new MoPubNative(contextRef, zoneResponseItem.spaceId, new MoPubNative.MoPubNativeNetworkListener() {

            @Override
            public void onNativeLoad(final NativeAd nativeAd) {

                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View view) {
                    }

                    @Override
                    public void onClick(View view) {
                        onAdClick();
                    }
                });
                // The finished request is dropped here, so releaseNativeResources does not destroy
                // it a second time.
                mopubNative = null;
                mAd = nativeAd;

                // Both asset flags are set true for every loaded ad, whatever assets it actually
                // carries.
                hasAdIcon = true;
                hasAdImage = true;
                if (mBinder != null) {
                    // Clearing the inflater means a later load with this binder takes its context
                    // from the activity reference or the mediator.
                    mBinder.inflater = null;
                }
                onAdReady();
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                // Routed through the static helper, which destroys the pending request before
                // reporting failure.
                onNativeFailed(MopubNativeAdapter.this);
            }
        });

        // Built once from the binder's ids and kept until release sets it to null, so id changes
        // on the binder before then are not picked up.
        if (viewBinder == null) {
            viewBinder = new ViewBinder.Builder(mBinder.layoutId)
                    .titleId(mBinder.titleId)
                    .textId(mBinder.textId)
                    .iconImageId(mBinder.iconImageId)
                    .mainImageId(mBinder.mainImageId)
                    .callToActionId(mBinder.callToActionId)
                    .privacyInformationIconImageId(mBinder.privacyIconId)
                    .build();
        }


        if (renderer == null) {
            renderer = new StaticRenderer();
        }

        // The wrapper and its inner MoPub renderer are reused across loads; the inner one is
        // rebuilt only after release clears it.
        if (renderer.renderer == null) {
            renderer.renderer = new MoPubStaticNativeAdRenderer(viewBinder);
        }


        // The renderer must be registered before makeRequest so MoPub can render the
        // StaticNativeAd it returns.
        mopubNative.registerAdRenderer(renderer);

        EnumSet<RequestParameters.NativeAdAsset> desiredAssets =
                EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.STAR_RATING);

        RequestParameters.Builder builder = new RequestParameters.Builder();
        builder.desiredAssets(desiredAssets);
        String keywords = buildKeywords();
        // An empty keyword string, from age 0 and a gender other than 0 or 1, is not sent.
        if (keywords.length() > 0) {
            builder.keywords(keywords);
        }
        final RequestParameters requestParameters = builder.build();
        mopubNative.makeRequest(requestParameters);
        return true;
    }

    @Override
    protected void releaseNativeResources() {

        try {
            if (mopubNative != null) {
                mopubNative.destroy();
                mopubNative = null;
            }
            // The event listener is cleared before destroy, so no click reaches onAdClick after
            // release.
            if (mAd != null) {
                ((NativeAd) mAd).setMoPubNativeEventListener(null);
                ((NativeAd) mAd).destroy();
                mAd = null;
            }
            viewBinder = null;
            if (adView != null) {
                // Detaching the old view from whatever container holds it lets a fresh view be
                // attached on the next load.
                ViewGroup vp = ((ViewGroup) adView.getParent());
                if (vp != null) {
                    vp.removeView(adView);
                }
            }
            if (renderer != null) {
                renderer.renderer = null;
            }
            renderer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        adView = null;
    }

    /**
     * Pause and resume do nothing for this network.
     */
    @Override
    protected void pauseNative() {

    }

    @Override
    protected void resumeNative() {

    }

    private MoPubNative mopubNative;
    private ViewBinder viewBinder;

    /**
     * Delegates creation and binding to the inner MoPubStaticNativeAdRenderer, which loadNativeAd
     * sets before registering; it claims only StaticNativeAd instances.
     */
    private static class StaticRenderer implements MoPubAdRenderer<StaticNativeAd> {

        MoPubStaticNativeAdRenderer renderer;
        @Override
        public View createAdView(Context context, ViewGroup parent) {
            return renderer.createAdView(context, parent);
        }

        @Override
        public void renderAdView(View view, StaticNativeAd staticNativeAd) {
            renderer.renderAdView(view, staticNativeAd);
        }

        @Override
        public boolean supports(BaseNativeAd baseNativeAd) {
            return baseNativeAd instanceof StaticNativeAd;
        }
    }

    private StaticRenderer renderer;

    /**
     * Static so both listener callbacks and other callers share one path: destroy the request if
     * present, then report failure.
     */
    private static void onNativeFailed(MopubNativeAdapter adapter) {
        if (adapter.mopubNative != null) {
            adapter.mopubNative.destroy();
            adapter.mopubNative = null;
        }
        adapter.onAdFail();
    }


    /**
     * Example: age 25 and gender 1 give "m_age:25,m_gender:f". Age 0 and gender 0 give
     * "m_gender:m". Age 0 and any other gender give "".
     */
    private String buildKeywords() {
        String k = "";
        if (AdMediator.getInstance().getAge() > 0) {
            k = "m_age:" + AdMediator.getInstance().getAge();
        }
        int g = AdMediator.getInstance().getGender();

        // Genders other than 0 and 1 add nothing, leaving only the age part if there is one.
        switch (g) {
            case 0:
                k += (k.length() > 0 ? "," : "") + "m_gender:m";
                break;
            case 1:
                k += (k.length() > 0 ? "," : "") + "m_gender:f";
                break;
        }
        return k;
    }

    @Override
    public boolean loadBanner(final WeakReference<Activity> context) {
        // Same launcher gate as the native path; on onReset it re-enters load with the stored zone
        // and listener.
        if (!AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).isLaunchAdNetworkCompletedSuccessfully) {
            AdapterManager.getInstance().loadLauncher(AdNetwork.MO.getKey()).setLaunchListener(new StatusListener() {
                @Override
                public void onReset() {
                    load(zoneResponseItem, context, mInterfaceListener);
                }

                @Override
                public void onFailed(String error) {
                    onAdFail();
                }
            });
            return false;
        }

        // The banner view is built on the application context, not on the caller's activity.
        final MoPubView view = new MoPubView(AdMediator.getInstance().getContext().getApplicationContext());
        view.setAdUnitId(zoneResponseItem.spaceId);
        view.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(final MoPubView banner) {
                // mAd is set only on success, which is what getAdView2 and destroyBanner later
                // cast back to MoPubView.
                mAd = view;
                onAdReady();
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                // The failed view is destroyed before failure is reported; mAd keeps whatever it
                // held before.
                if (view != null)
                    view.destroy();
                onAdFail();
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                onAdClick();
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
            }
        });

        String keywords = buildKeywords();
        if (keywords.length() > 0) {
            view.setKeywords(keywords);
        }
        // With autorefresh off the view shows only the ad from this loadAd call; a new ad needs
        // another load.
        view.setAutorefreshEnabled(false);
        view.loadAd();
        return true;
    }

    @Override
    public void destroyBanner() {
        // Requires mAd to hold the MoPubView from a successful banner load before the cast and
        // destroy.
        MoPubView view = (MoPubView) mAd;
        view.destroy();
        clearParentView();
    }
}
