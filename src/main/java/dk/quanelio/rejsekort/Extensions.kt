/*
 * Date formatting and parsing helpers with fixed patterns, plus JSON helpers that treat the
 * literal text "null" as absent and let a JSONArray be iterated directly.
 */
package dk.quanelio.rejsekort

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

fun Date.toISODateString(): String {
    // Because the zone is UTC, Z always writes the offset as +0000.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    return dateFormat.format(this)
}

fun Date.toDateTimeString(): String {
    // kk counts hours 1-24, so a time of 00:15 prints as 24:15.
    return SimpleDateFormat("dd.MM.yy 'kl' kk:mm", Locale("da")).format(this)
}

fun Date.toShortDateString(): String {
    return SimpleDateFormat("dd.MM", Locale("da")).format(this)
}

fun String.fromIso8601ToDate(): Date? {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    // Only the leading date-time part is parsed
    return dateFormat.parse(take(20))
}

fun JSONObject.getStringOrNull(name: String): String? {
    return if (this.has(name) && getString(name) != "null") {
        this.getString(name)
    } else {
        null
    }
}

/**
 * Each element is cast to JSONObject, so an element that is not an object throws
 * ClassCastException during iteration.
 */
operator fun JSONArray.iterator(): Iterator<JSONObject> =
    (0 until length()).asSequence().map { this[it] as JSONObject }.iterator()

fun JSONArray.iteratorForStrings(): Iterator<String> =
    (0 until length()).asSequence().map { this.getString(it) }.iterator()
