/*
 * Drives SettingActivity under Robolectric and checks that each settings row stores its choice:
 * the notification option, soft boost through both its row and its switch, and the maximum boost
 * cap with its effect on a stored boost. It also covers restore purchase with no store, contact
 * support, and the result the back button returns.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private lateinit var settings: SettingActivity

    @Before
    fun setUp() {
        resetApp()
        // the defaults MainActivity stores before it opens the settings
        session().putString("maximumBoost2", "100")
        session().putString("notification", "1")
        settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        idle()
    }

    /** Clicks the row, then the dialog's item at index. */
    private fun choose(row: Int, index: Int) {
        settings.findViewById<View>(row).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        idle()
    }

    @Test
    fun notificationAndSoftBoostAreStored() {
        choose(R.id.rl_notification, 0)
        assertEquals("0", session().getString("notification"))
        settings.findViewById<View>(R.id.rl_soft_boost).performClick()
        // Each read uses the opposite default, so the assert passes only if the value was really
        // written.
        assertEquals(false, session().getBoolean("shape", true))
        settings.findViewById<View>(R.id.switch_soft_boost).performClick()
        assertEquals(true, session().getBoolean("shape", false))
    }

    @Test
    fun maximumBoostStoresCapAndLowersOnlyABoostAboveIt() {
        session().putInt("boostVAlue", 30)
        // Item 3 stores "40". With that cap, a stored boost of 30 drops to 20, while 10 is already
        // below it and stays.
        choose(R.id.rl_max_boost, 3)
        assertEquals("40", session().getString("maximumBoost2"))
        assertEquals("40 %", settings.findViewById<TextView>(R.id.tv_max_volume).text.toString())
        assertEquals(20, session().getInt("boostVAlue"))
        session().putInt("boostVAlue", 10)
        choose(R.id.rl_max_boost, 3)
        assertEquals(10, session().getInt("boostVAlue"))
    }

    @Test
    fun restorePurchaseWithoutStoreSaysSo() {
        settings.findViewById<View>(R.id.rl_restore_purchase).performClick()
        idle()
        assertEquals("Doesn't have google account sign-in?", ShadowToast.getTextOfLatestToast())
        // Nothing was restored, so premiumpass stays false.
        assertEquals(false, session().getBoolean("premiumpass"))
    }

    @Test
    fun contactSupportReachesIntercomAndBackReturnsOnBack() {
        settings.findViewById<View>(R.id.rl_contact_support).performClick()
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { it.msg.contains("no conversations") })
        // Back finishes the activity with RESULT_OK and an on_back extra set to true.
        settings.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertEquals(true, shadowOf(settings).resultIntent.getBooleanExtra("on_back", false))
    }
}
