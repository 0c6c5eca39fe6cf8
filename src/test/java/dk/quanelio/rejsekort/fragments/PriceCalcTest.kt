/*
 * Exercises the price calculator page of CardDetailsActivity and the SearchStopActivity it opens
 * to choose stops. The first test stores a card directly in RejsekortStorage, opens the details on
 * page 4 and declines location access. It picks both stops through real search activities, whose
 * results are handed back with Robolectric's shadows, and sets the date, time and passenger type
 * through the dialogs and the spinner. It then compares both price grids with the JSON that
 * StandInServer returns for the same request, and goes on to the error path and to leaving
 * mid-request. The second test drives the search screen alone, with location granted. Both
 * database singletons are reset after each test.
 */
package dk.quanelio.rejsekort.fragments

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.CardDetailsActivity
import dk.quanelio.rejsekort.activities.SearchStopActivity
import dk.quanelio.rejsekort.database.CarddataItem
import dk.quanelio.rejsekort.database.LocationsDb
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.formatToKrString
import dk.quanelio.rejsekort.waitFor
import java.net.URL
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PriceCalcTest {

    @After
    fun closeSingletons() {
        // Both databases are singletons that would outlive this test's app.
        RejsekortStorage.closeInstance(RuntimeEnvironment.getApplication())
        // LocationsDb's private static sInstance is set to null through reflection, so the next
        // test builds a new instance.
        LocationsDb::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** The stops listed, by name, each with its distance line. */
    private fun rows(search: SearchStopActivity): Map<String, String> {
        val list = search.findViewById<RecyclerView>(R.id.stationSearchList)
        // measure(0, 0) passes UNSPECIFIED specs; the layout of 1000 by 4000 px then lets every
        // search row be created and read.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // Keyed by stop name in list order, so two rows with the same name would keep only the
        // last distance line.
        return (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(android.R.id.text1).text.toString() to it.findViewById<TextView>(android.R.id.text2).text.toString()
        }
    }

    /** Types [text] into the stop search and returns the names listed. */
    private fun search(search: SearchStopActivity, text: String): List<String> {
        // setText triggers the search, and the rows are read right after it without idling the
        // looper.
        search.findViewById<EditText>(R.id.searchText).setText(text)
        return rows(search).keys.toList()
    }

    /** Searches [text] in a stop search started by the price page, taps the first row and hands the result back. */
    private fun pickStop(details: CardDetailsActivity, from: View, text: String) {
        from.performClick()
        // Clicking the From or To box starts the search for a result; Robolectric records that
        // Intent instead of launching anything.
        val started = shadowOf(details).nextStartedActivityForResult
        // The recorded Intent builds the search activity, so the extras the page set reach it, for
        // example the stop already chosen.
        val search = Robolectric.buildActivity(SearchStopActivity::class.java, started.intent).setup().get()
        search(search, text)
        search.findViewById<RecyclerView>(R.id.stationSearchList).getChildAt(0).performClick()
        assertTrue(search.isFinishing)
        // Delivers the search's result code and Intent to the details activity as onActivityResult
        // would. The looper is then idled so the page shows the new stop.
        shadowOf(details).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        shadowOf(details.mainLooper).idle()
    }

    @Test
    fun pricesForTwoSearchedStopsFillTheGridsAndAFailedRequestShowsTheError() {
        // start() returns the base URL, used further down to fetch the same price answer directly.
        val base = StandInServer.start()
        // Stored directly instead of synced. Its discountLevelEast of 2 is the level expected to
        // be highlighted in the Rejsekort grid.
        val card = CarddataItem().apply {
            cardElectronicNo = "E1"; publicCardNo = "308430000000001"; cardName = "Mit kort"
            cardType = "Voksen, personligt"; balance = "100"; discountLevelEast = "2"; latestClientUpdate = System.currentTimeMillis()
        }
        RejsekortStorage.getInstance(RuntimeEnvironment.getApplication()).createOrupdateCardDataItem(card)
        val controller = Robolectric.buildActivity(CardDetailsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CardDetailsActivity::class.java)
                .putExtra(CardDetailsActivity.ELECTRONICCARDNO, "E1")).setup()
        val details = controller.get()
        val pager = details.findViewById<ViewPager>(R.id.mainpager)
        // The fifth pager page, index 4, must carry the price calculator's title before the pager
        // is switched to it.
        assertEquals(details.getString(R.string.pricecalc_name), pager.adapter!!.getPageTitle(4))
        pager.currentItem = 4
        shadowOf(details.mainLooper).idle()
        val page = details.supportFragmentManager.fragments.filterIsInstance<PriceCalcFragment>().single().requireView()
        val calc = page.findViewById<Button>(R.id.buttonCalcPrice)
        // The page asks for the location first; the user declines.
        val asked = shadowOf(details).lastRequestedPermission
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        // Calculate stays off until both stops are chosen.
        assertFalse(calc.isEnabled)
        pickStop(details, page.findViewById(R.id.linearLayoutFrom), "Københavns")
        // The rows are sorted by name: "Københavns Lufthavn St." is the only one with this prefix.
        assertEquals("Københavns Lufthavn St.", page.findViewById<TextView>(R.id.textViewStartLocation).text.toString())
        assertFalse(calc.isEnabled)
        pickStop(details, page.findViewById(R.id.linearLayoutTo), "Nørre")
        assertEquals("Nørreport St.", page.findViewById<TextView>(R.id.textViewEndLocation).text.toString())
        assertTrue(calc.isEnabled)

        // Opening the search again starts from the chosen stop; going up leaves the choice as it was.
        page.findViewById<View>(R.id.linearLayoutFrom).performClick()
        val again = shadowOf(details).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(SearchStopActivity::class.java, again).setup().get()
        assertEquals("Københavns Lufthavn St.", search.findViewById<EditText>(R.id.searchText).text.toString())
        // android.R.id.home is the up button. Leaving this way must keep the stop, which is
        // checked after the result is delivered.
        search.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        shadowOf(details).receiveResult(again, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("Københavns Lufthavn St.", page.findViewById<TextView>(R.id.textViewStartLocation).text.toString())

        // A date tomorrow and a time, through the pickers.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 45) }
        page.findViewById<TextView>(R.id.textViewDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar.MONTH is zero-based, which is the form DatePickerDialog.updateDate takes.
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        page.findViewById<TextView>(R.id.textViewTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 45)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(details.mainLooper).idle()
        assertEquals(OverviewFragment.DATE_FORMAT.format(day.time), page.findViewById<TextView>(R.id.textViewDate).text.toString())
        assertEquals("07:45", page.findViewById<TextView>(R.id.textViewTime).text.toString())

        // The user picks "Barn, personligt" (passenger type 2).
        val spinner = page.findViewById<Spinner>(R.id.spinnerCardType)
        // Position 3 should read "Barn, personligt"; the next line checks that before calculating.
        spinner.setSelection(3)
        assertEquals("Barn, personligt", spinner.selectedItem.toString())
        calc.performClick()
        val rejsekort = page.findViewById<GridLayout>(R.id.gridLayoutPricesRejsekort)
        val dsb = page.findViewById<GridLayout>(R.id.gridLayoutPricesDsb)
        // The wait ends once the button is visible and the DSB grid holds more than two children,
        // that is, once the answer has been drawn.
        waitFor("the prices") { calc.visibility == View.VISIBLE && dsb.childCount > 2 }

        // Fetches the price answer for passenger type 2 straight from the server, to have the
        // expected figures. The departure time is sent as x.
        val answer = Parser().parse(URL("$base/price?startid=8600798&endid=8600650&passengertypeid=2&departuretime=x")
            .openStream()) as JsonObject
        val levels = answer.obj("Rejsekort")!!.array<JsonObject>("PriceSets")!![0].array<JsonObject>("DiscountLevel")!!
        // The Rejsekort grid has three header cells followed by three per discount level; five
        // levels would give 3 + 15 = 18 children.
        assertEquals(3 + 3 * levels.size, rejsekort.childCount)
        levels.forEachIndexed { i, level ->
            val cells = (0..2).map { rejsekort.getChildAt(3 + 3 * i + it) as TextView }
            assertEquals(level.int("Level").toString(), cells[0].text.toString())
            assertEquals((level["BusinessClass"] as Number).toDouble().formatToKrString(), cells[1].text.toString())
            assertEquals((level["Price"] as Number).toDouble().formatToKrString(), cells[2].text.toString())
            // Both stops are east of the Great Belt, so the card's east level is marked.
            assertEquals(level.int("Level") == 2, cells[2].background is ColorDrawable)
        }
        val dsbAnswer = answer.obj("Dsb")!!
        // Child 3 is the first cell after the DSB grid's three headers and must hold the Standard
        // price.
        assertEquals((dsbAnswer["Standard"] as Number).toDouble().formatToKrString(), (dsb.getChildAt(3) as TextView).text.toString())
        assertEquals(View.VISIBLE, rejsekort.visibility)

        // The service can't be reached: the error text shows and the button comes back.
        StandInServer.stop()
        calc.performClick()
        // Waits until the button is back and a toast exists; the toast text must begin with
        // pricecalc_error.
        waitFor("the error") { calc.visibility == View.VISIBLE && ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(details.getString(R.string.pricecalc_error)))
        assertEquals(View.GONE, rejsekort.visibility)

        // The user leaves while a request runs: its answer finds no page, and nothing fails.
        val failures = mutableListOf<Throwable>()
        // Exceptions thrown on this thread are collected instead of ending the test, so a late
        // answer that reaches the destroyed page shows up in failures.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> failures += e }
        calc.performClick()
        controller.pause().stop().destroy()
        // Twenty rounds of a 50 ms sleep and a looper idle, about one second in all, give the
        // running request time to answer and post back.
        repeat(20) { Thread.sleep(50); shadowOf(details.mainLooper).idle() }
        // The handler is removed again so the list does not go on collecting after this test.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun stopSearchFindsStopsByFirstLettersAndOnlyStationsKeepsTheTrainStations() {
        // The price page has location access, and the device was last at København H.
        val app = RuntimeEnvironment.getApplication()
        // With location granted and a last GPS fix set, the search can put a distance on each row.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.6727; longitude = 12.5647; time = System.currentTimeMillis() })
        val intent = Intent(app, SearchStopActivity::class.java).putExtra(SearchStopActivity.ACCESS_TO_LOCATION, true)
        val search = Robolectric.buildActivity(SearchStopActivity::class.java, intent).setup().get()
        // Matching is case-insensitive on the start of a word, and results are sorted by name.
        // "kø" lists six stops and "Aarh" three. "hus" finds nothing even though it appears inside
        // "Aarhus".
        assertEquals(listOf("København H", "København H (Tietgensgade)", "Københavns Lufthavn St.", "Køge Busterminal",
            "Køge Nord St.", "Køge St."), search(search, "kø"))
        // København H's distance line must be around_from_here formatted with 0.0, so the stored
        // stop and the last known fix fall together after numberFormat's rounding.
        assertEquals(app.getString(R.string.around_from_here, OverviewFragment.numberFormat.format(0.0)), rows(search)["København H"])
        assertEquals(listOf("Aarhus Banegårdsplads", "Aarhus H", "Aarhus Rådhus"), search(search, "Aarh"))
        assertEquals(emptyList<String>(), search(search, "hus"))

        // Ticking "only stations" removes "København H (Tietgensgade)" and "Køge Busterminal" from
        // the same search.
        search.findViewById<CheckBox>(R.id.checkBoxOnlyStations).performClick()
        assertEquals(listOf("København H", "Københavns Lufthavn St.", "Køge Nord St.", "Køge St."), search(search, "Kø"))

        // The choice is remembered for the next search, which starts from the name passed in.
        val again = Robolectric.buildActivity(SearchStopActivity::class.java,
            intent.putExtra(SearchStopActivity.SELECTED_STOPNAME, "aarhus")).setup().get()
        assertTrue(again.findViewById<CheckBox>(R.id.checkBoxOnlyStations).isChecked)
        // The box is ticked from the previous activity, and "aarhus" is searched at once, so only
        // Aarhus H is listed.
        assertEquals(listOf("Aarhus H"), rows(again).keys.toList())
        // Unticking the box lists the other stops at once.
        again.findViewById<CheckBox>(R.id.checkBoxOnlyStations).performClick()
        // The list refreshes on the click alone, without new text being typed.
        assertEquals(listOf("Aarhus Banegårdsplads", "Aarhus H", "Aarhus Rådhus"), rows(again).keys.toList())
    }
}
