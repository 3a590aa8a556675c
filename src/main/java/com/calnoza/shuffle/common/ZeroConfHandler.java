/*
 * Advertises this device as a dealer and discovers other dealers over multicast DNS with JmDNS,
 * using the service type ZEROCONF_TYPE. Registering, unregistering and stopping the search each
 * run on a newly started thread, while the search starts on the caller's thread. Discovery is
 * driven by events: an added service is asked to resolve, a resolved one with an IPv4 address is
 * stored by name in foundServices, and a removed one is dropped. After each change the complete
 * list is pushed as one JSON message onto the player session's queue.
 */
package com.calnoza.shuffle.common;

import android.util.Log;

import com.calnoza.shuffle.player.PlayerSession;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZeroConfHandler implements ServiceListener {

	public static final String ZEROCONF_TYPE = "_vdealer._tcp.local.";
	/**
	 * Interface address that the dealer registration binds to; the search uses JmDNS's default
	 * binding instead.
	 */
	private InetAddress bindAddress = null;
	public static final String TAG = "com.calnoza.shuffle.common.ZeroConfHandler";
	/**
	 * Non-null while this device is registered as a dealer; startSearchService checks it so the
	 * dealer does not search for itself.
	 */
	private JmDNS registerJmdns;
	private JmDNS searchJmdns;
	/**
	 * Resolved services keyed by service name, so a name that resolves again replaces its earlier
	 * entry.
	 */
	private HashMap<String, ZeroConfFoundService> foundServices;

	public ZeroConfHandler(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
		Log.d(TAG, "creating zeroconf handler");
		foundServices = new HashMap<String, ZeroConfFoundService>();
	}
	
	public synchronized void startSearchService() {
		if (registerJmdns==null) {
			Log.d(TAG, "starting to search for dealer");
			try {
				// Closes any earlier search instance, so repeated calls leave only one active
				// listener.
				if (searchJmdns!=null) {
					searchJmdns.close();
				}
				searchJmdns = JmDNS.create();
				searchJmdns.addServiceListener(ZEROCONF_TYPE, this);
			} catch (Exception e) {
				Log.e(TAG, "error searching for dealer." + e.getMessage());
			}
			Log.d(TAG, "search for dealer started");
		} else {
			Log.d(TAG, "not starting search for dealer, as I am the dealer");
		}
	}
	
	public synchronized void stopSearchService() {
		// Only schedules the stop; searchJmdns is cleared later, on the new thread.
		if (searchJmdns!=null) {
			// stopping is done in its own thread
			StopSearchRunner runner = new StopSearchRunner();
			Thread thread = new Thread(runner);
			thread.start();
		}
	}	
	
	private void privStopSearch() {
		if (searchJmdns!=null) {
			try {
				searchJmdns.removeServiceListener(ZEROCONF_TYPE, this);
				searchJmdns.close();
				searchJmdns = null;
				Log.d(TAG, "stopped searching for dealer");
			} catch (Exception e) {
				Log.d(TAG, "error starting searching dealer. " + e.getMessage());
			}
		}
	}
	
	public synchronized void registerDealer(String instanceName) {
		RegisterRunner runner = new RegisterRunner(instanceName);
		Thread thread = new Thread(runner);
		thread.start();
		
	}
	
	public synchronized void unRegisterDealer() {
		UnRegisterRunner runner = new UnRegisterRunner();
		Thread thread = new Thread(runner);
		thread.start();
	}
	
	
	private synchronized void privRegister(String instanceName) {
		try {
			Log.d(TAG, "starting registering dealer");
			registerJmdns = JmDNS.create(bindAddress);
			// Fixed port that players receive in the advertised service record.
			int port = 6969;
			String description = "vdealer dealer";
			ServiceInfo serviceInfo = ServiceInfo.create(ZEROCONF_TYPE, instanceName, port, description);
			registerJmdns.registerService(serviceInfo);
			Log.d(TAG, "done starting registering dealer");
		} catch (IOException e) {
			Log.d(TAG, "failerd to register dealer. " + e.getMessage());	
		}
	}

	private synchronized void privUnRegister() {
		if (registerJmdns!=null) {
			try {
				Log.d(TAG, "stopping registering dealer");
				registerJmdns.unregisterAllServices();
				registerJmdns.close();
				registerJmdns = null;
				Log.d(TAG, "done stopping registering dealer");
			} catch (IOException e) {
				Log.d(TAG, "error closing zeroconf. " + e.getMessage());
			}
		}
	}
	
	@Override
	public void serviceAdded(ServiceEvent event) {
		Log.d(TAG, "service added");
		// Requests resolution with a 1 ms timeout; the address arrives later through
		// serviceResolved.
		searchJmdns.requestServiceInfo(event.getType(), event.getName(), 1L);		
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		if (foundServices.containsKey(event.getName())) {
			foundServices.remove(event.getName());
			Log.d(TAG, event.getName() + " service removed");
		} else {
			Log.d(TAG, event.getName() + " service not removed, not found from map");
		}
		// The list is sent even when the name was unknown, so the receiver always gets the current
		// state.
		sendFoundServiceData();

	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		Log.d(TAG, "service resolved");
		Inet4Address resolvedAddress = null;
		// If a service has several IPv4 addresses, the last one listed is kept; with none, the
		// service is not recorded at all.
		for (Inet4Address address : event.getInfo().getInet4Addresses()) {
			Log.d(TAG, "address: " + address);
			resolvedAddress = address;
		}
		Log.d(TAG, "resolved dealer name: " + event.getInfo().getName());
		if (resolvedAddress != null) {
			ZeroConfFoundService foundService = new ZeroConfFoundService(
					event.getInfo().getName(), event.getInfo().getPort(),
					resolvedAddress);
			foundServices.put(foundService.getServiceName(), foundService);
			sendFoundServiceData();
		}
	}

	/**
	 * Sends {"type":"zeroconfFoundServices","services":[...]} with one entry per stored service,
	 * or an empty array when none are stored. After a JSON error, whatever was built is still
	 * queued.
	 */
	private void sendFoundServiceData() {
		JSONObject values = new JSONObject();
		try {
			values.put("type", "zeroconfFoundServices");
			JSONArray jsonServices = new JSONArray();
			for (ZeroConfFoundService service : foundServices.values()) {
				jsonServices.put(service.getJsonObject());
			}
			values.put("services", jsonServices);
		} catch (JSONException e) {
			Log.d(TAG, " error putting json value");
		}
		PlayerSession.getInstance().addToThroughQueue(values);
	}
	
	private class StopSearchRunner implements Runnable {
		public StopSearchRunner() {
		}
		@Override
		public void run() {
			privStopSearch();
		}
	}
	
	private class UnRegisterRunner implements Runnable {
		public UnRegisterRunner() {
		}
		@Override
		public void run() {
			privUnRegister();
		}
	}
	
	private class RegisterRunner implements Runnable {
		private String instanceName;
		public RegisterRunner(String instanceName) {
			this.instanceName = instanceName;
		}
		@Override
		public void run() {
			privRegister(instanceName);
		}
	}
	
}
