/*
 * Binds a Facebook native ad into a list row. The constructor looks up the title, call-to-action,
 * media and icon views once. displayAd fills these views from the wrapped ad, or hides the whole
 * row when the ad is null. Because a holder is reused across rows, each bind replaces the
 * AdChoices view added by the previous bind and registers the container with the new ad.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsalia.kaavefali.FacebookAdsHelper;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;

class FacebookAdRowViewHolder extends KaaveRowViewHolder {

    RelativeLayout container;
    View itemView;

    TextView title;
    TextView action;
    MediaView media;
    ImageView icon;
    private AdChoicesView adChoicesView;

    public FacebookAdRowViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;

        container = (RelativeLayout) itemView.findViewById(R.id.adRowContainer);

        title = (TextView) itemView.findViewById(R.id.adTitle);
        action = (TextView) itemView.findViewById(R.id.adAction);
        media = (MediaView) itemView.findViewById(R.id.adMedia);
        icon = (ImageView) itemView.findViewById(R.id.adIcon);
    }

    void displayAd(FacebookAdsHelper.NativeAdWrapper fbNativeAd){

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if(fbNativeAd != null) {

            container.setVisibility(View.VISIBLE);

            // Removing the previous AdChoicesView stops a reused holder from stacking one per
            // bind.
            if (adChoicesView != null) {
                container.removeView(adChoicesView);
            }
            adChoicesView = new AdChoicesView(app, fbNativeAd.getAd(), false);
            RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Places the AdChoices view directly under the title inside the relative layout.
            layoutParams.addRule(RelativeLayout.BELOW, title.getId());

            container.addView(adChoicesView, layoutParams);

            title.setText(fbNativeAd.getAd().getAdTitle());
            action.setText(fbNativeAd.getAd().getAdCallToAction());

            media.setNativeAd(fbNativeAd.getAd());
            // The icon is shown only when the ad has an icon with a positive width. Otherwise it
            // is set to GONE, so it takes no space in the row.
            if(fbNativeAd.getAd().getAdIcon() != null && fbNativeAd.getAd().getAdIcon().getWidth() > 0){
                icon.setVisibility(View.VISIBLE);
                fbNativeAd.getAd().downloadAndDisplayImage(fbNativeAd.getAd().getAdIcon(), icon);
            }else{
                icon.setVisibility(View.GONE);
            }

            // Hands the whole container to the ad SDK, which tracks clicks and impressions on it.
            fbNativeAd.getAd().registerViewForInteraction(container);
        } else {
            // A null ad collapses the row instead of showing stale content from an earlier bind.
            container.setVisibility(View.GONE);
        }
    }

}
