// Stand-in for Millennial Media's MMAdView (the ad SDK is not part of this build): there are no ads to serve, so
// nothing is ever cached and a fetch tells the listener it failed.
package com.millennialmedia.android;

import android.app.Activity;

import java.util.Hashtable;

public class MMAdView {

	public interface MMAdListener {

		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdCachingCompleted(MMAdView adView, boolean success);
	}

	private MMAdListener listener;

	/**
	 * Every argument is ignored.
	 */
	public MMAdView(Activity activity, String apid, String adType, int refreshInterval,
			Hashtable<String, String> metaValues, boolean accelerate) {
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	public boolean check() {
		return false;
	}

	public void fetch() {
		if (listener != null) listener.MMAdFailed(this);
	}
}
