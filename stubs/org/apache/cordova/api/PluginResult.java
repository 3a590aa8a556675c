// Stand-in for Cordova 2.x's PluginResult (no registry serves Cordova 2.x). The app's plugins make one for a
// long poll but never send it: in this host every call's CallbackContext stays open until it is answered.
package org.apache.cordova.api;

public class PluginResult {

	public enum Status { NO_RESULT }

	public PluginResult(Status status) {
	}

	public void setKeepCallback(boolean keepCallback) {
	}
}
