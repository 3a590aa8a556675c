// Stand-in for AdMob's AdView (the ad SDK is not part of this build): an empty banner; there are no ads to
// serve, so a load tells the listener it failed.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {

	private AdListener listener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	public void destroy() {
	}
}
