// Stand-in for Cordova 2.x's DroidGap (no registry serves Cordova 2.x): an Activity holding the web view, and the
// host's part of cordova.exec: it creates the plugins that res/xml/config.xml registers and runs their actions.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * An Activity that fills a vertical layout with one web view and answers cordova.exec calls: the
 * first call for a service finds its class in a plugin tag of res/xml/config.xml, creates it, sets
 * its cordova field and caches it under a lock, and later calls reuse that instance.
 */
public class DroidGap extends Activity implements CordovaInterface {

	public static final String TAG = "org.apache.cordova.DroidGap";
	public WebView appView;
	protected LinearLayout root;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		appView = new WebView(this);
		root.addView(appView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
	}

	/**
	 * The time argument is ignored in this stub, unlike Cordova 2.x, where it sets how long the
	 * splash screen stays up before the page loads.
	 */
	public void loadUrl(String url, int time) {
		Log.d(TAG, "loading " + url);
		appView.loadUrl(url);
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	/**
	 * What the page's cordova.exec(service, action, args) reaches.
	 * @return what the plugin's execute returns; false for a service that config.xml doesn't register
	 */
	public boolean exec(String service, String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		CordovaPlugin plugin;
		synchronized (plugins) {
			plugin = plugins.get(service);
			if (plugin == null) {
				String className = pluginClassName(service);
				if (className == null) {
					Log.d(TAG, "no plugin registered as " + service);
					return false;
				}
				try {
					plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("plugin " + className + " can't be created", e);
				}
				plugin.cordova = this;
				plugins.put(service, plugin);
			}
		}
		return plugin.execute(action, args, callbackContext);
	}

	private String pluginClassName(String service) {
		XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
		try {
			for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlResourceParser.START_TAG && xml.getName().equals("plugin")
						&& service.equals(xml.getAttributeValue(null, "name"))) {
					return xml.getAttributeValue(null, "value");
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("res/xml/config.xml can't be read", e);
		} finally {
			xml.close();
		}
		return null;
	}
}
