/*
 * Exposes the player side to a Cordova web layer: execute maps action names to calls on the shared
 * PlayerSession, and messages from the session flow back through addToQueue into the "through"
 * action. Before any action it waits briefly for a live PlayerSession and registers itself with
 * it. "through" works as a long poll, returning a queued message at once or parking its callback
 * until addToQueue delivers the next one. For players who are not the dealer, dealer discovery
 * over zero-conf runs from startPlayersession until a successful join.
 */
package com.calnoza.shuffle.player;

import android.util.Log;

import com.calnoza.shuffle.common.ZeroConfHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerConnector extends CordovaPlugin {

	public static final String TAG = "com.calnoza.shuffle.player.PlayerConnector";
	private ConcurrentLinkedQueue<JSONObject> throughQueue;
	private PlayerSession service;
	private String nickname = null;
	private CallbackContext throughCallbackContext;
	private ZeroConfHandler zhandler = null;
	private boolean isDealer = false;

	public PlayerConnector() {
		this.throughQueue = new ConcurrentLinkedQueue<JSONObject>();
		// Kept statically so that stop can reach the most recently constructed connector.
		instance = this;
	}

	@Override
	public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) {
		

		JSONObject values = null;

		// try loading, get 10 times duration of 100ms; a session that has ended is replaced
		int cnt = 0;
		// Up to 10 tries with a 100 ms sleep after each, so a missing session can delay the call
		// by about one second; an existing session that has not stopped skips the loop entirely.
		while ((this.service == null || this.service.isStopped()) && cnt < 10) {
			this.service = PlayerSession.getInstance();

			if (this.service != null) {
				this.service.addConnector(this);
			}
			// sleep a tenth of a second
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				Log.d(TAG, "sleep interrupted");
			}
			cnt++;
			if (this.service == null) {
				Log.d(TAG, "service on null");
			}
		}
		if (action.equals("join")) {
			// Runs on Cordova's thread pool so the connect does not block the calling thread; the
			// login message is sent whether or not connect succeeded, with "message" telling
			// which.
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					JSONObject values = new JSONObject();

					String address;
					try {
						address = data.getString(0);
						nickname = data.getString(1);
					} catch (JSONException e1) {
						Log.d(TAG, "error reading values. " + e1.getMessage());
						address = "poikkeus";
						nickname = "error";
					}

					try {
						// Once connected, the discovery search is no longer needed, so it is
						// stopped.
						if (service.connect(address)) {
							values.put("message", "connected");
							if (zhandler != null) {
								zhandler.stopSearchService();
								zhandler = null;
							}else{
								Log.d(TAG, "not stopping null zhandler");
							}
						} else {
							values.put("message", "connection failed");
						}
					} catch (Exception e) {
						Log.e(TAG, "connection failed with exception: " + e);
						try {
							values.put("message", "connection failed");
						} catch (Exception e2) {
							Log.e(TAG, "fail to write jsonarray " + e);
						}

					}
					try {
						values.put("type", "login");
						values.put("nickname", nickname);
					} catch (Exception e) {
						Log.e(TAG, "error setting values. " + e.getMessage());
					}
					Log.d(TAG, "sending... " + values.toString());
					service.send(values);
					callbackContext.success(values);

				}
			});

			return true;
		} else if (action.equals("quit")) {
			values = new JSONObject();
			this.service.stop();
		} else if (action.equals("through")) {
			try {

				// Uses the same lock as addToQueue, so no message can arrive between the emptiness
				// check and parking the callback; only one callback is parked at a time, and a
				// later through call replaces it.
				synchronized (this) {
					if (!throughQueue.isEmpty()) {
						Log.d(TAG, "Ready take from through queue");

						values = throughQueue.poll();
						Log.d(TAG, "Took from through queue");

					} else {
						throughCallbackContext = callbackContext;
						return true;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "throughqueue.take interrupted");
			}
		} else if (action.equals("fold")) {
			values = new JSONObject();
			try {
				values.put("type", "fold");
				values.put("nickname", this.nickname);
			} catch (Exception e) {
				Log.d(TAG, "fold failed");
			}
			this.service.send(values);

		} else if (action.equals("startPlayersession")) {
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					JSONObject values = new JSONObject();
					try {
						Log.d(TAG, "startplayersession string 0: " + data.getString(0));
						// if not dealer then start searching dealer service
						if (!data.getString(0).equals("dealer")) {
							isDealer = false;
							zhandler = new ZeroConfHandler(null);
							zhandler.startSearchService();
							Log.d(TAG, "player is not dealer");

						} else {
							isDealer  = true;
							Log.d(TAG, "player is also dealer");
						}
						
						values.put("ok", "OK");

					} catch (JSONException e) {
						Log.d(TAG, " error putting json value");
					}
					callbackContext.success(values);

				}
			});
			return true;

		}else if (action.equals("exitApp")) {
			//stop
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					JSONObject temp = new JSONObject();
					
					try {
						temp.put("type", "quit");
					} catch (JSONException e) {
						Log.d(TAG, "error " + e.getMessage());
					}
					//stop search service
						if (!isDealer) {
							if(zhandler!=null){
								zhandler.stopSearchService();	
								zhandler = null;
							}
							
						}
					//send quit message
					service.send(temp);
					
					//tear down connections
					service.stop();
					service = null;
					
					//reset
					PlayerSession.reset();
					callbackContext.success();

				}
			});
			return true;
			
			
		} else {
			return false;
		}
		// Reached by quit, fold, and through with a queued message; quit answers with an empty
		// object.
		callbackContext.success(values);
		return true;
	}

	private static PlayerConnector instance = null;

	public synchronized void addToQueue(JSONObject json) {
		// Delivers straight to a waiting through call and clears it, so a parked callback gets one
		// message; otherwise the message waits in the queue.
		if (this.throughCallbackContext != null) {
			this.throughCallbackContext.success(json);
			this.throughCallbackContext = null;
			Log.d(TAG, "success sent");
		} else {
			this.throughQueue.add(json);
			Log.d(TAG, "added to queue");
		}
	}

	protected String getLocalIpAddress() {
		try {
			// Returns the first non-loopback address found, which may be IPv4 or IPv6 depending on
			// interface order; it returns null if there is none or the interfaces cannot be read.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {

						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {

		}
		return null;
	}

	private void privReset() {
		if (this.service != null) {
			// The session is stopped only while PlayerSession still reports an instance; the
			// reference is dropped either way.
			if (PlayerSession.isInstantiated()) {

				this.service.stop();
			}
			this.service = null;

		}
	}

	public static void stop() {
		instance.privReset();
	}

	public static void reset() {
		instance = null;

	}
}
