/*
 * Stand-in for the outside servers the app talks to: the travel-card operator's self-service site (SiteHandler),
 * the price service (PriceHandler) and the traffic message store (TrafficHandler), on one local HTTP server on
 * 127.0.0.1. The tests and the host example start it; it sets the system property `rejsekort.standin`, which
 * points the app's requests at it instead of the addresses in the code.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StandInServer {

    const val SETTING = "rejsekort.standin"

    private var server: HttpServer? = null

    /** Starts the server on a free port and points the app at it; returns its base URL. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/CWS/", SiteHandler())
        s.createContext("/price", PriceHandler())
        s.createContext("/n/", TrafficHandler())
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        val url = "http://127.0.0.1:${s.address.port}"
        System.setProperty(SETTING, url)
        return url
    }

    /** Stops the server; the setting stays, so the app's requests now fail as with no network. */
    fun stop() {
        server?.stop(0)
        server = null
    }
}
