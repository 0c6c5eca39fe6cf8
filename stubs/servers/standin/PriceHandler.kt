/*
 * Stand-in for the outside price service that PriceCalculator asks (GET price?startid&endid&passengertypeid&
 * departuretime). It computes the prices with a small tariff of its own: a fare by the distance between the two
 * stops of stubs/servers/data/stops.csv, a factor by the passenger type (CardType.daptcId), discount levels 0-7
 * and business class, and the Rejsekort area (east, west or across the Great Belt) by the stops' longitudes.
 * An unknown stop or passenger type answers 404.
 */
package standin

import com.beust.klaxon.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.raldelio.mpp.mobile.serverlib.CardType

class PriceHandler : HttpHandler {

    /** Stop id -> (latitude, longitude), from stops.csv. */
    private val stops: Map<String, Pair<Double, Double>> by lazy {
        File("stubs/servers/data/stops.csv").readLines(Charsets.UTF_8).drop(1).filter { it.isNotBlank() }
            .associate { line -> line.split(",").let { it[0] to (it[2].toDouble() to it[3].toDouble()) } }
    }

    /** Passenger name and price factor by CardType. */
    private fun passenger(type: CardType): Pair<String, Double> = when (type) {
        CardType.AdultPersonal, CardType.AdultFlex, CardType.AdultAnonymous -> "Voksen" to 1.0
        CardType.ChildPersonal, CardType.ChildFlex, CardType.ChildAnonymous -> "Barn" to 0.5
        CardType.SeniorPersonal -> "Pensionist" to 0.75
        CardType.YoungPersonal -> "Ung" to 0.8
        CardType.BicycleFlex, CardType.BicyclePersonal -> "Cykel" to 0.4
        CardType.DogFlex, CardType.DogPersonal -> "Hund" to 0.5
        CardType.HandicapPersonal -> "Handicap" to 0.5
    }

    override fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val start = stops[query["startid"]]
        val end = stops[query["endid"]]
        val type = CardType.values().firstOrNull { it.daptcId.toString() == query["passengertypeid"] }
        if (exchange.requestURI.path != "/price" || start == null || end == null || type == null) {
            return answer(exchange, 404, "unknown stop or passenger type")
        }
        val (customerType, factor) = passenger(type)
        val km = distanceKm(start, end)
        val full = maxOf(14.0, 12.0 + 1.1 * km) * factor
        // Area of the card's discount level: 1 east of the Great Belt, 2 west of it, 3 across it.
        val baseId = when {
            start.second >= 11.0 && end.second >= 11.0 -> 1
            start.second < 11.0 && end.second < 11.0 -> 2
            else -> 3
        }
        val levels = (0..7).map { level ->
            val price = full * (1 - 0.05 * level)
            JsonObject(mutableMapOf("Level" to level, "Price" to kroner(price), "BusinessClass" to kroner(price + 40 * factor)))
        }
        val json = JsonObject(mutableMapOf(
            "Rejsekort" to JsonObject(mutableMapOf(
                "DiscountBaseId" to baseId,
                "PriceSets" to listOf(JsonObject(mutableMapOf("CardType" to customerType, "DiscountLevel" to levels))))),
            "Dsb" to JsonObject(mutableMapOf(
                "CustomerType" to customerType,
                "Standard" to kroner(full * 1.25),
                "BusinessClass" to kroner(full * 1.25 + 60 * factor)))))
        answer(exchange, 200, json.toJsonString())
    }

    /** Great-circle distance between two (latitude, longitude) points. */
    private fun distanceKm(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val (lat1, lng1) = Math.toRadians(a.first) to Math.toRadians(a.second)
        val (lat2, lng2) = Math.toRadians(b.first) to Math.toRadians(b.second)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    /** Rounds to whole half kroner. */
    private fun kroner(amount: Double) = (amount * 2).roundToLong() / 2.0

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", (if (code == 200) "application/json" else "text/plain") + "; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
