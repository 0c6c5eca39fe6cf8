package dk.quanelio.rejsekort.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.AdView
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.waitFor
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class BuyTest {
    @After fun tearDown() = StandInServer.stop()

    @Test fun buyMenuOpensBuyDialogAndPurchaseEndsUnpaidWithAds() {
        StandInServer.start()
        Prefs(RuntimeEnvironment.getApplication()).apply {
            showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false; syncAtStartUp = false
        }
        val main = Robolectric.buildActivity(RejsekortActivity::class.java).setup().get()
        waitFor("billing set up") { true }
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        val buy = menu.findItem(R.id.action_buy)
        assertTrue(buy.isVisible)

        main.onOptionsItemSelected(buy)
        waitFor("buy dialog") { (main.supportFragmentManager.findFragmentByTag("BuyDialog") as DialogFragment?)?.dialog?.isShowing == true }
        val dialog = (main.supportFragmentManager.findFragmentByTag("BuyDialog") as DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("store answered") { !dialog.isShowing }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        assertFalse(main.isFullVersion)
        assertFalse(Prefs(main).fullVersion)
        val adSpace = main.findViewById<ViewGroup>(R.id.layoutForAd)
        assertTrue(adSpace.isShown && (0 until adSpace.childCount).any { adSpace.getChildAt(it) is AdView })
        val after = RoboMenu(main)
        main.onCreateOptionsMenu(after)
        assertTrue(after.findItem(R.id.action_buy).isVisible)
    }
}
