package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** Placeholder, to be written. */
class SiteHandler : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        exchange.sendResponseHeaders(404, -1)
        exchange.close()
    }
}
