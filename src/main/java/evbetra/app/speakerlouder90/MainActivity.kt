/*
 * Hosts the app's two boost screens, a simple and an advanced fragment stacked in one frame with
 * only one shown at a time, and ties in ads, billing results, a first-run walkthrough and a bound
 * connection to a speaker service. onCreate sets up system services and the session store, then
 * stored defaults, the version code and the walkthrough, and only then adds both fragments and
 * shows the one the "is_basic" flag names. Messages to the service go through a Messenger that
 * exists only while bound, and onServiceConnected flushes the codes queued in pendingMessages. The
 * hardware volume keys are taken over so the music stream moves and both fragments' readouts are
 * brought back in line.
 */
package evbetra.app.speakerlouder90

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.iid.FirebaseInstanceId

import evbetra.app.speakerlouder90.advanceboost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.advanceboost.SimpleBoostFragment
import evbetra.app.speakerlouder90.controller.AdHelper
import evbetra.app.speakerlouder90.controller.PremiumHelper
import evbetra.app.speakerlouder90.controller.bindToService
import evbetra.app.speakerlouder90.controller.isSpeakerServiceRunning
import evbetra.app.speakerlouder90.controller.sendMessage
import evbetra.app.speakerlouder90.controller.updateNotification
import evbetra.app.speakerlouder90.controller.updateService
import evbetra.app.speakerlouder90.billing.IabHelper
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.updateVolDial
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.GoogleAdsManager
import evbetra.app.speakerlouder90.utils.SessionManager

import io.intercom.android.sdk.Intercom

import java.text.SimpleDateFormat
import java.util.Locale

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

/**
 * Deprecation warnings are silenced for the whole class, which uses startActivityForResult,
 * onActivityResult, PackageInfo.versionCode and FirebaseInstanceId.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(),ServiceConnection{

    val TAG = "MainActivity"

    fun getLogTag() = TAG

    /**
     * Set in initServices and used by onKeyDown to move the music stream.
     */
    private lateinit var audioManager: AudioManager
    lateinit var mediaSessionManager:MediaSessionManager
    /**
     * Must be set before initDefaults or any flag read, which is why onCreate calls initServices
     * first.
     */
    lateinit var sessionManager:SessionManager
    lateinit var settings: AudioEffects
    lateinit var systemVolume: VolumeController
    lateinit var systemBoost: BoostController
    lateinit var googleAds: GoogleAdsManager
    var adView: AdView? = null
        private set
    private var styleButton : Button? = null
    var contactSupportView : ImageView? = null
        private set
    var optionsView : ImageView? = null
        private set

    var billingClient:com.android.billingclient.api.BillingClient? = null
    var adReady: Boolean = false

    var iapUtil: IabHelper? = null
    var lastMessage: String? = null

    var rewardedAd : com.google.android.gms.ads.rewarded.RewardedAd? = null

    /**
     * Stays 0 until loadVersionCode runs in onCreate.
     */
    var versionCode = 0
        private set

    /**
     * Non-null only while bound: set in onServiceConnected and cleared in onServiceDisconnected.
     * onResume binds only when it is null, and onDestroy unbinds only when it is not.
     */
    var messenger:Messenger? = null

    // Messages sent while the service connection is still on its way; sent when it arrives.
    val pendingMessages = LinkedHashSet<Int>()

    /**
     * Fixed to Locale.US so the month/day order and digits don't follow the device locale.
     */
    var dateFormat: SimpleDateFormat? = null
        private set

    var showcaseView: MaterialShowcaseSequence? =  null
        private set

    /**
     * Both instances live as long as the activity; onCreate adds them once and changeAppStyle only
     * flips them between shown and hidden.
     */
    val basicFragment 	= 	SimpleBoostFragment()
    val advanceFragment	=   AdvanceBoostFragment()


    /**
     * Must run after setContentView, or findViewById finds nothing and these fields stay null.
     */
    private fun findViews(){
        adView 			=  findViewById(R.id.adView)

        styleButton		= 	findViewById(R.id.bt_app_style)

        contactSupportView 		=	 findViewById(R.id.iv_contact_support)
        optionsView 	=	      findViewById(R.id.iv_options)

    }

    private fun setupShowcase(){
        val config = ShowcaseConfig()
        // The library waits 200 ms between showcase items.
        config.setDelay(200)


        showcaseView	=		 MaterialShowcaseSequence(this, "SHOWCASE_ID_22")
        showcaseView?.setConfig(config)


        val sequence1 = MaterialShowcaseView.Builder(this)
        sequence1.setTarget(styleButton)
        sequence1.setDismissText("NEXT")
        sequence1.setContentText( "Switch between Basic and Advance version")
        // The highlight takes the style button's current width and height; the !! throws if the
        // layout has no bt_app_style.
        sequence1.setShape(RectangleShape(styleButton!!.width, styleButton!!.height))
        showcaseView?.addSequenceItem(sequence1.build())
    }


    /**
     * Runs on each launch: volume_state, count and eq_state are overwritten every time, while
     * maximumBoost2 and notification are filled only when their stored value is empty, so user
     * choices survive.
     */
    private fun initDefaults(){
        //set true by default
        sessionManager.putBoolean2("volume_state",true)
        //set count to 0
        sessionManager.putInt2("count",0)

        //set 100 maximum boost by default
        if(sessionManager.getString("maximumBoost2")==""){
            sessionManager.putString("maximumBoost2","100")
        }

        //set true by default
        if(sessionManager.getString("notification")==""){
            sessionManager.putString("notification","1")
        }

        //handle premium pass by default
        if(sessionManager.getBoolean("premiumpass")){
            PremiumHelper.enablePremiumPass(this,"1")
        }

        CommonFunc.instance.loadingShown = true
        sessionManager.putBoolean2("eq_state",true)
    }

    /**
     * Order matters: sessionManager comes before googleAds, audioManager before systemVolume, and
     * settings before systemBoost, which take them as arguments.
     */
    private fun initServices(){
        //update control key
        volumeControlStream = AudioManager.STREAM_MUSIC;

        //audio service
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        mediaSessionManager = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager

        //session manager
        sessionManager = SessionManager.factory.getSessionManager(this, "app_session")

        googleAds =		GoogleAdsManager.factory.create(this,sessionManager)

        googleAds.showInterstitialAd(this,false,true)
        googleAds.showSecondInterstitialAd(false,true,null)

        settings=AudioEffects.Companion!!.getInstance()
        settings.initEffects(true)

        systemVolume	= VolumeController.factory.getOrCreate(audioManager,sessionManager)
        systemBoost 	= BoostController.Companion!!.getInstance(settings, sessionManager)

        CommonFunc.instance.dialogShown=true

        dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)

        // Only a failure is logged; the returned id itself is not read here.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("TAG", "getInstanceId failed", task.exception)
            }
        }
    }

    /**
     * On API 28 and up, longVersionCode is read and cut to its low 32 bits by toInt; with no major
     * version part set, this equals the plain versionCode, e.g. 37 stays 37.
     */
    private fun loadVersionCode() {
        versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    packageName,
                    0
                ).longVersionCode.toInt()
            } else {
                packageManager.getPackageInfo(
                    packageName,
                    0
                ).versionCode
            }
    }

    /**
     * Every message goes out at error level, even plain status such as "connected"; the return
     * value is what Log.e returns.
     */
    fun logError(msg: String? = null, throwable: Exception? = null): Int {
        return Log.e(TAG, msg, throwable)
    }

    /**
     * Click handler for the style button: the hidden fragment is shown and the visible one hidden.
     * For example, with advanced showing, basic becomes visible, "is_basic" is stored as true, and
     * the button reads "advance", naming the style it switches to next.
     */
    fun changeAppStyle(view: View){

        val ft = supportFragmentManager.beginTransaction()

        if (basicFragment.isHidden) {
            googleAds.showInterstitialAd(this,true,false)
            sessionManager.putBoolean2("is_basic",true)
            styleButton?.text = resources.getString(R.string.advance)
            ft.show(basicFragment)
            ft.hide(advanceFragment)
        }else if (advanceFragment.isHidden) {
            googleAds.showInterstitialAd(this,true,false)
            sessionManager.putBoolean2("is_basic",false)
            styleButton?.text = resources.getString(R.string.basic)
            ft.hide(basicFragment)
            ft.show(advanceFragment)
        }else{
            // If neither fragment is hidden, the begun transaction is dropped without a commit.
            return
        }
        ft.commit()


    }




    fun closeTip(view: View){
        val tipScrollView = findViewById<ScrollView>(R.id.tipScrollView)
        // GONE also frees the tip's layout space.
        tipScrollView.setVisibility(View.GONE)
    }


    fun fabContactSupport(view: View){
        Intercom.client().displayConversationsList()
    }


    fun optionsClick(view: View){
        // The result comes back through onActivityResult, where the on_back extra is read.
        startActivityForResult(Intent(this@MainActivity, SettingActivity::class.java), 11)
    }






    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results the billing helper doesn't take, or all while it is null, go on to super.
        if (iapUtil != null) {
            if (!iapUtil!!.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data)
            } else {

                logError("onActivityResult handled by IAPUtil.")

            }
        } else {

            super.onActivityResult(requestCode, resultCode, data)

        }


        // This runs for any request code with RESULT_OK, not only the settings request; a result
        // with no on_back extra sets the flag to true.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (data != null) {
                onBackEnabled = data.getBooleanExtra("on_back", true)
            }
        }



    }

    /**
     * Starts true, so the first onStart after creation shows no interstitial. onStart clears it
     * each time, and onActivityResult may set it again before the next onStart.
     */
    private  var onBackEnabled:Boolean = true

    override fun onServiceDisconnected(name: ComponentName?) {
        logError("disconnected")
        // Clearing it lets the next onResume bind again.
        messenger = null

    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        logError("connected")
        messenger = Messenger(service)
        // LinkedHashSet keeps insertion order and holds each code only once, so a code queued
        // twice is sent once, with both arguments 0. Clearing afterwards keeps a later reconnect
        // from resending them.
        pendingMessages.forEach { sendMessage(it, 0, 0) }
        pendingMessages.clear()

    }

    /**
     * Order matters: views are found after setContentView, defaults are written after the session
     * store exists, and the showcase is built after styleButton is found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragments come back from a saved state: both are added below, as on a first start.
        super.onCreate(null)

        setContentView(R.layout.activity_main)
        logError("onCreate")
        AnalyticsLogger.logEvent(this, TAG,"onCreate","1")
        findViews()

        MobileAds.initialize(this) {
        }

        AudienceNetworkAds.initialize(this);
        initServices()
        initDefaults()
        loadVersionCode()
        setupShowcase()

        // Begin the transaction
        var ft = supportFragmentManager.beginTransaction()
        // Add a fragment (dynamically)
        ft.add(R.id.frame, basicFragment, basicFragment.javaClass.name)
        // Both fragments share one container and are tagged with their class names; the branch
        // below decides which is visible.
        ft.add(R.id.frame, advanceFragment, advanceFragment.javaClass.name)

        // The flag defaults to false, so on a first run the advanced fragment is shown.
        if(sessionManager.getBoolean("is_basic",false)){
            styleButton?.text = resources.getString(R.string.advance)
            ft.show(basicFragment)
            ft.hide(advanceFragment)
        }else{
            styleButton?.text = resources.getString(R.string.basic)
            ft.show(advanceFragment)
            ft.hide(basicFragment)
        }
        ft.commit()

        AdHelper.loadRewardedAd(this)

    }

    override fun onDestroy() {
        sessionManager.putInt2("count",0)
        // The service connection ends with the activity; the service runs on.
        if (messenger != null) unbindService(this)
        super.onDestroy()

        if (iapUtil != null) {
            try {
                // Dispose errors are only printed; iapUtil is nulled either way.
                iapUtil?.dispose()
            } catch (e: IabHelper.IabException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        iapUtil = null
    }

    /**
     * Only the two volume keys are consumed (returning true); every other key goes to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // volume_state is set true on each launch by initDefaults; when it is false, the
                // advanced fragment's volume-on view, if present, is clicked before the change.
                if(!sessionManager.getBoolean("volume_state")){
                    advanceFragment.volumeOnText?.performClick()
                }
                // While the basic fragment is resumed, flag 0 hides the system volume panel,
                // leaving the fragment's own readout to show the change; otherwise the system UI
                // appears.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, if (basicFragment.isResumed) 0 else AudioManager.FLAG_SHOW_UI)

            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if(!sessionManager.getBoolean("volume_state")){
                    advanceFragment.volumeOnText?.performClick()
                }
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, if (basicFragment.isResumed) 0 else AudioManager.FLAG_SHOW_UI)

            }
            else -> return super.onKeyDown(keyCode, event)
        }
        CommonFunc.instance.dialogShown=true
        // After either key, both fragments' volume displays are refreshed from the new system
        // level.
        basicFragment.syncVolumeFromSystem()
        updateVolDial(advanceFragment)

        return true
    }

    override fun onResume() {
        super.onResume()
        // Billing is set up again on every resume.
        PremiumHelper.setupBilling(this)

        AdHelper.updateAd(this)

        // When "pass_type" is set, premium status is refreshed instead of loading a rewarded ad.
        if(sessionManager.getBoolean("pass_type")) {
            CommonFunc.instance.updatePremiumStatus(sessionManager)
        }else {
            AdHelper.loadRewardedAd(this)
        }

        if(isSpeakerServiceRunning()){

            AnalyticsLogger.logEvent(this, TAG,"onResume","sendMessage")

            // It binds only while unbound, so a live connection is reused.
            if(messenger===null){
                bindToService()
            }
            sendMessage(2,0,0)
            updateNotification()
        }else{
            AnalyticsLogger.logEvent(this, TAG, "onResume", "UpdateService " + settings.isBoosted())
            // When the service is not running, the current boost state is handed to updateService.
            updateService(settings.isBoosted())
        }

    }

    override fun onStart(){
        super.onStart()

        // An interstitial is shown only when the flag was cleared by an earlier onStart and not
        // set again by onActivityResult; for example, returning from settings with on_back false
        // shows one on the following start.
        if(!onBackEnabled) {
           googleAds.showInterstitialAd(this,false,false)
        }
        onBackEnabled = false;

        if (!sessionManager.getBoolean("support_dialog")) {
            // The flag is stored before the dialog opens, so the support dialog is shown at most
            // once per install, even if showing it fails.
            sessionManager.putBoolean2("support_dialog", true)
            CommonFunc.instance.showSupportDialog(this)
        }


    }
}
