/*
 * Acts as a Cordova plugin that answers JavaScript calls for wifi state, showing an interstitial,
 * a message channel and opening a store listing. The "through" action works as a long poll: a call
 * receives the oldest queued message, or, if none is waiting, its callback is stored and the next
 * addToThroughQueue delivers to it directly. Messages raised by screenSizeChanged before any
 * plugin exists wait in a static queue, which the constructor moves into the instance queue. The
 * most recently built plugin is kept in a static field, which other classes use to post messages.
 * The local address is picked from the device's interfaces and cached until getWifiInfo clears it.
 */
package com.calnoza.shuffle.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.calnoza.shuffle.VdealerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsConnector extends CordovaPlugin {
	/**
	 * Holds messages produced while no "through" callback is waiting; they are handed out one per
	 * call, oldest first.
	 */
	protected ConcurrentLinkedQueue<JSONObject> throughQueue;
	
	/**
	 * At most one pending "through" callback; a second call while the queue is empty replaces it.
	 */
	private CallbackContext throughCallbackContext;
	public static final String TAG = UtilsConnector.class.getCanonicalName();
	/**
	 * Static so messages can be kept before any plugin instance exists; null whenever nothing is
	 * waiting.
	 */
	private static ConcurrentLinkedQueue<JSONObject> waitQueue;
	private static UtilsConnector instance = null;
	private InetAddress localIpAddress;
	private static boolean interestialReady = false;
	
	
	/**
	 * Pending messages are copied in their original order, and instance is set last, so later
	 * screenSizeChanged calls go straight to this object.
	 */
	public UtilsConnector() {
		throughQueue = new ConcurrentLinkedQueue<JSONObject>();
		
		if (waitQueue != null) {
			for (JSONObject json : waitQueue) {
				throughQueue.add(json);
			}
			waitQueue.clear();
			waitQueue=null;
		}
		instance = this;
	}
	public static UtilsConnector getInstance() {
		return instance;
	}
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		JSONObject ret = null;
		if (action.equals("getWifiInfo")) {
			try {
				WifiManager wm = (WifiManager) cordova.getActivity().getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				ret = new JSONObject();
				String wifiEnabled = "0";
				String wifiConnected = "0";
				String wifiApEnabled = "0";
				if (wm.isWifiEnabled()) {
					wifiEnabled = "1";
					WifiInfo wifiInfo = wm.getConnectionInfo();
					// A network id of -1 means not associated with any network; connection is only
					// tested while wifi is on.
					if (wifiInfo.getNetworkId() != -1) {
						wifiConnected = "1";
					}
				}
				// isWifiApEnabled is found by name through reflection; if the class declares no
				// such method or the call fails, wifiApEnabled stays "0".
				Method[] wmMethods = wm.getClass().getDeclaredMethods();
				for (Method m : wmMethods) {
					if (m.getName().equals("isWifiApEnabled")) {
						try {
							Log.d(TAG,"trying to check  wifi ap state");
							boolean temp = ((Boolean) m.invoke(wm))
									.booleanValue();
							if (temp) {
								wifiApEnabled = "1";
								Log.d(TAG, "wifi ap is enabled");
							} else {
								Log.d(TAG, "wifi ap is not enabled");

							}
						} catch (IllegalArgumentException e) {
							Log.d(TAG, "error checking wifi ap state. "
									+ e.getMessage());
						} catch (IllegalAccessException e) {
							Log.d(TAG, "error checking wifi ap state. "
									+ e.getMessage());
						} catch (InvocationTargetException e) {
							Log.d(TAG, "error checking wifi ap state. "
									+ e.getMessage());
						} catch (Exception e) {
							Log.d(TAG, "error checking wifi ap state. "
									+ e.getMessage());
						}
					}
				}
				ret.put("type", "wifiInfo");
				ret.put("wifiEnabled", wifiEnabled);
				ret.put("wifiApEnabled", wifiApEnabled);
				ret.put("wifiConnected", wifiConnected);
				localIpAddress = null; // looked up anew: the phone may have moved to another network
				// ipAddress is left out of the reply when no suitable address is found.
				if (getLocalHostAddress()!=null) {
					ret.put("ipAddress",getLocalHostAddress());
				}

			} catch (JSONException e) {
				Log.e(TAG, "JSONexception. " + e.getMessage());
			}

			catch (Exception e) {
				Log.e(TAG, "error. " + e.getMessage());
			}
		}
		else if (action.equals("showInterestial")) {
			ret = new JSONObject();
			try {
				ret.put("type", "showInterestial");
				// Reports the flag as set through setInterestialReady before this call, not the
				// outcome of the show call below.
				if (interestialReady) {
					ret.put("success",true);
				}
				else {
					ret.put("success",false);
				}
				VdealerActivity.getInstance().showInterestial();
				VdealerActivity.getInstance().refreshInterestial();
				
			} catch (JSONException e) {
				Log.e(TAG, "JSONexception. " + e.getMessage());
			}

			catch (Exception e) {
				Log.e(TAG, "error. " + e.getMessage());
			}
		}
		else if (action.equals("through")) {
			// Synchronized with addToThroughQueue so no message can slip in between the empty
			// check and storing the callback. Example: JS calls through on an empty queue, the
			// callback is stored and no reply is sent; a later wifiInfo message goes straight to
			// that callback, which is then cleared, and JS calls through again.
			synchronized (this) {
				if (throughQueue.isEmpty()) {
					throughCallbackContext = callbackContext;
					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);
					return true;
				} else {
					ret = throughQueue.poll();
				}
			}
		}
		else if (action.equals("openPlayStore")) {
			final String appPackageName = "com.calnoza.inkkari";
			try {
			    VdealerActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
			    VdealerActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			}
			ret = new JSONObject();
			try {

				ret.put("success","true");
				
				
			}
			catch (Exception e) {
				Log.e(TAG,"EI PITÄISI IKINÄ TULLA");
			}
		}
		else {
			return false;
		}
		// Every handled action except "through" on an empty queue replies here.
		callbackContext.success(ret);
		return true; // we handled the action

	}
	
	/**
	 * A stored callback is used for exactly one message and then cleared, so later messages queue
	 * until JavaScript calls "through" again.
	 */
	public synchronized void addToThroughQueue(JSONObject json) {
		if (throughCallbackContext != null) {
			throughCallbackContext.success(json);
			throughCallbackContext = null;
			Log.d(TAG, "success sent");
		}
		else {
			throughQueue.add(json);
			Log.d(TAG, "added to queue");
		}
		
	}
	/**
	 * Static so it can be called before the plugin exists; the message is then kept in waitQueue.
	 */
	public static void screenSizeChanged() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("type", "screenSizeChanged");
		}
		catch (Exception e) {
			Log.e(TAG,"failed to send message screensize changed");
		}
		if (json != null) {
			if (instance == null) {
				if (waitQueue==null) {
					waitQueue = new ConcurrentLinkedQueue<JSONObject>();
				} 
				waitQueue.add(json);
			}
			else {
				instance.addToThroughQueue(json);
			}
		}
	}
	/**
	 * Returns the cached address, searching only when none is cached; null when the search finds
	 * nothing.
	 */
	protected String getLocalHostAddress() {
		if (localIpAddress == null) {
			getLocalInetAddress();
		}
		if (localIpAddress == null) {
			return null;
		}
		return localIpAddress.getHostAddress();
	}
	protected InetAddress getLocalInetAddress() {
		if (localIpAddress == null) {
			try {
				LinkedList<InetAddress> addresses = new LinkedList<InetAddress>();
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
						.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();

						String hostname = inetAddress.getHostAddress();
						if (hostname.indexOf('.')!=-1) {
							// if address contains dot, it is ip4 address
							Log.d(TAG,"ipv4 adderss: "+hostname);
						}
						else if (hostname.indexOf(':')!=-1) {
							Log.d(TAG,"ipv6 address: "+hostname);
							// if address contains : it is ipv6 address
						}
						else {
							// if no dot or : it is non-valid ip address
							Log.d(TAG,"??? address:"+hostname);
						}
						
						// The IPv4 test is on the text: a dot and no colon. Any address whose text
						// starts with "169" is skipped.
						if (!inetAddress.isLoopbackAddress() && hostname.indexOf('.')!=-1 && hostname.indexOf(':')==-1 && !hostname.startsWith("169")) {
							if (intf.getName().contains("wlan")) {
									Log.d(TAG,"lisätttiin ekaksi: "+inetAddress.getHostAddress());
									addresses.addFirst(inetAddress);
							}
							else {
								Log.d(TAG,"lisätttiin vikaksi: "+inetAddress.getHostAddress());
								addresses.addLast(inetAddress);
							}
						}
					}
				}
				if (!addresses.isEmpty()) {
					localIpAddress = addresses.getFirst();
				}

			} catch (SocketException ex) {
				Log.d(TAG, "exception while searching for localipaddress. "+ex.getMessage());
			}
		}
		return localIpAddress;
	}
	public static boolean isInterestialReady() {
		return interestialReady;
	}
	public static void setInterestialReady(boolean interestialReadyNewValue) {
		interestialReady = interestialReadyNewValue;
	}
}
