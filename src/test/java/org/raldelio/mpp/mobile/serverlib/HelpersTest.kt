package org.raldelio.mpp.mobile.serverlib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

/** Rules the sync rests on: Danish numbers and dates, the history period, the stand-in setting, page patterns. */
class HelpersTest {
    private fun cph(s: String) = LocalDateTime.parse(s).atZone(ZoneId.of("Europe/Copenhagen")).toEpochSecond()

    @Test
    fun danishNumbers() {
        assertEquals(1234.5f, "1.234,50".toFloatFromDanishString())
        assertEquals(-24f, "-24,00".toFloatFromDanishString())
        assertEquals(12.5f, "12,5 kr.".toFloatFromDanishString())
        assertEquals(176.5f, toFloatFromDanishString("\u00a0176,50 "))
        assertEquals(100f, "kr. 100".toFloatFromDanishString())
        for (bad in listOf("", "Optankning", "1,2,3", "12.34,5", "-")) assertNull(bad, bad.toFloatFromDanishString())
    }

    @Test
    fun danishDatesAreEpochSeconds() {
        assertEquals(cph("2024-03-05T07:45"), "05.03.24 07:45".toDateTimeTravelFormat())
        assertEquals(cph("2024-07-01T23:59"), "01.07.24 23:59".toDateTimeTravelFormat())
        for (bad in listOf("31.02.24 10:00", "05.03.24 24:00", "5.3.24 7:45", "05.03.2024 07:45", ""))
            assertNull(bad, bad.toDateTimeTravelFormat())
        assertEquals(cph("2027-12-31T00:00"), "31-12-2027".toDate())
        assertEquals(cph("2027-12-31T00:00"), toDate(" 31.12.2027"))
        assertNull("2027-12-31".toDate())
        assertEquals(1_000_000L, 1000L.toDate().time)
        // A calendar day, also across the spring-forward night (23 hours).
        assertEquals(cph("2024-03-31T12:00"), cph("2024-03-30T12:00").addDays(1))
        assertEquals(cph("2024-03-29T12:00"), addDays(cph("2024-03-30T12:00"), -1))
        assertEquals(2L, dateDiff(cph("2024-05-01T10:00"), cph("2024-05-03T11:00")))
        assertEquals("2024-07-01T08:30:00", asDateFormatAsISO(cph("2024-07-01T08:30")))
        assertEquals(1_700_000_000L, asUnixTime(java.util.Date(1_700_000_000_123L)))
    }

    @Test
    fun historyPeriodFromAgeOfLastFetch() {
        assertEquals(HistoryPeriod.FastUpdate, HistoryPeriod.toHistoryPeriod(0))
        assertEquals(HistoryPeriod.FastUpdate, HistoryPeriod.toHistoryPeriod(24 * 3600L - 1))
        assertEquals(HistoryPeriod.ThreeMonths, HistoryPeriod.toHistoryPeriod(24 * 3600L))
        assertEquals(HistoryPeriod.ThreeMonths, HistoryPeriod.toHistoryPeriod(currentUnixTime()))
        assertEquals(HistoryPeriod.ThreeMonths, HistoryPeriod.toHistoryPeriod(-60))
        for (p in HistoryPeriod.values()) assertEquals(p, HistoryPeriod.valueOf(p.toString()))
    }

    @Test
    fun standInSettingReplacesSchemeAndHostOnly() {
        val url = "https://selvbetjening.rejsekort.dk/CWS/Home/ChangePageLanguage?a=TravelCardHistory&c=TransactionServices"
        val old = System.getProperty(STANDIN_SETTING)
        try {
            System.clearProperty(STANDIN_SETTING)
            assertEquals(url, standInUrl(url))
            System.setProperty(STANDIN_SETTING, "http://127.0.0.1:8123/")
            assertEquals("http://127.0.0.1:8123/CWS/Home/ChangePageLanguage?a=TravelCardHistory&c=TransactionServices", standInUrl(url))
            assertEquals("http://127.0.0.1:8123/price?startid=1&endid=2", standInUrl("https://prices.example/price?startid=1&endid=2"))
            assertEquals("http://127.0.0.1:8123", standInUrl("https://prices.example"))
        } finally {
            if (old == null) System.clearProperty(STANDIN_SETTING) else System.setProperty(STANDIN_SETTING, old)
        }
    }

    @Test
    fun pagePatternsSpanLines() {
        val html = "<div class=\"a\">\n<span>1</span>\n</div><div class=\"a\"><span>2</span></div>"
        assertEquals("\n<span>1</span>\n", html.findByRegExGroup("""<div class="a">(.*?)</div>""", 1))
        assertEquals(listOf("1", "2"), html.findAllByRegExGroup("""<span>(.*?)</span>""", 1))
        assertNull(findByRegExGroup(html, """<div class="b">(.*?)</div>""", 1))
        assertNull("ab".findByRegExGroup("a(x)?b", 1))
        assertEquals(true, html.matchesRegExString("""<span>1</span>.*<span>2</span>"""))
        assertEquals(false, html.matchesRegExString("""<SPAN>"""))
    }
}
