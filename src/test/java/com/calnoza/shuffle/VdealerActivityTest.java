/*
 * Checks the activity's lifecycle under Robolectric. Once started through Page, it must load the
 * phone page, hold a wake lock, one Wi-Fi lock and one registered receiver, and show an AdView
 * next to the web view. After pause, stop and destroy it must hold none of these. On a wide screen
 * it must load the big-screen page instead.
 */
package com.calnoza.shuffle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VdealerActivityTest {

	@Test
	public void startTakesWhatItNeedsAndStopReleasesIt() {
		ActivityController<VdealerActivity> controller = new Page().controller;
		VdealerActivity activity = controller.get();
		// Runs what starting posted to the main looper, so the checks below see its effects.
		ShadowLooper.idleMainLooper();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("file:///android_asset/www/index_android.html", shadowOf(activity.appView).getLastLoadedUrl());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		assertEquals(1, shadowOf(wm).getActiveLockCount());
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		// The web view's parent is expected to be a LinearLayout whose second child, index 1, is
		// the banner.
		LinearLayout root = (LinearLayout) activity.appView.getParent();
		assertTrue(root.getChildAt(1) instanceof AdView);

		controller.pause().stop().destroy();
		assertFalse(wakeLock.isHeld());
		assertEquals(0, shadowOf(wm).getActiveLockCount());
		assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void wideScreenLoadsTheBigPage() {
		// Only create is run, without start or resume, because the page chosen at creation is all
		// this test checks; the qualifiers give a 1024 by 768 dp screen.
		VdealerActivity activity = Robolectric.buildActivity(VdealerActivity.class).create().get();
		assertEquals("file:///android_asset/www/index_bigscreen_android.html", shadowOf(activity.appView).getLastLoadedUrl());
	}
}
