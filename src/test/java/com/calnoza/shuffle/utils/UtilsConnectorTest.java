/*
 * Checks the utility plugin: getWifiInfo reports Wi-Fi flags as "1"/"0" strings and wlan0's
 * current IPv4 address. A pending through call is answered only when the Wi-Fi state really
 * changes or when a banner ad arrives. showInterestial succeeds once per received ad, and
 * openPlayStore starts a market view intent. The address test renames wlan0's address with the ip
 * command, so it needs a wlan0 interface and rights to change it.
 */
package com.calnoza.shuffle.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.calnoza.shuffle.Page;
import com.calnoza.shuffle.ads.AdMobEventListener;
import com.calnoza.shuffle.ads.AdMobInterestialEventListener;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsConnectorTest {

	private final Page page = new Page();

	private JSONObject utils(String action) throws Exception {
		return page.ask("UtilsConnector", action, "[]");
	}

	@Test
	public void wifiInfoTellsTheStateAndThisPhonesAddress() throws Exception {
		JSONObject info = utils("getWifiInfo");
		assertEquals("wifiInfo", info.getString("type"));
		assertEquals("1", info.getString("wifiEnabled"));
		assertEquals("0", info.getString("wifiApEnabled"));
		assertEquals("0", info.getString("wifiConnected"));
		// Page.wlanAddress returns wlan0's first IPv4 address, which getWifiInfo must match.
		String address = Page.wlanAddress();
		assertEquals(address, info.getString("ipAddress"));
		ip("addr del " + address + "/24 dev wlan0");
		ip("addr add 10.77.0.2/24 dev wlan0");
		try {
			assertEquals("the phone moved to another network", "10.77.0.2", utils("getWifiInfo").getString("ipAddress"));
		} finally {
			ip("addr del 10.77.0.2/24 dev wlan0");
			ip("addr add " + address + "/24 dev wlan0");
		}
	}

	/** Changes this phone's network, the namespace that the tests run in. */
	private static void ip(String args) throws Exception {
		// The command is split on single spaces, so no argument may contain a space; a nonzero
		// exit status fails the test.
		assertEquals(0, new ProcessBuilder(("ip " + args).split(" ")).inheritIO().start().waitFor());
	}

	@Test
	public void throughPassesWifiChangesAndScreenSizeChanges() throws Exception {
		Context app = page.controller.get().getApplicationContext();
		// This through call stays pending; later answers arrive in the same queue.
		BlockingQueue<JSONObject> waiting = page.call("UtilsConnector", "through", "[]");
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// A broadcast with the Wi-Fi state unchanged must not answer within 300 ms; disabling
		// Wi-Fi and broadcasting again must answer within 10 seconds.
		assertNull("the same state as before", Page.next(waiting, 300));
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		JSONObject changed = Page.next(waiting, 10000);
		assertEquals("wifiInfo", changed.getString("type"));
		assertEquals("0", changed.getString("wifiEnabled"));

		// A received banner ad, passed through the activity's handler, makes the next through call
		// report screenSizeChanged.
		new AdMobEventListener(page.controller.get().getHandler()).onReceiveAd(null);
		assertEquals("screenSizeChanged", utils("through").getString("type"));
	}

	@Test
	public void showInterestialTellsWhetherAnAdIsReadyAndLoadsTheNext() throws Exception {
		// One received interstitial allows one successful show; the second call has no new ad, so
		// it reports false.
		new AdMobInterestialEventListener().onReceiveAd(null);
		JSONObject shown = utils("showInterestial");
		assertEquals("showInterestial", shown.getString("type"));
		assertTrue(shown.getBoolean("success"));
		assertFalse(utils("showInterestial").getBoolean("success"));
	}

	@Test
	public void openPlayStoreShowsTheOtherApp() throws Exception {
		// success is compared as the string "true", not as a boolean.
		assertEquals("true", utils("openPlayStore").getString("success"));
		Intent store = shadowOf(page.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.calnoza.inkkari", store.getDataString());
	}
}
