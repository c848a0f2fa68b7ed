/*
 * Runs MainActivity under Robolectric and checks the main screen: the style button and its stored
 * is_basic choice, a recreated activity keeping one fragment of each kind, and volume keys
 * refreshing both the basic and advanced fragments. It also checks that the tutorial showcase and
 * the support dialog appear only on the first start, along with the tip's close control and
 * contact support. Each test starts from resetApp(), and most clicks are followed by idle() before
 * the asserts.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.AlertDialog
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.ui.AnalogController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = resetApp()

    private val audio get() = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)

    /**
     * The button names the style it would switch to: on the basic screen it reads the advance
     * string, and on the advanced screen the basic string. Exactly one of the two fragments is
     * hidden.
     */
    private fun assertStyle(a: MainActivity, basic: Boolean) {
        assertEquals(!basic, a.basicFragment.isHidden)
        assertEquals(basic, a.advanceFragment.isHidden)
        val name = a.getString(if (basic) R.string.advance else R.string.basic)
        assertEquals(name, a.findViewById<Button>(R.id.bt_app_style).text.toString())
    }

    /** Job 2: the style button swaps the screens, stores is_basic, renames itself; the next start keeps it. */
    @Test
    fun styleButtonSwitchesScreensAndIsKept() {
        // A fresh start opens on the advanced screen.
        val first = startMain()
        assertStyle(first, basic = false)
        first.findViewById<Button>(R.id.bt_app_style).performClick()
        idle()
        assertStyle(first, basic = true)
        assertTrue(session().getBoolean("is_basic"))

        // A second start picks up the stored is_basic and opens on the basic screen.
        val next = startMain()
        assertStyle(next, basic = true)
        next.findViewById<Button>(R.id.bt_app_style).performClick()
        idle()
        assertStyle(next, basic = false)
        assertFalse(session().getBoolean("is_basic"))
    }

    /** A recreated screen (rotation, restored process) holds one of each fragment, in the stored style. */
    @Test
    fun recreatedActivityAddsNoSecondFragments() {
        session().putBoolean("is_basic", true)
        // recreate() destroys and rebuilds the activity. A count above 2 would mean the fragments
        // were added again on top of the restored ones.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        idle()
        assertEquals(2, a.supportFragmentManager.fragments.size)
        assertStyle(a, basic = true)
    }

    /**
     * The assertion requires onKeyDown to report the key as consumed.
     */
    private fun key(a: MainActivity, code: Int) = assertTrue(a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)))

    /** Both screens show the 0..50 level: slider, its percent label, and the dial one step ahead. */
    private fun assertVolumeShown(a: MainActivity, level: Int) {
        val simple = a.basicFragment.requireView()
        assertEquals(level, simple.findViewById<SeekBar>(R.id.vol).progress)
        // The label is the level doubled: level 27 shows 54, and level 23 shows 46.
        assertEquals((level * 2).toString(), simple.findViewById<TextView>(R.id.vol_value).text.toString())
        // The dial counts one ahead, so level 27 puts it at 28.
        assertEquals(level + 1, a.advanceFragment.requireView().findViewById<AnalogController>(R.id.analog_volume).progress)
    }

    /** Job 9: volume keys change the music volume and refresh both screens; volume off is switched on first. */
    @Test
    fun volumeKeysChangeVolumeAndRefreshBothScreens() {
        val a = startMain()
        // Set directly on the stream so the key starts from a known index, 7 of 15.
        audio.setStreamVolume(STREAM_MUSIC, 7, 0)
        key(a, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(8, audio.getStreamVolume(STREAM_MUSIC))
        assertVolumeShown(a, 27) // index 8 of 0..15

        // Switching volume off stores volume_state false and mutes the stream. The next key press
        // must undo both before stepping down from 8 to 7.
        a.advanceFragment.requireView().findViewById<View>(R.id.tv_volume_off).performClick()
        assertFalse(session().getBoolean("volume_state"))
        assertTrue(audio.isStreamMute(STREAM_MUSIC))
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue(session().getBoolean("volume_state"))
        assertFalse(audio.isStreamMute(STREAM_MUSIC))
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC))
        assertVolumeShown(a, 23) // index 7 of 0..15
    }

    private fun showcase(a: Activity) =
        (a.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map(d::getChildAt) }
            .filterIsInstance<MaterialShowcaseView>().firstOrNull()

    /** Job 14: the showcase runs on the first start, dismissed step by step, and not on a later start. */
    @Test
    fun tutorialRunsOnlyOnFirstStart() {
        val first = startMain()
        var steps = 0
        // The cap of 10 ends the loop even if a showcase never goes away. Each step is dismissed
        // by its single button, then 300 ms are idled so the next step can appear.
        while (steps < 10) {
            val step = showcase(first) ?: break
            steps++
            step.touchables.filterIsInstance<Button>().single().performClick()
            idle(300)
        }
        assertEquals(4, steps) // style, support, settings, remove ads
        // A second start shows no showcase at all.
        assertNull(showcase(startMain()))
    }

    /**
     * getShownDialogs spans every activity started in the test, so the message filter picks out
     * support dialogs wherever they came from. The parameter a is used only to read the string.
     */
    private fun supportDialogs(a: Activity) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { shadowOf(it).message?.toString() == a.getString(R.string.support_msg) }

    /** Job 15: support dialog on the first start only, closing the tip, contact support. */
    @Test
    fun supportDialogOnceTipClosesAndSupportOpens() {
        val a = startMain()
        val support = supportDialogs(a).single()
        assertTrue(support.isShowing)
        assertTrue(session().getBoolean("support_dialog"))
        support.dismiss()
        // A second start must not show another support dialog, so the count across both starts
        // stays 1.
        startMain()
        assertEquals(1, supportDialogs(a).size)

        val tip = a.findViewById<ScrollView>(R.id.tipScrollView)
        // The close control is found by its text inside the tip.
        val close = ArrayList<View>().also { tip.findViewsWithText(it, a.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT) }
        close.single().performClick()
        assertEquals(View.GONE, tip.visibility)

        // The Intercom tag is empty before the click, so any log after it comes from contacting
        // support.
        assertTrue(ShadowLog.getLogsForTag("Intercom").isEmpty())
        a.findViewById<View>(R.id.iv_contact_support).performClick()
        assertFalse(ShadowLog.getLogsForTag("Intercom").isEmpty())
    }
}
