// Stand-in for Cordova 2.x's CordovaInterface (no registry serves Cordova 2.x): what a plugin gets of its host.
package org.apache.cordova.api;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

	Activity getActivity();

	ExecutorService getThreadPool();
}
