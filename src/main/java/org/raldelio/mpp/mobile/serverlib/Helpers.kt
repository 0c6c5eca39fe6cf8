package org.raldelio.mpp.mobile.serverlib

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/*
 * Plain forms of the page helpers (the extension forms are in StringHelpers.kt), and the time helpers.
 * All times are epoch seconds, as the database stores them. Dates written by the site are read in Danish
 * time. java.util is used rather than java.time, which needs API 26 on Android.
 */

internal val DANISH_TIME_ZONE: TimeZone = TimeZone.getTimeZone("Europe/Copenhagen")

/**
 * Epoch seconds of a Danish wall-clock time; null when the day does not exist (31-02) or a field is out
 * of range. A time inside the spring-forward gap is moved forward, as the clock does.
 */
internal fun danishEpochSeconds(year: Int, month: Int, day: Int, hour: Int, minute: Int): Long? {
    if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59) return null
    val cal = GregorianCalendar(DANISH_TIME_ZONE)
    cal.clear()
    cal.set(year, month - 1, day, hour, minute, 0)
    val millis = cal.timeInMillis
    if (cal.get(Calendar.YEAR) != year || cal.get(Calendar.MONTH) != month - 1 ||
        cal.get(Calendar.DAY_OF_MONTH) != day) return null
    return millis / 1000L
}

fun findByRegExGroup(content: String, regex: String, group: Int): String? = content.findByRegExGroup(regex, group)

fun toFloatFromDanishString(s: String): Float? = s.toFloatFromDanishString()

fun toDate(s: String): Long? = s.toDate()

fun addDays(unixTime: Long, days: Int): Long = unixTime.addDays(days)

fun currentUnixTime(): Long = System.currentTimeMillis() / 1000L

fun asUnixTime(date: Date): Long = date.time / 1000L

/** Whole days from one time to another (negative when to is earlier). */
fun dateDiff(from: Long, to: Long): Long = (to - from) / 86_400L

/**
 * "yyyy-MM-dd'T'HH:mm:ss" in Danish time, with no offset: it goes into a query string unencoded, where a
 * "+" would be read as a space.
 */
fun asDateFormatAsISO(unixTime: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply { timeZone = DANISH_TIME_ZONE }
        .format(Date(unixTime * 1000L))
