/*
 * Drives the app under Robolectric through the main screen, its dialogs, the traffic card, the
 * menu screens and every page of the card details screen, checking that each inflates and lays out
 * its rows. One card and three travels are written to the database before the first activity is
 * built, and StandInServer is started so the background fetches get answers. The helpers idle the
 * main looper, build a resumed activity from an intent, count laid-out list rows and walk the
 * pages of a ViewPager. The steps run in order because most screens are built from the intent the
 * previous step started.
 */
package dk.quanelio.rejsekort

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.Window
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import dk.quanelio.rejsekort.activities.CardDetailsActivity
import dk.quanelio.rejsekort.activities.CustomPinActivity
import dk.quanelio.rejsekort.activities.RejsekortActivity
import dk.quanelio.rejsekort.database.ActivityHistoryItem
import dk.quanelio.rejsekort.database.CarddataItem
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.fragments.MyTravelsFragment
import dk.quanelio.rejsekort.fragments.OverviewFragment
import dk.quanelio.rejsekort.fragments.PriceCalcFragment
import dk.quanelio.rejsekort.fragments.StatisticsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Issue 8: every screen, page, dialog and list row the app opens inflates from its resources. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /**
     * Runs the tasks already posted to the main looper, so clicks, page changes and fragment
     * transactions take effect before the next check.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * Builds the activity class named by the intent's component and takes it through setup to
     * resumed, passing the intent so its extras reach the activity; an intent without a component
     * makes the non-null assertion throw.
     */
    private fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Measures unbounded and lays the list out in a 1000 by 8000 area, so rows within that height
     * get child views, and counts those children; rows below 8000 pixels would not be counted.
     */
    private fun rows(list: RecyclerView): Int {
        list.measure(0, 0); list.layout(0, 0, 1000, 8000)
        return list.childCount
    }

    /** Shows each page of [pager], visits each page made while it has its view, and returns them. */
    private fun pages(pager: ViewPager, fm: FragmentManager, visit: (Fragment) -> Unit = {}): List<Fragment> {
        // A LinkedHashSet keeps first-visit order, and because add is false for a page already
        // held, a page that stays alive in fm.fragments over later steps is visited and returned
        // once.
        val shown = LinkedHashSet<Fragment>()
        // A pager with no adapter has zero pages, and the result is an empty list.
        for (i in 0 until (pager.adapter?.count ?: 0)) {
            pager.currentItem = i; idle()
            for (page in fm.fragments) if (page.isResumed && page.view != null && shown.add(page)) visit(page)
        }
        return shown.toList()
    }

    @Test
    fun everyScreenTheAppOpensInflates() {
        // Started before any activity, so the fetches the main screen triggers on start have a
        // server to answer them.
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        val storage = RejsekortStorage.getInstance(app)
        // The card is stored before the main activity is built, so the list finds it on its first
        // load.
        val card = CarddataItem().apply {
            cardElectronicNo = "E1"; publicCardNo = "308430000000001"; cardName = "Mit kort"; cardType = "Voksen, personligt"
            balance = "100"; latestClientUpdate = System.currentTimeMillis(); latestServerUpdate = System.currentTimeMillis()
        }
        storage.createOrupdateCardDataItem(card)
        // Three travels, one, two and three days back, each 1,800,000 ms (30 minutes) long; they
        // feed the travel list and the statistics pages.
        for (day in 1..3) storage.addActivityHistoryItem(ActivityHistoryItem().apply {
            carddataId = card.id; activityType = ActivityHistoryItem.ActivityType.TRAVEL.name; price = 2400
            val start = System.currentTimeMillis() - day * 86_400_000L
            setStartDate(java.util.Date(start)); setEndDate(java.util.Date(start + 1_800_000L))
            startPlace = "Valby St."; endPlace = "Nørreport St."
        })
        Prefs(app).showWelcomme = false

        // Main screen: what's-new and privacy dialogs, the traffic card and the card row.
        val main = Robolectric.buildActivity(RejsekortActivity::class.java).setup().get()
        // Two rows are expected: the traffic card at index 0 and the card at index 1, as the later
        // getChildAt calls assume.
        waitFor("the traffic card and the card") { rows(main.findViewById(R.id.cardlist)) == 2 }
        // The cast and the !! throw if the tagged fragment or its dialog is missing, which fails
        // the test.
        val shown = { tag: String -> (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.isShowing }
        assertTrue(shown("WhatsNew750Dialog"))
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        // With the welcome flag off, the welcome dialog is reached only through this menu item.
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_show_welcome)); idle()
        assertTrue(shown("WelcomeDialog"))

        // A traffic line of the traffic card unfolds its messages, and a tap opens one.
        val list = main.findViewById<RecyclerView>(R.id.cardlist)
        val lines = listOf(R.id.strainTrafficInfoLine, R.id.dsbTrainTrafficInfoLine, R.id.m12TrainTrafficInfoLine,
            R.id.m34TrainTrafficInfoLine).map { list.getChildAt(0).findViewById<View>(it) }
        // Waits until a line has messages, shown by a visible expand button; which line it is
        // depends on what the server answers.
        waitFor("the traffic messages") { lines.any { it.findViewById<View>(R.id.expand_btn).visibility == View.VISIBLE } }
        val line = lines.first { it.findViewById<View>(R.id.expand_btn).visibility == View.VISIBLE }
        // Expanding the line fills expandedLayout; a click on its first child starts the traffic
        // screen, which open then builds.
        line.findViewById<View>(R.id.expand_btn).performClick(); idle()
        line.findViewById<ViewGroup>(R.id.expandedLayout).getChildAt(0).performClick()
        val traffic = open<Activity>(shadowOf(main).nextStartedActivity)
        // The header is filled asynchronously, so the wait checks it; a null text counts as empty.
        waitFor("the message") { (traffic.findViewById<android.widget.TextView>(R.id.textViewTrafficHeader).text ?: "").isNotEmpty() }

        // The menu's screens: settings with its preference screens, and export.
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        // The menu item only starts an intent; the screen is inflated when open builds it.
        open<Activity>(shadowOf(main).nextStartedActivity)
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_exportToCsv))
        open<Activity>(shadowOf(main).nextStartedActivity)
        // The PIN screen is not reached from these menus, so it is built directly with type 0 as
        // its extra.
        open<Activity>(Intent(app, CustomPinActivity::class.java).putExtra("type", 0))

        // Card details: every page, the statistics pages and charts, the travel rows, the price page's stop search.
        list.getChildAt(1).findViewById<View>(R.id.showDetails).performClick()
        val details = open<CardDetailsActivity>(shadowOf(main).nextStartedActivity)
        var charts = 0
        val detailPages = pages(details.findViewById(R.id.mainpager), details.supportFragmentManager) { page ->
            when (page) {
                is OverviewFragment -> {
                    // The report_errors item must open a dialog that is still showing after
                    // idling.
                    details.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.report_errors)); idle()
                    assertTrue(ShadowDialog.getLatestDialog().isShowing)
                }
                is MyTravelsFragment -> {
                    // Moves the looper's clock forward instead of sleeping.
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // it loads after 500 ms
                    // At least six rows must be laid out from the seeded data.
                    waitFor("the travel rows") { rows(page.requireView().findViewById(R.id.listViewMyTravels)) >= 6 }
                }
                is StatisticsFragment -> assertEquals(4, pages(page.requireView().findViewById(R.id.viewpager), page.childFragmentManager) {
                    stat -> charts += pages(stat.requireView().findViewById(R.id.statGraphPager), stat.childFragmentManager).size
                }.size)
            }
        }
        // Five pages must have been visited in the details pager.
        assertEquals(5, detailPages.size)
        assertTrue(charts >= 12) // four each for expenses, time and travels
        // single fails unless exactly one price page was visited; tapping its from field starts
        // the stop search.
        detailPages.filterIsInstance<PriceCalcFragment>().single().requireView().findViewById<View>(R.id.linearLayoutFrom).performClick()
        val search = open<Activity>(shadowOf(details).nextStartedActivity)
        search.findViewById<android.widget.EditText>(R.id.searchText).setText("Val")
        // Setting the text filters the station list; exactly one row must match "Val".
        assertEquals(1, rows(search.findViewById(R.id.stationSearchList)))
    }
}
