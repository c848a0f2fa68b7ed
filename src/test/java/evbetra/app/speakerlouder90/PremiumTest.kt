/*
 * Exercises the premium side of the app: the remove-ads popup on both screens and its Buy path
 * when billing can't be reached, and the 12-hour pass with how updatePremiumStatus keeps, ends or
 * rejects it based on the stored currentTime. It also covers signature checks on purchases and
 * banner visibility. Most tests start MainActivity with premiumpass stored false, so the ads and
 * remove-ads buttons are in play.
 */
package evbetra.app.speakerlouder90

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.billing.IabHelper
import evbetra.app.speakerlouder90.controller.AdHelper
import evbetra.app.speakerlouder90.controller.PremiumHelper
import evbetra.app.speakerlouder90.utils.CommonFunc
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @Before
    fun setUp() = resetApp()

    private fun nonPremiumMain(): MainActivity {
        // Stored before startMain, so the activity starts as a non-premium user.
        session().putBoolean("premiumpass", false)
        return startMain()
    }

    private fun removeAdsButtons(a: MainActivity) =
        listOf(a.advanceFragment, a.basicFragment).map { it.requireView().findViewById<View>(R.id.btn_removeAds) }

    private fun openPopup(button: View): AlertDialog {
        button.performClick()
        idle()
        // The latest dialog is cast to the AndroidX AlertDialog, so a popup of any other type
        // fails here.
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(popup.isShowing)
        assertEquals("Buy", popup.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        return popup
    }

    /** Job 13: both remove-ads buttons open the premium popup; Buy reaches billing and ends unpaid. */
    @Test
    fun removeAdsOpensPopupAndBuyEndsUnpaid() {
        val a = nonPremiumMain()
        val (advanced, simple) = removeAdsButtons(a)
        // Closing this popup with its negative button leaves the next popup as the latest dialog.
        openPopup(advanced).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Switches to the basic screen, whose remove-ads button is clicked next.
        a.findViewById<View>(R.id.bt_app_style).performClick()
        idle()
        openPopup(simple).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Billing unavailable: store not reachable", ShadowToast.getTextOfLatestToast())
        assertFalse(session().getBoolean("premiumpass"))
    }

    /** A 12-hour pass hides the banner and remove-ads buttons; updatePremiumStatus keeps or ends it. */
    @Test
    fun twelveHourPassHidesAdsUntilItEnds() {
        val a = nonPremiumMain()
        val s = session()
        assertTrue(removeAdsButtons(a).all { it.visibility == View.VISIBLE })
        // As the asserts below show, "0" gives a pass with pass_type true.
        PremiumHelper.enablePremiumPass(a, "0")
        assertEquals(View.GONE, a.adView!!.visibility)
        assertTrue(removeAdsButtons(a).all { it.visibility == View.GONE })
        assertTrue(s.getBoolean("premiumpass") && s.getBoolean("pass_type"))

        // held: stored just now
        CommonFunc.instance.updatePremiumStatus(s)
        assertTrue(s.getBoolean("premiumpass"))
        assertFalse(s.getBoolean("WatchAd"))

        // expired: stored 13 hours ago
        val past = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -13) }.time
        s.putString("currentTime", a.dateFormat!!.format(past))
        CommonFunc.instance.updatePremiumStatus(s)
        assertFalse(s.getBoolean("premiumpass"))
        assertFalse(s.getBoolean("pass_type"))
        assertTrue(s.getBoolean("WatchAd"))

        // unparsable time counts as no pass
        PremiumHelper.enablePremiumPass(a, "0")
        s.putString("currentTime", "not a time")
        CommonFunc.instance.updatePremiumStatus(s)
        assertFalse(s.getBoolean("premiumpass"))
        assertTrue(s.getBoolean("WatchAd"))
    }

    /** A purchase whose signature doesn't verify against the app's key is never honoured. */
    @Test
    fun unverifiedPurchaseIsLeftOut() {
        val helper = IabHelper(RuntimeEnvironment.getApplication(), "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        val json = """{"productId":"com.smoothmobile.loudvolumeboost.lifetimepass","purchaseState":0}"""
        // An empty signature, one that is Base64 text and one that isn't: each must be rejected.
        for (signature in listOf("", "c2lnbmF0dXJl", "not base64"))
            assertFalse(helper.verifyPurchase(json, signature))
    }

    /** The banner is shown to non-premium users and hidden for premium ones. */
    @Test
    fun bannerOnlyWithoutPremium() {
        val a = nonPremiumMain()
        AdHelper.updateAd(a)
        assertEquals(View.VISIBLE, a.adView!!.visibility)
        // updateAd is called again after the flag changes, and the banner's visibility follows the
        // stored value at each call.
        session().putBoolean("premiumpass", true)
        AdHelper.updateAd(a)
        assertEquals(View.GONE, a.adView!!.visibility)
    }
}
