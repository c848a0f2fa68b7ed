/*
 * Robolectric tests that drive SpeakerBoostService the way a bound client does and check its
 * foreground notification, its loudness and equalizer effects, and the notification setting. Each
 * test starts from resetApp, so no shared singleton carries state across tests. Settings are
 * written to the session before a message is sent. send then idles the main looper so the
 * service's handler has applied them before the live effects are read through effect().
 */
package evbetra.app.speakerlouder90

import android.app.NotificationManager
import android.content.Intent
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Message
import android.os.Messenger
import android.view.View
import evbetra.app.speakerlouder90.audio.AudioEffects
import evbetra.app.speakerlouder90.controller.updateNotification
import evbetra.app.speakerlouder90.service.SpeakerBoostService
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

@RunWith(RobolectricTestRunner::class)
class SpeakerBoostServiceTest {
    @Before
    fun setUp() = resetApp()

    /**
     * Only create() runs, with no start command, so the foreground notification checked below must
     * come from creation alone.
     */
    private fun start() = Robolectric.buildService(SpeakerBoostService::class.java).create().get()

    /** Sends [what] as a client does: through the Messenger of the service's binder. */
    private fun SpeakerBoostService.send(what: Int) {
        Messenger(onBind(Intent())).send(Message.obtain(null, what))
        // Runs the queued message; without it the asserts would read the effects before the
        // service handles anything.
        idle()
    }

    @Test
    fun runsInForegroundWithItsNotification() {
        val service = shadowOf(start())
        assertTrue(service.isLastForegroundNotificationAttached)
        assertEquals(8, service.lastForegroundNotificationId)
    }

    @Test
    fun message2ReloadsSettingsAndAppliesBoost() {
        // The service starts before the settings are written, so the new values can only arrive
        // through message 2's reload.
        val service = start()
        session().putBoolean("booster_state", true)
        session().putInt("boost2", 600)
        service.send(2)
        // The stored value 600 is expected to reach the enhancer as a target gain of 4500.
        assertEquals(4500f, effect<LoudnessEnhancer>().targetGain, 0f)
        assertTrue(effect<LoudnessEnhancer>().enabled)
    }

    @Test
    fun message3AppliesStoredBands() {
        val service = start()
        AudioEffects.getInstance().loadBandLevels(session()) // the equalizer screen saves the device defaults first
        val levels = listOf(-600, -300, 0, 300, 900)
        levels.forEachIndexed { i, level -> session().putInt("equ_${i + 1}", level) }
        service.send(3)
        // Bands 0..4 are compared in order against the keys equ_1..equ_5.
        assertEquals(levels, (0..4).map { effect<Equalizer>().getBandLevel(it.toShort()).toInt() })
        // a level outside the device's -1500..1500 is rejected: the equalizer goes off
        session().putInt("equ_1", 2000)
        service.send(3)
        assertFalse(effect<Equalizer>().enabled)
    }

    @Test
    fun notificationFollowsSettingAndBoost() {
        val main = startMain()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val manager = shadowOf(main.getSystemService(NotificationManager::class.java))
        /** Picks [choice] in the settings' notification dialog, sets the boost and tells if notification 8 shows. */
        fun shown(choice: String, boost: Int): Boolean {
            settings.findViewById<View>(R.id.rl_notification).performClick()
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            // The choice must match a dialog item's text exactly, or indexOf gives -1.
            dialog.clickOnItem(dialog.items.indexOf(choice))
            AudioEffects.getInstance().boostValue = boost
            main.updateNotification()
            return manager.getNotification(8) != null
        }
        assertTrue(shown("always", 0))
        assertTrue(shown("always", 300))
        assertTrue(shown("during active mode", 300))
        // With "during active mode", a boost of 0 removes notification 8, which leaves no active
        // notification at all.
        assertFalse(shown("during active mode", 0))
        assertEquals(0, manager.activeNotifications.size)
    }
}
