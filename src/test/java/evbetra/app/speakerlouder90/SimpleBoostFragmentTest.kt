/*
 * Tests the basic boost screen inside MainActivity. Dragging the volume slider sets the music
 * stream and lifts a mute, and dragging the boost slider is held to the stored cap and, once the
 * started service is created, sets the LoudnessEnhancer gain. The stop button opens the stop
 * screen and zeroes the boost. setUp stores is_basic true and the cap "60" before startMain, so
 * the simple screen is the one showing.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SimpleBoostFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        resetApp()
        session().putBoolean("is_basic", true)
        session().putString("maximumBoost2", "60")
        main = startMain()
    }

    /** A finger pressed, moved and lifted at the point of the bar that stands for value v. */
    private fun drag(bar: SeekBar, v: Int) {
        // x lies v/max of the way along the track between the paddings; for v = 30 of max 50 that
        // is 60 % across. y is the bar's vertical middle.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * v / bar.max.toFloat()
        val t = SystemClock.uptimeMillis()
        // Down, move and up at one point and one time make a single drag straight to that value.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
        }
        idle()
    }

    @Test
    fun volumeDragSetsStreamVolumeAndUnmutes() {
        // volume switched off: stored false and the stream muted
        session().putBoolean("volume_state", false)
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        drag(main.findViewById(R.id.vol), 30)
        assertEquals(false, audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals(true, session().getBoolean("volume_state"))
        // 30 of 50 on the stream's 0..15 indexes
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("60", main.findViewById<TextView>(R.id.vol_value).text.toString())
    }

    @Test
    fun boostDragIsCappedAndReachesTheServiceEnhancer() {
        val bar = main.findViewById<SeekBar>(R.id.boost)
        // the start already asked for the service (equalizer built): only the drag's start counts
        while (shadowOf(app).nextStartedService != null) Unit
        drag(bar, 50)
        // maximumBoost2 "60" allows 30 of the slider's 50
        assertEquals(30, bar.progress)
        assertEquals(30, session().getInt("boostVAlue"))
        assertEquals(900, session().getInt("boost2"))
        assertEquals("60", main.findViewById<TextView>(R.id.boost_value).text.toString())
        // the marker under the value (28..30) hides, the others show
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE),
            listOf(R.id.vl, R.id.vl2, R.id.vl3, R.id.vl4).map { main.findViewById<View>(it).visibility })
        val started = shadowOf(app).nextStartedService
        assertEquals(SpeakerBoostService::class.java.name, started.component!!.className)
        // Recording the start intent does not set the gain: it stays 0 until the service is
        // created.
        assertEquals(0, effect<LoudnessEnhancer>().targetGain.toInt())
        // the system creates the started service, which applies the boost: 900 * 750 / 100 mB
        Robolectric.buildService(SpeakerBoostService::class.java, started).create()
        assertEquals(6750, effect<LoudnessEnhancer>().targetGain.toInt())
    }

    @Test
    fun stopOpensStopScreenAndResetsBoost() {
        val bar = main.findViewById<SeekBar>(R.id.boost)
        drag(bar, 20)
        // Empties the stopped-service queue so the later read sees only the stop caused by the
        // button.
        while (shadowOf(app).nextStoppedService != null) Unit
        main.findViewById<View>(R.id.btn_stop).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(StopBoostActivity::class.java.name, request.intent.component!!.className)
        // Right after the click the boost is still 20; the reset shows only after 500 ms of
        // idling.
        assertEquals(20, session().getInt("boostVAlue"))
        idle(500)
        assertEquals(0, bar.progress)
        assertEquals(0, session().getInt("boostVAlue"))
        assertEquals(0, session().getInt("boost2"))
        // nothing boosted: the service is stopped
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Built from the recorded intent, the one the button asked to start.
        val stop = Robolectric.buildActivity(StopBoostActivity::class.java, request.intent).setup().get()
        stop.findViewById<View>(R.id.btn_close).performClick()
        assertEquals(true, stop.isFinishing)
        // Close finishes the stop screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(stop).resultCode)
    }
}
