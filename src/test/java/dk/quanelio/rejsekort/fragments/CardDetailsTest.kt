/*
 * Drives CardDetailsActivity under Robolectric against StandInServer and checks what its pages
 * show for synced cards. DetailsFixture, which StatisticsTest also uses, stores login preferences,
 * runs RejsekortService's sync until a listener callback reports it is done, and then builds the
 * activity in one of two ways: as a list tap, which first remembers the active card, or from the
 * card number alone. Each test that needs data syncs before it opens a card. The activity's
 * fragments are reached by switching its ViewPager and waiting until the wanted fragment is
 * resumed. Teardown stops the server, clears its system property and closes the RejsekortStorage
 * singleton, so every test starts on a fresh database.
 */
package dk.quanelio.rejsekort.fragments

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.CardDetailsActivity
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.services.RejsekortService
import dk.quanelio.rejsekort.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.raldelio.mpp.mobile.serverlib.HistoryPeriod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.robolectric.android.controller.ActivityController
import standin.SiteData
import standin.StandInServer
import dk.quanelio.rejsekort.fragments.DetailsFixture.openCard
import dk.quanelio.rejsekort.fragments.DetailsFixture.page
import dk.quanelio.rejsekort.fragments.DetailsFixture.syncAnna
import dk.quanelio.rejsekort.fragments.DetailsFixture.text

/** The setting-up steps the details and statistics tests share. */
object DetailsFixture {
    /**
     * Default card number passed to openCard; for this card the overview shows 308300000000001 as
     * the public number.
     */
    const val CARD = "3083000001"

    /** Syncs anna's account through the app's own service against the stand-in, as the sync button does. */
    fun syncAnna(period: HistoryPeriod = HistoryPeriod.ThreeMonths) {
        // The same application context is handed to the service at the end of the call, so it sees
        // the preferences written here.
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the login is stored before updateRejsekortInfo is
        // called below.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("pref_key_rejsekortlogin1_username", "anna.jensen")
            .putString("pref_key_rejsekortlogin1_password", "Rejse2024!").commit()
        // Set from the listener callbacks. updatesDisable, missingLoginInformation or
        // finishedAllAccounts each end the wait, so a missing login returns quietly instead of
        // failing.
        var done = false
        RejsekortService.updateRejsekortInfo(object : RejsekortService.RejsekortInfoUpdatedListener {
            override fun progressTextUpdate(progressText: String) {}
            override fun updatesDisable() { done = true }
            override fun progressUpdated(state: RejsekortService.RejsekortInfoUpdatedListener.ProgressState, currentCard: Int?, numberOfCards: Int?, currentHistoryStep: Int?) {}
            override fun updatingAccountName(accountName: String) {}
            // A sync error becomes an AssertionError thrown from inside the callback, so the
            // failure carries the service's message and exception.
            override fun errorRaised(error: String, exception: Exception?) { throw AssertionError(error, exception) }
            override fun missingLoginInformation() { done = true }
            override fun finishedAllAccounts() { done = true }
        }, false, period, null, null, context) {}
        // Blocks until one of the callbacks above sets done, with the longer limit of 120 that
        // waitFor is given for a whole sync.
        waitFor("sync", 120) { done }
    }

    /**
     * Opens the card as a tap in the cards list does (the active card is remembered, then the details open), or, with
     * [tap] false, as the "new data" notification does (only the card number).
     */
    fun openCard(no: String = CARD, tap: Boolean = true): ActivityController<CardDetailsActivity> {
        val context = RuntimeEnvironment.getApplication()
        // Only a tap stores the number as the active card in Prefs. With tap false the activity
        // gets the number only through the ELECTRONICCARDNO extra.
        if (tap) Prefs(context).activeCardElectronicNo = no
        // setup() takes the activity through create, start, resume and visible, so its pager and
        // first fragments exist when the controller is returned.
        return Robolectric.buildActivity(CardDetailsActivity::class.java,
            Intent(context, CardDetailsActivity::class.java).putExtra(CardDetailsActivity.ELECTRONICCARDNO, no)).setup()
    }

    /**
     * Switches the activity's pager to index and waits until a fragment of type T is resumed;
     * reified T is what makes the is-T checks possible at run time. If more than one T were
     * attached, the first one in the manager's list is returned, which need not be the one at
     * index.
     */
    inline fun <reified T : Fragment> FragmentActivity.page(index: Int): T {
        findViewById<ViewPager>(R.id.mainpager).currentItem = index
        waitFor("page $index") { supportFragmentManager.fragments.any { it is T && it.isResumed } }
        return supportFragmentManager.fragments.first { it is T } as T
    }

    /**
     * Reads the text of the TextView with this id below the view, as a String so it compares
     * directly in assertEquals.
     */
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}

/**
 * Every test starts StandInServer and loads SiteData first, so syncAnna has accounts to fetch and
 * SiteData.ZONE is available for the season-pass check.
 */
@RunWith(RobolectricTestRunner::class)
class CardDetailsTest {
    @Before fun start() { StandInServer.start(); SiteData.load() }
    @After fun stop() {
        // Clearing StandInServer.SETTING and closing RejsekortStorage keep a system property and
        // the database singleton from carrying cards into the next test.
        StandInServer.stop(); System.clearProperty(StandInServer.SETTING)
        RejsekortStorage.closeInstance(null)
    }

    @Test fun overviewShowsBalanceLevelsAndSeasonPass() {
        // The season pass's days left count from now to the end date the site shows: the device is put in the site's zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(SiteData.ZONE))
        // try/finally restores the JVM default zone even when an assertion fails, so later tests
        // in the same process run in the original zone.
        try { overview() } finally { TimeZone.setDefault(zone) }
    }

    private fun overview() {
        syncAnna()
        // Three activities are opened in turn: a plain card, a card with a season pass and a
        // blocked card. Each one's overview page is read separately.
        val plain = openCard().get().page<OverviewFragment>(0).requireView()
        // The balance view is filled in after the card loads, so the test waits for text before
        // comparing.
        waitFor("overview") { plain.text(R.id.textViewBalance).isNotEmpty() }
        assertEquals("176.50 kr.", plain.text(R.id.textViewBalance))
        assertEquals("3", plain.text(R.id.textViewDiscountLevelWest))
        assertEquals("2", plain.text(R.id.textViewDiscountLevelGreatBelt))
        assertEquals("308300000000001", plain.text(R.id.textViewPublicCardNo))
        // A card without a season pass hides the whole zones card.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.cardViewZones).visibility)

        val pass = openCard("3083000002").get().page<OverviewFragment>(0).requireView()
        waitFor("season pass") { pass.text(R.id.textViewZones).isNotEmpty() }
        assertEquals("1, 2, 3, 30, 31", pass.text(R.id.textViewZones))
        // The 41 days are counted with the default zone switched to SiteData.ZONE by the caller.
        assertEquals("41 dage tilbage", pass.text(R.id.textViewExpiration))
        assertTrue(pass.text(R.id.textViewAutoRenewal).contains("1,234.00 kr. - 30 dage"))
        assertEquals("42.00 kr.", pass.text(R.id.textViewBalance))
        assertEquals(View.GONE, pass.findViewById<View>(R.id.textViewBalanceLowWarning).visibility)

        // A blocked card says so.
        val blocked = openCard("3083000003").get().page<OverviewFragment>(0).requireView()
        waitFor("blocked card") { blocked.findViewById<View>(R.id.textViewInactiveCard).visibility == View.VISIBLE }
        // The plain card's view is checked again after the others opened, so the inactive notice
        // must belong to the blocked card only.
        assertEquals(View.GONE, plain.findViewById<View>(R.id.textViewInactiveCard).visibility)
    }

    /**
     * Lays the list out 480 px wide and 20000 px tall, so that RecyclerView binds every row and
     * not only a screenful. Each child then becomes a string: a row holding the day-header view
     * reads "# header text". For any other row, findViewById returns null, and the elvis builds
     * "check-in > check-out price".
     */
    private fun rows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { v ->
            v.findViewById<TextView>(R.id.textviewListHistoryDayHeader)?.text?.let { "# $it" }
                ?: "${v.text(R.id.textViewActivityCheckIn)} > ${v.text(R.id.textViewActivityCheckOut)} ${v.text(R.id.textViewActivityPrice)}"
        }
    }

    /**
     * Optionally selects the menu item as the options menu would, then waits until the list holds
     * a new adapter object. Because the check is by identity against the adapter held before, a
     * reload that kept the old adapter would time out. With item null it only waits for the first
     * load.
     */
    private fun reload(activity: CardDetailsActivity, list: RecyclerView, item: Int?): List<String> {
        val old = list.adapter
        if (item != null) activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.Shadows.shadowOf(activity).optionsMenu.findItem(item))
        // The history loads 500 ms after a change (Handler.postDelayed), so the clock is moved on while waiting.
        waitFor("history", 120) {
            // Each poll moves the main looper's clock by 100 ms, so the 500 ms delay has passed
            // after about five polls.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            list.adapter != null && list.adapter !== old
        }
        return rows(list)
    }

    @Test fun historyListsDaysFiltersAndFetchesFullLog() {
        syncAnna()
        // Opened as the notification opens it, without an active card in Prefs, so the history
        // must load from the Intent's number alone.
        val activity = openCard(tap = false).get()
        val history = activity.page<MyTravelsFragment>(1)
        val list = history.requireView().findViewById<RecyclerView>(R.id.listViewMyTravels)
        val all = reload(activity, list, null)
        // Three months: travels, a reload and a missing check-out on 11 days, then the advice to fetch the full log.
        assertEquals(11, all.count { it.startsWith("# ") && !it.contains("komplet") })
        assertEquals("# Historikken er ikke komplet", all.filter { it.startsWith("# ") }.last())
        assertTrue(all.contains("Roskilde St. > Check ud mangler -50.00 kr"))
        assertTrue(all.contains("København H > Roskilde St. -38.40 kr"))
        assertTrue(all.any { it.startsWith("Optankning") && it.endsWith("200.00 kr") })

        // The reload filter removes the Optankning rows but keeps travel rows, including the
        // missing check-out.
        val noReloads = reload(activity, list, R.id.filter_reload)
        assertFalse(noReloads.any { it.startsWith("Optankning") })
        assertTrue(noReloads.contains("Roskilde St. > Check ud mangler -50.00 kr"))
        // Selecting the same filter again switches it back, so the travel filter that follows is
        // checked on its own.
        reload(activity, list, R.id.filter_reload)
        val noTravels = reload(activity, list, R.id.filter_travels)
        assertFalse(noTravels.any { it.endsWith("38.40 kr") || it.contains("Check ud mangler") })
        assertTrue(noTravels.any { it.startsWith("Optankning") })
        reload(activity, list, R.id.filter_travels)

        // Fetching the full log replaces the three-month list. The card is then flagged in the
        // database, 19 days are listed, there is no "ikke komplet" header, and an older 500.00 kr
        // reload appears.
        val full = reload(activity, list, R.id.fetch_full_log)
        // The card is looked up by 308300000000001, the number the overview shows as public, not
        // by the number given to openCard.
        val card = RejsekortStorage.getInstance(activity).getCarddataItem("308300000000001")
        assertEquals("Y", card.fulllogFetched)
        // The joined rows are the assertion message, so a wrong count prints the whole list.
        assertEquals(full.joinToString("\n"), 19, full.count { it.startsWith("# ") })
        assertFalse(full.any { it.contains("komplet") })
        assertTrue(full.any { it.startsWith("Optankning") && it.endsWith("500.00 kr") })
    }

    @Test fun editPageOfACardNoLongerStoredLoadsNothing() {
        // As the "new data" notification of a card that a later sync dropped opens it.
        val edit = openCard("3083000009", tap = false).get().page<EditCardFragment>(3).requireView()
        // With no stored card the fields keep their empty defaults and opening the page does not
        // throw.
        assertEquals("", edit.text(R.id.textViewLowBalance))
        assertFalse(edit.findViewById<CheckBox>(R.id.checkBoxWarnLowBalance).isChecked)
    }

    @Test fun editPageRenamesAndSetsWarnings() {
        syncAnna()
        val activity = openCard().get()
        val edit = activity.page<EditCardFragment>(3).requireView()
        edit.findViewById<EditText>(R.id.textViewCardName).setText("Arbejdskort")
        edit.findViewById<EditText>(R.id.textViewLowBalance).setText("200")
        // performClick ticks each box from unchecked; checkBoxWarnUpdates is left untouched and is
        // expected unchecked afterwards.
        edit.findViewById<CheckBox>(R.id.checkBoxWarnLowBalance).performClick()
        edit.findViewById<CheckBox>(R.id.checkBoxWarnReload).performClick()

        // A second activity for the same card must read the edits back, so they have to be stored
        // by the time it is built, without any save step in the test.
        val again = openCard().get()
        assertEquals("Arbejdskort", again.supportActionBar!!.subtitle)
        // The balance, 176.50 kr., is under the new limit.
        val overview = again.page<OverviewFragment>(0).requireView()
        waitFor("low balance warning") { overview.findViewById<View>(R.id.textViewBalanceLowWarning).visibility == View.VISIBLE }
        assertEquals("Saldoen er under 200 kr.", overview.text(R.id.textViewBalanceLowWarning))
        val kept = again.page<EditCardFragment>(3).requireView()
        assertEquals("Arbejdskort", kept.text(R.id.textViewCardName))
        assertEquals("200", kept.text(R.id.textViewLowBalance))
        assertTrue(kept.findViewById<CheckBox>(R.id.checkBoxWarnLowBalance).isChecked)
        assertTrue(kept.findViewById<CheckBox>(R.id.checkBoxWarnReload).isChecked)
        assertFalse(kept.findViewById<CheckBox>(R.id.checkBoxWarnUpdates).isChecked)
    }
}
