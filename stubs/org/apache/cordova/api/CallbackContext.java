// Stand-in for Cordova 2.x's CallbackContext (no registry serves Cordova 2.x): one call's way back to its caller.
package org.apache.cordova.api;

import android.util.Log;

import org.json.JSONObject;

/**
 * Whoever makes the call gets its answers by overriding success(JSONObject), and a failure by overriding
 * error(String); an answer may come later, from another thread.
 */
public class CallbackContext {

	public static final String TAG = "org.apache.cordova.api.CallbackContext";
	private final String callbackId;

	public CallbackContext(String callbackId) {
		this.callbackId = callbackId;
	}

	public String getCallbackId() {
		return callbackId;
	}

	/**
	 * Only logs, where Cordova would send the answer to the page.
	 */
	public void success(JSONObject message) {
		Log.d(TAG, callbackId + " answered: " + message);
	}

	public void success() {
		success(new JSONObject());
	}

	public void error(String message) {
		Log.d(TAG, callbackId + " failed: " + message);
	}
}
