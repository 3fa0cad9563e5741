/*
 * Starts the Unity Ads SDK for the mediation layer. launch marks the adapter as launched and
 * writes the GDPR consent flag from the mediator config. It then initializes the SDK once with the
 * first app id and installs a launch listener. setUserId pushes a server id as player metadata,
 * and getVersion reports the SDK's version.
 */
package com.jaltanex.mediation.networks;

import android.app.Activity;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.adapter.LaunchAdapter;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.ads.metadata.PlayerMetaData;

public class UnityadsLaunchAdapter extends LaunchAdapter {

	public UnityadsLaunchAdapter() {
		super(true, 1, 21, true, "FULLSCREEN_BANNER", "FULLSCREEN_VIDEO");
	}

	@Override
	public void launch(Activity activity, String[] networkAppId) {
		setAsLaunched();

		try {
			// setPrivacyPolicy
			if (AdMediator.getInstance().getConfig().showPersonalizedAd()) {
				MetaData gdprMetaData = new MetaData(activity);
				gdprMetaData.set("gdpr.consent", true);
				gdprMetaData.commit();
			} else {
				MetaData gdprMetaData = new MetaData(activity);
				gdprMetaData.set("gdpr.consent", false);
				gdprMetaData.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This guard keeps a repeated launch from re-initializing or replacing the listener.
		// networkAppId must hold at least one entry.
		if(!UnityAds.isInitialized()) {
			UnityAds.initialize(activity, networkAppId[0], null, false);
			UnityAds.setDebugMode(false);
			UnityAds.setListener(new UnityadsLaunchListener(this));
		}
	}

	@Override
	public void setUserId(String id) {
		try {
			// This acts only when an ad is ready and id is non-empty. The value written is the
			// mediator's user id, not the id argument.
			if( UnityAds.isReady() && id != null && !id.equals("") ) {
				PlayerMetaData playerMetaData = new PlayerMetaData(AdMediator.getInstance().getContext());
				playerMetaData.setServerId(AdMediator.getInstance().getUserId());
				playerMetaData.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getVersion() {
		return UnityAds.getVersion();
	}
}
