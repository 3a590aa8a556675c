/*
 * Cordova plugin through which the page drives the dealer side: execute dispatches named actions
 * to NativeDealerSession and answers each with a JSON object. Messages from native code reach the
 * page over a long-poll channel, where addToThroughQueue either answers a waiting dealerThrough
 * call at once or queues the message for the next one. The constructor publishes the newest
 * instance in a static field that the static entry points rely on. The class also picks the local
 * IPv4 address that the dealer listens on and reports as its id.
 */
package com.calnoza.shuffle.dealer;

import android.util.Log;

import com.calnoza.shuffle.player.PlayerConnector;
import com.calnoza.shuffle.player.PlayerSession;

import java.io.IOException;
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

public class DealerConnector extends CordovaPlugin {

	public static final String TAG = "com.calnoza.shuffle.dealer.DealerConnector";
	private ConcurrentLinkedQueue<JSONObject> throughQueue = new ConcurrentLinkedQueue<JSONObject>();
	/**
	 * Pending dealerThrough callback, set only while the queue is empty; it is used once and then
	 * cleared.
	 */
	private CallbackContext throughCallbackContext;
	private InetAddress localIpAddress;

	private static DealerConnector instance;
	
	public DealerConnector() {
		super();
		instance = this;
	}
	
	/**
	 * Needs a constructed instance that reset has not cleared, since the call goes through the
	 * static field.
	 */
	public static void addToThroughQueue(JSONObject json) {
		instance.addToQueue(json);
	}
	
	/**
	 * Uses the same monitor as the queue check in execute, so a message cannot be queued between
	 * that check and the storing of the callback, which would leave it unanswered.
	 */
	private synchronized void addToQueue(JSONObject json) {
		if (this.throughCallbackContext != null) {
			this.throughCallbackContext.success(json);
			this.throughCallbackContext = null;
			Log.d(TAG, "success sent. json:" + json);
		} else {
			this.throughQueue.add(json);
			Log.d(TAG, "added to queue. json:" + json);
		}
	}
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
			throws JSONException {
		
		boolean result = false;
		JSONObject values = new JSONObject();
	
		
		if (action.equals("dealerThrough")) {
			// Emulate long polling
			try {
				Log.d(TAG, "ready to take from dealerqueue");
				synchronized (this) {
					// With an empty queue the callback is stored unanswered until addToQueue
					// delivers the next message; a later call made while the queue is still empty
					// replaces it. Otherwise one queued message is taken and answered below.
					if (this.throughQueue.isEmpty()) {
						throughCallbackContext = callbackContext;
						PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
						pluginResult.setKeepCallback(true);
						Log.d(TAG, "callbackid set to: " + callbackContext.getCallbackId());
						return true;
					}
					values = throughQueue.poll();
					Log.d(TAG, "taken from dealerqueue: " + values.toString());
				}
			} catch (Exception e1) {
				Log.d(TAG, "throughque interrupted");
			}
			result = true;

			
		} else if (action.equals("setWinners")) {
			
			Log.d(TAG, "data: " + data.toString());
			JSONArray winners = new JSONArray();
			// Each entry must hold a nickname; an entry without one is logged and skipped, and the
			// rest still count.
			for (int i = 0; i < data.length(); i++) {
				try {
					winners.put(data.getJSONObject(i).getString("nickname"));
				} catch (Exception e) {
					Log.e(TAG, "error setting winners. " + e.getMessage());
				} 
			}
			
			try {
				JSONObject temp = new JSONObject();
				// The hand comes from the first entry only. With empty data this throws, is
				// caught, and nothing reaches players. Example:
				// [{nickname:A,scoreString:S},{nickname:B,...}] sends winners [A,B] with hand S.
				JSONObject firstWinner = data.getJSONObject(0);
				Log.d(TAG, "first winner: " + firstWinner.toString());
				temp.put("winners", winners);
				temp.put("hand", firstWinner.getString("scoreString"));
				temp.put("type", "winnerdata");
				
				
				for (DealerSidePlayer player : NativeDealerSession.getInstance().getPlayers()) {
					 player.send(temp);
				}
				
			} catch (Exception e) {
				Log.d(TAG, "error getting jsonobject" + e.getMessage());
				
			}
		} else if (action.equals("startDealerJoin")) {
			try {
				Log.d(TAG, "dealer instancename: " + data.getString(0));
				// Clears the cached address so it is looked up again for this session.
				localIpAddress = null;
				NativeDealerSession.getInstance().startListener(data.getString(0), getLocalInetAddress());
				values.put("type", "startDealerJoin");
				values.put("dealerId", getLocalHostAddress());
			} catch (JSONException e1) {
				Log.d(TAG, "dealerid json put failed. " + e1.getMessage());
			} catch (IOException e1) {
				Log.d(TAG, "dealer can't listen. " + e1.getMessage());
				// A listener failure is reported through the error callback instead of the success
				// answer.
				callbackContext.error(e1.getMessage());
				return true;
			}
			
		} else if (action.equals("startDealer"))
		{
			try {
				values.put("type", "startDealer");
			} catch (JSONException e1) {
				Log.d(TAG, "error putting json value. " + e1.getMessage());
			}
			Log.d(TAG, "start dealer!");
			NativeDealerSession.getInstance().startGame();
			result = true;
		} 
		else if (action.equals("proceed")) 
		{
			values = NativeDealerSession.getInstance().proceed();
			result = true;
		} 
		else if (action.equals("quit"))
		{
			try {
				// Only answers {"type":"quit"}; no session is stopped here, unlike exitApp.
				values.put("type", "quit");
			} catch (JSONException e1) {
				Log.d(TAG, "quit failed. " + e1.getMessage());
			}
			result = true;
		} 
		else if (action.equals("through")) 
		{
			// answered with an empty object
			result = true;
		} 
		
		else if (action.equals("exitApp"))
		{
			
			Log.d(TAG, "exiting..." );
	 		Runnable r = new Runnable() {
	
				@Override
				public void run() {
					JSONObject values = new JSONObject();
					try {
						// Dealer and player teardown sit in separate try blocks, so a failure in
						// one still lets the other and the final answer run.
						NativeDealerSession.getInstance().stop();
						NativeDealerSession.reset();
					} catch (Exception e) {
						Log.d(TAG, "error stopping dealer. " + e.getMessage());
					}					
					try {	
						if (PlayerSession.isInstantiated()) {
							PlayerSession.getInstance().stop();
							PlayerSession.reset();
							PlayerConnector.stop();
						} else {
							Log.d(TAG, "player session not intantiated?");
						}
						PlayerSession.reset();
						PlayerConnector.stop();	
					} catch (Exception e) {
						Log.d(TAG, "error stopping client. " + e.getMessage());
					}
		
					try {
						values.put("type", "quit");
						callbackContext.success(values);
					} catch (JSONException e) {
						Log.d(TAG, "quit failed. " + e.getMessage());
					}
				}
	 		};
	 		cordova.getThreadPool().execute(r);
	 		// the callback is answered from the thread pool
	 		return true;
		} else if (action.equals("removePlayer")) {
			
			try {
				// data[0] identifies the player; a lookup or stop failure is only logged, and the
				// call still answers with an empty object.
				NativeDealerSession.getInstance().getPlayer(data.getString(0)).stop();

				Log.d(TAG, "removed player");

			} catch (Exception e) {
				Log.e(TAG, "remove player failed. " + e.getMessage());
			}
		} else {
			// Unknown actions return false without answering the callback.
			return result;
		}
		
		// Shared answer for every branch that falls through; values stays empty unless the branch
		// filled it.
		callbackContext.success(values);
		result = true;
		return result;
	}

	protected String getLocalHostAddress() {
		// Fills the cache when needed, then returns the dotted text form, or null when no address
		// qualifies.
		if (localIpAddress == null) getLocalInetAddress();
		return localIpAddress == null ? null : localIpAddress.getHostAddress();
	}

	protected InetAddress getLocalInetAddress() {
		// Caches the result, so later calls skip the scan until startDealerJoin clears it; after a
		// SocketException or no match it stays null.
		if (localIpAddress == null) {
			try {
				LinkedList<InetAddress> addresses = new LinkedList<InetAddress>();
				
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
							.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						
						String hostname = inetAddress.getHostAddress();
						if (hostname.indexOf('.') != -1) {
							Log.d(TAG, "ipv4 adderss: " + hostname);
						} else if (hostname.indexOf(':') != -1) {
							Log.d(TAG, "ipv6 address: " + hostname);
						} else {
							Log.d(TAG, "??? address:" + hostname);
						}
						
						// Keeps only non-loopback addresses whose text has a dot, has no colon and
						// does not start with "169".
						if (!inetAddress.isLoopbackAddress() && hostname.indexOf('.')!=-1 && hostname.indexOf(':')==-1 && !hostname.startsWith("169")) {
							// wlan addresses are preferred
							if (intf.getName().contains("wlan")) {
							
								Log.d(TAG, "lis\u00e4tttiin ekaksi: "
										+ inetAddress.getHostAddress());
								addresses.addFirst(inetAddress);
							} else {
								Log.d(TAG, "lis\u00e4tttiin vikaksi: "
										+ inetAddress.getHostAddress());
								addresses.addLast(inetAddress);
							} 
						}
					}
				}
				if (!addresses.isEmpty()) 	localIpAddress = addresses.getFirst();
				
			} catch (SocketException ex) {
				Log.d(TAG, "exception while searching for localipaddress. "
						+ ex.getMessage());
			}
		}
		return localIpAddress;
	}

	public static void reset() {
	 	instance = null;
	}


}
