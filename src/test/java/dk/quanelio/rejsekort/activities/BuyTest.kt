/*
 * Checks the buy menu while the app is unpaid: with StandInServer running and the start-up dialogs
 * and sync turned off, the buy item is visible, choosing it shows the store error alert rather
 * than the buy dialog, and the app stays on the free version. After a pause and resume the ad area
 * still holds exactly one AdView and the buy item is still offered.
 */
package dk.quanelio.rejsekort.activities

import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class BuyTest {
    /**
     * Stops the server after each test, also when an assertion failed.
     */
    @After fun tearDown() = StandInServer.stop()

    @Test fun buyMenuAsksTheStoreAndShowsItsErrorWhileUnpaid() {
        StandInServer.start()
        Prefs(RuntimeEnvironment.getApplication()).apply {
            showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false; syncAtStartUp = false
        }
        val controller = Robolectric.buildActivity(RejsekortActivity::class.java).setup()
        val main = controller.get()
        // The condition is always true, so this only idles the main looper once before the check.
        waitFor("billing set up") { true }
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        val buy = menu.findItem(R.id.action_buy)
        assertTrue(buy.isVisible)

        main.onOptionsItemSelected(buy)
        waitFor("store error") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(main.getString(R.string.store_error_title), alert.title)
        // The message is the store error text followed by a space and further text.
        assertTrue(alert.message.startsWith(main.getString(R.string.store_error_message) + " "))
        // No buy dialog may be open after the store failed.
        assertNull(main.supportFragmentManager.findFragmentByTag("BuyDialog"))

        assertFalse(main.isFullVersion)
        assertFalse(Prefs(main).fullVersion)
        // One ad, also after the screen was left and resumed.
        controller.pause().resume()
        val adSpace = main.findViewById<ViewGroup>(R.id.layoutForAd)
        assertTrue(adSpace.isShown)
        assertEquals(1, (0 until adSpace.childCount).count { adSpace.getChildAt(it) is AdView })
        val after = RoboMenu(main)
        main.onCreateOptionsMenu(after)
        assertTrue(after.findItem(R.id.action_buy).isVisible)
    }
}
