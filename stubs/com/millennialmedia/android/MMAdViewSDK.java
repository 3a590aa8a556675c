// Stand-in for Millennial Media's MMAdViewSDK (the ad SDK is not part of this build).
package com.millennialmedia.android;

public class MMAdViewSDK {

	public static int logLevel = 0;
}
