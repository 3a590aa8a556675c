// Stand-in for AdMob's AdSize (the ad SDK is not part of this build).
package com.google.ads;

public enum AdSize {
	BANNER, IAB_LEADERBOARD
}
