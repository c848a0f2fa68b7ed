/*
 * Grants the ad-free premium pass in two ways. setupBilling builds one BillingClient per activity;
 * its purchase listener turns the lifetime pass on after a paid, verified purchase, and once
 * connected it stores the product's price under "passPrice". The same call starts an IabHelper
 * whose inventory query restores a lifetime pass that is already owned. premiumPopup offers
 * buying, which buyLifetimePass turns into the store's billing flow, or, when a rewarded ad has
 * loaded, a 12-hour pass for watching it. Every path ends in enablePremiumPass, which writes the
 * session flags and hides the ad views.
 */
package evbetra.app.speakerlouder90.controller

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.billing.IabHelper
import evbetra.app.speakerlouder90.billing.IabResult
import evbetra.app.speakerlouder90.billing.SkuCache
import java.util.Date

/** The lifetime pass (bought through the store) and the 12-hour pass (for a rewarded ad). */
object PremiumHelper {
    private const val LIFETIME_SKU = "com.smoothmobile.loudvolumeboost.lifetimepass"
    private const val OK = BillingClient.BillingResponseCode.OK

    fun setupBilling(activity: MainActivity) {
        // A second call on the same activity keeps the existing client and helper.
        if (activity.billingClient != null) return
        // The helper serves twice: as signature checker for the purchase listener below and as the
        // restore query further down.
        val helper = IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        val client = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener { result, purchases ->
                // A purchase from the billing flow counts once paid and its signature verifies.
                if (result.responseCode == OK && purchases != null && purchases.any {
                        // Each purchase must be PURCHASED, list the lifetime SKU and verify
                        // against the helper's key; a pending purchase does not enable the pass
                        // here.
                        it.purchaseState == Purchase.PurchaseState.PURCHASED && LIFETIME_SKU in it.skus &&
                            helper.verifyPurchase(it.originalJson, it.signature)
                    }) {
                    // Posted to the UI thread because enablePremiumPass changes views.
                    activity.runOnUiThread { enablePremiumPass(activity, "1") }
                }
            }
            .build()
        activity.billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                activity.logError("onBillingSetupFinished() response: " + result.responseCode)
                // On a failed connection only the log line is written; any price stored earlier
                // stays.
                if (result.responseCode != OK) return
                querySkuDetails(client) { res, list ->
                    if (res.responseCode != OK || list == null) return@querySkuDetails
                    for (details in list) {
                        // The query names one SKU; should the list hold more, the last price wins.
                        // Commas become dots, e.g. "1,99 €" is stored as "1.99 €".
                        activity.sessionManager.putString("passPrice", details.price.replace(",", "."))
                    }
                }
            }

            // Nothing reconnects here; later calls use the client as it stands.
            override fun onBillingServiceDisconnected() {
            }
        })

        // Restore: a verified, owned lifetime pass.
        activity.iapUtil = helper
        helper.startSetup(object : IabHelper.OnSetupFinishedListener {
            override fun onSetupFinished(result: IabResult) {
                // When a newer helper has replaced this one on the activity, the callback is stale
                // and dropped.
                if (activity.iapUtil !== helper) return
                if (result.isFailure) {
                    activity.logError("In-app Billing setup failed: $result")
                    return
                }
                try {
                    helper.queryInventoryAsync(object : IabHelper.InventoryListener {
                        override fun onInventoryFinished(result: IabResult, inv: SkuCache) {
                            // Only the lifetime SKU is restored; a 12-hour pass is not touched by
                            // this query.
                            if (result.isSuccess && inv.allPurchases.any { it.productId == LIFETIME_SKU }) {
                                enablePremiumPass(activity, "1")
                            }
                        }
                    })
                } catch (e: IabHelper.IabException) {
                    activity.logError("queryInventoryAsync", e)
                }
            }
        })
    }

    /** passType "1" is the bought lifetime pass, any other value the 12-hour pass. */
    fun enablePremiumPass(activity: MainActivity, passType: String) {
        val sessionManager = activity.sessionManager
        sessionManager.putBoolean("premiumpass", true)
        // "WatchAd" is cleared for either pass type.
        sessionManager.putBoolean("WatchAd", false)
        // Only the 12-hour pass writes pass_type and currentTime; a lifetime pass leaves both as
        // they were.
        if (passType != "1") {
            // CommonFunc.updatePremiumStatus ends the pass 12 hours after this time.
            sessionManager.putBoolean("pass_type", true)
            // dateFormat must already be set on the activity; the !! throws otherwise.
            sessionManager.putString("currentTime", activity.dateFormat!!.format(Date()))
        }
        // Hides the banner at once instead of waiting for the next updateAd.
        activity.adView?.visibility = View.GONE
        // The fragments may have no views yet (initDefaults).
        activity.basicFragment.getRemoveAdsButton()?.visibility = View.GONE
        activity.advanceFragment.removeAdsButton?.visibility = View.GONE
    }

    fun premiumPopup(activity: MainActivity) {
        // An empty stored price, as before the first successful SKU query, gives the plain
        // "Lifetime pass" message.
        val price = activity.sessionManager.getString("passPrice")
        val builder = AlertDialog.Builder(activity)
            .setTitle("Remove ads")
            .setMessage(if (price.isEmpty()) "Lifetime pass" else "Lifetime pass: $price")
            .setPositiveButton("Buy") { _, _ -> buyLifetimePass(activity) }
            .setNegativeButton("Cancel", null)
        // The watch-ad button appears only while the current rewarded ad has loaded.
        if (activity.adReady) {
            builder.setNeutralButton("Watch ad: 12 hours") { _, _ ->
                activity.rewardedAd?.show(activity, object : RewardedAdCallback() {
                    override fun onUserEarnedReward(reward: RewardItem) {
                        // "0" selects the 12-hour pass, granted only when the ad reports an earned
                        // reward.
                        enablePremiumPass(activity, "0")
                    }

                    override fun onRewardedAdClosed() {
                        // A shown ad is spent; nothing here loads another, so the button stays
                        // hidden until loadRewardedAd runs again.
                        activity.adReady = false
                    }
                })
            }
        }
        builder.show()
    }

    private fun buyLifetimePass(activity: MainActivity) {
        val client = activity.billingClient
        if (client == null) {
            billingUnavailable(activity, "no billing client")
            return
        }
        // The SKU details are fetched again for each purchase because the billing flow needs a
        // SkuDetails object; the first one listed is used.
        querySkuDetails(client) { result, list ->
            val details = list?.firstOrNull()
            // Both the flow launch and the error toast run on the UI thread.
            activity.runOnUiThread {
                if (result.responseCode == OK && details != null) {
                    client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
                } else {
                    billingUnavailable(activity, "response " + result.responseCode)
                }
            }
        }
    }

    private fun billingUnavailable(activity: MainActivity, why: String) {
        activity.logError("Billing unavailable: $why")
        // The toast is the same for every cause; the cause goes only to the log.
        Toast.makeText(activity, "Billing unavailable: store not reachable", Toast.LENGTH_SHORT).show()
    }

    private fun querySkuDetails(client: BillingClient, onResult: (BillingResult, List<SkuDetails>?) -> Unit) {
        // "inapp" is the same type value as BillingClient.SkuType.INAPP, which IabHelper queries.
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(LIFETIME_SKU)).setType("inapp").build()
        client.querySkuDetailsAsync(params) { result, list -> onResult(result, list) }
    }
}
