// Stand-in for the Mobile Ads AdRequest: carries nothing; no ad fills unless a test says so.
package com.google.android.gms.ads;

public final class AdRequest {
    private static volatile boolean fill;

    private AdRequest() {}

    /** Test hook: make later interstitial and rewarded loads fill (default false). */
    public static void setFillForTests(boolean fills) { fill = fills; }

    /** Read by InterstitialAd.load and RewardedAd.loadAd. */
    public static boolean isFillForTests() { return fill; }

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
