/*
 * The app's single Android activity: it picks a small- or big-screen Cordova page from the display
 * width and resets the static dealer and player sessions. It holds a screen-dim wake lock and a
 * Wi-Fi multicast lock, and registers a Wi-Fi state receiver, each tied to a lifecycle callback.
 * It also loads a banner ad and an interstitial through AdMob, with the listener classes updating
 * the shared ready flag in UtilsConnector. A static instance reference lets other code reach the
 * activity, and its handler runs ad calls on the thread that created it.
 */
package com.calnoza.shuffle;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;
import com.calnoza.shuffle.ads.AdMobEventListener;
import com.calnoza.shuffle.ads.AdMobInterestialEventListener;
import com.calnoza.shuffle.ads.MillennialEventListener;
import com.calnoza.shuffle.dealer.DealerConnector;
import com.calnoza.shuffle.dealer.NativeDealerSession;
import com.calnoza.shuffle.player.PlayerConnector;
import com.calnoza.shuffle.player.PlayerSession;
import com.calnoza.shuffle.utils.UtilsConnector;
import com.calnoza.shuffle.utils.WifiStateChangeReceiver;

import org.apache.cordova.DroidGap;

public class VdealerActivity extends DroidGap {

	/**
	 * Tag used for every log line in this class.
	 */
	public static final String TAG = "com.calnoza.shuffle.VdealerActivity";
	public static final String VDEALERLOCK = "vdealerlock";
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	public static final String MILLENIAL_APID= "YOUR_MILLENNIAL_APID";
	public static final String ADMOB_INTERESTIAL_MEDIATION_ID = "YOUR_ADMOB_MEDIATION_ID";
	public static final String FLURRY_APID = "YOUR_FLURRY_APID";
	
	private WifiStateChangeReceiver wifiReceiver;
	private IntentFilter intentFilter;
	private WifiManager wm;
	private PowerManager.WakeLock wl;
	/**
	 * Gates stopping the PlayerSession in onDestroy; no shown code sets it to true.
	 */
	private boolean serviceStarted = false;
	private WifiManager.MulticastLock lock;
	private AdView adView;
	private MMAdView millenialInterestial;
	private InterstitialAd admobInterestial;
	/**
	 * Set in onCreate and cleared in onDestroy, so the static accessors see null before creation
	 * and after destruction.
	 */
	private static VdealerActivity instance = null;
	
	private Handler handler;
	private AdMobInterestialEventListener admobInterestialListener;
	
	/**
	 * Falls back to 640 when the display metrics cannot be read, which selects the small-screen
	 * page and the standard banner.
	 */
	private int screenWidth = 640;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent onCreate runs first; the splash property and page load below go through the
        // Cordova activity it sets up.
        super.onCreate(savedInstanceState);
        super.setIntegerProperty("splashscreen", R.drawable.splash);
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        } catch (NoSuchMethodError err) {
        	Log.w(TAG, "ruudun koon haku ep\u00e4onnistui!!!");
        }
        // The threshold is strict, so a 640-pixel-wide display takes the small-screen page and a
        // 720-pixel one takes the big-screen page.
        if (screenWidth > 640) {
        	Log.d(TAG,"k\u00e4ytet\u00e4\u00e4n isoja kuvia");
        	super.loadUrl("file:///android_asset/www/index_bigscreen_android.html", 10000);
        } else {
        	Log.d(TAG,"k\u00e4ytet\u00e4\u00e4n pieni\u00e4 kuvia");
        	super.loadUrl("file:///android_asset/www/index_android.html", 10000);
        }
		// Clears the static dealer and player session state before the page runs, so nothing
		// carries over from a previous activity instance.
		DealerConnector.reset();
		NativeDealerSession.reset();
		PlayerSession.reset();
		PlayerConnector.reset();
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// Created here but only acquired in onResume, so the screen stays on only while the
    	// activity is in the foreground.
    	wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "vdealer");
		instance = this;
		Log.d(TAG, "starting activity");
		wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		intentFilter = new IntentFilter();
	    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
	    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// The filter covers network, supplicant and Wi-Fi enable-state changes; registration
		// happens in onResume and unregistration in onStop.
		wifiReceiver = new WifiStateChangeReceiver(wm);
		getWifiMulticastLock();
		handler = new Handler();
		// Posted rather than called directly, so both ad setups run on this thread after onCreate
		// has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				doAdMob();
				doAdmobInterestial();
			}
		});
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_APID);
	}

	@Override
    protected void onResume() {
    	super.onResume();
		// Paired with the unregister in onStop, not in onPause.
		registerReceiver(wifiReceiver, intentFilter);
		wl.acquire();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// The isHeld check avoids releasing a lock that onPause, onStop or onDestroy may already
    	// have released.
    	if (wl.isHeld()) wl.release();
    }
    
    /**
     * Callable from anywhere; it schedules a redraw of the Cordova web view through postInvalidate
     * and only logs when no activity exists.
     */
    public static void invalidate() {
		if (instance != null) {
			Log.d(TAG,"webview invalidated");
			instance.appView.postInvalidate();
		} else 
			Log.d(TAG,"activity instance is null!!!!!");
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	unregisterReceiver(wifiReceiver);
    	if (wl.isHeld()) wl.release();
    	FlurryAgent.onEndSession(this);
    	
    }

    
    @Override
    public void onDestroy() {
    	if (adView != null) adView.destroy();
    	releaseWifiMulticastLock();
    	if (wl.isHeld()) wl.release();
    	if (serviceStarted) PlayerSession.getInstance().stop();
    	instance = null;
    	super.onDestroy();
    }
    
    public static VdealerActivity getInstance() {
    	return instance;
    }
    
    /**
     * The lock is reference counted, so this single acquire needs exactly one release, which
     * happens in releaseWifiMulticastLock during onDestroy. On any exception it logs and returns
     * false, leaving the lock field as it was.
     */
    private boolean getWifiMulticastLock() {

		boolean ret = false;
		
		try {
			WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			this.lock = wifi.createMulticastLock(VDEALERLOCK);
			
			this.lock.setReferenceCounted(true);
			this.lock.acquire();
			
			ret = true;
			Log.d(TAG, "got wifi multicast lock");
			
		} catch (Exception e) {
			Log.e(TAG, "Error getting wifi multicast lock");
		}
		return ret;
	}
    
    /**
     * Returns true when there is no lock to release, and false only if release throws.
     */
    private boolean releaseWifiMulticastLock() {
		boolean ret = false;
		try {
			if (this.lock != null) {
				this.lock.release();
				Log.d(TAG, "released wifi multicast lock");
			}
			ret = true;
		} catch (Exception e) {
			// ignore
		}
		return ret;
	}
    
    @SuppressWarnings("unused")
	private void doMillennialInterestial() {
    	Log.d(TAG, "aloitetaan millenial interestial luonti");
    	MMAdViewSDK.logLevel = 1;
    	UtilsConnector.setInterestialReady(false);
    	millenialInterestial = new MMAdView(this, MILLENIAL_APID, "MMFullScreenAdTransition", -1, null, true);
    	millenialInterestial.setListener(new MillennialEventListener());
    	if (!millenialInterestial.check()) {
    		millenialInterestial.fetch();
    	} else UtilsConnector.setInterestialReady(true);
    	Log.d(TAG, "millenial interestial pyynt\u00f6 l\u00e4hetetty");
    }
    
    private void doAdmobInterestial() {
   		MMAdViewSDK.logLevel = 1;
   		Log.d(TAG, "aloitetaan admob mediation interestial luonti");
   		// The flag stays false until AdMobInterestialEventListener.onReceiveAd sets it to true.
   		UtilsConnector.setInterestialReady(false);
   	 	admobInterestial =  new InterstitialAd(VdealerActivity.this, ADMOB_INTERESTIAL_MEDIATION_ID);
		AdRequest adRequest = new AdRequest();
   	 	// The emulator and the listed devices are registered as test devices on every request.
   	 	adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
   	 	adRequest.addTestDevice("5B51D4C17E9C14A69C1A2B4D375450D2");
   	 	adRequest.addTestDevice("CF950D73EE7D05BD640A5CF2A971D4F6");	
   	 	adRequest.addTestDevice("F5C5E38465DA20DDAE0B6A70A68088AF");
   	 	// mediation
   	 	admobInterestialListener =  new AdMobInterestialEventListener();
  		admobInterestial.setAdListener(admobInterestialListener);
   	 	// Only loads when no ad is ready yet, so an ad that is already loaded is kept.
   	 	if (!admobInterestial.isReady()) {
   	 		admobInterestial.loadAd(adRequest);
   	 		Log.d(TAG, "admob mediation interestial pyynt\u00f6 l\u00e4hetetty");
   	 	}
   	 	Log.d(TAG,"do admob mediation done");
    }
    
    private void doAdMob() {
    	AdMobEventListener elistener = new AdMobEventListener(handler);
    	Log.d(TAG,"aloitetaan mainoksen lataus");
    	AdSize aSize = AdSize.BANNER;
		// Uses the same 640-pixel threshold as the page choice, so wide screens get a leaderboard
		// and others a standard banner.
		if (screenWidth > 640) {
			aSize = AdSize.IAB_LEADERBOARD;
		}
   	 	adView = new AdView(this,aSize,ADMOB_PUBLISHER_ID);
   	 	adView.setAdListener(elistener);
   	 	// The banner is added to the Cordova root layout and centered horizontally, then the
   	 	// request starts loading it.
   	 	root.addView(adView);
   	 	root.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		AdRequest adRequest = new AdRequest();
   	 	adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
   	 	adRequest.addTestDevice("5B51D4C17E9C14A69C1A2B4D375450D2");
   	 	adRequest.addTestDevice("CF950D73EE7D05BD640A5CF2A971D4F6");	
   	 	adRequest.addTestDevice("F5C5E38465DA20DDAE0B6A70A68088AF");
   	 	// start loading ad
   	 	adView.loadAd(adRequest);
   	 	Log.d(TAG,"lopetetaan mainoksen lataus");
    }
    
    public Handler getHandler() {
    	return this.handler;
    }
  
    
    /**
     * Must run after the posted doAdmobInterestial, because the interstitial field is null until
     * then. Posting to the handler runs the ad calls on the handler's thread whatever thread calls
     * this. After showing, the ready flag is cleared so a new ad is needed through
     * refreshInterestial.
     */
    public void showInterestial() {
    	handler.post(new Runnable() {
			@Override
			public void run() {
				if (admobInterestial.isReady()) {
					admobInterestial.show();
					UtilsConnector.setInterestialReady(false);
					Log.d(TAG,"interestial shown");
		    	} else {
		    		Log.d(TAG,"Interestial not ready");
		    	}
			}
		});
    }
    
    /**
     * Clears the ready flag and reuses the existing interstitial object for a new request;
     * AdMobInterestialEventListener sets the flag to true again when the ad arrives.
     */
    public void refreshInterestial() {
    	handler.post(new Runnable() {
			@Override
			public void run() {
				UtilsConnector.setInterestialReady(false);
				AdRequest adRequest = new AdRequest();
		   	 	adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		   	 	adRequest.addTestDevice("5B51D4C17E9C14A69C1A2B4D375450D2");
		   	 	adRequest.addTestDevice("CF950D73EE7D05BD640A5CF2A971D4F6");	
		   	 	adRequest.addTestDevice("F5C5E38465DA20DDAE0B6A70A68088AF");
		   	 	admobInterestial.loadAd(adRequest);
		   	 	Log.d(TAG, "refreshing interestial");
			}
		});
    }
}
