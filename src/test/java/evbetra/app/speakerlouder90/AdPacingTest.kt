/*
 * Robolectric tests of interstitial pacing on the advanced screen. Without the premium pass, each
 * volume on/off click raises "click_count" by one, and the sixth starts loading the second
 * interstitial and puts the count back to 0. With the pass, clicks are not counted and that
 * interstitial is never created. Each test starts from resetApp and reads state through the stored
 * session.
 */
package evbetra.app.speakerlouder90

import android.view.View
import evbetra.app.speakerlouder90.utils.GoogleAdsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdPacingTest {
    @Before
    fun setUp() = resetApp()

    /** Click i on the advanced screen's volume off/on labels; each switch is a counted click. */
    private fun click(a: MainActivity, i: Int) =
        a.advanceFragment.requireView().findViewById<View>(if (i % 2 == 1) R.id.tv_volume_off else R.id.tv_volume_on).performClick()

    /**
     * A null interstitial counts as not asked for; a created one must still be loading.
     */
    private fun ad6Loading() = GoogleAdsManager.getInterstitialAd6()?.isLoading == true

    /** Job 16: clicks 1-5 are counted; the sixth asks for the second interstitial and resets the count. */
    @Test
    fun everySixthClickAsksForSecondInterstitial() {
        session().putBoolean("premiumpass", false)
        val a = startMain()
        // Alternating labels make every click a real switch, so each is counted.
        for (i in 1..5) {
            click(a, i)
            assertEquals(i, session().getInt("click_count"))
            assertFalse(ad6Loading())
        }
        click(a, 6)
        assertTrue(ad6Loading())
        assertEquals(0, session().getInt("click_count"))
    }

    @Test
    fun premiumUsersAreNeverAsked() {
        session().putBoolean("premiumpass", true)
        val a = startMain()
        for (i in 1..6) click(a, i)
        // Runs pending main-looper tasks, so delayed counting or ad loading would show before the
        // checks.
        idle()
        assertEquals(0, session().getInt("click_count"))
        assertNull(GoogleAdsManager.getInterstitialAd6())
    }
}
