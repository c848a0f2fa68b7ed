/*
 * Robolectric tests of MainActivity's advanced screen. They cover the volume and boost dials, the
 * on/off switches with their icons and mute effect, boost and equalizer values reaching a bound
 * SpeakerBoostService's audio effects, and media controls reaching another app's active session.
 * Helpers supply what the test runtime lacks: drag turns a dial value into touch coordinates,
 * runningService makes the service look running and bindable, and linkToSession forwards a
 * controller's commands to the session's callback.
 */
package evbetra.app.speakerlouder90

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.media.MediaMetadata
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.ui.AnalogController
import java.lang.reflect.Proxy
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdvanceBoostFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the application of the current test.
     */
    private val audio get() = app.getSystemService(AudioManager::class.java)

    @Before
    fun setUp() = resetApp()

    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
    /**
     * The resource id the drawable was made from lets state icons be compared by id.
     */
    private fun MainActivity.icon(id: Int) = shadowOf(v<ImageView>(id).drawable).createdFromResId
    /**
     * Idling after the click lets posted work finish before the asserts.
     */
    private fun MainActivity.click(id: Int) = v<View>(id).performClick().also { idle() }

    /** Touches the dial at the angle of [value], as a finger dragging the knob there. */
    private fun drag(dial: AnalogController, value: Int) {
        // A dial not yet laid out gets a 300x300 box, so its center and the touch math below are
        // defined.
        if (dial.width == 0) {
            dial.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            dial.layout(0, 0, 300, 300)
        }
        // Same angle as AnalogController uses: value 26 gives -150 + 150.8 = 0.8 degrees, just
        // right of 12 o'clock.
        val a = Math.toRadians(-150 + 5.8 * value)
        // A third of the width keeps the touch inside the dial; for 300 px, r = 100.
        val r = dial.width / 3.0
        // x = cx + r·sin and y = cy − r·cos invert the dial's atan2(dx, -dy), so rounding (angle +
        // 150) / 5.8 gives back value.
        val x = (dial.width / 2.0 + r * sin(a)).toFloat()
        val y = (dial.height / 2.0 - r * cos(a)).toFloat()
        // DOWN sets the value and UP falls through to the View, as one tap at that angle.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    @Test
    fun dialsSetVolumeAndCappedBoost() {
        // Starting from index 0 makes any volume change from the drag visible.
        audio.setStreamVolume(STREAM_MUSIC, 0, 0)
        session().putString("maximumBoost2", "40")
        val main = startMain()
        drag(main.v(R.id.analog_volume), 26)
        val min = audio.getStreamMinVolume(STREAM_MUSIC)
        // Dial 26 is level 25, scaled onto the stream's index range with the same rounding as
        // VolumeController.setVolume.
        assertEquals(min + Math.round(25 * (audio.getStreamMaxVolume(STREAM_MUSIC) - min) / 50f), audio.getStreamVolume(STREAM_MUSIC))
        assertEquals("Volume 50", main.v<TextView>(R.id.tv_volume).text.toString())

        val boost = main.v<AnalogController>(R.id.analog_booster)
        drag(boost, 11)
        // Dial 11 is stored as boost 10, one below the dial value, as with the volume dial.
        assertEquals(10, session().getInt("boostVAlue"))
        assertEquals(300, AudioEffects.getInstance().boostValue)
        // Cap: half of "40" is 20; past it the dial goes back to 21 and the boost stays at the cap.
        drag(boost, 40)
        assertEquals(21, boost.progress)
        assertEquals("Boost 40", main.v<TextView>(R.id.tv_booster).text.toString())
        assertEquals(20, session().getInt("boostVAlue"))
    }

    @Test
    fun switchesSetStateIconsAndMute() {
        val main = startMain()
        fun check(key: String, on: Boolean, icon: Int) {
            assertEquals(on, session().getBoolean(key))
            assertEquals(if (on) R.drawable.button_on else R.drawable.button_off, main.icon(icon))
        }
        // Order matters: with volume off, booster on is refused with the volume_off_error toast
        // and its state stays false; only after volume is back on does booster on succeed.
        main.click(R.id.tv_booster_off)
        check("booster_state", false, R.id.iv_boost_state)
        main.click(R.id.tv_volume_off)
        check("volume_state", false, R.id.iv_mute_state)
        assertTrue(audio.isStreamMute(STREAM_MUSIC))
        main.click(R.id.tv_booster_on)
        assertEquals(app.getString(R.string.volume_off_error), ShadowToast.getTextOfLatestToast())
        check("booster_state", false, R.id.iv_boost_state)
        main.click(R.id.tv_volume_on)
        check("volume_state", true, R.id.iv_mute_state)
        assertFalse(audio.isStreamMute(STREAM_MUSIC))
        main.click(R.id.tv_booster_on)
        check("booster_state", true, R.id.iv_boost_state)
    }

    /** The boost service is running and answers the activity's bind. */
    private fun runningService() {
        // The created service's binder is handed to the shadow, so the activity's bindService
        // connects to this instance.
        val service = Robolectric.buildService(SpeakerBoostService::class.java).create().get()
        val name = ComponentName(app, SpeakerBoostService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(Intent()))
        // Listing the service as running lets a running-services check through ActivityManager
        // find it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = name }))
    }

    /** The screen opened over a running service: what it sends before the bind completes arrives after. */
    @Test
    fun runningServiceGetsTheBoostOnceBound() {
        runningService()
        session().putBoolean("booster_state", true)
        session().putInt("boostVAlue", 20)
        session().putInt("warnedLastVersion", 1) // this version's start, which resets the boost, has run
        startMain()
        // The stored boost of 20 must arrive as this gain even though the activity sent it before
        // the bind completed.
        assertEquals(4500f, effect<LoudnessEnhancer>().targetGain, 0f)
    }

    @Test
    fun equalizerBandsStoredAppliedAndReset() {
        runningService()
        val main = startMain()
        val equalizer = effect<Equalizer>()

        // A user drag of band 1 to progress 2000 (level 2000 + -1500): the bar's own fromUser change.
        ProgressBar::class.java.getDeclaredMethod("setProgressInternal", Int::class.java, Boolean::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(main.v(R.id.seekBar1), 2000, true, false)
        // seekBar1 maps to equ_1 and to equalizer band 0; both get the level, not the raw
        // progress.
        idle()
        assertEquals(500, session().getInt("equ_1"))
        assertEquals(500, equalizer.getBandLevel(0).toInt())

        // Turning the equalizer off copies default_eq_1..5 back into equ_1..5 and applies the
        // defaults to the effect.
        main.click(R.id.tv_eq_off)
        assertFalse(session().getBoolean("eq_state"))
        assertEquals(R.drawable.button_off, main.icon(R.id.iv_eq_state))
        assertEquals((1..5).map { session().getInt("default_eq_$it") }, (1..5).map { session().getInt("equ_$it") })
        assertEquals(session().getInt("default_eq_1"), equalizer.getBandLevel(0).toInt())
        // Turning it back on is checked only through its icon here.
        main.click(R.id.tv_eq_on)
        assertEquals(R.drawable.button_on, main.icon(R.id.iv_eq_state))
    }

    /**
     * Plays the system's part Robolectric leaves out: a controller's transport commands reach the
     * session's callback binder, as the media session service forwards them.
     */
    private fun linkToSession(controller: MediaController, session: MediaSession) {
        // The session's private callback stub; its onPlay, onNext and onPrevious take a caller
        // package and two ints, which the proxy below fills with the first argument and zeros.
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        val callback = Class.forName("android.media.session.ISessionCallback")
        val binder = Class.forName("android.media.session.ISessionController")
        val forward = mapOf("play" to "onPlay", "next" to "onNext", "previous" to "onPrevious")
        // The controller's binder becomes a proxy that forwards play, next and previous and
        // returns null for every other call.
        MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }
            .set(controller, Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, m, args ->
                forward[m.name]?.let { callback.getMethod(it, String::class.java, Int::class.java, Int::class.java).invoke(stub, args[0], 0, 0) }
                null
            })
    }

    @Test
    fun mediaControlsReachTheActiveSession() {
        // Marking NotificationListener as an enabled listener is what lets the screen read active
        // sessions.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", ComponentName(app, NotificationListener::class.java).flattenToString())
        val calls = mutableListOf<String>()
        val media = MediaSession(app, "player").apply {
            // The callback records the commands in order, so the final assert also checks their
            // sequence.
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() { calls += "play" }
                override fun onSkipToNext() { calls += "next" }
                override fun onSkipToPrevious() { calls += "previous" }
            })
            isActive = true
        }
        // The controller reports the session's metadata as the system forwards it.
        val controller = media.controller.also { shadowOf(it).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song A").build()) }
        linkToSession(controller, media)
        // Registered controllers are what the shadow session manager returns as active sessions.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        val main = startMain()
        assertEquals("Song A", main.v<TextView>(R.id.tv_song_title).text.toString())
        // Play/pause, forward and back must arrive as play, next and previous.
        for (id in listOf(R.id.iv_play_pause, R.id.iv_fwd, R.id.iv_bwd)) main.click(id)
        assertEquals(listOf("play", "next", "previous"), calls)
    }

    @Test
    fun withoutNotificationAccessPlayAsksForIt() {
        val main = startMain()
        // Cleared so the next started activity can only be the one the dialog opens.
        shadowOf(app).clearNextStartedActivities()
        main.click(R.id.iv_play_pause)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.player_permission_msg), shadowOf(dialog).message.toString())
        // The positive button must open the system's notification listener settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }
}
