/*
 * Checks the statistics page of CardDetailsActivity: the figure lists of its four sub-pages and
 * the bar and pie charts below them. The first test syncs from StandInServer and turns the chart
 * animation preference off. It then walks the nested ViewPagers with child(), reading figures from
 * the list adapters and chart values from private fields of the holograph graph views through
 * reflection, and it writes two screenshots into target. The second test stores a single travel
 * directly in RejsekortStorage to check that the per-day figures divide by one day. Native
 * graphics mode makes the screenshot drawing produce real pixels.
 */
package dk.quanelio.rejsekort.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.echo.holographlibrary.BarGraph
import com.echo.holographlibrary.PieGraph
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.database.ActivityHistoryItem
import dk.quanelio.rejsekort.database.CarddataItem
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.fragments.stats.ExpensesFragment
import dk.quanelio.rejsekort.fragments.stats.ReloadsFragment
import dk.quanelio.rejsekort.fragments.stats.TimeFragment
import dk.quanelio.rejsekort.fragments.stats.TravelsFragment
import dk.quanelio.rejsekort.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import standin.SiteData
import standin.StandInServer
import dk.quanelio.rejsekort.fragments.DetailsFixture.openCard
import dk.quanelio.rejsekort.fragments.DetailsFixture.page
import dk.quanelio.rejsekort.fragments.DetailsFixture.syncAnna
import java.io.FileOutputStream
import java.util.Date

/** Figures of card 3083000001 in site.json over three months: 10 paid rows (one a missing check-out), 2 reloads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StatisticsTest {
    /**
     * SiteData and the server are started inside the test that needs them, but both tests have the
     * server stopped and the database singleton closed here.
     */
    @After fun stop() {
        StandInServer.stop(); System.clearProperty(StandInServer.SETTING)
        RejsekortStorage.closeInstance(null)
    }

    /**
     * Sets the nested pager with id pager to index on every poll and waits until a T in the child
     * fragment manager is resumed, then returns the first T listed.
     */
    private inline fun <reified T : Fragment> Fragment.child(pager: Int, index: Int): T {
        waitFor("child page $index") {
            requireView().findViewById<ViewPager>(pager).currentItem = index
            childFragmentManager.fragments.any { it is T && it.isResumed }
        }
        return childFragmentManager.fragments.first { it is T } as T
    }

    private fun figures(page: Fragment): Map<String, String> {
        val adapter = page.requireView().findViewById<ListView>(R.id.listViewStatistics).adapter
        // Each adapter item is a Map with "name" and "value"; both are turned into strings, so a
        // missing key reads as "null".
        return (0 until adapter.count).associate { (adapter.getItem(it) as Map<*, *>).let { m -> "${m["name"]}" to "${m["value"]}" } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * Bar values are floats in the graph and are truncated to Int here, so 24.9 would count as 24.
     */
    private fun bars(chart: Fragment): List<Int> = chart.requireView().findViewById<BarGraph>(R.id.barGraph)
        .field<List<Any>>("bars").map { it.field<Float>("value").toInt() }

    private fun slices(chart: Fragment): List<Int> = chart.requireView().findViewById<PieGraph>(R.id.pieGraph)
        .field<List<Any>>("slices").map { it.field<Float>("value").toInt() }

    /**
     * The instant of h:m on the day SiteData.dayOf(daysAgo) gives, in SiteData.ZONE, to compare
     * with the dates the figures print.
     */
    private fun at(daysAgo: Int, h: Int, m: Int) = Date.from(SiteData.dayOf(daysAgo).atTime(h, m).atZone(SiteData.ZONE).toInstant())

    @Test fun statisticsPagesShowFiguresAndCharts() {
        StandInServer.start(); SiteData.load()
        syncAnna()
        // No flip-through of the charts on a timer, which would race the pages chosen here.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
            .edit().putBoolean(ExpensesFragment.STATS_GRAPH_ANIMATION, false).commit()
        val activity = openCard().get()
        val stats = activity.page<StatisticsFragment>(2)

        val expenses = stats.child<ExpensesFragment>(R.id.viewpager, 0)
        assertEquals("333.60 kr.", figures(expenses)["Brugt i alt"])
        // 3.97 kr. is 333.60 kr. spread over the 84 days that the time page reports: 333.60 / 84 =
        // 3.971.
        assertEquals("3.97 kr.", figures(expenses)["Gennemsnit pr. dag"])
        val perDay = expenses.child<ExpensesFragment.DayChartFragment>(R.id.statGraphPager, 0)
        // Whole kroner per day, oldest first (in Copenhagen [24, 22, 18, 44, 38, 18, 50, 41, 76]; the days follow the device's zone).
        assertEquals(331, bars(perDay).sum())
        assertEquals(24, bars(perDay).first())
        shot(activity.window.decorView, "target/statistics-expenses.png")
        val perMonth = expenses.child<ExpensesFragment.MonthChartFragment>(R.id.statGraphPager, 2)
        // Monthly bars are truncated too, and the days can group into one or two months, so any
        // sum from 330 to 333 is accepted.
        assertTrue(bars(perMonth).sum() in 330..333)
        val weekdays = expenses.child<ExpensesFragment.WeekdayChartFragment>(R.id.statGraphPager, 3)
        // The weekday pie holds the signed amounts in øre, so its slices add up to -33360, that is
        // -333.60 kr.
        assertEquals(-33360, slices(weekdays).sum())
        shot(activity.window.decorView, "target/statistics-weekdays.png")

        val time = stats.child<TimeFragment>(R.id.viewpager, 1)
        // 4 t. 6 min. is 246 minutes, the same total the per-day minute bars must add up to.
        assertEquals("4 t. 6 min.", figures(time)["Rejsetid i alt"])
        assertEquals("84 dage", figures(time)["Periode med registrerede data"])
        val minutes = time.child<TimeFragment.DayChartFragment>(R.id.statGraphPager, 0)
        assertEquals(246, bars(minutes).sum())
        assertEquals(30, bars(minutes).first())

        val travels = stats.child<TravelsFragment>(R.id.viewpager, 2)
        assertEquals("10", figures(travels)["Antal i alt"])
        // 10 travels over 84 days, which is 12 weeks, give 0.83 per week.
        assertEquals("0.83", figures(travels)["Rejser pr. uge"])
        assertEquals("1", figures(travels)["Manglende checkud"])
        assertEquals(OverviewFragment.DATE_FORMAT.format(at(6, 8, 2)), figures(travels)["Seneste manglende checkud"])
        val perWeek = travels.child<TravelsFragment.WeekChartFragment>(R.id.statGraphPager, 1)
        // The week and weekday charts count 9, against the 10 in the figures.
        assertEquals(9, bars(perWeek).sum())
        assertEquals(9, slices(travels.child<TravelsFragment.WeekdayChartFragment>(R.id.statGraphPager, 3)).sum())

        val reloads = stats.child<ReloadsFragment>(R.id.viewpager, 3)
        assertEquals(OverviewFragment.DATE_TIME_FORMAT.format(at(2, 12, 10)), figures(reloads)["Seneste optankning"])
        assertEquals(OverviewFragment.DATE_TIME_FORMAT.format(at(23, 0, 0)), figures(reloads)["Forrige optankning"])
        assertEquals("2", figures(reloads)["Antal i alt"])

    }

    @Test fun aSingleTravelCountsAsOneDay() {
        val db = RejsekortStorage.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        // The card's update times and the travel's start and end are set in seconds since the
        // epoch.
        val card = CarddataItem().apply { cardElectronicNo = "E1"; publicCardNo = "308430000000001"; balance = "100"; latestClientUpdate = System.currentTimeMillis() / 1000; latestServerUpdate = latestClientUpdate }
        db.createOrupdateCardDataItem(card)
        val end = System.currentTimeMillis() / 1000
        db.addActivityHistoryItem(ActivityHistoryItem().apply {
            // A 30-minute travel that ends now and costs -2400 in øre, shown as 24.00 kr.
            carddataId = card.id; activityType = "TRAVEL"; startDate = end - 30 * 60; endDate = end; price = -2400
            startPlace = "Valby St."; endPlace = "København H"
        })
        val stats = openCard("E1").get().page<StatisticsFragment>(2)
        // With one travel on one day, each per-day figure equals that travel: 24.00 kr., 30 min.
        // and 1.00 travels.
        assertEquals("24.00 kr.", figures(stats.child<ExpensesFragment>(R.id.viewpager, 0))["Gennemsnit pr. dag"])
        assertEquals("30 min.", figures(stats.child<TimeFragment>(R.id.viewpager, 1))["Rejsetid pr. dag"])
        assertEquals("1.00", figures(stats.child<TravelsFragment>(R.id.viewpager, 2))["Rejser pr. dag"])
    }

    private fun shot(v: View, file: String) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // lets the pagers' page changes scroll to their end
        // Lays the whole window out at 480 by 800, draws it into an ARGB bitmap and writes a PNG.
        // The folder is created first, and PNG ignores the quality value of 100.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 480, 800)
        val b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        java.io.File(file).parentFile?.mkdirs()
        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
