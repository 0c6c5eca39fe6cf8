/*
 * Stand-in for the travel-card operator's self-service site (under /CWS/), for tests and the host
 * example. It builds each page per request from SiteData (loaded from stubs/servers/data/site.json), in
 * the shapes that serverlib's CardExtractor and SeasonPassExtractor read. Sessions are kept by cookie.
 *
 * Pages and switches:
 *   GET/POST Home/UserNameLogin       login form with an anti-forgery token; the POST answers 302 only for a
 *                                     known username and password, otherwise 200 with the form again
 *   GET/POST Home/ForgotUserName      form with a token; the POST answers 200 with a fixed "sent" or
 *                                     "unknown" text (serverlib's ForgotUsernameSender reads them)
 *   GET  CardServices/MyRejsekort     the cards of the active customer in the chosen view (302 to the login
 *                                     page when not logged in, to TermsAndConditions when not accepted)
 *   GET  CardServices/Overview/{urlToken}?cardElectronicNumber=N   a card's overview; it becomes the
 *                                     session's current card, whose history the history pages show
 *   GET  TransactionServices/TravelCardHistory   history form with a token
 *   POST TransactionServices/TravelCardHistory   __RequestVerificationToken, periodSelected, page: one
 *                                     page of the current card's travels, PAGE_SIZE rows a page
 *   GET  Home/ChangeActiveCustomer?activeCustomerId=ID,
 *        CardServices/FilterCardsToDisplay/{token}?cardsToDisplay=Subsidized|Regular   302 switches
 */
package standin

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.roundToLong

class SiteCustomer(val id: String, var name: String)

class SiteAccount(
    val username: String, var password: String, var email: String, var postalCode: String,
    val customerId: String, var proxies: List<String>, var termsAccepted: Boolean = true
) {
    /** The customers this login may show, itself first. */
    val shownCustomers get() = listOf(customerId) + proxies
}

/** kind: "travel" (check-in and check-out), "missing" (no check-out, a negative fee) or "reload". */
class SiteTravel(
    var daysAgo: Int, var kind: String, var checkIn: String?, var from: String,
    var checkOut: String?, var to: String, var amount: Double
) {
    /** The change to the card's balance, in kroner. */
    val effect get() = when (kind) { "travel" -> -amount; else -> amount }
}

class SiteSeasonPass(
    var name: String, var endsInDays: Int, var periodDays: Int, var price: Double,
    var autoRenew: Boolean, var from: String, var to: String, var zones: String
)

class SiteCard(
    val customerId: String, val electronicNo: String, val publicNo: String, val urlToken: String,
    var holder: String, var type: String, var balance: Double,
    var blocked: Boolean = false, var subsidized: Boolean = false,
    var west: Int = 0, var belt: Int = 0, var validForDays: Int? = null,
    var manualReload: Double? = null, var autoReloadAmount: Double? = null, var autoReloadAt: Double? = null,
    var autoReloadOnTheWay: Boolean = false, var seasonPass: SiteSeasonPass? = null,
    val travels: MutableList<SiteTravel> = mutableListOf()
) {
    /** Newest first: by day, then by check-in time. */
    fun travelsNewestFirst() = travels.sortedWith(compareBy<SiteTravel> { it.daysAgo }.thenByDescending { it.checkIn ?: "" })
}

/**
 * The site's data, in memory. Tests may change it (e.g. raise a card's balance between two syncs) and
 * call [load] to go back to the file.
 */
object SiteData {
    /** System property naming another data file. */
    const val FILE_SETTING = "rejsekort.standin.sitedata"
    val ZONE: ZoneId = ZoneId.of("Europe/Copenhagen")

    val customers = CopyOnWriteArrayList<SiteCustomer>()
    val accounts = CopyOnWriteArrayList<SiteAccount>()
    val cards = CopyOnWriteArrayList<SiteCard>()
    /** The e-mail addresses that a forgot-username request has "sent" a username to. */
    val usernameMails = CopyOnWriteArrayList<String>()

    init {
        load()
    }

    fun today(): LocalDate = LocalDate.now(ZONE)
    fun dayOf(daysAgo: Int): LocalDate = today().minusDays(daysAgo.toLong())

    fun account(username: String) = accounts.first { it.username == username }
    fun card(electronicNo: String) = cards.first { it.electronicNo == electronicNo }
    fun customerName(id: String) = customers.firstOrNull { it.id == id }?.name ?: id
    fun cardsOf(customerId: String) = cards.filter { it.customerId == customerId }

    fun dataFile(): File {
        System.getProperty(FILE_SETTING)?.let { return File(it) }
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null) {
            val f = File(dir, "stubs/servers/data/site.json")
            if (f.isFile) return f
            dir = dir.parentFile
        }
        throw IllegalStateException("stubs/servers/data/site.json not found above ${System.getProperty("user.dir")}")
    }

    /** (Re)loads the data file, dropping any change. */
    @Synchronized
    fun load(file: File = dataFile()) {
        val root = Parser.default().parse(StringBuilder(file.readText(Charsets.UTF_8))) as JsonObject
        customers.clear(); accounts.clear(); cards.clear(); usernameMails.clear()
        root.objects("customers").forEach { customers += SiteCustomer(it.string("id")!!, it.string("name")!!) }
        root.objects("accounts").forEach {
            accounts += SiteAccount(
                it.string("username")!!, it.string("password")!!, it.string("email")!!, it.string("postalCode")!!,
                it.string("customerId")!!, it.array<String>("proxies")?.toList() ?: listOf(),
                it.boolean("termsAccepted") ?: true
            )
        }
        root.objects("cards").forEach { c ->
            cards += SiteCard(
                c.string("customerId")!!, c.string("electronicNo")!!, c.string("publicNo")!!, c.string("urlToken")!!,
                c.string("holder")!!, c.string("type")!!, c.num("balance")!!,
                c.boolean("blocked") ?: false, c.boolean("subsidized") ?: false,
                c.int("west") ?: 0, c.int("belt") ?: 0, c.int("validForDays"),
                c.num("manualReload"), c.num("autoReloadAmount"), c.num("autoReloadAt"),
                c.boolean("autoReloadOnTheWay") ?: false,
                c.obj("seasonPass")?.let {
                    SiteSeasonPass(
                        it.string("name")!!, it.int("endsInDays")!!, it.int("periodDays")!!, it.num("price")!!,
                        it.boolean("autoRenew") ?: false, it.string("from")!!, it.string("to")!!, it.string("zones")!!
                    )
                },
                c.objects("travels").map {
                    SiteTravel(
                        it.int("daysAgo")!!, it.string("kind")!!, it.string("checkIn"), it.string("from")!!,
                        it.string("checkOut"), it.string("to") ?: "", it.num("amount")!!
                    )
                }.toMutableList()
            )
        }
    }

    private fun JsonObject.objects(field: String): List<JsonObject> =
        (this[field] as JsonArray<*>?)?.filterIsInstance<JsonObject>() ?: listOf()

    private fun JsonObject.num(field: String): Double? = (this[field] as Number?)?.toDouble()
}

class SiteHandler : HttpHandler {

    private class Session(val id: String) {
        var token = ""
        var account: SiteAccount? = null
        var activeCustomer = ""
        var view = "Regular"
        var currentCard: SiteCard? = null
        val filterToken = UUID.randomUUID().toString().replace("-", "").take(12)
    }

    private class Request(val exchange: HttpExchange, val session: Session, val newSession: Boolean) {
        val method: String = exchange.requestMethod
        /** The path below /CWS/. */
        val path: String = exchange.requestURI.rawPath.removePrefix("/CWS/")
        val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery ?: "")
        val form: Map<String, String> by lazy { parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    override fun handle(exchange: HttpExchange) {
        try {
            val cookie = (exchange.requestHeaders["Cookie"] ?: listOf()).flatMap { it.split(";") }
                .map { it.trim() }.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter("=")
            val known = cookie?.let { sessions[it] }
            val session = known ?: Session(UUID.randomUUID().toString()).also { sessions[it.id] = it }
            route(Request(exchange, session, known == null))
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(exchange, 500, page("Fejl", "<p>Der opstod en fejl.</p>")) }
        } finally {
            exchange.close()
        }
    }

    private fun route(r: Request) {
        val p = r.path
        when {
            p == "Home/UserNameLogin" && r.method == "GET" -> sendPage(r, 200, loginPage(r, false))
            p == "Home/UserNameLogin" && r.method == "POST" -> login(r)
            p == "Home/ForgotUserName" && r.method == "GET" -> sendPage(r, 200, forgotPage(r, null))
            p == "Home/ForgotUserName" && r.method == "POST" -> forgotUsername(r)
            r.session.account == null -> redirect(r, "/CWS/Home/UserNameLogin")
            p == "CardServices/MyRejsekort" -> {
                if (!r.session.account!!.termsAccepted) redirect(r, "/CWS/Home/TermsAndConditions")
                else sendPage(r, 200, cardListPage(r.session))
            }
            p == "Home/ChangeActiveCustomer" -> {
                val id = r.query["activeCustomerId"]
                if (id == null || id !in r.session.account!!.shownCustomers) sendPage(r, 400, page("Fejl", "<p>Ukendt kunde.</p>"))
                else {
                    r.session.activeCustomer = id
                    redirect(r, "/CWS/CardServices/MyRejsekort")
                }
            }
            p.startsWith("CardServices/FilterCardsToDisplay/") -> {
                val view = r.query["cardsToDisplay"]
                if (p.substringAfterLast("/") != r.session.filterToken || view !in setOf("Regular", "Subsidized"))
                    sendPage(r, 400, page("Fejl", "<p>Ugyldig forespørgsel.</p>"))
                else {
                    r.session.view = view!!
                    redirect(r, "/CWS/CardServices/MyRejsekort")
                }
            }
            p.startsWith("CardServices/Overview/") -> {
                val card = shownCards(r.session).firstOrNull {
                    it.urlToken == p.substringAfterLast("/") && it.electronicNo == r.query["cardElectronicNumber"]
                }
                if (card == null) sendPage(r, 404, page("Fejl", "<p>Kortet findes ikke.</p>"))
                else {
                    r.session.currentCard = card
                    sendPage(r, 200, overviewPage(card))
                }
            }
            p == "TransactionServices/TravelCardHistory" && r.method == "GET" -> sendPage(r, 200, historyFormPage(r.session))
            p == "TransactionServices/TravelCardHistory" && r.method == "POST" -> history(r)
            else -> sendPage(r, 404, page("Ikke fundet", "<p>Siden findes ikke.</p>"))
        }
    }

    // ---- actions

    private fun login(r: Request) {
        val account = SiteData.accounts.firstOrNull { it.username == r.form["Username"] }
        if (!tokenOk(r) || account == null || account.password != r.form["Password"]) {
            sendPage(r, 200, loginPage(r, true))
            return
        }
        r.session.apply {
            this.account = account
            activeCustomer = account.customerId
            view = "Regular"
            currentCard = null
        }
        redirect(r, "/CWS/CardServices/MyRejsekort")
    }

    private fun forgotUsername(r: Request) {
        if (!tokenOk(r)) {
            sendPage(r, 400, page("Fejl", "<p>Ugyldig forespørgsel.</p>"))
            return
        }
        val email = r.form["Email"]?.trim() ?: ""
        val account = SiteData.accounts.firstOrNull {
            it.email.equals(email, ignoreCase = true) && it.postalCode == r.form["PostalCode"]?.trim()
        }
        if (account != null) SiteData.usernameMails += account.email
        sendPage(r, 200, forgotPage(r, if (account != null) FORGOT_SENT_TEXT else FORGOT_UNKNOWN_TEXT))
    }

    private fun history(r: Request) {
        val card = r.session.currentCard
        val period = r.form["periodSelected"]
        val pageNo = r.form["page"].let { if (it.isNullOrEmpty()) 1 else it.toIntOrNull() }
        if (!tokenOk(r) || card == null || pageNo == null || pageNo < 1 || period !in PERIODS) {
            sendPage(r, 400, page("Fejl", "<p>Ugyldig forespørgsel.</p>"))
            return
        }
        val today = SiteData.today()
        val from = when (period) {
            "ThreeMonths" -> today.minusMonths(3)
            else -> LocalDate.MIN
        }
        val rows = historyRows(card).filter { !SiteData.dayOf(it.travel.daysAgo).isBefore(from) }
        val pages = rows.chunked(PAGE_SIZE)
        sendPage(r, 200, historyPage(r.session, period!!, pages.getOrElse(pageNo - 1) { listOf() }, pageNo, pages.size))
    }

    // ---- pages

    private fun loginPage(r: Request, failed: Boolean) = page(
        "Log ind", """
<h1>Log ind på Rejsekort selvbetjening</h1>
${if (failed) "<div class=\"validation-summary-errors\">Brugernavn eller adgangskode er forkert.</div>" else ""}
<form action="/CWS/Home/UserNameLogin" method="post">
<input name="__RequestVerificationToken" type="hidden" value="${newToken(r.session)}" />
<div><label for="Username">Brugernavn</label> <input id="Username" name="Username" type="text" value="" /></div>
<div><label for="Password">Adgangskode</label> <input id="Password" name="Password" type="password" /></div>
<button type="submit">Log ind</button>
</form>
<a href="/CWS/Home/ForgotUserName">Glemt brugernavn?</a>
${tokenScript(r.session)}"""
    )

    private fun forgotPage(r: Request, answer: String?) = page(
        "Glemt brugernavn", """
<h1>Glemt brugernavn</h1>
${answer?.let { "<div class=\"message\">$it</div>" } ?: ""}
<form action="/CWS/Home/ForgotUserName" method="post">
<input name="__RequestVerificationToken" type="hidden" value="${newToken(r.session)}" />
<div><label for="Email">E-mailadresse</label> <input id="Email" name="Email" type="text" value="" /></div>
<div><label for="PostalCode">Postnummer</label> <input id="PostalCode" name="PostalCode" type="text" value="" /></div>
<button type="submit">Send brugernavn</button>
</form>
${tokenScript(r.session)}"""
    )

    private fun cardListPage(s: Session): String {
        val account = s.account!!
        val proxies = if (account.proxies.isEmpty()) "" else
            "<script>var changeActiveUserUrl = '/CWS/Home/ChangeActiveCustomer?activeCustomerId=__ACTIVE_CUSTOMER_ID__'</script>" +
                "Vis som:<select id=\"changeActiveCustomer\" name=\"activeCustomerId\" style=\"width: 230px\">" +
                account.shownCustomers.joinToString("") {
                    "<option ${if (it == s.activeCustomer) "selected=\"selected\" " else ""}value=\"$it\">${SiteData.customerName(it)}</option>"
                } + "</select>"
        val subsidizedSwitch = if (SiteData.cardsOf(s.activeCustomer).none { it.subsidized }) "" else """
<select id="cardsToShow" onchange="showCards(this.value)"><option value="Regular">Mine kort</option><option value="Subsidized">Arbejdsgiverbetalte kort</option></select>
<script>function showCards(cardToShow) { if (cardToShow == "Subsidized") { window.location.href = '/CWS/CardServices/FilterCardsToDisplay/${s.filterToken}?cardsToDisplay=Subsidized'; } else { window.location.href = '/CWS/CardServices/FilterCardsToDisplay/${s.filterToken}?cardsToDisplay=Regular'; } }</script>"""
        val blocks = shownCards(s).joinToString("\n") { c ->
            """<div class="my_rejsekort_card"><a href="/CWS/CardServices/Overview/${c.urlToken}?cardElectronicNumber=${c.electronicNo}">${c.publicNo}</a>
<div class="customer_name">${c.holder}</div><div>Kortnummer: ${c.publicNo}</div><div>${c.type}</div>
<p class="balance">Saldo: <span class="bold right">${kr(c.balance)}</span></p>""" +
                (if (c.blocked) "\n<p class=\"warning\">Dette rejsekort er spærret.</p>" else "") +
                (c.seasonPass?.let { "\n<p class=\"season_pass\">${it.name}. Periode udløber ${longDate(-it.endsInDays)}</p>" } ?: "") +
                "\n</div><div class=\"clear\"></div>"
        }
        return page("Mit rejsekort", "<h1>Mit rejsekort</h1>\n$proxies$subsidizedSwitch\n<div class=\"cards\">\n$blocks\n</div>")
    }

    private fun overviewPage(c: SiteCard): String {
        val b = StringBuilder("<h1>Kortoversigt</h1>\n")
        b.append("<div class=\"card_info\"><div class=\"customer_name\">${c.holder}</div><div>Kortnummer: ${c.publicNo}</div>")
        c.validForDays?.let { b.append("<div>Gyldig til: ${longDate(-it)}</div>") }
        b.append("</div>\n<div class=\"levels\">Rabatniveau Øst/Vest: <span class=\"levelIntOverview\">${c.west}</span>")
        b.append(" Storebælt: <span class=\"levelIntOverview\">${c.belt}</span></div>\n")
        c.manualReload?.let { b.append("<p>Optankning: <span class=\"bold right\">${kr(it)} kr. er på vej til dit rejsekort</span></p>\n") }
        if (c.autoReloadAmount != null) {
            b.append("<div align=\"left\">Tank-op-beløb <b> kr. ${kr(c.autoReloadAmount!!)}</b></div>\n")
            b.append("<div align=\"left\">Tank-op ved saldo <b> kr. ${kr(c.autoReloadAt ?: 0.0)}</b></div>\n")
        }
        if (c.autoReloadOnTheWay) b.append("<p>Tank-op-aftalen er på vej til kortet</p>\n")
        b.append("<h2>Seneste rejser</h2>\n<table class=\"travels\" id=\"historyTravels\">")
        b.append("<tr><th>Dato</th><th>Check ind</th><th>Fra</th><th>Check ud</th><th>Til</th><th>Beløb</th><th>Saldo</th></tr>")
        historyRows(c).take(OVERVIEW_ROWS).forEach { (t, _, balance) ->
            b.append("\n<tr class=\"r\">" + cells(shortDate(t.daysAgo), t.checkIn ?: "", t.from, t.checkOut ?: "", t.to, kr(t.amount), kr(balance)) + "</tr>")
        }
        b.append("\n</table>\n")
        c.seasonPass?.let { sp ->
            b.append(
                """<h2>Periodekort</h2>
<table class="seasonPassDetailTable"><tr><th colspan="2">${sp.name}</th></tr>
<tr><td>Slutdato:</td><td><label for="">${longDate(-sp.endsInDays)}</label></td></tr>
<tr><td>Periode:</td><td>${sp.periodDays} dage</td></tr><tr><td>Pris: kr.</td><td>${kr(sp.price)}</td></tr>
<tr><td>Fornyelsesaftale:</td><td colspan="2">${if (sp.autoRenew) "Ja" else "Nej"}</td></tr>
<tr><td><strong>Gyldighedsområde:</strong><br />&nbsp;&nbsp;Fra: ${sp.from}<br />&nbsp;&nbsp;Til: ${sp.to}<br /></td></tr>
<tr><td><strong>  Zoner:</strong></td><td>${sp.zones}</td></tr></table>
"""
            )
        }
        return page("Kortoversigt", b.toString())
    }

    private fun historyFormPage(s: Session) = page(
        "Rejsehistorik", """
<h1>Rejsehistorik${s.currentCard?.let { " for kort ${it.publicNo}" } ?: ""}</h1>
${historyForm(s, "ThreeMonths")}
${tokenScript(s)}"""
    )

    private fun historyPage(s: Session, period: String, rows: List<HistoryRow>, pageNo: Int, pages: Int): String {
        val b = StringBuilder("<h1>Rejsehistorik for kort ${s.currentCard!!.publicNo}</h1>\n")
        b.append(historyForm(s, period)).append("\n")
        b.append("<table class=\"historyTable\" id=\"historyTravels\">")
        b.append("<tr><th></th><th>Rejse nr.</th><th>Dato</th><th>Check ind</th><th>Fra</th><th>Check ud</th><th>Til</th><th>Beløb</th><th>Saldo</th></tr>")
        rows.forEach { (t, no, balance) ->
            b.append("\n<tr class=\"r\">" + cells("", no?.toString() ?: "", shortDate(t.daysAgo), t.checkIn ?: "", t.from, t.checkOut ?: "", t.to, kr(t.amount), kr(balance)) + "</tr>")
        }
        b.append("\n</table>\n<div class=\"pagination\">")
        if (pageNo > 1) b.append("<button class=\"paginationButton\" data-pageNumber=\"${pageNo - 1}\" name=\"submitPage\">Forrige</button>")
        b.append(" Side $pageNo af ${maxOf(pages, 1)} ")
        if (pageNo < pages) b.append("<button class=\"paginationButton\" data-pageNumber=\"${pageNo + 1}\" name=\"submitPage\">Næste</button>")
        b.append("</div>\n").append(tokenScript(s))
        return page("Rejsehistorik", b.toString())
    }

    private fun historyForm(s: Session, period: String) = """<form action="/CWS/TransactionServices/TravelCardHistory" method="post">
<input name="__RequestVerificationToken" type="hidden" value="${newToken(s)}" />
<select id="periodSelected" name="periodSelected">${PERIODS.joinToString("") { "<option ${if (it == period) "selected=\"selected\" " else ""}value=\"$it\">$it</option>" }}</select>
<input id="page" name="page" type="hidden" value="" /><button type="submit">Vis</button>
</form>"""

    private fun page(title: String, body: String) = """<!DOCTYPE html>
<html lang="da"><head><meta charset="utf-8" /><title>$title - Rejsekort selvbetjening</title></head>
<body>
$body
</body></html>"""

    // ---- parts

    private data class HistoryRow(val travel: SiteTravel, val travelNo: Int?, val balanceAfter: Double)

    /** All travels of the card, newest first, with travel numbers (not for reloads) and the balance after each. */
    private fun historyRows(c: SiteCard): List<HistoryRow> {
        val newestFirst = c.travelsNewestFirst()
        var no = newestFirst.count { it.kind != "reload" }
        var balance = c.balance
        return newestFirst.map { t ->
            HistoryRow(t, if (t.kind == "reload") null else no--, balance).also { balance -= t.effect }
        }
    }

    private fun shownCards(s: Session) =
        SiteData.cardsOf(s.activeCustomer).filter { it.subsidized == (s.view == "Subsidized") }

    private fun cells(vararg values: String) = values.joinToString("") { "<td>$it</td>" }

    private fun shortDate(daysAgo: Int) = SiteData.dayOf(daysAgo).format(SHORT_DATE)
    private fun longDate(daysAgo: Int) = SiteData.dayOf(daysAgo).format(LONG_DATE)

    private fun newToken(s: Session): String = UUID.randomUUID().toString().replace("-", "").also { s.token = it }

    private fun tokenOk(r: Request) = !r.newSession && r.session.token.isNotEmpty() &&
        r.form["__RequestVerificationToken"] == r.session.token

    private fun tokenScript(s: Session) =
        "<script>var antiForgeryToken = '<input name=\"__RequestVerificationToken\" type=\"hidden\" value=\"${s.token}\" />';</script>"

    private fun sendPage(r: Request, code: Int, html: String) {
        setCookie(r)
        send(r.exchange, code, html)
    }

    private fun redirect(r: Request, location: String) {
        setCookie(r)
        r.exchange.responseHeaders.set("Location", location)
        send(r.exchange, 302, "<html><head><title>Object moved</title></head><body><h2>Object moved to <a href=\"$location\">here</a>.</h2></body></html>")
    }

    private fun setCookie(r: Request) {
        if (r.newSession) r.exchange.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=${r.session.id}; path=/; HttpOnly")
    }

    private fun send(exchange: HttpExchange, code: Int, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val SESSION_COOKIE = "ASP.NET_SessionId"
        /** Rows on one history page. */
        const val PAGE_SIZE = 8
        /** Latest travels shown on a card's overview page. */
        const val OVERVIEW_ROWS = 5
        val PERIODS = listOf("ThreeMonths", "All")
        /** The forgot-username answers, as serverlib's ForgotUsernameSender expects them. */
        const val FORGOT_SENT_TEXT = "Dit brugernavn er sendt til din e-mailadresse."
        const val FORGOT_UNKNOWN_TEXT = "Vi kan ikke finde en kunde med denne e-mailadresse og dette postnummer."
        private val SHORT_DATE = DateTimeFormatter.ofPattern("dd.MM.yy")
        private val LONG_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy")

        /** Danish amount: "1.234,50", "-50,00". */
        fun kr(v: Double): String {
            val ore = abs(v * 100).roundToLong()
            val whole = (ore / 100).toString().reversed().chunked(3).joinToString(".").reversed()
            return (if (v < 0 && ore != 0L) "-" else "") + whole + "," + (ore % 100).toString().padStart(2, '0')
        }

        private fun parseForm(s: String): Map<String, String> = s.split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
    }
}
