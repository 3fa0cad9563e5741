/*
 * Serves Vungle interstitials and rewarded videos through one path, since loadVideo and showVideo
 * delegate to the interstitial methods. If the SDK is not initialized, loading waits on the Vungle
 * launcher's status listener and then retries. Otherwise it reports ready at once when an ad is
 * playable, or starts a load. Both the launcher's placement listener and Vungle's LoadAdCallback
 * can finish that load, and onLoadResult uses loadPending so only the first result counts. Showing
 * plays the ad and turns its end callback into complete, click and dismiss events.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.AdapterManager;
import com.jaltanex.mediation.listener.AdEventListener;
import com.jaltanex.mediation.listener.StatusListener;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class VungleVideoAdapter extends VideoAdapterBase {

	/**
	 * Set when a load starts and cleared by the first result, so later duplicate results are
	 * dropped.
	 */
	public boolean loadPending;

	public VungleVideoAdapter() {
		isSingleton = true;

		isSingletonForIntAndRewardedBoth = false;
		isSingletonForPlacement = true;
	}

	@Override
	public void loadVideo() {
		loadInterstitial();
	}

	@Override
	public void loadInterstitial() {

		final String spaceId = zoneResponseItem.spaceId;

		if (Vungle.isInitialized()) {

			if (Vungle.canPlayAd(spaceId)) {
				onAdReady();
			} else {

				loadPending = true;
				
				// A ready event the launcher sees for this space id also completes the load. Only
				// onReady is forwarded, and the other events are ignored.
				AdapterManager.getInstance().loadLauncher(AdNetwork.VU.getKey()).setListenerForPlacement(spaceId, new AdEventListener() {
					@Override public void onReady(String buyerName, int price) { onLoadResult(spaceId, true); }
					@Override public void onStatusCode(int errorCode) {}
					@Override public void onClicked(String buyerName) {}
					@Override public void onComplete(String buyerName) {}
					@Override public void onDismiss(String buyerName) {}
					@Override public void onFail(int errorCode) {}
		    	});

				Vungle.loadAd(spaceId, new LoadAdCallback() {
					@Override
					public void onAdLoad(String s) {
						// Results are matched on space id, so callbacks for other placements are
						// ignored.
						if (s.equals(spaceId)) {
							onLoadResult(spaceId, true);
						}
					}

					@Override
					public void onError(String s, VungleException e) {
						if (s.equals(spaceId)) {
							onLoadResult(spaceId, false);
						}
					}
				});
			}

		} else {

			// This path covers an SDK that is not initialized yet. onReset runs the whole load
			// again only if initialization succeeded, and every other outcome fails the load.
			AdapterManager.getInstance().loadLauncher(AdNetwork.VU.getKey()).setLaunchListener(new StatusListener() {
				@Override
				public void onReset() {
					if (Vungle.isInitialized()) {
						loadInterstitial();
					} else {
						onAdFail();
					}
				}

				@Override
				public void onFailed(String error) {
					onAdFail();
				}
			});
		}
	}

	@Override
	public void showVideo() {
		showInterstitial();
	}

	@Override
	public void showInterstitial() {
		// Playability is checked again at show time, not trusted from the earlier ready report.
		if (Vungle.canPlayAd(zoneResponseItem.spaceId)) {

			AdConfig adConfig = new AdConfig();
			adConfig.setBackButtonImmediatelyEnabled(false);
			Vungle.playAd(zoneResponseItem.spaceId, adConfig, new PlayAdCallback() {
				@Override
				public void onAdEnd(String s, boolean b, boolean b1) {
					// Guards against zoneResponseItem having been cleared before the callback
					// runs.
					if (zoneResponseItem != null) {
						if (s.equals(zoneResponseItem.spaceId)) {
							// When b is true, onAdComplete fires, and b1 triggers onAdClick.
							// Dismiss always follows, so a watched and clicked ad gives complete,
							// click, dismiss.
							if (b) {
								onAdComplete();
							}
							if (b1) {
								onAdClick();
							}
							onAdDismiss();
						}
					}
				}

				@Override
				public void onAdStart(String s) {
				}

				@Override
				public void onError(String s, VungleException e) {
					if (zoneResponseItem != null) {
						if (s.equals(zoneResponseItem.spaceId)) {
							onAdFailToShow(AdNetwork.VU.getKey(), zoneResponseItem.spaceId);
						}
					}
				}
			});

		} else {
			onAdFailToShow();
		}
	}

	@Override
	public void destroyInterstitial() {
	}

	@Override
	public void release() {
	}

	/**
	 * Synchronized together with the loadPending check, so when both listeners report, only the
	 * first result acts. A success still fails unless canPlayAd confirms the ad.
	 */
	private synchronized void onLoadResult(final String spaceId, final boolean loadResult) {
		if (!loadPending) {
			return;
		}

		loadPending = false;

		if (loadResult && Vungle.canPlayAd(spaceId)) {
			onAdReady();
		} else {
			onAdFail(AdNetwork.VU.getKey(), spaceId);
		}
	}
}
