// Stand-in for Google Mobile Ads' RewardedAd (no ad server here): every load answers
// onRewardedAdFailedToLoad (code 3, "No fill.") posted on the main looper; never shown,
// no reward granted.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    private static final String TAG = "RewardedAd";

    private final String adUnitId;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignores the request, which the real class sends to the ad server.
     */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onRewardedAdFailedToLoad(new LoadAdError(3, "No fill."));
        });
    }

    /** Always false: nothing ever fills. */
    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        Log.w(TAG, "show(): no ad loaded for " + adUnitId + " (no ad server), nothing shown");
    }
}
