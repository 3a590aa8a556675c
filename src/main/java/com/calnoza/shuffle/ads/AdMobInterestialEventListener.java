/*
 * Tracks the AdMob interstitial's readiness. Only a received ad changes state, setting the shared
 * ready flag to true. Failures just log, so the flag keeps the false value that the requesting
 * code set before loading.
 */
package com.calnoza.shuffle.ads;

import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.calnoza.shuffle.utils.UtilsConnector;

public class AdMobInterestialEventListener implements AdListener {

	public static final String TAG = AdMobInterestialEventListener.class.getCanonicalName();

	@Override
	public void onDismissScreen(Ad ad) {
		Log.d(TAG, "admob onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		Log.d(TAG, "admob onFailedToReceiveAd");
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Log.d(TAG, "admob onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.d(TAG, "admob onPresentScreen");
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d(TAG, "Interestial is ready!");
		// Read through UtilsConnector; the activity clears it again after showing or before
		// refreshing.
		UtilsConnector.setInterestialReady(true);
	}
}
