/*
 * Shows a splash screen with a loading dialog, then opens MainActivity once. Three events can
 * trigger that step: a timer, an interstitial ad failing to load, or the ad being closed. Each of
 * them calls goNext, which checks the shared flags splashPending and isInterstitialAdShowing so
 * that the first eligible call wins and later calls do nothing. initUtils must run before
 * loadInterstitial and the timer, because both read settings with a non-null assertion.
 * onPremiumChecked can also reload the ad once the premium state is known online.
 */
package evbetra.app.speakerlouder90

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.utils.BaseBillingActivity
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseBillingActivity() {
    private var settings: SessionManager? = null
    private var sessionPrefs: SharedPreferences? = null

    private var loadingDialog: AlertDialog? = null

    /**
     * Stays true until goNext proceeds or onDestroy runs, which limits the start of MainActivity
     * to once.
     */
    private var splashPending: Boolean = true

    private var splashTimer: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        logMessage("onCreate")
        initUtils()
        // super.onCreate reports the offline premium check, which may have made the dialog already.
        if (loadingDialog == null) setUpViews()
        loadInterstitial()

        // Wait longer until the tutorial flag has been set by goNext
        val waitMillis = if (!settings!!.getBoolean("tutorial2", false)) 8000L else 4000L
        // The timer runs on the main thread. On a launch where tutorial2 is still false it waits
        // 8000 ms; after goNext has stored true, later launches wait 4000 ms.
        splashTimer = GlobalScope.launch(Dispatchers.Main) {
            delay(waitMillis)
            logMessage("after $waitMillis millis : goNext")
            goNext()
        }
    }


    private fun goNext() {
        logMessage("goNext : isSplash = $splashPending : isInterstitialAdShowing = $isInterstitialAdShowing")
        // While an ad is showing, the timer's call does nothing, and the later onAdClosed call
        // goes through instead.
        if (splashPending && !isInterstitialAdShowing) {
            splashPending = false
            settings!!.putBoolean2("tutorial2", true)
            // The dialog is dismissed only if it is showing and the activity is not finishing. An
            // IllegalArgumentException from a detached window is printed and ignored.
            if (!isFinishing && loadingDialog?.isShowing == true) {
                try {
                    loadingDialog?.dismiss()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            startActivity(Intent(this, MainActivity::class.java))
            // finish runs in a separate main-thread coroutine after a 1 ms delay instead of
            // directly after startActivity.
            GlobalScope.launch(Dispatchers.Main) {
                delay(1)
                finish()
            }
        }
    }


    private fun initUtils() {
        logMessage("initUtils")
        // Both handles name the same "app_session" file: sessionPrefs is used for presence checks,
        // settings for typed reads and writes.
        sessionPrefs = getSharedPreferences("app_session", MODE_PRIVATE)
        settings = SessionManager.factory.getSessionManager(this, "app_session")
    }

    private var interstitialAd: InterstitialAd? = null
    private var isInterstitialAdShowing = false

    private fun loadInterstitial() {
        logMessage("loadInterstitial")
        // premiumpass defaults to true here, so when the key is absent, no ad object is created
        // and nothing loads.
        if (settings?.getBoolean("premiumpass", true)!!) {
            return
        }
        interstitialAd = InterstitialAd(this)
        interstitialAd?.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val adListener = object : AdListener() {
            override fun onAdLoaded() {
                logMessage("loadInterstitial : onAdLoaded")
                // An ad that loads after goNext or onDestroy is never shown, because splashPending
                // is already false.
                if (splashPending && !isInterstitialAdShowing) {
                    interstitialAd?.show()
                    isInterstitialAdShowing = true
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                logMessage("loadInterstitial : onAdFailedToLoad : loadAdError.message = ${loadAdError.message} : loadAdError.code = ${loadAdError.code}")
                // A failed load lets goNext proceed at once instead of waiting for the timer.
                isInterstitialAdShowing = false
                goNext()
            }

            override fun onAdOpened() {
                logMessage("loadInterstitial : onAdOpened")
            }

            override fun onAdClicked() {
                logMessage("loadInterstitial : onAdClicked")
            }

            override fun onAdLeftApplication() {
                logMessage("loadInterstitial : onAdLeftApplication")
            }

            override fun onAdClosed() {
                logMessage("loadInterstitial : onAdClosed")
                isInterstitialAdShowing = false
                goNext()
            }

            override fun onAdImpression() {
                logMessage("loadInterstitial : onAdImpression")
            }
        }
        interstitialAd?.adListener = adListener
        val adRequest = AdRequest.Builder().build()
        interstitialAd?.loadAd(adRequest)
    }


    private fun setUpViews() {
        logMessage("setUpViews")
        loadingDialog = CommonFunc.instance.createLoadingDialog(
            this,
            getString(R.string.loading_wait)
        )
        loadingDialog?.show()
    }

    /**
     * This can run during super.onCreate, before onCreate's own initUtils and setUpViews, so both
     * are done here when needed. Offline reports stop after logging. Online, if the key exists and
     * is false, the ad is reloaded only when an ad object exists and is neither loaded nor
     * loading.
     */
    override fun onPremiumChecked(methodCallOffline: Boolean) {
        super.onPremiumChecked(methodCallOffline)
        if (sessionPrefs == null || settings == null) {
            initUtils()
        }
        if (loadingDialog == null) {
            setUpViews()
        }
        val contains = sessionPrefs!!.contains("premiumpass")
        logMessage(
            "updateUI : methodCallOffline = $methodCallOffline \n: contains.IS_PREMIUM = $contains \n: IS_PREMIUM = ${
                settings!!.getBoolean(
                    "premiumpass"
                )
            } \n"
        )
        if (methodCallOffline) return
        if (sessionPrefs!!.contains("premiumpass") && !settings!!.getBoolean("premiumpass")) {
            if (interstitialAd != null && !interstitialAd!!.isLoaded && !interstitialAd!!.isLoading) loadInterstitial()
        }
    }

    override fun onDestroy() {
        // A splash left before its timer ends opens nothing: the timer stops, and a late ad
        // callback finds nothing pending.
        splashTimer?.cancel()
        splashPending = false
        super.onDestroy()
    }

    /**
     * The throwable goes to Logcat only, while Crashlytics receives just the prefixed message.
     */
    override fun logError(msg: String, th: Throwable?) {
        Log.e("SplashActivity", msg, th)
        FirebaseCrashlytics.getInstance()
            .log("SplashActivity :  ${msg}")
    }
}
