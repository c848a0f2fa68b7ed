package evbetra.app.speakerlouder90

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun setUp() = resetApp()

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * nextStartedActivity pops the oldest start, and it is null when nothing was started.
     */
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /** Job 1: loading dialog, then MainActivity after 8 s on the first run and 4 s on later runs. */
    @Test
    fun showsLoadingThenOpensMainAfterDelay() {
        // The second pass runs with no reset, so it counts as a later run and waits 4 s.
        for (delay in listOf(8000L, 4000L)) {
            val splash = splash()
            val loading = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(loading.isShowing)
            assertEquals(splash.getString(R.string.loading_wait), loading.findViewById<TextView>(R.id.tv_msg)!!.text.toString())
            // The checks fall 100 ms before and 100 ms after the delay.
            idle(delay - 100)
            assertNull(started())
            idle(200)
            assertEquals(MainActivity::class.java.name, started())
            assertTrue(splash.isFinishing)
            // no loading dialog is left on the finished splash
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        }
    }

    /** Leaving the splash with back before its timer ends opens nothing later. */
    @Test
    fun leftSplashOpensNothing() {
        // The splash is destroyed well before its 8 s timer. Idling past 8 s must then start
        // nothing.
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy()
        idle(8100)
        assertNull(started())
    }

    /** A non-premium user gets an interstitial request; its failed load goes on at once. */
    @Test
    fun nonPremiumFailedInterstitialGoesOnAtOnce() {
        session().putBoolean("premiumpass", false)
        val splash = splash()
        // The interstitial stub posts its failure on the main looper, and this idle delivers it.
        idle(100)
        assertTrue(ShadowLog.getLogsForTag("SplashActivity").any { "onAdFailedToLoad" in it.msg })
        assertEquals(MainActivity::class.java.name, started())
        // Finishing takes one more pass of the looper after MainActivity is started.
        idle(10)
        assertTrue(splash.isFinishing)
    }
}
