/*
 * Looks up journey prices between two stop ids for a card type and departure time. It fills a
 * query URL, downloads the response with up to three attempts, and maps the JSON into a
 * PriceInformation with a Dsb part and a Rejsekort part. fetchPrices runs fetchFromServer and then
 * parseToPriceInformation. Missing JSON objects or fields become null values or empty lists rather
 * than errors.
 */
package dk.quanelio.rejsekort.communication

import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import java.util.Date
import org.raldelio.mpp.mobile.serverlib.CardType
import org.raldelio.mpp.mobile.serverlib.EasyHTTPSFetcher
import org.raldelio.mpp.mobile.serverlib.asDateFormatAsISO
import org.raldelio.mpp.mobile.serverlib.asUnixTime

class PriceCalculator(
        val startId: String, val endId: String,
        val cardType: CardType, val departureTime: Date) {
    /**
     * Mutable, so a different pattern can be set before fetchPrices; constructUrl fills the four
     * placeholders in order.
     */
    @Suppress("SpellCheckingInspection")
    var urlPattern = "https://prices.example/price?" +
            "startid=%s&endid=%s&passengertypeid=%d&departuretime=%s"

    private fun constructUrl(): String {
        // The %d slot takes the card type's numeric id, and the departure time passes through
        // asUnixTime and then asDateFormatAsISO before insertion.
        return String.format(urlPattern, startId, endId, cardType.daptcId, asDateFormatAsISO(asUnixTime(departureTime)))
    }

    // JSon to classes functions
    private fun toPriceSets(priceSets: JsonArray<JsonObject>): List<PriceInformation.PriceSet> {
        return priceSets.map {
            val cardType = it.string("CardType")
            val sTimeDiscount = it["TimeDiscount"]?.toString()
            // Numbers are read through their text form, so integer and decimal JSON values both
            // convert; a non-numeric value throws NumberFormatException.
            val timeDiscount = if (sTimeDiscount == null) null else sTimeDiscount.toDouble()
            val discountLevelJson = it.array<JsonObject>("DiscountLevel")
            val discountLevels = if (discountLevelJson == null) emptyList() else toDiscountLevels(discountLevelJson)

            PriceInformation.PriceSet(cardType, timeDiscount, discountLevels)
        }
    }

    private fun toDiscountLevels(discountLevels: JsonArray<JsonObject>): List<PriceInformation.DiscountLevel> {
        return discountLevels.map {
            val jsonPrice = it["Price"]?.toString()
            val jsonBusinessClass = it["BusinessClass"]?.toString()
            PriceInformation.DiscountLevel(
                    it.int("Level"),
                    if (jsonPrice == null) null else jsonPrice.toDouble(),
                    if (jsonBusinessClass == null) null else jsonBusinessClass.toDouble())
        }
    }

    // Parse JSON result to classes
    private fun parseToPriceInformation(json: String): PriceInformation {
        // Fails with a cast exception if the top level of the response is not a JSON object.
        val json = Parser().parse(json.toByteArray().inputStream()) as JsonObject
        val rejsekortJsonPS = json.obj("Rejsekort")
        val dsbJsonPS = json.obj("Dsb")
        val dsb = PriceInformation.Dsb(
                customerType = dsbJsonPS?.string("CustomerType"),
                standardPrice = dsbJsonPS?.get("Standard")?.toString()?.toDouble(),
                businessClass = dsbJsonPS?.get("BusinessClass")?.toString()?.toDouble())

        val rejsekort = PriceInformation.Rejsekort(
                discountBaseId = rejsekortJsonPS?.int("DiscountBaseId"),
                priceSets = rejsekortJsonPS?.array<JsonObject>("PriceSets")?.let { priceSetsJson -> toPriceSets(priceSetsJson) }
                        ?: emptyList())

        return PriceInformation(dsb, rejsekort, cardType = cardType)
    }

    //Function that calls DAPTPC and fetches data + handles retries
    suspend fun fetchPrices(): PriceInformation {
        val json = fetchFromServer()
        return parseToPriceInformation(json)
    }

    private suspend fun fetchFromServer(): String {
        val url = constructUrl()
        // Counts failed attempts: after the first and second failure the loop retries at once, and
        // the third failure rethrows that exception, so at most three requests are made.
        var i = 0
        while (true) {
            try {
                Log.i("PriceCalculator", "Fetching prices from url: \'$url\'...")
                return EasyHTTPSFetcher().fetchAndClose(url)
            } catch (e: Exception) {
                i += 1
                if (i >= 3) throw e
            }
        }
    }
}
