/*
 * Shows a boost slider and a volume slider and keeps them, their percent labels and the system
 * boost and volume controllers in step. The boost, volume and settings objects come from the
 * hosting MainActivity, so this screen and the activity work on the same state. User moves on the
 * boost slider go through seekBarListener, which caps the value, applies it through setBoost and
 * then messages or updates the speaker service. On resume or on being shown again, the sliders are
 * refilled from the system controllers, and four markers are placed along the boost bar after a
 * short delay. The stop button opens StopBoostActivity and, after a delay, resets the boost to
 * zero and updates the service.
 */
package evbetra.app.speakerlouder90.advanceboost

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.StopBoostActivity
import evbetra.app.speakerlouder90.controller.PremiumHelper
import evbetra.app.speakerlouder90.controller.bindToService
import evbetra.app.speakerlouder90.controller.isSpeakerServiceRunning
import evbetra.app.speakerlouder90.controller.reloadSettings
import evbetra.app.speakerlouder90.controller.sendMessage
import evbetra.app.speakerlouder90.controller.updateNotification
import evbetra.app.speakerlouder90.controller.updateService
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlin.math.roundToInt

class SimpleBoostFragment : Fragment() {

    private var mainLayout: ConstraintLayout? = null
    private var volumeBar:  SeekBar?     = null
    private var stopButton: Button?     = null
    private var boostValueText: TextView?   = null
    private var volumeValueText: TextView?  = null
    private var removeAdsButton: Button? = null

    // vertical markers for visual reference
    private var mark1: View? = null
    private var mark2: View? = null
    private var mark3: View? = null
    private var mark4: View? = null

    private var resumed = true

    /**
     * The next three are taken from MainActivity in initialize, so touching any of these four
     * before onCreateView throws an uninitialized-property error.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var settings:       AudioEffects
    private lateinit var systemVol:      VolumeController
    private lateinit var systemBoost:    BoostController

    /**
     * Assigned in bindViews; setBoost, positionMarkers and both lifecycle callbacks read it
     * directly, so bindViews must run before any of them.
     */
    private lateinit var boostBar: SeekBar

    private val tag = "SimpleBoostFragment"
    // view cache
    private var viewCache: HashMap<Any, Any>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_simple_boost, container, false)
        // bindViews must come first: initialize attaches listeners to the bars it finds, and the
        // logError below needs the sessionManager that initialize creates.
        bindViews(view)
        initialize()

        logError("onCreate Premium pass status " + sessionManager.getBoolean("premiumpass"))

        removeAdsButton?.setOnClickListener { PremiumHelper.premiumPopup(activity as MainActivity) }

        stopButton?.setOnClickListener(StopButtonListener(this))
        return view
    }

    /**
     * Holds the fragment so that it and the delayed runnable below can reach the fragment's
     * private views and controllers.
     */
    class StopButtonListener(private val fragment: SimpleBoostFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            CommonFunc.countClickAndShowAd(fragment.context!!, fragment.sessionManager, (fragment.activity as MainActivity).googleAds)

            // reset UI and service after delay
            Handler().postDelayed(StopDelayedRunnable(this), 500)

            val intentStopBoost = Intent(fragment.activity, StopBoostActivity::class.java)
            // Request code 12 is what the result of StopBoostActivity will be matched against.
            fragment.startActivityForResult(intentStopBoost, 12)
        }

        /**
         * Runs on the main thread 500 ms after the stop click, by which time StopBoostActivity has
         * already been started.
         */
        class StopDelayedRunnable(private val listener: StopButtonListener) : Runnable {
            override fun run() {
                val f = listener.fragment
                f.mark1?.visibility = View.VISIBLE;
                f.mark2?.visibility = View.VISIBLE;
                f.mark3?.visibility = View.VISIBLE;
                f.mark4?.visibility = View.VISIBLE

                // Setting progress to 0 fires seekBarListener with fromUser false, so the service
                // is not messaged there; it is updated explicitly at the end of this method
                // instead.
                f.setBoost(0)
                // Reloaded after the reset so that isBoosted reflects the stored settings when the
                // service is updated.
                f.settings.loadSettings(f.sessionManager)
                f.logError("SettingsBoostValue " + f.settings.boostValue)

                AnalyticsLogger.logEvent(f.activity, f.tag, "btnStop", "")
                (f.activity as MainActivity).updateService(f.settings.isBoosted())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs only when the fragment is shown again after being hidden by a fragment transaction,
        // not on the first display.
        if (!hidden) {
            Handler().postDelayed({
                showAllMarkers()
                positionMarkers(boostBar, sessionManager.getInt("boostVAlue", 0))
            }, 200)
            syncVolumeFromSystem()
            // If the user has never touched the volume slider, volume_state is false and the
            // output stays muted; the volume listener clears the mute on the first user move.
            if (!sessionManager.getBoolean("volume_state")) systemVol.setMute(true)
            syncBoostFromSystem()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs first so that a version reset of the boost to 0 happens before the bar is refilled
        // from the system value below.
        checkVersionWarning()

        logError("resume Premium pass status " + sessionManager.getBoolean("premiumpass"))
        // With the premium pass, both the activity's banner and the remove-ads button are hidden;
        // otherwise both are shown.
        if (sessionManager.getBoolean("premiumpass", false)) {
            (activity as? MainActivity)?.adView?.visibility = View.GONE
            removeAdsButton?.visibility = View.GONE
        } else {
            (activity as? MainActivity)?.adView?.visibility = View.VISIBLE
            removeAdsButton?.visibility = View.VISIBLE
        }

        syncBoostFromSystem()
        settings.loadSettings(sessionManager)
        logError("loaded boost = " + settings.boostValue)
        syncVolumeFromSystem()
        // positionMarkers reads bar.width, which stays 0 until the bar has been laid out; the
        // delay gives layout time to run before the markers are placed.
        Handler().postDelayed({
            showAllMarkers()
            positionMarkers(boostBar, sessionManager.getInt("boostVAlue", 0))
        }, 200)
        resumed = true
    }

    private fun bindViews(view: View) {
        AnalyticsLogger.logEvent(context, tag, "onCreate", "1")

        stopButton = view.findViewById(R.id.btn_stop)
        removeAdsButton = view.findViewById(R.id.btn_removeAds)
        mainLayout = view.findViewById(R.id.cl_main)
        mark1 = view.findViewById(R.id.vl)
        mark2 = view.findViewById(R.id.vl2)
        mark3 = view.findViewById(R.id.vl3)
        mark4 = view.findViewById(R.id.vl4)

        boostBar = view.findViewById(R.id.boost)
        volumeBar = view.findViewById(R.id.vol)

        boostValueText = view.findViewById(R.id.boost_value)
        volumeValueText = view.findViewById(R.id.vol_value)
    }

    private fun initialize() {
        // The same "app_session" store is read for the premium flag, the slider state flags, the
        // version check and the maximum boost.
        sessionManager = SessionManager.factory.getSessionManager(context!!, "app_session")

        settings = (activity as MainActivity).settings
        systemVol = (activity as MainActivity).systemVolume
        systemBoost = (activity as MainActivity).systemBoost

        volumeBar?.incrementProgressBy(2)
        boostBar.incrementProgressBy(2)

        // keep text labels in sync with slider changes
        setupVolumeListener()
        boostBar.setOnSeekBarChangeListener(seekBarListener)
    }

    /**
     * Pushes the controller's current value back through setBoost, which also moves the slider and
     * fires seekBarListener with fromUser false.
     */
    private fun syncBoostFromSystem() {
        val b = systemBoost.getBoostValue()
        setBoost(b)
        updateBoostLabel(b)
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, p: Int, fromUser: Boolean) {
            showAllMarkers(); positionMarkers(seekBar, p)
            if (fromUser && !sessionManager.getBoolean("booster_state")) sessionManager.putBoolean2("booster_state", true)
            // The stored maximum is a string and is halved; for example "40" gives 20, so a drag
            // to 25 is applied as 20. A value that does not parse as an Int throws here.
            val max = sessionManager.getString("maximumBoost2").toInt() / 2
            // setBoost changes the slider's progress, which runs this listener again with fromUser
            // false. A value above max is never applied: it is clamped to max.
            if (p <= max) setBoost(p)
            if (p > max) {
                setBoost(max)
            }
            AnalyticsLogger.logEvent(activity, tag, "boost_progress", boostBar.progress.toString())

            // Only real drags reach the service; the moves made by setBoost, the stop reset and
            // resume arrive with fromUser false and stop here.
            if (fromUser) {
                // A running service gets a message through the bound messenger, binding first if
                // there is none yet; otherwise updateService is called with the current isBoosted
                // state.
                if ((activity as MainActivity).isSpeakerServiceRunning()) {
                    // Service running: bind if needed then send message
                    if ((activity as MainActivity).messenger == null) {
                        (activity as MainActivity).bindToService()
                    }
                    (activity as MainActivity).sendMessage(2, 0, 0)
                    (activity as MainActivity).updateNotification()
                } else {
                    // Service not running
                    (activity as MainActivity).updateService(settings.isBoosted())
                }
            }
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        // Ad counting happens once per drag when the finger is lifted, not on every progress step.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
        }
    }

    /**
     * Reads the controller level into the slider; this fires the volume listener, which sets the
     * system volume to the same level.
     */
    fun syncVolumeFromSystem() {
        val v = systemVol.getVolumeLevel()
        volumeBar?.progress = v
        // Just update the UI label, no system volume setting needed
        updateVolumeLabel(v)
    }

    private fun updateBoostLabel(boost: Int) {
        val maxVal = 50;
        // Progress is shown as a percentage of 50, so 13 shows 26 and 50 shows 100; values above
        // 50 show above 100.
        val percent = ((boost.toFloat() / maxVal.toFloat()) * 100f).roundToInt()
        boostValueText?.text = percent.toString(); // No % symbol here
    }

    private fun updateVolumeLabel(volume: Int) {
        val maxVal = 50;
        val percent = ((volume.toFloat() / maxVal.toFloat()) * 100f).roundToInt()
        volumeValueText?.text = percent.toString(); // No % symbol here
    }

    private fun setupVolumeListener() {
        // Changing progress alters label
        volumeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The first user move clears the mute and records volume_state, so onHiddenChanged
                // stops muting after that.
                if (fromUser && !sessionManager.getBoolean("volume_state")) {
                    systemVol.setMute(false)
                    sessionManager.putBoolean2("volume_state", true)
                }
                // Runs for every change, including the programmatic ones from
                // syncVolumeFromSystem.
                systemVol.setVolume(progress)
                updateVolumeLabel(progress)
                AnalyticsLogger.logEvent(activity, tag, "volume_progress", progress.toString())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
            }
        })
    }

    private fun checkVersionWarning() {
        // The stored version defaults to 0, so the reset also runs on the first resume and then
        // once after each change of versionCode.
        if (sessionManager.getInt("warnedLastVersion", 0) != (activity as MainActivity).versionCode) {
            resetBoostAndWarn()
        }
    }

    private fun resetBoostAndWarn() {
        // The boost is cleared in the shared settings, in the stored "boost2" value and on the
        // slider before the activity reloads its settings.
        settings.boostValue = 0
        sessionManager.putInt2("boost2", 0)
        boostBar.progress = 0
        (activity as MainActivity).reloadSettings()
        // Storing the current versionCode keeps the reset from running again until the version
        // changes.
        sessionManager.putInt2("warnedLastVersion", (activity as MainActivity).versionCode)
        logError("Warning")
    }

    private fun showAllMarkers() {
        mark1?.visibility = View.VISIBLE
        mark2?.visibility = View.VISIBLE
        mark3?.visibility = View.VISIBLE
        mark4?.visibility = View.VISIBLE
    }

    private fun positionMarkers(bar: SeekBar, p: Int) {
        // The thumb offset is used as inset: it is taken off both ends of the bar's width and half
        // of it is added to each marker's x.
        val step = bar.thumbOffset
        // hides the marker while the value is within low..high, else places it at step m
        fun pos(low: Int, high: Int, m: Int, anchor: View?, v: Int) {
            if (v !in low..high) {
                // For example with width 500, thumbOffset 20 and max 50, marker step 10 gives (460
                // * 10) / 50 = 92, so x = bar.x + 92 + 10.
                val offset = ((bar.width - step * 2) * m) / bar.max
                anchor?.visibility = View.VISIBLE
                anchor?.x = bar.x + offset + step / 2
                anchor?.minimumHeight = bar.minimumHeight
            } else anchor?.visibility = View.GONE
        }
        // The markers sit at 10, 20, 30 and 40; each hides while the value is at or up to 2 below
        // it, so p = 9 hides only mark1 and p = 15 shows all four.
        pos(8, 10, 10, mark1, p)
        pos(18, 20, 20, mark2, p)
        pos(28, 30, 30, mark3, p)
        pos(38, 40, 40, mark4, p)
    }

    // Logging and caching helpers
    private fun logError(msg: String, e: Exception? = null) = Log.e(tag, msg, e)

    fun clearViewCache() {
        viewCache?.clear()
    }

    fun getRemoveAdsButton(): Button? = removeAdsButton

    fun wasResumed(): Boolean = resumed

    // Centralize boost update and label keep-in-sync
    fun setBoost(value: Int) {
        boostBar.progress = value
        systemBoost.updateSystemBoost(value)
        updateBoostLabel(value)
    }
}
