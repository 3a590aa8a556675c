// Stand-in for AdMob's AdRequest (the ad SDK is not part of this build): there are no ads to serve, so a
// request carries nothing.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode { NO_FILL }

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public void addTestDevice(String testDevice) {
	}
}
