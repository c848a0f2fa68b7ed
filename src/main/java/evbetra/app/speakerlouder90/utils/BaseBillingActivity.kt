/*
 * Activity base that keeps the stored "premiumpass" flag in step with the store. onCreate first
 * reports the offline state through onPremiumChecked(true), then sets up an IabHelper whose
 * inventory answer rewrites the flag and calls onPremiumChecked(false). Subclasses override
 * onPremiumChecked to react and logError to log. onDestroy disposes the helper and nulls the
 * field; both callbacks check that field, so answers arriving after destruction are ignored.
 */
package evbetra.app.speakerlouder90.utils

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import evbetra.app.speakerlouder90.billing.IabHelper
import evbetra.app.speakerlouder90.billing.IabResult
import evbetra.app.speakerlouder90.billing.SkuCache

/**
 * Reports the stored premium state at once (offline), then the store's answer once the owned
 * purchases have been listed. Billing that can't be set up leaves only the offline report.
 */
open class BaseBillingActivity : AppCompatActivity() {
    private var iabHelper: IabHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reported before billing starts, so subclasses act on the stored value even when the
        // store never answers.
        onPremiumChecked(true)
        val helper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        iabHelper = helper
        helper.startSetup(object : IabHelper.OnSetupFinishedListener {
            override fun onSetupFinished(result: IabResult) {
                // A callback from a replaced or disposed helper is dropped.
                if (iabHelper !== helper) return
                if (result.isFailure) {
                    logMessage("Billing setup failed: $result")
                    return
                }
                try {
                    helper.queryInventoryAsync(inventoryListener)
                } catch (e: IabHelper.IabException) {
                    logError("queryInventoryAsync", e)
                }
            }
        })
    }

    private val inventoryListener = object : IabHelper.InventoryListener {
        override fun onInventoryFinished(result: IabResult, inv: SkuCache) {
            // Null after onDestroy, so a late answer changes nothing.
            if (iabHelper == null) return
            if (result.isFailure) {
                logMessage("Inventory query failed: $result")
                return
            }
            val sessionManager = SessionManager.factory.getSessionManager(this@BaseBillingActivity, "app_session")
            // An owned lifetime pass sets the flag; otherwise a 12-hour pass is judged by its
            // stored time, and with neither the flag is cleared, which also ends a lifetime pass
            // that is no longer owned.
            if (inv.allPurchases.any { it.productId == "com.smoothmobile.loudvolumeboost.lifetimepass" }) {
                sessionManager.putBoolean("premiumpass", true)
            } else if (sessionManager.getBoolean("pass_type")) {
                // A 12-hour pass from a rewarded ad: its stored time decides.
                CommonFunc.instance.updatePremiumStatus(sessionManager)
            } else {
                sessionManager.putBoolean("premiumpass", false)
            }
            // Reached after every successful query, whichever branch ran.
            onPremiumChecked(false)
        }
    }

    open fun onPremiumChecked(methodCallOffline: Boolean) {
        logMessage("onPremiumChecked : methodCallOffline = $methodCallOffline")
    }

    open fun logError(msg: String, th: Throwable?) {
        Log.e("BaseBillingActivity", msg, th)
    }

    fun logMessage(msg: String) {
        // Plain messages go through logError with a null Throwable, so an override of logError
        // sees them too.
        logError(msg, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        iabHelper?.dispose()
        iabHelper = null
    }
}
