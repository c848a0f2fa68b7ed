/*
 * Hosts the advanced boost screen, with volume and booster dials, a five-band equalizer and media
 * transport buttons, inside MainActivity. onCreateView binds views, takes the shared audio objects
 * from the activity and attaches listeners. User input is saved to SessionManager keys such as
 * volume_state, booster_state, eq_state and equ_1 to equ_5, then pushed on through the imported
 * audio helpers, which receive the whole fragment. onResume and onHiddenChanged redraw the
 * controls from that stored state and try to connect a media session. The activity must be a
 * MainActivity, because its settings, volume, boost, ad and showcase objects are cast and used
 * throughout.
 */
package evbetra.app.speakerlouder90.advanceboost

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.controller.PremiumHelper
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.VolumeController
import evbetra.app.speakerlouder90.audio.EqualizerViews.applySeekBarRange
import evbetra.app.speakerlouder90.audio.connectMediaSession
import evbetra.app.speakerlouder90.audio.EqualizerViews.setEqState
import evbetra.app.speakerlouder90.audio.EqualizerViews.updateEqState
import evbetra.app.speakerlouder90.audio.updateBoostDial
import evbetra.app.speakerlouder90.audio.updateBoostLabel
import evbetra.app.speakerlouder90.audio.updateBoostService
import evbetra.app.speakerlouder90.audio.updateBoostState
import evbetra.app.speakerlouder90.audio.EqualizerViews.updateEqText
import evbetra.app.speakerlouder90.audio.EqualizerViews.updateEQSeekBar
import evbetra.app.speakerlouder90.audio.updateState
import evbetra.app.speakerlouder90.audio.updateVolDial
import evbetra.app.speakerlouder90.audio.updateVolLabel
import evbetra.app.speakerlouder90.audio.updateVolumeState
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AnalyticsLogger
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SessionManager
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

class AdvanceBoostFragment : Fragment(), AnalogController.BoostListener {

    /**
     * Used as the screen name in every AnalyticsLogger event sent from here.
     */
    val logTag: String = "AdvanceBoostFragment"

    lateinit var sessionManager: SessionManager
    lateinit var systemVol: VolumeController
    lateinit var systemBoost: BoostController
    lateinit var settings: AudioEffects
    /**
     * Read by the transport buttons and updateTitle, but never assigned in this file; while it is
     * null, those calls do nothing.
     */
    var mediaController: MediaController? = null
    var transportControls: MediaController.TransportControls? = null
    lateinit var componentName: ComponentName

    //// UI Components
    var volumeDial: AnalogController? = null
    var boostDial: AnalogController? = null
    var volumeDialIcon: ImageView? = null
    var boostDialIcon: ImageView? = null
    var volumeText: TextView? = null
    var boostText: TextView? = null
    var muteIcon: ImageView? = null
    var boostIcon: ImageView? = null
    private var volumeOffText: TextView? = null
    var volumeOnText: TextView? = null

    private var boostOffText: TextView? = null
    private var boostOnText: TextView? = null
    private var playPauseIcon: ImageView? = null
    private var forwardIcon: ImageView? = null
    private var rewindIcon: ImageView? = null
    private var songTitleText: TextView? = null
    var removeAdsButton: Button? = null

    var eqStateIcon: ImageView? = null
    private var eqOffText: TextView? = null
    private var eqOnText: TextView? = null
    var eqLabel1: TextView? = null
    var eqLabel2: TextView? = null
    var eqLabel3: TextView? = null
    var eqLabel4: TextView? = null
    var eqLabel5: TextView? = null
    var eqBand1: VerticalSeekBar? = null
    var eqBand2: VerticalSeekBar? = null
    var eqBand3: VerticalSeekBar? = null
    var eqBand4: VerticalSeekBar? = null
    var eqBand5: VerticalSeekBar? = null

    /**
     * Set to false once showTutorial runs, so the showcase sequence starts only on the first
     * onResume of this fragment instance.
     */
    private var firstRun = true

    /**
     * Must run before setupControllers and bindListeners, which call methods on these views
     * through safe calls; a view missing from the layout is simply skipped.
     */
    private fun initViews(v: View) {
        AnalyticsLogger.logEvent(context, logTag, "onCreate", "1")
        volumeDial = v.findViewById(R.id.analog_volume)
        boostDial = v.findViewById(R.id.analog_booster)
        volumeDialIcon = v.findViewById(R.id.iv_analogue_volume)
        boostDialIcon = v.findViewById(R.id.iv_analogue_booster)
        volumeText = v.findViewById(R.id.tv_volume)
        boostText = v.findViewById(R.id.tv_booster)
        muteIcon = v.findViewById(R.id.iv_mute_state)
        boostIcon = v.findViewById(R.id.iv_boost_state)
        volumeOffText = v.findViewById(R.id.tv_volume_off)
        volumeOnText = v.findViewById(R.id.tv_volume_on)
        boostOffText = v.findViewById(R.id.tv_booster_off)
        boostOnText = v.findViewById(R.id.tv_booster_on)
        playPauseIcon = v.findViewById(R.id.iv_play_pause)
        rewindIcon = v.findViewById(R.id.iv_bwd)
        forwardIcon = v.findViewById(R.id.iv_fwd)
        songTitleText = v.findViewById(R.id.tv_song_title)
        // A TextView must be selected for a marquee ellipsize to scroll, so long song titles can
        // move if the layout asks for it.
        songTitleText?.isSelected = true
        removeAdsButton = v.findViewById(R.id.btn_removeAds)
        eqStateIcon = v.findViewById(R.id.iv_eq_state)
        eqOffText = v.findViewById(R.id.tv_eq_off)
        eqOnText = v.findViewById(R.id.tv_eq_on)
        eqLabel1 = v.findViewById(R.id.tv_eq_1)
        eqLabel2 = v.findViewById(R.id.tv_eq_2)
        eqLabel3 = v.findViewById(R.id.tv_eq_3)
        eqLabel4 = v.findViewById(R.id.tv_eq_4)
        eqLabel5 = v.findViewById(R.id.tv_eq_5)
        eqBand1 = v.findViewById(R.id.seekBar1)
        eqBand2 = v.findViewById(R.id.seekBar2)
        eqBand3 = v.findViewById(R.id.seekBar3)
        eqBand4 = v.findViewById(R.id.seekBar4)
        eqBand5 = v.findViewById(R.id.seekBar5)
    }

    /**
     * Throws if the fragment has no context or its activity is not a MainActivity, so it may only
     * run while attached, as it does from onCreateView.
     */
    private fun setupControllers() {
        sessionManager = SessionManager.factory.getSessionManager(context!!, "app_session")
        settings = (activity as MainActivity).settings
        systemVol = (activity as MainActivity).systemVolume
        systemBoost = (activity as MainActivity).systemBoost
        // The two-argument getColor with a theme exists from API 23 on; older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            volumeDial?.setSelectedColor(resources.getColor(R.color.theme_blue, context?.theme))
            boostDial?.setSelectedColor(resources.getColor(R.color.pink, context?.theme))
        } else {
            volumeDial?.setSelectedColor(resources.getColor(R.color.theme_blue))
            boostDial?.setSelectedColor(resources.getColor(R.color.pink))
        }
        // 1 identifies the volume dial, 2 the booster dial
        volumeDial?.setBoostListener(this, 1)
        boostDial?.setBoostListener(this, 2)
    }

    /**
     * Each on/off label acts only when it would change the stored state. For example, tapping the
     * off label while volume_state is already false does nothing and does not count a click toward
     * an ad.
     */
    private fun bindListeners() {
        volumeOffText?.setOnClickListener {
            if (sessionManager.getBoolean("volume_state")) {
                CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
                updateVolumeState(this, true)
            }
        }
        volumeOnText?.setOnClickListener {
            if (!sessionManager.getBoolean("volume_state")) {
                CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
                updateVolumeState(this, false)
            }
        }
        boostOffText?.setOnClickListener {
            // booster_state defaults to true when unset, while volume_state and eq_state default
            // to whatever getBoolean returns with no default.
            if (sessionManager.getBoolean("booster_state", true)) {
                CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
                updateBoostState(this, true)
            }
        }
        boostOnText?.setOnClickListener {
            if (!sessionManager.getBoolean("booster_state", true)) {
                CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
                // The booster can be switched on only while volume_state is true; otherwise a
                // toast is shown and booster_state stays as it was.
                if (sessionManager.getBoolean("volume_state")) {
                    updateBoostState(this, false)
                } else {
                    Toast.makeText(activity, R.string.volume_off_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
        eqOffText?.setOnClickListener {
            if (sessionManager.getBoolean("eq_state")) {
                CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
                setEqState(this, true)
            }
        }
        eqOnText?.setOnClickListener {
            if (!sessionManager.getBoolean("eq_state")) {
                CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
                setEqState(this, false)
            }
        }
        playPauseIcon?.setOnClickListener {
            CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
            // If no controller exists yet, a connection is requested, but the pause or play below
            // still runs at once through a safe call. It has an effect only if transportControls
            // is non-null by then.
            if (transportControls == null) {
                connectMediaSession(this) {
                    updateTitle()
                }
            }
            if (mediaController?.playbackState?.state == PlaybackState.STATE_PLAYING) {
                transportControls?.pause()
            } else {
                transportControls?.play()
            }
        }
        forwardIcon?.setOnClickListener {
            CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
            if (transportControls == null) {
                connectMediaSession(this) {
                    updateTitle()
                }
            }
            transportControls?.skipToNext()
        }
        rewindIcon?.setOnClickListener {
            CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
            if (transportControls == null) {
                connectMediaSession(this) {
                    updateTitle()
                }
            }
            transportControls?.skipToPrevious()
        }
        removeAdsButton?.setOnClickListener {
            PremiumHelper.premiumPopup((activity as MainActivity))
        }

        // All five bands share one listener, which tells them apart by comparing the SeekBar
        // instance.
        eqBand1?.setOnSeekBarChangeListener(seekBarListener)
        eqBand2?.setOnSeekBarChangeListener(seekBarListener)
        eqBand3?.setOnSeekBarChangeListener(seekBarListener)
        eqBand4?.setOnSeekBarChangeListener(seekBarListener)
        eqBand5?.setOnSeekBarChangeListener(seekBarListener)
    }

    /**
     * Created when the fragment is constructed, so it already exists when bindListeners attaches
     * it.
     */
    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Moving a band while the equalizer is off clicks the on label, which runs that
            // label's listener: it counts an ad click and calls setEqState(this, false) before the
            // new level is stored.
            if (fromUser && !sessionManager.getBoolean("eq_state")) {
                eqOnText?.performClick()
            }
            if (fromUser) {
                if (seekBar == eqBand1) {
                    // Seek bars run from 0, while band levels start at settings.minBandLevel; e.g.
                    // with minBandLevel -1500 a progress of 1500 is stored as 0.
                    sessionManager.putInt2("equ_1", progress + settings.minBandLevel)
                } else if (seekBar == eqBand2) {
                    sessionManager.putInt2("equ_2", progress + settings.minBandLevel)
                } else if (seekBar == eqBand3) {
                    sessionManager.putInt2("equ_3", progress + settings.minBandLevel)
                } else if (seekBar == eqBand4) {
                    sessionManager.putInt2("equ_4", progress + settings.minBandLevel)
                } else if (seekBar == eqBand5) {
                    sessionManager.putInt2("equ_5", progress + settings.minBandLevel)
                }
            }
            // The analytics event and updateBoostService run on every progress change, including
            // changes made in code, where fromUser is false. Only the stored band level depends on
            // fromUser.
            AnalyticsLogger.logEvent(activity, logTag, "boost_progress", progress.toString())
            updateBoostService(this@AdvanceBoostFragment, true)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        // Ad clicks are counted once per drag, when the finger lifts, not on each progress step.
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            CommonFunc.countClickAndShowAd(context!!, sessionManager, (activity as MainActivity).googleAds)
        }

    }

    /**
     * Receives changes from both dials; controller is the id registered in setupControllers. Any
     * other id is ignored.
     */
    override fun onBoostChanged(value: Int, controller: Int) {
        if (controller == 1) {
            if (!sessionManager.getBoolean("volume_state")) {
                // Touching a dial while volume is off clicks the on label, so the change also goes
                // through that label's click path.
                if (volumeOnText != null)
                    volumeOnText?.performClick()
            }
            updateVolLabel(this, value)
            // Dial values are one above the value sent to VolumeController; for example, a dial
            // value of 1 sets volume 0.
            systemVol.setVolume(value - 1)
            AnalyticsLogger.logEvent(activity, logTag, "volume_progress", value.toString())
        } else if (controller == 2) {
            // The volume label is clicked before the booster label, because the booster label's
            // listener checks volume_state and shows an error toast when it is false.
            if (!sessionManager.getBoolean("volume_state")) {
                if (volumeOnText != null)
                    volumeOnText?.performClick()
            }
            if (!sessionManager.getBoolean("booster_state", true)) {
                if (boostOnText != null)
                    boostOnText?.performClick()
            }
            // Throws NumberFormatException if maximumBoost2 is not an integer string. The cap is
            // half its value; for example, "100" gives a cap of 50.
            val percentageValue = sessionManager.getString("maximumBoost2").toInt() / 2
            updateBoostLabel(this, value)
            // Values above the cap are pulled back. With a cap of 50, a dial value of 70 resets
            // the dial and label to 51 and sets boost 50, skipping the call if boostValue is
            // already 50. A dial value of 30 sets boost 29, keeping the same one-offset as volume.
            if (value > percentageValue) {
                boostDial?.progress = percentageValue + 1
                updateBoostLabel(this, percentageValue + 1)
                if (systemBoost.boostValue != percentageValue) {
                    systemBoost.updateSystemBoost(percentageValue)
                }
            } else {
                systemBoost.updateSystemBoost(value - 1)
            }
            // Logs the dial's progress after any clamping, not the raw value that was passed in.
            AnalyticsLogger.logEvent(activity, logTag, "boost_progress", boostDial?.progress.toString())
            updateBoostService(this)
        }
    }

    /**
     * The calls keep this order: views first, then the controllers that color the dials and
     * register this fragment as their listener, then click and seek listeners that read
     * sessionManager.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_advance_boost, container, false)
        initViews(view)
        setupControllers()
        bindListeners()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A fragment shown again through a show or hide transaction does not get onResume, so its
     * controls are redrawn from stored state here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshVolumeState()
            refreshEqualizerState()
        }
    }

    override fun onResume() {
        super.onResume()
        // premiumpass hides both the activity's ad banner and the remove-ads button. Because this
        // runs before showTutorial, it also decides which tutorial branch is taken.
        if (sessionManager.getBoolean("premiumpass", false)) {
            (activity as? MainActivity)?.adView?.visibility = View.GONE
            removeAdsButton?.visibility = View.GONE
        } else {
            (activity as? MainActivity)?.adView?.visibility = View.VISIBLE
            removeAdsButton?.visibility = View.VISIBLE
        }
        if (firstRun) {
            showTutorial()
        }
        refreshVolumeState()
        refreshEqualizerState()
        // The connection is requested on each resume until transportControls is set; updateTitle
        // is passed as the callback.
        if (transportControls == null) {
            connectMediaSession(this) {
                updateTitle()
            }
        }
    }

    /**
     * Throws if the activity is not a MainActivity or has no showcaseView. The sequence is always
     * support, then options, then, only when the remove-ads button is visible, a rectangle
     * highlight on that button. The last item shown gets the "GOT IT" dismiss text.
     */
    private fun showTutorial() {
        val showcaseView = (activity as? MainActivity)?.showcaseView
        showcaseView!!.addSequenceItem((activity as? MainActivity)?.contactSupportView, "Talk to our Customer Support", "NEXT")
        if (removeAdsButton != null && removeAdsButton?.visibility == View.VISIBLE) {
            (activity as? MainActivity)?.showcaseView!!.addSequenceItem((activity as? MainActivity)?.optionsView, "Open app settings", "NEXT")
            val sequence = (activity as? MainActivity)?.showcaseView!!
            val builder = MaterialShowcaseView.Builder(activity)
            builder.setTarget(removeAdsButton!!)
            builder.setDismissText("GOT IT")
            builder.setContentText("Unlock the premium feature and remove ads")
            // The rectangle uses the button's current width and height, read when the tutorial
            // starts.
            val shape = RectangleShape(removeAdsButton!!.width, removeAdsButton!!.height)
            builder.setShape(shape)
            sequence.addSequenceItem(builder.build())
        } else {
            (activity as? MainActivity)?.showcaseView!!.addSequenceItem((activity as? MainActivity)?.optionsView, "Open app settings", "GOT IT")
        }

        (activity as? MainActivity)?.showcaseView!!.start()
        firstRun = false
    }

    private fun refreshVolumeState() {
        updateState(this)
        updateVolDial(this)
        updateBoostDial(this)
    }

    /**
     * Also refreshes the play/pause icon, so that icon is redrawn each time the screen resumes or
     * is shown again.
     */
    private fun refreshEqualizerState() {
        updateEqState(this)
        updateEqText(this)
        applySeekBarRange(this)
        updateEQSeekBar(this)
        updatePlayPauseIcon()
    }

    private fun updatePlayPauseIcon() {
        // The icon follows whether any app is playing music through AudioManager, not the
        // connected session's playback state.
        if (systemVol.audioManager.isMusicActive) {
            playPauseIcon?.setImageResource(R.drawable.pause_on)
        } else {
            playPauseIcon?.setImageResource(R.drawable.play_on)
        }
    }

    /**
     * Leaves the title unchanged when there is no controller. If the controller has no metadata,
     * the title is cleared, because the text is set to null.
     */
    private fun updateTitle() {
        val controller = mediaController
        if (controller != null) {
            songTitleText?.text = controller.metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
        }
    }

    /**
     * Never registered with a controller in this file.
     */
    val mediaCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            updateTitle()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            // Only paused and playing change the icon; any other state, such as stopped or
            // buffering, leaves the current icon.
            if (state?.state == PlaybackState.STATE_PAUSED) {
                playPauseIcon?.setImageResource(R.drawable.play_on)
            } else if (state?.state == PlaybackState.STATE_PLAYING) {
                playPauseIcon?.setImageResource(R.drawable.pause_on)
            }
        }
    }


}
