/*
 * Runs a whole sync, CardExtractor over CardDataFetcherImpl, against the server StandInServer
 * starts, and compares each card with what SiteData loaded. expected() and actual() give travels
 * the same five-field shape, so a card's whole history compares as one list. anna.jensen's cards
 * are checked under ThreeMonths and FastUpdate, bo.hansen's for the subsidized pass.
 */
package org.raldelio.mpp.mobile.serverlib

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import standin.SiteData
import standin.SiteTravel
import standin.StandInServer
import java.time.LocalTime
import kotlin.math.roundToInt

/** A sync's card extraction, against the self-service site stand-in. */
class SiteStandInTest {

    companion object {
        /**
         * Started once for the class; the one test that changes a balance reloads SiteData itself.
         */
        @BeforeClass @JvmStatic fun start() { StandInServer.start(); SiteData.load() }
        @AfterClass @JvmStatic fun stop() { StandInServer.stop(); System.clearProperty(StandInServer.SETTING) }

        const val ANNA = "anna.jensen"; const val ANNA_PW = "Rejse2024!"
        const val BO = "bo.hansen"; const val BO_PW = "Cykel-Tur7"
    }

    /**
     * With a list given, each ProgressState is appended to it through the callback; with null no
     * callback is passed. The last lambda returns its input unchanged.
     */
    private fun extractor(user: String, password: String, period: HistoryPeriod?, progress: MutableList<ProgressState>? = null) =
        CardExtractor(user, password, CardDataFetcherImpl("7.7.13", "", period), progress?.let { p -> { s: ProgressState -> p += s } }, { it })

    /**
     * login() has to run before extractTravelCards; the result is keyed by electronic card number.
     */
    private fun sync(user: String, password: String, period: HistoryPeriod, progress: MutableList<ProgressState>? = null) =
        extractor(user, password, period, progress).run { login(); extractTravelCards(period) }.associateBy { it.electronicCardNo }

    private fun epoch(daysAgo: Int, time: String) =
        SiteData.dayOf(daysAgo).atTime(LocalTime.parse(time)).atZone(SiteData.ZONE).toEpochSecond()

    /** What the app should make of a travel of the data file: start, from, end, to, price in øre. */
    private fun expected(t: SiteTravel): List<Any?> {
        val start = epoch(t.daysAgo, t.checkIn ?: "00:00")
        // A check-out clock time earlier than check-in falls on the next day: in at 23:50, out at
        // 00:20 gives 00:20 of that day plus 86,400 s. A missing check-out gives a null end.
        val end = t.checkOut?.let { epoch(t.daysAgo, it).let { e -> if (e < start) e + 86_400 else e } }
        // Travels become negative øre and other kinds positive: a travel of 24.5 gives -2450.
        return listOf(start, t.from, end, t.to, ((if (t.kind == "travel") -t.amount else t.amount) * 100).roundToInt())
    }

    private fun actual(t: TravelCardData.TravelCard.Travel) =
        listOf(t.startPlace.date, t.startPlace.name, t.endPlace?.date, t.endPlace?.name, t.price)

    private fun assertTravels(expected: List<SiteTravel>, card: TravelCardData.TravelCard) =
        assertEquals(expected.map(::expected), card.travels.map(::actual))

    @Test
    fun threeMonthsReadsEveryHistoryPageOfEveryCard() {
        val progress = mutableListOf<ProgressState>()
        val cards = sync(ANNA, ANNA_PW, HistoryPeriod.ThreeMonths, progress)
        assertEquals(setOf("3083000001", "3083000002", "3083000003", "3083000004"), cards.keys)
        val threeMonthsAgo = SiteData.today().minusMonths(3)
        for ((no, card) in cards) {
            val site = SiteData.card(no)
            assertEquals(site.balance.toFloat(), card.balance)
            assertEquals(site.publicNo, card.publicCardNo)
            assertEquals(site.type, card.cardType)
            assertEquals(site.holder, card.cardHolder)
            assertEquals(site.blocked, card.blockedCard)
            assertEquals(site.seasonPass != null, card.hasSeasonPass)
            // In this data, customer 1001 maps to an empty proxy id; any other customer id is kept
            // as it is.
            assertEquals(if (site.customerId == "1001") "" else site.customerId, card.proxyUserId)
            assertFalse(card.cardSubsidized)
            // Only travels on or after the day three months back are expected.
            assertTravels(site.travelsNewestFirst().filter { !SiteData.dayOf(it.daysAgo).isBefore(threeMonthsAgo) }, card)
        }
        // Card 1's twelve travels of the last three months come on two history pages.
        assertEquals(12, cards.getValue("3083000001").travels.size)
        assertEquals(listOf(0, 2), progress.filterIsInstance<ProgressState.FetchHistory>().filter { it.currentCard == 1 }.map { it.currentStep }.take(2))
        // The anti-forgery token of each history page is no new login: PrefetchLogin comes only before the login.
        assertEquals(1, progress.count { it is ProgressState.PrefetchLogin })

        val first = cards.getValue("3083000001")
        assertEquals(TravelCardData.TravelCard.DiscountLevel(0, 3, 2), first.discountLevel)
        assertTrue(first.manualReloadPending)
        assertEquals(100f, first.manualReloadAmount)
        assertEquals(200f, first.automaticReloadAmount)
        assertEquals(50f, first.automaticReloadAt)
        // A negative daysAgo lies ahead: validity is midnight 700 days from today.
        assertEquals(epoch(-700, "00:00"), first.validUntil)
        // The newest travel comes first, and its end time is the card's latest server update.
        assertEquals(first.travels.first().endPlace?.date, first.latestServerUpdate)
        // A missing check-out gives no end date and a price of -5000 øre.
        val missing = first.travels.single { it.endPlace?.name == "Check ud mangler" }
        assertNull(missing.endPlace?.date)
        assertEquals(-5000, missing.price)

        val pass = cards.getValue("3083000002").seasonPass!!
        assertEquals(SeasonPass(epoch(-40, "00:00"), "Roskilde", "København", "1, 2, 3, 30, 31", true, 30, 1234f,
            "Pendlerkort Roskilde-København"), pass)
    }

    @Test
    fun fastUpdateReadsTheOverviewOnlyAndSeesANewBalance() {
        // With only the overview read, each card holds just its five newest travels.
        val before = sync(ANNA, ANNA_PW, HistoryPeriod.FastUpdate)
        assertEquals(4, before.size)
        for ((no, card) in before) assertTravels(SiteData.card(no).travelsNewestFirst().take(5), card)
        assertTrue(before.getValue("3083000003").blockedCard)
        assertTrue(before.getValue("3083000002").hasSeasonPass)
        assertEquals(176.5f, before.getValue("3083000001").balance)
        // The balance changes between two syncs; finally reloads the data file so later tests see
        // its values even if the assertion fails.
        try {
            SiteData.card("3083000001").balance = 376.5
            assertEquals(376.5f, sync(ANNA, ANNA_PW, HistoryPeriod.FastUpdate).getValue("3083000001").balance)
        } finally {
            SiteData.load()
        }
    }

    @Test
    fun subsidizedCardsComeFromASecondPass() {
        val cards = sync(BO, BO_PW, HistoryPeriod.ThreeMonths)
        // A list and not a set, so the order is checked too: the subsidized card comes after the
        // other.
        assertEquals(listOf("3083000005" to false, "3083000006" to true), cards.values.map { it.electronicCardNo to it.cardSubsidized })
        assertTrue(cards.getValue("3083000005").automaticReloadOnTheWay)
        // With ThreeMonths, every travel of bo.hansen's cards is expected, none removed by date.
        for ((no, card) in cards) assertTravels(SiteData.card(no).travelsNewestFirst(), card)
    }
}
