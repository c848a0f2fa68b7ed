// Stand-in for Google Mobile Ads' RewardItem (no ad server here: no reward is ever granted).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
