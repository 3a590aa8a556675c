/*
 * Maps Millennial Media interstitial callbacks onto the shared ready flag in UtilsConnector. A
 * returned ad sets it to true and a failure or a new caching request sets it to false. When
 * caching completes, the flag takes the success value. Click and overlay events only log.
 */
package com.calnoza.shuffle.ads;

import android.util.Log;

import com.millennialmedia.android.MMAdView;
import com.calnoza.shuffle.utils.UtilsConnector;

public class MillennialEventListener implements MMAdView.MMAdListener {

	public static final String TAG = "com.calnoza.shuffle.utils.MillennialEventListener";
	
	/*
	 * Millenial Media interestial event handling
	 */
	@Override
	public void MMAdCachingCompleted(MMAdView adView, boolean success) {
		// A failed cache sets the flag false and a successful one sets it true.
		UtilsConnector.setInterestialReady(success);
		Log.d(TAG, "MMAdCachingCompleted");
		
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adView) {
		Log.d(TAG, "MMAdClickedToOverlay");
		
	}

	@Override
	public void MMAdFailed(MMAdView adView) {
		UtilsConnector.setInterestialReady(false);
		Log.d(TAG, "MMAdFailed");
		
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adView) {
		Log.d(TAG, "MMAdOverlayLaunched");
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adView) {
		// The ad is not showable while its content is still caching.
		UtilsConnector.setInterestialReady(false);
		Log.d(TAG, "MMAdRequestIsCaching");
	}

	@Override
	public void MMAdReturned(MMAdView adView) {
		UtilsConnector.setInterestialReady(true);
		Log.d(TAG, "MMAdReturned");
	}
	

}
