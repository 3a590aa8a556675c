/*
 * Carries a discovered network service's name, port and IPv4 address. getJsonObject turns these
 * into a JSON object whose keys name them as the dealer's address, name and port.
 */
package com.calnoza.shuffle.common;

import android.util.Log;

import java.net.Inet4Address;

import org.json.JSONException;
import org.json.JSONObject;

public class ZeroConfFoundService {

	public static final String TAG = "com.calnoza.shuffle.common.ZeroConfFoundService";
	private String serviceName;
	private int port;
	private Inet4Address resolvedAddress;

	public ZeroConfFoundService(String serviceName, int port,
			Inet4Address resolvedAddress) {
		this.serviceName = serviceName;
		this.port = port;
		this.resolvedAddress = resolvedAddress;
	}

	public Inet4Address getResolvedAddress() {
		return resolvedAddress;
	}

	public void setResolvedAddress(Inet4Address resolvedAddress) {
		this.resolvedAddress = resolvedAddress;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Builds a new object on each call. If a put throws JSONException, the error is only logged
	 * and the object is returned holding the keys added before it.
	 */
	public JSONObject getJsonObject() {
		JSONObject values = new JSONObject();
		try {
			// Requires a resolved address. If it is null, this call throws NullPointerException,
			// which the JSONException handler does not catch.
			values.put("dealerAddress", getResolvedAddress().getHostAddress());
			values.put("dealerName", getServiceName());
			// The port is stored as a JSON number, not as text.
			values.put("dealerPort", getPort());
		} catch (JSONException e) {
			Log.d(TAG, " error putting json value");
		}
		return values;
	}

}
