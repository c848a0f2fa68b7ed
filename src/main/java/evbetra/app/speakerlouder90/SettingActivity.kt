/*
 * Runs the settings screen. It reads and writes preferences through a SessionManager, shows a
 * banner ad, and lets the user restore a lifetime-pass purchase. onCreate sets up the ad SDKs and
 * the session store first, then binds views, then attaches listeners, and the count-badge text,
 * switch state and max-boost label are filled from stored values. The two dialogs share the string
 * keys "maximumBoost2", "notification" and the int "boostVAlue", so a max-boost change can lower
 * the stored boost level. A restore tap starts two billing paths at once: a BillingClient that
 * stores the pass price under "passPrice", and an IabHelper whose inventory query sets
 * "premiumpass". The unread-count listener is registered in onResume and removed in onPause, and
 * the helper is disposed in onDestroy.
 */
package evbetra.app.speakerlouder90

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import evbetra.app.speakerlouder90.billing.IabHelper
import evbetra.app.speakerlouder90.billing.IabResult
import evbetra.app.speakerlouder90.billing.SkuCache
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.GoogleAdsManager
import evbetra.app.speakerlouder90.utils.SessionManager
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener

class SettingActivity : AppCompatActivity() {
    private var notificationLayout: RelativeLayout? = null
    private var softBoostLayout: RelativeLayout? = null
    private var maxBoostLayout: RelativeLayout? = null
    private var contactSupportLayout: RelativeLayout? = null
    private var restorePurchaseLayout: RelativeLayout? = null
    private var softBoostSwitch: Switch? = null
    private var maxVolumeText: TextView? = null
    private var msgCountText: TextView? = null
    private var backButton: ImageView? = null
    private var adView: AdView? = null
    private lateinit var sessionManager: SessionManager
    private lateinit var googleAds: GoogleAdsManager
    /**
     * Set to true once IabHelper setup succeeds, just before the inventory query.
     */
    private var isBillingReady: Boolean = false
    /**
     * A new helper is created on every restore tap and set to null in onDestroy. The inventory
     * callback checks for null, so results that arrive after destruction are dropped.
     */
    private var iabHelper: IabHelper? = null
    /**
     * Rebuilt on each restore tap; it is used only to look up the pass price.
     */
    private var billingClient: BillingClient? = null
    /**
     * Holds the last price returned by the SKU query, with commas replaced by dots before it is
     * written to the session store.
     */
    private var passPrice: String? = null
    private val tag: String = "SettingActivity"

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_setting)
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus) {
            }
        })
        AudienceNetworkAds.initialize(this)
        // Must be assigned before setupListeners runs, because setupAds reads "premiumpass" from
        // this store and the click handlers use it.
        this.sessionManager = SessionManager.factory.getSessionManager(this, "app_session")
        // Created after sessionManager because the ads manager is built from it; the interstitial
        // call on the next line needs both.
        this.googleAds = GoogleAdsManager.factory.create(this, sessionManager)
        googleAds.showInterstitialAd(this, true, false)
        // Views must be bound before listeners are attached. A missing view stays null, and the ?.
        // calls then skip its listener.
        this.bindViews()
        this.setupListeners()
        // A stored "maximumBoost2" of "50" is shown as "50 %".
        val maxBoost: String = StringBuilder().append(sessionManager.getString("maximumBoost2")).append(" %").toString()
        maxVolumeText?.text = maxBoost
        // Defaults to checked when "shape" has never been stored.
        softBoostSwitch?.isChecked = sessionManager.getBoolean("shape", true)
        // Read once here; later changes reach the badge only through unreadCountListener while the
        // screen is resumed.
        val unreadConversationCount = Intercom.client().getUnreadConversationCount()
        msgCountText?.text = unreadConversationCount.toString()
        // The !! throws if the layout has no tv_msg_count view.
        setBadgeVisibility(unreadConversationCount, msgCountText!!)
    }

    private fun bindViews() {
        this.adView = this.findViewById(R.id.adView)
        this.notificationLayout = this.findViewById(R.id.rl_notification)
        this.restorePurchaseLayout = this.findViewById(R.id.rl_restore_purchase)
        this.softBoostLayout = this.findViewById(R.id.rl_soft_boost)
        this.maxBoostLayout = this.findViewById(R.id.rl_max_boost)
        this.maxVolumeText = this.findViewById(R.id.tv_max_volume)
        this.softBoostSwitch = this.findViewById(R.id.switch_soft_boost)
        this.contactSupportLayout = this.findViewById(R.id.rl_contact_support)
        this.msgCountText = this.findViewById(R.id.tv_msg_count)
        this.backButton = this.findViewById(R.id.iv_back)
    }

    /**
     * The badge becomes INVISIBLE, which keeps its layout space, only when the count is exactly 0;
     * any other value shows it.
     */
    private fun setBadgeVisibility(unreadCount: Int, badge: TextView) {
        var visibility: Int = View.VISIBLE
        if (unreadCount == 0) {
            visibility = View.INVISIBLE
        }

        badge.setVisibility(visibility)
    }

    private fun setupListeners() {
        this.setupAds()
        // Back counts a click for the ad logic and logs the tap, then goes through this class's
        // onBackPressed, which also sets the result intent.
        this.backButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = this@SettingActivity
                CommonFunc.countClickAndShowAd(activity, this@SettingActivity.sessionManager, this@SettingActivity.googleAds)
                AnalyticsLogger.logEvent(this@SettingActivity.applicationContext, tag, "iv_back", "")
                this@SettingActivity.onBackPressed()
            }
        })
        this.softBoostSwitch
            ?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                    // Saved at once. Flipping the switch from the soft-boost row also fires this
                    // callback, so one row tap writes the preference and logs under both
                    // "switch_soft_boost" and "rl_soft_boost".
                    this@SettingActivity.sessionManager.putBoolean("shape", isChecked)
                    AnalyticsLogger.logEvent(
                        this@SettingActivity.applicationContext,
                        tag,
                        "switch_soft_boost",
                        isChecked.toString()
                    )
                }
            })
        this.softBoostLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = this@SettingActivity
                CommonFunc.countClickAndShowAd(activity, this@SettingActivity.sessionManager, this@SettingActivity.googleAds)
                // Inverts the current checked state, which in turn triggers the switch's own
                // listener above.
                if (softBoostSwitch != null) {
                    val boostSwitch = softBoostSwitch!!
                    val checked = softBoostSwitch == null || !softBoostSwitch!!.isChecked
                    boostSwitch.isChecked = checked
                }
                // Logs the state after the flip.
                AnalyticsLogger
                    .logEvent(
                        applicationContext,
                        tag,
                        "rl_soft_boost",
                        softBoostSwitch?.isChecked.toString()
                    )
            }
        })
        this.notificationLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = this@SettingActivity
                CommonFunc.countClickAndShowAd(activity, this@SettingActivity.sessionManager, this@SettingActivity.googleAds)
                // The stored string is used directly as the option index: "0" preselects "during
                // active mode" and "1" preselects "always". toInt throws if the stored value is
                // not numeric.
                val selectedIndex = sessionManager.getString("notification").toInt()
                val builder = AlertDialog.Builder(this@SettingActivity)
                builder.setTitle(resources.getString(R.string.notification_bar))
                val options = arrayOf(
                    "during active mode",
                    "always"
                )
                builder
                    .setSingleChoiceItems(
                        options,
                        selectedIndex,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                AnalyticsLogger
                                    .logEvent(
                                        applicationContext,
                                        tag,
                                        "notification",
                                        which.toString()
                                    )
                                // Stores the chosen index as a string, which matches the toInt
                                // read above.
                                sessionManager
                                    .putString("notification", which.toString())
                                dialog.dismiss()
                            }
                        }
                    )
                    .setNegativeButton(getString(android.R.string.cancel), object : DialogInterface.OnClickListener {
                        // Cancel has no extra action; the dialog simply closes.
                        override fun onClick(dialog: DialogInterface, which: Int) {
                        }
                    })
                val dialog = builder.create()
                // With outside touches disabled, the dialog closes only through a choice, Cancel
                // or Back.
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        })
        this.maxBoostLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = this@SettingActivity
                CommonFunc.countClickAndShowAd(activity, this@SettingActivity.sessionManager, this@SettingActivity.googleAds)
                // stored percentage (10..100) to index in the option list
                val selectedIndex = sessionManager.getString("maximumBoost2").toInt() / 10 - 1
                // With "maximumBoost2" = "70", the index works out to 70/10 - 1 = 6, which
                // preselects "70%". A stored value under 10 gives a negative index.
                val builder = AlertDialog.Builder(this@SettingActivity)
                builder.setTitle(resources.getString(R.string.maximum_allowed_boost))
                val options = arrayOf(
                    "10%",
                    "20%",
                    "30%",
                    "40%",
                    "50%",
                    "60%",
                    "70%",
                    "80%",
                    "90%",
                    "100%"
                )
                builder
                    .setSingleChoiceItems(
                        options,
                        selectedIndex,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Read before the new maximum is saved, so it can be lowered
                                // below.
                                val boostValue = sessionManager.getInt("boostVAlue")
                                // strip the trailing '%'
                                val maxBoost = if (options[which].length > 3) {
                                    // "100%" has four characters and becomes "100"; every other
                                    // option has three, so "40%" becomes "40". The stored value is
                                    // always a plain number string.
                                    options[which].substring(0, 3)
                                } else {
                                    options[which].substring(0, 2)
                                }
                                sessionManager.putString("maximumBoost2", maxBoost)
                                // Keeps the boost level at or below half the new maximum, using
                                // integer division. Choosing "30" gives 15, so a stored boostVAlue
                                // of 20 drops to 15 while 10 is kept. Choosing "10" gives 5.
                                if (maxBoost.toInt() / 2 < boostValue) {
                                    sessionManager
                                        .putInt("boostVAlue", maxBoost.toInt() / 2)
                                }

                                // The label is rebuilt from the stored value in the same "N %"
                                // format that onCreate uses.
                                dialog.dismiss()
                                maxVolumeText
                                    ?.setText(sessionManager.getString("maximumBoost2") + " %")
                            }
                        }
                    )
                    .setNegativeButton(getString(android.R.string.cancel), object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                        }
                    })
                val dialog = builder.create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                // Attached after show(). It fires on any dismissal, whether by a choice or by
                // Cancel, and logs whatever maximum is stored at that moment.
                dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface) {
                        AnalyticsLogger
                            .logEvent(
                                applicationContext,
                                tag,
                                "maxium_boost",
                                sessionManager.getString("maximumBoost2")
                            )
                    }
                })
            }
        })
        this.restorePurchaseLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = this@SettingActivity
                CommonFunc.countClickAndShowAd(activity, this@SettingActivity.sessionManager, this@SettingActivity.googleAds)
                // Each tap builds a fresh billing client and helper and starts both setups.
                setupBilling()
            }
        })
        // Unlike the other rows, this one does not count a click for ads before opening the
        // conversation list.
        this.contactSupportLayout?.setOnClickListener(ConversationsClickListener)
    }

    private fun setupAds() {
        // The banner is requested only when the user has no stored pass. If loading fails, the
        // view is set to GONE so it takes no space.
        if (!sessionManager.getBoolean("premiumpass")) {
            this.adView?.setVisibility(View.VISIBLE)
            this.adView?.loadAd(AdRequest.Builder().build())
            this.adView?.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    logError("Ads--- " + error, null)
                    adView?.setVisibility(View.GONE)
                    super.onAdFailedToLoad(error)
                }
            })
        }
    }

    /**
     * The helper gets the first chance to handle the result. Only results it does not handle are
     * passed to super; when the helper handles one, or when no helper exists, a line is logged
     * instead.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val helper = this.iabHelper
        if (helper != null && !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logError("onActivityResult handled by IAPUtil.", null)
        }
    }

    /**
     * Receives the result of the inventory query started in setupBilling. result and inventory are
     * force-unwrapped, so a null from the helper throws. Each purchase matching the lifetime-pass
     * product logs an event, shows a toast and stores "premiumpass" as true, so duplicates repeat
     * the toast. An empty list shows "No previous purchases found.", while a non-empty list with
     * no match shows nothing.
     */
    private var inventoryListener: IabHelper.InventoryListener? =
        object : IabHelper.InventoryListener {
            override fun onInventoryFinished(result: IabResult?, inventory: SkuCache?) {
                if (iabHelper == null) {
                    return
                }

                if (result!!.isFailure()) {
                    logError("History " + result, null)
                } else {
                    for (index in 0..<inventory!!.allPurchases.size) {
                        val purchase = inventory.allPurchases[index]
                        if (purchase.productId == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                            AnalyticsLogger
                                .logEvent(
                                    applicationContext,
                                    tag,
                                    "restoredPurchased",
                                    "purchased restored"
                                )
                            Toast
                                .makeText(this@SettingActivity, "purchased restored", 0)
                                .show()
                            sessionManager.putBoolean("premiumpass", true)
                        }
                    }

                    if (inventory.allPurchases.size == 0) {
                        AnalyticsLogger
                            .logEvent(
                                applicationContext,
                                tag,
                                "restoredPurchased",
                                "No previous purchases found."
                            )
                        Toast
                            .makeText(this@SettingActivity, "No previous purchases found.", 0)
                            .show()
                    }
                }
            }
        }

    /**
     * Purchase updates are ignored because this client is used only to read the product price,
     * never to buy.
     */
    private object EmptyPurchasesListener : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        }
    }

    /**
     * The BillingClient connection starts first and is followed by IabHelper setup. Both run
     * asynchronously, so the price lookup and the inventory query can finish in either order.
     */
    private fun setupBilling() {
        val builder: BillingClient.Builder = BillingClient.newBuilder(this@SettingActivity)
        builder.enablePendingPurchases()
        builder.setListener(EmptyPurchasesListener)
        this.billingClient = builder.build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logError("" + billingResult.toString())
                // Only response code 0 goes on to the SKU query; any other code is only logged.
                if (billingResult.responseCode == 0) {
                    logError("onBillingSetupFinished() response: " + billingResult.responseCode)
                    val skuList = ArrayList<String>()
                    skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass")
                    val paramsBuilder = SkuDetailsParams.newBuilder()
                    paramsBuilder.setSkusList(skuList)
                    // Queries the single lifetime-pass ID as an "inapp" product.
                    paramsBuilder.setType("inapp")
                    if (billingClient != null) {
                        billingClient!!.querySkuDetailsAsync(
                            paramsBuilder.build(),
                            object : SkuDetailsResponseListener {
                                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                                    // A non-zero response or a null list is dropped without any
                                    // message to the user.
                                    if (billingResult.responseCode != 0 || skuDetailsList == null) {
                                        return
                                    }

                                    for (skuDetails in skuDetailsList) {
                                        logError("Sku_Detail " + skuDetails.price)
                                        skuDetails.sku
                                        // Each returned SKU overwrites the price, so with the
                                        // single ID requested, the stored value is that product's
                                        // price.
                                        passPrice = skuDetails.price
                                        if (passPrice != null && passPrice!!
                                                .contains(",")
                                        ) {
                                            // For example, "1,99" is stored as "1.99".
                                            passPrice = passPrice!!.replace(",", ".")
                                        }

                                        sessionManager
                                            .putString("passPrice", passPrice ?: "")
                                    }
                                }
                            }
                        )
                    }
                } else {
                    logError("onBillingSetupFinished() error code: " + billingResult.responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
        this.iabHelper = IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        iabHelper?.startSetup(object : IabHelper.OnSetupFinishedListener {
            override fun onSetupFinished(result: IabResult) {
                // On failure, the toast is shown only while the helper still reports that setup is
                // not done.
                if (!result.isSuccess()) {
                    logError("In-app Billing setup failed: " + result)
                    if (iabHelper != null) {
                        val helper = iabHelper
                        if (helper != null && !helper.setupDone) {
                            Toast.makeText(applicationContext, "Doesn't have google account sign-in?", 0).show()
                        }
                    }
                }
                // Checked separately from the failure branch; exactly one of the two runs for a
                // given result.
                if (result.isSuccess()) {
                    logError("In-app Billing is set up OK")
                    if (iabHelper == null) {
                        return
                    }
                    try {
                        isBillingReady = true
                        val helper = iabHelper
                        if (helper != null && helper.setupDone) {
                            // The inventory query starts only when no other helper operation is
                            // running; otherwise this tap queries nothing.
                            if (!iabHelper!!.asyncInProgress) {
                                iabHelper?.queryInventoryAsync(inventoryListener)
                            }
                        }
                    } catch (e: IabHelper.IabException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Shorthand that logs under the class tag with no throwable.
     */
    private fun logError(message: String) {
        logError(message, null as Exception?)
    }

    /**
     * Returns the value from Log.e so callers can ignore or use it.
     */
    fun logError(message: String, throwable: Exception?): Int {
        return Log.e(tag, message, throwable)
    }

    protected override fun onStart() {
        super.onStart()
    }

    /**
     * Reuses the launching intent, adds "on_back" = true and returns RESULT_OK, so the caller can
     * tell that the screen was closed with Back.
     */
    public override fun onBackPressed() {
        val intent = this.getIntent()
        intent.putExtra("on_back", true)
        this.setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    protected override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so badge updates arrive only while the screen is
        // visible.
        Intercom.client().addUnreadConversationCountListener(this.unreadCountListener)
        Intercom.client().handlePushMessage()
    }

    /**
     * This property is initialized during construction, before onResume registers it, even though
     * it is declared after that method.
     */
    private val unreadCountListener: UnreadConversationCountListener =
        object : UnreadConversationCountListener {
            override fun onCountUpdate(unreadCount: Int) {
                // The !! throws if the badge view is missing. Visibility is updated before the
                // text.
                setBadgeVisibility(unreadCount, msgCountText!!)
                msgCountText?.text = unreadCount.toString()
            }
        }

    protected override fun onPause() {
        super.onPause()
        Intercom.client().removeUnreadConversationCountListener(this.unreadCountListener)
    }

    /**
     * Errors from dispose are caught and printed. The reference is still set to null, so later
     * inventory callbacks return early.
     */
    protected override fun onDestroy() {
        super.onDestroy()
        if (this.iabHelper != null) {
            try {
                this.iabHelper!!.dispose()
            } catch (e: IabHelper.IabException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        this.iabHelper = null
    }

    /**
     * A singleton with no reference to the activity; it only opens the Intercom conversation list.
     */
    private object ConversationsClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            Intercom.client().displayConversationsList()
        }
    }
}
