/*
 * Reads the fields of one season pass out of an HTML page and builds a SeasonPass. Each field
 * comes from capture group 1 of its own regex, applied to content through findByRegExGroup. Text
 * fields are passed through the injected fromHTMLProvider, the end date through toDate and the
 * price through toFloatFromDanishString. When a pattern finds nothing, the text fields and endDate
 * stay null, while automaticReload becomes false and period and price become 0.
 */
package org.raldelio.mpp.mobile.serverlib

class SeasonPassExtractor(val content: String, private val fromHTMLProvider: (String) -> String) {
    val endDateRegEx = "<td>.*?<label for=\"\">(.*?)</label>.*?</td>"
    val zoneStartRegEx = "<strong>.*?mråde.*?</strong>.*?<br />.*?&nbsp;&nbsp;Fra: (.*?)<br />"
    val zoneEndRegEx = "<strong>.*?mråde.*?</strong>.*?<br />.*?&nbsp;&nbsp;Til: (.*?)<br />"
    val zonesRegEx = "<td>.*?<strong>  Zoner:</strong>.*?</td>.*?<td>(.*?)</td>"
    /**
     * Fallback zone pattern, tried only when zonesRegEx yields nothing.
     */
    var zonesCphEx = "<strong>Gyldighedsområde :</strong>.*?<br />(.*?)</td>"
    val automaticReloadRegEx = "<td>Fornyelsesaftale:</td>.*?<td colspan=\"2\">(.*?)</td>"
    val periodRegEx = "<td>.*?[P|p]eriode:</td>.*?<td.*?>(.*?) dag.*?<td>"
    val priceRegEx = "<td>Pris: kr\\.</td>.*?<td>(.*?)</td>"
    val nameRegEx = "<table class=\"seasonPassDetailTable\">.*?<tr>.*?<th colspan=\"2\">.*?(.*?)</th>"

    /**
     * Lets each regex result call fromHTML inside its let block, delegating to the provider passed
     * in.
     */
    fun String.fromHTML(): String {
        return fromHTMLProvider(this)
    }
    fun extractSeasonPass(): SeasonPass {
        var endDate: Long?
        var startZones: String?
        var endZones: String?
        var zones: String?
        var automaticReload: Boolean
        var period: Int
        var price: Float
        var name: String?

        name = findByRegExGroup(content, nameRegEx, 1)?.let {
            it.fromHTML()
        }
        endDate = findByRegExGroup(content, endDateRegEx, 1)?.let {
            toDate(it)
        }
        startZones = findByRegExGroup(content, zoneStartRegEx, 1)?.let {
            it.fromHTML()
        }
        endZones = findByRegExGroup(content, zoneEndRegEx, 1)?.let {
            it.fromHTML()
        }
        // zonesRegEx is searched twice, once for this check and once for the value.
        if (findByRegExGroup(content, zonesRegEx, 1) != null) {
            zones = findByRegExGroup(content, zonesRegEx, 1)?.let {
                it.fromHTML()
            }
        } else {
            zones = findByRegExGroup(content, zonesCphEx, 1)?.let {
                it.fromHTML()
            }
        }
        // equals on a nullable String is false for null, so a missing match gives false. "Ja"
        // gives true, but " ja" with a space gives false, since nothing is trimmed.
        automaticReload = findByRegExGroup(content, automaticReloadRegEx, 1).equals("ja", ignoreCase = true)
        // The group is the text before " dag", e.g. "30" from " 30 dage". Non-numeric text gives 0.
        period = findByRegExGroup(content, periodRegEx, 1)?.trim()?.toIntOrNull() ?: 0
        // Both a missing match and a conversion returning null end as 0.0f.
        price = findByRegExGroup(content, priceRegEx, 1)?.let {
            toFloatFromDanishString(it) ?:0.0f
        } ?: 0.0f
        return SeasonPass(endDate, startZones, endZones, zones, automaticReload, period, price, name)
    }
}
