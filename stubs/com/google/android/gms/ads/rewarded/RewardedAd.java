// Stand-in for the Mobile Ads RewardedAd: loads fail with no fill (code 3) unless
// AdRequest.setFillForTests(true); a filled ad, shown once, reports opened, reward, closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

/**
 * Unlike Mobile Ads, show() displays nothing; only the first show after a fill posts opened, a
 * reward of 1, closed, and later shows get error 2.
 */
public final class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {}

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        boolean fill = AdRequest.isFillForTests();
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fill;
            if (fill) callback.onRewardedAdLoaded();
            else callback.onRewardedAdFailedToLoad(3);
        });
    }

    public boolean isLoaded() { return loaded; }

    public void show(Activity activity, RewardedAdCallback callback) {
        boolean ready = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!ready) {
                callback.onRewardedAdFailedToShow(2);
                return;
            }
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem("reward", 1));
            callback.onRewardedAdClosed();
        });
    }
}
