package com.calnoza.shuffle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the web page's part for the tests and VdealerStart: starts VdealerActivity, makes the page's
 * cordova.exec calls through DroidGap.exec and waits for their answers.
 */
public class Page {

	/**
	 * Each new Page builds, creates, starts and resumes its own activity, so each test object gets
	 * a fresh one; tests that must see it released call pause().stop().destroy() themselves.
	 */
	public final ActivityController<VdealerActivity> controller = Robolectric.buildActivity(VdealerActivity.class).create().start().resume();

	/** Makes one call; its answers, and a failure as {error}, come to the queue returned, null if the call wasn't handled. */
	public BlockingQueue<JSONObject> call(String service, String action, String args) throws Exception {
		// Unbounded, so an answer added from another thread never blocks the plugin that gives it.
		final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<JSONObject>();
		boolean handled = controller.get().exec(service, action, new JSONArray(args), new CallbackContext(service + "." + action) {
			@Override
			public void success(JSONObject message) {
				answers.add(message);
			}

			@Override
			public void error(String message) {
				answers.add(new JSONObject(Collections.singletonMap("error", message)));
			}
		});
		// Null tells "not handled" apart from a handled call that simply hasn't answered yet.
		return handled ? answers : null;
	}

	/** The next answer, waited for up to ms while the main looper runs what is posted to it; null if none came. */
	public static JSONObject next(BlockingQueue<JSONObject> answers, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		JSONObject answer = null;
		while (answer == null && System.currentTimeMillis() < end) {
			// Work posted to the main looper runs only when the looper is idled here, so an answer
			// handed on through a Handler would never arrive without this.
			ShadowLooper.idleMainLooper();
			answer = answers.poll(20, TimeUnit.MILLISECONDS);
		}
		return answer;
	}

	/**
	 * Waits up to 20 s. A call that isn't handled gives a null queue, and next then throws
	 * NullPointerException instead of returning null.
	 */
	public JSONObject ask(String service, String action, String args) throws Exception {
		return next(call(service, action, args), 20000);
	}

	/** The IPv4 address of this phone's Wi-Fi, wlan0. */
	public static String wlanAddress() throws IOException {
		// Throws NullPointerException where there is no wlan0; gives null where wlan0 has no IPv4
		// address.
		for (InetAddress address : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())) {
			if (address instanceof Inet4Address) return address.getHostAddress();
		}
		return null;
	}

	/** Another phone at the table: a plain socket client writing the dealer's protocol, one JSON object a line. */
	public static class Phone {

		private final Socket socket;
		private final BufferedReader in;

		public Phone(String dealerAddress) throws IOException {
			// 6969 is the port the dealer listens on, the one zeroconf announces.
			socket = new Socket(dealerAddress, 6969);
			// A read that waits over 10 s throws SocketTimeoutException instead of hanging the
			// test.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		}

		public void send(String json) throws IOException {
			// The stream isn't buffered, so each message goes out at once, ended by CRLF.
			socket.getOutputStream().write((json + "\r\n").getBytes("UTF-8"));
		}

		/** The next line the dealer sent, null once the dealer has closed the connection. */
		public JSONObject read() throws Exception {
			String line = in.readLine();
			return line == null ? null : new JSONObject(line);
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
