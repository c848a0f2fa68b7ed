// Stand-in for Google Mobile Ads' AdListener (no ad server here): callbacks with empty defaults.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
