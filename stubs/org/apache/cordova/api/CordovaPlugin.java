// Stand-in for Cordova 2.x's CordovaPlugin (no registry serves Cordova 2.x): the base of the app's plugins.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

	public CordovaInterface cordova;

	/**
	 * Runs one action of the page's cordova.exec call.
	 * @return whether the action was handled
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}
}
