/*
 * Drives the floating widget's two dials by touch under Robolectric and checks what each turn
 * leaves behind: the music stream index and volume label, the stored boost value and boost label,
 * and which service intents were started or stopped. Each test starts with the cap "60" and
 * booster_state true, and every touch is followed by idle() so the asserts see its effects.
 */
package evbetra.app.speakerlouder90

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import evbetra.app.speakerlouder90.service.FloatingWidgetActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.ui.AnalogController
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingWidgetActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var widget: FloatingWidgetActivity

    @Before
    fun setUp() {
        resetApp()
        // Stored before the activity is built, so both values are already in place when setup()
        // starts it.
        session().putString("maximumBoost2", "60")
        session().putBoolean("booster_state", true)
        widget = Robolectric.buildActivity(FloatingWidgetActivity::class.java).setup().get()
        idle()
    }

    /** Touches the dial where value v sits: -150 + 5.8 * v degrees clockwise from 12 o'clock. */
    private fun turn(dial: AnalogController, v: Int) {
        // Example: v = 26 gives -150 + 150.8 = 0.8 degrees, almost straight up, and v = 1 gives
        // -144.2 degrees, low on the left.
        val a = Math.toRadians(-150 + 5.8 * v)
        // A radius of a third of the smaller side keeps the touch point inside the view's bounds
        // for any shape of dial.
        val r = minOf(dial.width, dial.height) / 3.0
        val x = (dial.width / 2.0 + r * Math.sin(a)).toFloat()
        // Screen y grows downward, so subtracting the cosine puts 0 degrees at 12 o'clock and
        // makes positive angles run clockwise.
        val y = (dial.height / 2.0 - r * Math.cos(a)).toFloat()
        val t = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, so each turn is a single press at that point.
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle()
    }

    private fun text(id: Int) = widget.findViewById<TextView>(id).text.toString()

    @Test
    fun volumeDialSetsMusicVolumeAndLabel() {
        turn(widget.findViewById(R.id.analog_volume), 26)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // dial 26 is level 25 of 50: index 8 of 15
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 50", text(R.id.tv_volume))
    }

    @Test
    fun boostDialIsCappedAndStartsOrStopsTheService() {
        val dial = widget.findViewById<AnalogController>(R.id.analog_booster)
        // Dial 20 stores 19. The stored value sits one below the dial position, just as level 30
        // sits at dial 31 further down.
        turn(dial, 20)
        assertEquals(19, session().getInt("boostVAlue"))
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // past the cap ("60" -> 30) the dial is pulled back to 31, level 30
        turn(dial, 40)
        assertEquals(31, dial.progress)
        assertEquals("Boost 60", text(R.id.tv_booster))
        assertEquals(30, session().getInt("boostVAlue"))
        // back to 0 with no equalizer built: the service is stopped
        turn(dial, 1)
        assertEquals(0, session().getInt("boostVAlue"))
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
