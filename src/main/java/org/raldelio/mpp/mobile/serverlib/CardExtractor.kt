/*
 * Scrapes an account's travel cards from the card-service web pages. It drives a
 * CardDataFetcherInterface through login and page fetches, and pulls every value out of the
 * returned HTML with the regular expressions held as fields. The card-list page is cached in
 * cardListContent, where an empty string means not yet fetched, and switching proxy user clears it
 * so the next read refetches step 3. extractTravelCards walks the ordinary card list and, when
 * found, the subsidized one, covering each proxy user and each card, and fetches either the
 * overview's latest travels or every history page. Progress callbacks are optional.
 */
package org.raldelio.mpp.mobile.serverlib

/**
 * Hands season-pass parsing of this overview page to SeasonPassExtractor, passing the HTML
 * decoding function along.
 */
@Throws
internal fun String.extractSeasonPass(fromHTMLProvider: (html: String) -> String) : SeasonPass {
    return SeasonPassExtractor(this, fromHTMLProvider).extractSeasonPass()
}


@Suppress("MemberVisibilityCanBePrivate")
class CardExtractor(
    val username: String,
    val password: String,
    internal val fetchers: CardDataFetcherInterface,
    private val progress: ((progressState: ProgressState) -> Unit)?,
    internal val fromHTMLProvider: (String) -> String,
) {
    /**
     * Group 1 is the body of one card block on the card-list page, ending at the next clear div,
     * and the lazy match keeps neighbouring blocks apart.
     */
    private val frontpageCardEx =
        """<div class="my_rejsekort_card"(.*?)<div class="clear">"""

    internal val clog = CLog("CardExtractor", LogLevel.INFO)

    /**
     * Unlike getCardListContent, this always refetches and replaces whatever page is cached.
     */
    private fun fetchToCardList() {
        cardListContent = fetchers.fetchPageForCardsListStep3(travelCardData)
    }

    internal fun String.fromHTML(): String = fromHTMLProvider(this)

    /**
     * Group 1 is the URL token, group 2 the electronic card number, and group 3 the link text used
     * as the public card number.
     */
    internal val publicCardNoEx = """<a href="/CWS/CardServices/Overview/(.*?)\?cardElectronicNumber=(.*?)">(.*?)</a>"""

    private val publicCardNoAlternativeEx = """<div>.*?Kortnummer:(.*?)</div>"""

    private val cardTypeEx = """<div>(.*?)</div>"""

    internal val cardHolderEx = """<div class="customer_name">(.*?)</div>"""

    internal val balanceEx = """<span class="bold right">(.*?)</span>"""

    private val discountLevelEx = """<span class="levelIntOverview">(.*?)</span>"""

    internal val automaticReloadAmountEx = """<div align="left">Tank-op-beløb <b> kr. (.*?)</b>"""

    internal val automaticReloadBalanceEx = """<div align="left">Tank-op ved saldo <b> kr. (.*?)</b>"""

    internal val automaticReloadOnTheWayEx = """Tank-op-aftalen er på vej til kortet"""

    internal val manualReloadAmountEx = """<p>.*<span class="bold right">(.*) kr. er på vej til dit rejsekort"""

    private val cardsInOrderEx = """Hvis du har bestilt et rejsekort, kan du se status her"""

    internal val blockedCardEx = """Dette rejsekort er spærret."""

    /**
     * Any one of these phrases in a card block sets hasSeasonPass.
     */
    internal val seasonPassEx = """(Periode udløber|Slutdato:|Rest periode)"""

    /**
     * A link offering Dansk means the page is shown in another language, and inEnglish reports
     * that.
     */
    private val languageEx = """name="changeLanguageLink">Dansk</a>"""

    /**
     * Group 1 is the option list inside the active-customer selector, and proxyUserIdsEx then
     * takes each option's value.
     */
    private val proxyUserIdSectionEx = """<script>var changeActiveUserUrl = '/CWS/Home/ChangeActiveCustomer\?activeCustomerId=__ACTIVE_CUSTOMER_ID__'</script>Vis som:<select id="changeActiveCustomer" name="activeCustomerId" style="width: 230px">(.*?)</select>"""

    private val proxyUserIdsEx = """<option .*?value="(.*?)">(.*?)</option>"""

    /**
     * The ? after the group makes the group optional rather than matching a literal. The lazy
     * group therefore runs up to cardsToDisplay and keeps the query's ? character, which
     * urlTokenForSubsidizedCards cuts off.
     */
    private val urlTokenForSubsidizedCardsEx =
        """if \(cardToShow == "Subsidized"\).*?window.location.href = '/CWS/CardServices/FilterCardsToDisplay/(.*?)?cardsToDisplay=Subsidized"""

    internal val validUntilEx = """Gyldig til:(.*?)</div>"""

    private val historyTravelsEx = """<table .*? id="historyTravels".*?>(.*?)</table>"""

    internal val historyTravelsRowEx = """<tr .*?>(.*?)</tr>"""

    internal val historyFieldEx = """<td.*?>(.*?)</td>"""

    /**
     * Group 1 is the page number on the pagination button whose label starts with N, and no match
     * means there is no further page.
     */
    private val historyPageEx = """"paginationButton" data-pageNumber="([0-9]*)" name="submitPage">N"""

    private var cardListContent: String = ""
    /**
     * Fetches step 3 only when the cache is empty, so repeated reads share one request. An empty
     * page from the server is refetched on every read.
     */
    internal fun getCardListContent(): String {
        if (cardListContent == "") {
            cardListContent = fetchers.fetchPageForCardsListStep3(travelCardData)
        }
        return cardListContent
    }

    /**
     * The default argument of extractAntiForgeryToken fetches the login form in step 1 before its
     * token is posted with the credentials in step 2.
     */
    @NativeThrows
    fun login(): String {
        return fetchers.doLoginStep2(travelCardData = travelCardData, antiForgeryToken = extractAntiForgeryToken())
    }

    fun inEnglish() = getCardListContent().matchesRegExString(languageEx)


    /**
     * A captured group of abc? becomes abc after substringBefore, and the result is null when the
     * pattern is absent.
     */
    fun urlTokenForSubsidizedCards(): String? = getCardListContent()
        .findByRegExGroup(urlTokenForSubsidizedCardsEx, 1)
        ?.substringBefore("?")


    /**
     * Returns the current user as an empty string, followed by the option values from the selector
     * minus the first option. Options A, B, C give ["", B, C], and with no selector the list is
     * just [""].
     */
    fun extractProxyUserIds() = listOf("").plus(
        getCardListContent()
            .findAllByRegExGroup(proxyUserIdSectionEx, 1)
            .filterNotNull()
            .map { it.findAllByRegExGroup(proxyUserIdsEx, 1).filterNotNull() }
            .flatten()
            .toList()
            //Take away first item as that has been replaced with the ""
            .drop(1)
    )


    /**
     * The default argument is evaluated before the body runs, so the step 1 fetch happens before
     * PrefetchLogin is reported. Passing content skips that fetch.
     */
    fun extractAntiForgeryToken(
        content: String = fetchers.fetchPageForLoginStep1(travelCardData)
    ): String {
        progress?.invoke(ProgressState.PrefetchLogin(username))
        return Companion.extractAntiForgeryToken(content)
    }

    /**
     * Sends the same requests as login but reports Login first, so listeners see Login, then
     * PrefetchLogin, then the credential post.
     */
    @NativeThrows
    fun checkLoginIsValid(): String {
        progress?.invoke(ProgressState.Login(username))
        return fetchers.doLoginStep2(travelCardData = travelCardData, antiForgeryToken = extractAntiForgeryToken())
    }

    /**
     * Built once on first use from the constructor credentials, then passed to every fetcher call.
     */
    val travelCardData by lazy {
        TravelCardData(
            username = username,
            password = password
        )
    }

    /**
     * Extracts the ordinary card list first. It then repeats with the subsidized filter when a
     * subsidized URL token is found in the card-list page cached after the first pass. Cards from
     * both passes are concatenated.
     */
    @NativeThrows
    fun extractTravelCards(period: HistoryPeriod): List<TravelCardData.TravelCard> {
        clog.i("Extracting cards for period '$period'...")

        return extractTravelCardsFromCardList(period, progress = progress) + if (urlTokenForSubsidizedCards() != null) {
            extractTravelCardsFromCardList(
                period,
                urlTokenForSubsidizedCards(),
                progress = progress
            )
        } else
            listOf()
    }

    /**
     * Iterates over the history pages of one card. The first next() requests with an empty page
     * number, and each later call uses the next-page number scraped from the page fetched before
     * it. If page one holds a button for page 2, next() posts page 2, and once a page has no such
     * button hasNext returns false.
     */
    private inner class PageHistoryIterator(
        private val progress: ((progressState: ProgressState) -> Unit)?,
        private val period: HistoryPeriod,
        val cardNo: Int
    ) : Iterator<List<TravelCardData.TravelCard.Travel>> {
        private var currentPageHistory = ""
        private fun getFirstRun() = currentPageHistory == ""
        /**
         * Empty both before the first fetch and when the last fetched page has no next-page
         * button.
         */
        fun nextPageNumber(): String {
            return if (!getFirstRun()) {
                currentPageHistory.nextTravelHistoryPage() ?: return ""
            } else ""
        }

        override fun hasNext(): Boolean {
            return if (!getFirstRun()) {
                nextPageNumber() != ""
            } else true
        }

        /**
         * Progress reports the page number being fetched, or 0 for the first request, whose number
         * is empty.
         */
        override operator fun next(): List<TravelCardData.TravelCard.Travel> {
            progress?.invoke(
                ProgressState.FetchHistory(
                    username,
                    cardNo,
                    nextPageNumber().toIntOrNull() ?: 0
                )
            )
            currentPageHistory = fetchers.fetchPageForHistoryStep5(
                travelCardData,
                nextPageNumber(),
                period
            ) { CardExtractor.extractAntiForgeryToken(it) }
            // An empty response ends iteration with NoSuchElementException instead of parsing
            // nothing.
            if (currentPageHistory == "") throw NoSuchElementException()
            return currentPageHistory.extractLatestTravels { Fields.fromTravelHistory(it) }
        }
    }

    /**
     * Builds the cards for one card list, optionally after switching the server to its subsidized
     * view. The switch must come before fetchToCardList, which always refetches, so the list
     * reflects the chosen filter. cardSubsidized on each result records whether a token was given.
     */
    private fun extractTravelCardsFromCardList(
        period: HistoryPeriod,
        switchToSubsidizedToken: String? = null,
        progress: ((progressState: ProgressState) -> Unit)?
    ): List<TravelCardData.TravelCard> {
        clog.d("extractSuddenTravelCars, switchToSubsidizedToken is " + switchToSubsidizedToken)
        switchToSubsidizedToken?.let { fetchers.switchToSubsidized(it) }
        progress?.invoke(ProgressState.FetchCardList(username))
        fetchToCardList()
        // The patterns in this class match Danish page text, so a session in another language is
        // switched to Danish.
        if (inEnglish()) {
            fetchers.switchToDanish()
        }
        // When the list page shows the ordered-cards status text, the account yields no cards.
        return if (getCardListContent().isCardsInOrder()) {
            clog.i("Cards is in order. No cards found")
            listOf()
        } else {
            clog.d("Progress invoke: Cardlist fetched.")
            clog.d("Extracting proxy user ids...")
            val proxyUserIds = extractProxyUserIds()
            clog.d("Proxy user ids extracted as $proxyUserIds")
            // The empty id keeps the current user and the cached page. Any other id switches the
            // active customer and clears the cache, so the next read fetches that customer's card
            // list.
            proxyUserIds.map { activeCustomerId ->
                if (activeCustomerId != "") {
                    clog.d("Switching to userid $activeCustomerId...")
                    fetchers.switchToUserId(activeCustomerId)
                    cardListContent = ""
                }
                clog.d("Now parsing cardlistcontent...")
                val cardsFound = getCardListContent()
                    .findAllByRegExGroup(frontpageCardEx, 1).filterNotNull()
                    .also {
                        clog.i("${it.toList().size} cards found")
                    }
                cardsFound
                    .mapIndexedNotNull { index, card ->
                        progress?.invoke(
                            ProgressState.FetchCardDetails(
                                accountName = username,
                                currentCard = index + 1,
                                numberOfCards = cardsFound.count()
                            )
                        )

                        val electronicCardNo =
                            card.findByRegExGroup(publicCardNoEx, 2)
                        clog.d("ElectronicCardNo is '$electronicCardNo'")
                        // A card block without an electronic number yields null and is dropped by
                        // mapIndexedNotNull.
                        if (electronicCardNo == null) {
                            null
                        } else {
                            val urlToken = card.findByRegExGroup(
                                publicCardNoEx, 1
                            ) ?: throw InvalidServerResponse(
                                message = "URL Token is missing",
                                failedParsingContent = card,
                                rawPage = getCardListContent(),
                                userName = username,
                                activeCustomerId = activeCustomerId
                            )

                            clog.d("urlToken is '$urlToken'")
                            clog.d("Fetching cardoverviewcontent...")
                            val cardOverviewContent = fetchers.fetchPageForCardOverviewStep4(
                                travelCardData,
                                urlToken,
                                electronicCardNo
                            )
                            clog.d("Done fetching cardoverviewcontent")


                            // FastUpdate reads only the travels listed on the overview page, while
                            // any other period pages through the full history with the iterator,
                            // numbered index plus one for progress. Both lists are sorted newest
                            // departure first.
                            val travels = if (period == HistoryPeriod.FastUpdate) {
                                cardOverviewContent
                                    .extractLatestTravels { Fields.fromTravelOverview(it) }
                                    .sortedByDescending { it.startPlace.date }
                            } else {
                                PageHistoryIterator(progress, period, index + 1)
                                    .asSequence().flatten()
                                    .toList().sortedByDescending { it.startPlace.date }
                            }

                            // manualReloadPending is true exactly when a pending reload amount
                            // parses to a number. latestClientUpdate is the current time, while
                            // latestServerUpdate comes from the newest travel.
                            TravelCardData.TravelCard(
                                cardHolder = card.findByRegExGroup(
                                    cardHolderEx, 1
                                )?.fromHTML()
                                    ?: "",
                                balance = card
                                    .findByRegExGroup(balanceEx, 1)
                                    ?.toFloatFromDanishString(),
                                discountLevel = cardOverviewContent.extractDiscountLevel(),
                                travels = travels.toMutableList(),
                                latestClientUpdate = currentUnixTime(),
                                latestServerUpdate = travels.latestServerUpdate(),
                                publicCardNo = card.findByRegExGroup(publicCardNoEx, 3)
                                    ?: throw InvalidServerResponse(
                                        "Public Card No is missing",
                                        failedParsingContent = card,
                                        rawPage = getCardListContent(),
                                        userName = username,
                                        activeCustomerId
                                    ),
                                electronicCardNo = electronicCardNo,
                                cardType = card.extractCardType()?.fromHTML() ?: "",
                                manualReloadPending = cardOverviewContent.findByRegExGroup(
                                    manualReloadAmountEx, 1
                                )?.toFloatFromDanishString() != null,
                                manualReloadAmount = cardOverviewContent.findByRegExGroup(
                                    manualReloadAmountEx, 1
                                )?.toFloatFromDanishString(),
                                automaticReloadAmount = cardOverviewContent.findByRegExGroup(
                                    automaticReloadAmountEx, 1
                                )?.toFloatFromDanishString(),
                                automaticReloadAt = cardOverviewContent.findByRegExGroup(
                                    automaticReloadBalanceEx, 1
                                )?.toFloatFromDanishString(),
                                automaticReloadOnTheWay = cardOverviewContent.matchesRegExString(
                                    automaticReloadOnTheWayEx
                                ),
                                blockedCard = card.matchesRegExString(blockedCardEx),
                                hasSeasonPass = card.matchesRegExString(seasonPassEx),
                                seasonPass = cardOverviewContent.extractSeasonPass(fromHTMLProvider),
                                urlToken = card.findByRegExGroup(
                                    publicCardNoEx, 1
                                ) ?: throw InvalidServerResponse(
                                    "No URL token found",
                                    card,
                                    cardOverviewContent,
                                    username,
                                    activeCustomerId
                                ),
                                cardListHTMLPage = getCardListContent(),
                                cardOverviewHTMLPage = cardOverviewContent,
                                cardSubsidized = switchToSubsidizedToken != null,
                                proxyUserId = activeCustomerId,
                                validUntil = cardOverviewContent.findByRegExGroup(
                                    validUntilEx,
                                    1
                                )?.trim()?.toDate()
                            )
                        }
                    }
                    .toList()
            }.flatten().filterNotNull().toList()
        }
    }

    /**
     * Picks the travel with the latest end date, falling back to its start date, and returns that
     * date. An empty list, or a chosen travel with neither date, yields 0. For end dates 100 and
     * null, where the second travel starts at 150, the second travel wins and 150 is returned.
     */
    internal fun List<TravelCardData.TravelCard.Travel>.latestServerUpdate(): Long =
        maxByOrNull { it.endPlace?.date ?: it.startPlace.date ?: 0L }?.let {
            return@let it.endPlace?.date ?: it.startPlace.date
        } ?: 0L

    /**
     * The card type is the first div text in the block that does not start with Kortnummer, which
     * skips the card-number line.
     */
    internal fun String.extractCardType(): String? =
        findAllByRegExGroup(cardTypeEx, 1).filterNotNull().firstOrNull {
            !it.startsWith("Kortnummer")
        }


    /**
     * The first value is always 0, and the next two come from the first two discount spans on the
     * overview page, each defaulting to 0 when missing.
     */
    internal fun String.extractDiscountLevel(): TravelCardData.TravelCard.DiscountLevel {
        val discounts =
            findAllByRegExGroup(discountLevelEx, 1).toList()
        return TravelCardData.TravelCard.DiscountLevel(
            0,
            discounts.getOrNull(0)?.toInt() ?: 0,
            discounts.getOrNull(1)?.toInt() ?: 0
        )
    }

    private fun String.isCardsInOrder() = getCardListContent().matchesRegExString(cardsInOrderEx)

    /**
     * Returns the next page number from a history page, or null when no next-page button matches.
     */
    internal fun String.nextTravelHistoryPage(): String? = findByRegExGroup(historyPageEx, 1)

    /**
     * Parses every row of each history table into a Travel, using the caller's column mapping. A
     * row with no usable date takes the start date of the most recent dated travel, and rows still
     * without a start date are dropped. Any exception during parsing is rethrown as
     * InvalidServerResponse carrying the whole page.
     */
    @NativeThrows
    internal fun String.extractLatestTravels(fieldsFromList: (List<String?>) -> Fields): List<TravelCardData.TravelCard.Travel> {
        var prevTravel: TravelCardData.TravelCard.Travel? = null
        return findAllByRegExGroup(historyTravelsEx, 1).filterNotNull()
            .map { historyTravels ->
                historyTravels
                    .findAllByRegExGroup(historyTravelsRowEx, 1).filterNotNull()
                    .map { row ->
                        try {
                            val fields =
                                fieldsFromList(row.findAllByRegExGroup(historyFieldEx, 1).toList())
                            clog.d("Fields: $fields")
                            val departureTime = fields.departureDateTime() ?: prevTravel?.startPlace?.date
                            clog.d("Departure time: $departureTime")
                            val arrivalTime = fields.arrivalDateTime()
                            clog.d("Arrival time: $arrivalTime")
                            val newTravel = TravelCardData.TravelCard.Travel(
                                startPlace = TravelCardData.TravelCard.Place(
                                    date = departureTime,
                                    name = fields.startPlace?.fromHTML() ?: "",
                                    noTimestamp = !fields.departureTimeIsUsable()
                                ),
                                endPlace = TravelCardData.TravelCard.Place(
                                    date = arrivalTime,
                                    name = fields.endPlace?.fromHTML() ?: "",
                                    noTimestamp = !fields.arrivalTimeIsUsable()
                                )
                            ).apply {
                                // Amounts are stored as whole hundredths: a cell parsed to 12.5
                                // stores 1250, and a non-empty cell that fails to parse stores 0.
                                travelNo = fields.travelNo?.takeIf { it != "" }?.toInt()
                                balance = fields.balance?.takeIf { it != "" }
                                    ?.let { ((it.toFloatFromDanishString() ?: 0f) * 100).toInt() }
                                price = fields.price?.takeIf { it.isNotEmpty() }
                                    ?.let { ((it.toFloatFromDanishString() ?: 0f) * 100).toInt() }
                                // A positive price on a travel with an arrival time is stored as
                                // negative, so 2400 becomes -2400.
                                if (endPlace?.date != null && price != null && price!! > 0) {
                                    price = price!! * -1
                                }
                            }
                            clog.d("Travel: $newTravel")
                            // Only travels with a start date are kept, and each one becomes the
                            // fallback date for the rows after it.
                            newTravel.takeIf { it.startPlace.date != null }?.also { prevTravel = it }
                        } catch (e: Exception) {
                            throw InvalidServerResponse(
                                message = e.message,
                                failedParsingContent = this,
                                exception = e
                            )
                        }
                    }.filterNotNull().toList()
            }.filterNotNull().flatten().toList()
    }


    /**
     * Holds one row's raw cell strings, and the usable checks test only length: 8 for a date and 5
     * for a time.
     */
    open class Fields(
        val startDate: String?,
        val startTime: String?,
        val startPlace: String?,
        val endTime: String?,
        val endPlace: String?,
        val price: String?,
        val balance: String?,
        val travelNo: String?
    ) {
        fun startDateIsUsable() = startDate != null && startDate.length == 8
        fun departureTimeIsUsable() = startTime != null && startTime.length == 5
        fun arrivalTimeIsUsable() = endTime != null && endTime.length == 5

        /**
         * A usable date with an unusable departure time is read as midnight, and without a usable
         * date there is no departure.
         */
        fun departureDateTime() = if (!startDateIsUsable()) null else {
            if (departureTimeIsUsable()) "$startDate $startTime".toDateTimeTravelFormat()
            else "$startDate 00:00".toDateTimeTravelFormat()
        }

        /**
         * Arrival combines the departure date with the end time. If that lands before departure,
         * one day is added, so leaving at 23:50 and arriving at 00:10 gives an arrival on the next
         * day.
         */
        fun arrivalDateTime() = if (startDateIsUsable() && arrivalTimeIsUsable()) {
            val unixArrivalTime = ("$startDate $endTime").toDateTimeTravelFormat()
            val arrivalBeforeDeparture = ((unixArrivalTime ?: 0L) < (departureDateTime() ?: 0L))
            unixArrivalTime?.addDays(if (arrivalBeforeDeparture) 1 else 0)
        } else null

        override fun toString(): String {
            return "Fields(startDate=$startDate, startTime=$startTime, startPlace=$startPlace, endTime=$endTime, endPlace=$endPlace, price=$price, balance=$balance, travelNo=$travelNo)"
        }

        companion object {
            /**
             * Overview rows start with the date in column 0 and carry no travel number.
             */
            fun fromTravelOverview(fields: List<String?>) = Fields(
                startDate = fields.getOrNull(0),
                startTime = fields.getOrNull(1),
                startPlace = fields.getOrNull(2),
                endTime = fields.getOrNull(3),
                endPlace = fields.getOrNull(4),
                price = fields.getOrNull(5),
                balance = fields.getOrNull(6),
                travelNo = null

            )

            /**
             * History rows are shifted one column right, with the travel number in column 1, and
             * column 0 is not read.
             */
            fun fromTravelHistory(fields: List<String?>) = Fields(
                startDate = fields.getOrNull(2),
                startTime = fields.getOrNull(3),
                startPlace = fields.getOrNull(4),
                endTime = fields.getOrNull(5),
                endPlace = fields.getOrNull(6),
                price = fields.getOrNull(7),
                balance = fields.getOrNull(8),
                travelNo = fields.getOrNull(1)

            )
        }
    }

    companion object {

        /**
         * Finds the token inside the page's hidden-input script variable, and a page without it
         * raises InvalidServerResponse.
         */
        @NativeThrows()
        fun extractAntiForgeryToken(content: String): String {
            val antiForgeryTokenEx =
                """var antiForgeryToken = '<input name="__RequestVerificationToken" type="hidden" value="(.*?)" />"""
            return content.findByRegExGroup(antiForgeryTokenEx, 1)
                ?: throw InvalidServerResponse(
                    message = "Antiforgerytoken not found",
                    failedParsingContent = content
                )
        }
    }
}
