/*
 * Stand-in for the outside traffic message store under TRAFFIC_URL_PREFIX (/n/example-namespace/b/trafficinfo/o):
 * serves the lists {prefix}/dsbtrafficinfo/current/all and {prefix}/metrotrafficinfo/current/all (a JSON object of
 * messages by id, or the literal null when a list is empty) and each message's details at {prefix}/{DetailUrl}
 * (404 when it is gone), from the messages in TrafficMessages.
 */
package standin

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The messages the traffic stand-in serves; tests may change them, and reload() restores the data file's. */
object TrafficMessages {

    /** List name ("dsbtrafficinfo", "metrotrafficinfo") -> message id -> message, dates as UTC ISO strings. */
    val lists: MutableMap<String, MutableMap<String, JsonObject>> = mutableMapOf()

    init {
        reload()
    }

    /** Loads stubs/servers/data/traffic.json, turning its hours relative to now into dates. */
    fun reload() {
        val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC)
        val now = Instant.now()
        fun date(hours: Any?) = (hours as Number?)?.let { iso.format(now.plusSeconds((it.toDouble() * 3600).toLong())) }
        val data = Parser.default().parse(File("stubs/servers/data/traffic.json").inputStream()) as JsonObject
        lists.clear()
        data.forEach { (list, messages) ->
            lists[list] = (messages as JsonObject).mapValuesTo(LinkedHashMap()) { (_, m) ->
                val message = m as JsonObject
                message.remove("from")?.let { message["ValidFromDate"] = date(it) }
                message.remove("to")?.let { message["ValidToDate"] = date(it) }
                message.remove("firstSeen")?.let { message["FirstSeen"] = date(it) }
                message
            }
        }
    }
}

class TrafficHandler : HttpHandler {

    private val prefix = "/n/example-namespace/b/trafficinfo/o/"

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val parts = path.removePrefix(prefix).split("/")
        val messages = TrafficMessages.lists[parts[0]]
        if (!path.startsWith(prefix) || messages == null || parts.size != 3) {
            return answer(exchange, 404, "not found")
        }
        val base = "http://${exchange.requestHeaders.getFirst("Host")}$prefix"
        // A list entry has the message's fields but FirstSeen and Body; its details have all of them.
        fun entry(id: String, message: JsonObject, details: Boolean) = JsonObject(
            (message.filterKeys { details || (it != "FirstSeen" && it != "Body") } +
                mapOf("DetailUrl" to "${parts[0]}/details/$id", "URL" to "$base${parts[0]}/details/$id")).toMutableMap())
        when {
            parts[1] == "current" && parts[2] == "all" -> answer(exchange, 200,
                if (messages.isEmpty()) "null"
                else JsonObject(messages.mapValuesTo(LinkedHashMap()) { (id, m) -> entry(id, m, false) }).toJsonString())
            parts[1] == "details" && messages[parts[2]] != null ->
                answer(exchange, 200, entry(parts[2], messages[parts[2]]!!, true).toJsonString())
            else -> answer(exchange, 404, "not found")
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", (if (code == 200) "application/json" else "text/plain") + "; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
