// Stand-in for AdMob's Ad (the ad SDK is not part of this build): an ad that tells an AdListener what happens.
package com.google.ads;

public interface Ad {
}
