// Stand-in for AdMob's InterstitialAd (the ad SDK is not part of this build): there are no ads to serve, so a
// load tells the listener it failed, the ad is never ready and show does nothing.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {

	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
