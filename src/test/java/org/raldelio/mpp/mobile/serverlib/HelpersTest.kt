/*
 * Plain JUnit tests with no Android runtime. cph() turns a local time in Europe/Copenhagen into
 * epoch seconds, the unit the date helpers return, so each expected value reads as a wall-clock
 * time.
 */
package org.raldelio.mpp.mobile.serverlib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

/** Rules the sync rests on: Danish numbers and dates, the history period and the season pass's period. */
class HelpersTest {
    private fun cph(s: String) = LocalDateTime.parse(s).atZone(ZoneId.of("Europe/Copenhagen")).toEpochSecond()

    @Test
    fun danishNumbers() {
        // Dot separates thousands and comma decimals: "1.234,50" is 1234.5.
        assertEquals(1234.5f, "1.234,50".toFloatFromDanishString())
        assertEquals(-24f, "-24,00".toFloatFromDanishString())
        // Text around the number, such as "kr." or a leading no-break space, is dropped.
        assertEquals(12.5f, "12,5 kr.".toFloatFromDanishString())
        assertEquals(176.5f, toFloatFromDanishString("\u00a0176,50 "))
        assertEquals(100f, "kr. 100".toFloatFromDanishString())
        // Each bad input doubles as its assertion message, so a failure names it; a thousands
        // group of two digits ("12.34,5") or a lone minus gives null.
        for (bad in listOf("", "Optankning", "1,2,3", "12.34,5", "-")) assertNull(bad, bad.toFloatFromDanishString())
    }

    @Test
    fun danishDatesAreEpochSeconds() {
        assertEquals(cph("2024-03-05T07:45"), "05.03.24 07:45".toDateTimeTravelFormat())
        assertEquals(cph("2024-07-01T23:59"), "01.07.24 23:59".toDateTimeTravelFormat())
        // Impossible days, hour 24, unpadded fields and four-digit years all give null in the
        // travel format.
        for (bad in listOf("31.02.24 10:00", "05.03.24 24:00", "5.3.24 7:45", "05.03.2024 07:45", ""))
            assertNull(bad, bad.toDateTimeTravelFormat())
        // Day first with a four-digit year, split by dashes or dots, gives midnight Copenhagen
        // time; ISO order gives null.
        assertEquals(cph("2027-12-31T00:00"), "31-12-2027".toDate())
        assertEquals(cph("2027-12-31T00:00"), toDate(" 31.12.2027"))
        assertNull("2027-12-31".toDate())
        // On a Long, toDate reads seconds: 1000 s is a Date of 1,000,000 ms.
        assertEquals(1_000_000L, 1000L.toDate().time)
        // A calendar day, also across the spring-forward night (23 hours).
        assertEquals(cph("2024-03-31T12:00"), cph("2024-03-30T12:00").addDays(1))
        assertEquals(cph("2024-03-29T12:00"), addDays(cph("2024-03-30T12:00"), -1))
        // 2 days and 1 hour apart gives 2, counting whole days only.
        assertEquals(2L, dateDiff(cph("2024-05-01T10:00"), cph("2024-05-03T11:00")))
        assertEquals("2024-07-01T08:30:00", asDateFormatAsISO(cph("2024-07-01T08:30")))
        // Milliseconds are cut: 1,700,000,000,123 ms gives 1,700,000,000 s.
        assertEquals(1_700_000_000L, asUnixTime(java.util.Date(1_700_000_000_123L)))
    }

    @Test
    fun seasonPassPeriodIsTheNumberInItsCellOrZero() {
        // Puts the cell text into a Periode row; the lambda passed returns its input unchanged.
        fun period(cell: String) = SeasonPassExtractor("<td>Periode:</td><td>$cell dage</td><td>") { it }.extractSeasonPass().period
        assertEquals(30, period(" 30"))
        // Text before the number gives 0, not 30.
        assertEquals(0, period("ca. 30"))
    }

    @Test
    fun historyPeriodFromAgeOfLastFetch() {
        // The argument is an age in seconds: below one day (86,400 s) gives FastUpdate, exactly
        // one day or more gives ThreeMonths, and so does a negative age.
        assertEquals(HistoryPeriod.FastUpdate, HistoryPeriod.toHistoryPeriod(0))
        assertEquals(HistoryPeriod.FastUpdate, HistoryPeriod.toHistoryPeriod(24 * 3600L - 1))
        assertEquals(HistoryPeriod.ThreeMonths, HistoryPeriod.toHistoryPeriod(24 * 3600L))
        assertEquals(HistoryPeriod.ThreeMonths, HistoryPeriod.toHistoryPeriod(currentUnixTime()))
        assertEquals(HistoryPeriod.ThreeMonths, HistoryPeriod.toHistoryPeriod(-60))
    }
}
