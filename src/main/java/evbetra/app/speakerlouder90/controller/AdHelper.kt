/*
 * Loads MainActivity's banner and rewarded ads unless the stored "premiumpass" flag is set.
 * loadRewardedAd makes a fresh RewardedAd, stores it on the activity and sets adReady once that ad
 * has loaded; PremiumHelper's popup reads adReady to decide whether to offer the watch-ad button.
 * updateAd hides the banner for premium users; otherwise it shows it, loads a request and hides it
 * again if loading fails.
 */
package evbetra.app.speakerlouder90.controller

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import evbetra.app.speakerlouder90.MainActivity

/** Banner and rewarded ads of MainActivity, for users without the premium pass only. */
object AdHelper {

    fun loadRewardedAd(activity: MainActivity) {
        if (activity.sessionManager.getBoolean("premiumpass")) return
        val ad = RewardedAd(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        activity.rewardedAd = ad
        // Stays false until this ad's own load callback, so the popup never offers an ad that is
        // still loading.
        activity.adReady = false
        ad.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                // A later load replaces this ad; only the current one counts.
                if (activity.rewardedAd === ad) activity.adReady = true
            }

            override fun onRewardedAdFailedToLoad(error: LoadAdError) {
                activity.logError("Rewarded ad failed to load: " + error.message)
                // The identity check keeps a failure of an older, replaced ad from clearing the
                // flag of the current one.
                if (activity.rewardedAd === ad) activity.adReady = false
            }
        })
    }

    fun updateAd(activity: MainActivity) {
        val adView = activity.adView ?: return
        if (activity.sessionManager.getBoolean("premiumpass")) {
            adView.visibility = View.GONE
            return
        }
        adView.visibility = View.VISIBLE
        // The listener is set before loadAd, so a failure of this very request hides the banner.
        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                activity.logError("Banner failed to load: " + error.message)
                adView.visibility = View.GONE
            }
        })
        adView.loadAd(AdRequest.Builder().build())
    }
}
