/*
 * Tracks three wifi flags (wifi on, connected, hotspot on) and, on each broadcast, posts a
 * "wifiInfo" message to the UtilsConnector instance only when at least one flag differs from the
 * stored state. The constructor seeds the flags from the WifiManager, so a first broadcast that
 * matches the current state sends nothing. onReceive reads fresh values, compares them with the
 * stored ones through the synchronized getters, then stores the new values and delivers the
 * message.
 */
package com.calnoza.shuffle.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class WifiStateChangeReceiver extends BroadcastReceiver {
	private final static String TAG = "com.calnoza.shuffle.common.WifiStateChangeReceiver";
	/**
	 * The three flags hold the state last seen, which onReceive compares against.
	 */
	private boolean wifiEnabled=false;
	private boolean wifiConnected=false;
	private boolean wifiApEnabled=false;
	/**
	 * Unlike onReceive, the seed tests connection by network id and reads the hotspot state
	 * whether or not wifi is on.
	 */
	public WifiStateChangeReceiver(WifiManager wm) {
		
		if (wm.isWifiEnabled()) {
			Log.d(TAG, "wifi is enabled");
			setWifiEnabled(true);
		}
		else {
			Log.d(TAG,"wifi is not enabled");
			setWifiEnabled(false);;
		}
		if (wm.getConnectionInfo().getNetworkId() == -1) {
			Log.d(TAG,"wifi not connected");
			setWifiConnected(false);
		}
		else {
			Log.d(TAG, "wifi connected");
			setWifiConnected(true);
		}
		Method[] wmMethods=wm.getClass().getDeclaredMethods();
		for (Method m: wmMethods) {
			if (m.getName().equals("isWifiApEnabled")) {
				try {
					Log.d(TAG,"trying to check  wifi ap state");
					// If the reflective call fails, wifiApEnabled keeps its earlier value, false
					// unless the call succeeded.
					wifiApEnabled = ((Boolean)m.invoke(wm)).booleanValue();
					if (wifiApEnabled) {
						Log.d(TAG,"wifi ap is enabled");
					}
					else {
						Log.d(TAG,"wifi ap is not enabled");

					}
				}
				catch (IllegalArgumentException e) {
					Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
				}
				catch (IllegalAccessException e) {
					Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
				}
				catch (InvocationTargetException e) {
					Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
				}
				catch (Exception e) {
					Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
				}
			}
		}
		
	}
	
	  @Override
	  public void onReceive(Context context, Intent intent) {

		  Log.d(TAG,"wifi state changed");
		  WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		  JSONObject ret = new JSONObject();
		  String statusWifiEnabled = "0";
		  String statusWifiApEnabled = "0";
		  String statusWifiConnected="0";
		  boolean tempEnabled = false;
		  boolean tempApEnabled = false;
		  boolean tempConnected=false;
		  /* we use this boolean only to check if wifi is enabled. after it is enabled, then we will see if we are connected*/
		  
		  if (wm.isWifiEnabled()) {
			  tempEnabled = true;
			  statusWifiEnabled = "1";
			  
			  ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				
				// Connection is read from ConnectivityManager's wifi network info rather than from
				// the network id used by the constructor.
				if (mWifi.isConnected()) {
					statusWifiConnected="1";
					tempConnected = true;
				}
		  }
		  else {
			// ekat testit tietty failas jos wifi ei ole päällä vain pitää testata sitten ekaksi 
			  
			  Method[] wmMethods=wm.getClass().getDeclaredMethods();
				// The hotspot is looked up by reflection only while wifi is off; if no method
				// matches or the call fails, it counts as off.
				for (Method m: wmMethods) {
					if (m.getName().equals("isWifiApEnabled")) {
						try {
							Log.d(TAG,"trying to check  wifi ap state");
							boolean temp = ((Boolean)m.invoke(wm)).booleanValue();
							if (temp) {
								statusWifiApEnabled = "1";
								tempApEnabled = true;
								Log.d(TAG,"wifi ap is enabled");
							}
							else {
								Log.d(TAG,"wifi ap is not enabled");

							}
						}
						catch (IllegalArgumentException e) {
							Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
						}
						catch (IllegalAccessException e) {
							Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
						}
						catch (InvocationTargetException e) {
							Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
						}
						catch (Exception e) {
							Log.d(TAG, "error checking wifi ap state. "+e.getMessage());
						}
					}
				}
		  }
		  try {
			  // Example: stored (on, connected, no hotspot); after a disconnect the broadcast
			  // gives (on, not connected, no hotspot), which differs, so a message with
			  // wifiEnabled "1", wifiConnected "0" and wifiApEnabled "0" is sent. A second
			  // identical broadcast returns here.
			  if (isWifiEnabled()==tempEnabled && isWifiConnected() ==tempConnected && isWifiApEnabled() == tempApEnabled) {
				  /* wifi enabled,wifi and wifiAP are in the same state than before, so no use for anything else*/
					Log.d(TAG,"state is the same as before");
					return;
			  }

			  ret.put("type", "wifiInfo");
			  ret.put("wifiEnabled", statusWifiEnabled);
			  ret.put("wifiApEnabled", statusWifiApEnabled);
			  ret.put("wifiConnected", statusWifiConnected);

			  // The new state is stored even when no UtilsConnector exists, so that change is not
			  // reported by a later broadcast with the same state.
			  setWifiEnabled(tempEnabled);
			  setWifiConnected(tempConnected);
			  setWifiApEnabled(tempApEnabled);
			  
			  if (UtilsConnector.getInstance() != null) {
				  UtilsConnector.getInstance().addToThroughQueue(ret);
			  }
		  }
		  catch (Exception e) {
			  Log.e(TAG, "unexpected exception. "+e.getMessage());
		  }
	  }

	/**
	 * The getters and setters share this object's lock, so each read or write of a single flag is
	 * atomic; the compare and the update in onReceive are separate steps.
	 */
	public synchronized boolean isWifiEnabled() {
		return wifiEnabled;
	}

	public synchronized void setWifiEnabled(boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}

	public synchronized boolean isWifiConnected() {
		return wifiConnected;
	}

	public synchronized void setWifiConnected(boolean wifiConnected) {
		this.wifiConnected = wifiConnected;
	}

	public synchronized boolean isWifiApEnabled() {
		return wifiApEnabled;
	}

	public synchronized void setWifiApEnabled(boolean wifiApEnabled) {
		this.wifiApEnabled = wifiApEnabled;
	}
}
