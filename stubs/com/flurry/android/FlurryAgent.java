// Stand-in for Flurry's FlurryAgent (the analytics SDK is not part of this build): its calls only log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	public static final String TAG = "com.flurry.android.FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event " + eventId);
	}
}
