package org.raldelio.mpp.mobile.serverlib

/*
 * Extension forms of the helpers that read the self-service site's pages. The plain forms of the same
 * names live in Helpers.kt: a plain fun f(s: String) and a fun String.f() compile to the same static
 * method, so they cannot share one file.
 *
 * The page patterns span lines and elements, so every pattern is compiled with DOT_MATCHES_ALL, is
 * case-sensitive, and is searched for ("find"), not matched against the whole text.
 */

private fun pageRegex(regex: String): Regex = Regex(regex, RegexOption.DOT_MATCHES_ALL)

/** The given group of the first match, or null when nothing matches or the group took no part. */
fun String.findByRegExGroup(regex: String, group: Int): String? =
    pageRegex(regex).find(this)?.groups?.get(group)?.value

/** The given group of every match, in page order; null for a match where the group took no part. */
fun String.findAllByRegExGroup(regex: String, group: Int): List<String?> =
    pageRegex(regex).findAll(this).map { it.groups[group]?.value }.toList()

/** True when the pattern occurs anywhere in the text. */
fun String.matchesRegExString(regex: String): Boolean = pageRegex(regex).containsMatchIn(this)

private val danishNumber = Regex("""[-+]?(\d{1,3}(\.\d{3})+|\d+)(,\d+)?""")

/**
 * A Danish amount as the site writes it: "1.234,50" gives 1234.5, "-24,00" gives -24.0, "12,5 kr."
 * gives 12.5. Spaces, no-break spaces and a "kr."/"kr" before or after are ignored; "." groups
 * thousands and "," is the decimal mark. Anything else gives null.
 */
fun String.toFloatFromDanishString(): Float? {
    var s = replace('\u00a0', ' ').replace('\u2212', '-').trim()
    s = s.removePrefix("kr.").removePrefix("kr").removeSuffix("kr.").removeSuffix("kr").trim()
    s = s.replace(" ", "")
    if (!danishNumber.matches(s)) return null
    return s.replace(".", "").replace(',', '.').toFloatOrNull()
}

private val travelDateTime = Regex("""(\d{2})\.(\d{2})\.(\d{2}) (\d{2}):(\d{2})""")

/**
 * "dd.MM.yy HH:mm" (the site's travel date, 8 characters, and time, 5 characters) in Danish time, as
 * epoch seconds; null when the text is not such a date and time, or names no real day.
 */
fun String.toDateTimeTravelFormat(): Long? {
    val m = travelDateTime.matchEntire(trim()) ?: return null
    val (d, mo, y, h, mi) = m.destructured
    return danishEpochSeconds(2000 + y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
}

private val dayDate = Regex("""(\d{1,2})[-.](\d{1,2})[-.](\d{4})""")

/**
 * A day as the site writes it ("31-12-2027", or "31.12.2027") as epoch seconds at the start of that
 * day in Danish time; null when unparsable.
 */
fun String.toDate(): Long? {
    val m = dayDate.matchEntire(trim()) ?: return null
    val (d, mo, y) = m.destructured
    return danishEpochSeconds(y.toInt(), mo.toInt(), d.toInt(), 0, 0)
}

/** Epoch seconds to a Date. */
fun Long.toDate(): java.util.Date = java.util.Date(this * 1000L)

/** The same wall-clock time the given number of calendar days later (Danish time), in epoch seconds. */
fun Long.addDays(days: Int): Long {
    val cal = java.util.GregorianCalendar(DANISH_TIME_ZONE)
    cal.timeInMillis = this * 1000L
    cal.add(java.util.Calendar.DAY_OF_MONTH, days)
    return cal.timeInMillis / 1000L
}
