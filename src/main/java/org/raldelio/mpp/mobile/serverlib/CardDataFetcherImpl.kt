/*
 * Performs the HTTP requests of the card-service login and scraping flow, and returns each page's
 * raw body as a String for the caller to parse. Every request goes through the single httpFetcher,
 * which is created with the app version, client id and update period, so any session data that
 * fetcher keeps between requests is shared by all steps. The steps are named in their expected
 * order: fetch the login form for its anti-forgery token, post the credentials, then read the card
 * list, a card overview and history pages. The switch calls change language, card filter or active
 * customer between those steps.
 */
package org.raldelio.mpp.mobile.serverlib

class CardDataFetcherImpl(val appVersion: String,
                          val clientId: String,
                          val period: HistoryPeriod?) : CardDataFetcherInterface {
    private val LOGIN_FORM_GET_URL = "https://selvbetjening.rejsekort.dk/CWS/Home/UserNameLogin"
    private val LOGIN_FORM_POST_URL = "https://selvbetjening.rejsekort.dk/CWS/Home/UserNameLogin"
    private val TRAVEL_HISTORY_URL = "https://selvbetjening.rejsekort.dk/CWS/TransactionServices/TravelCardHistory"
    private val CHANGE_LANGUAGE_URL = "https://selvbetjening.rejsekort.dk/CWS/Home/ChangePageLanguage?a=TravelCardHistory&c=TransactionServices"
    private val CHANGE_TO_SUBSIDIZED_URL = "https://selvbetjening.rejsekort.dk/CWS/CardServices/FilterCardsToDisplay/%s?cardsToDisplay=Subsidized"
    private val FRONTPAGE_URL = "https://selvbetjening.rejsekort.dk/CWS/CardServices/MyRejsekort"
    private val CHANGE_USER_URL = "https://selvbetjening.rejsekort.dk/CWS/Home/ChangeActiveCustomer?activeCustomerId=%s"


    private val clog : CLog = CLog("CardDataFetcher", LogLevel.INFO)
    /**
     * A null period is passed on as an empty update method rather than being left out.
     */
    private val httpFetcher: EasyHTTPSFetcher = EasyHTTPSFetcher().apply {
        setAppversion(appVersion)
        setClientid(clientId)
        setUpdatemethod(period?.name ?: "")
    }


    @Throws
    override fun fetchPageForLoginStep1(travelCardData: TravelCardData) : String {
        clog.i("Fetching page for login (step1) for account '${travelCardData.username}'...")

        // The third argument is the expected status code, and the callback, which receives the
        // code and body of a response, throws ServerDownException.
        val result = httpFetcher.fetchAndClose(LOGIN_FORM_GET_URL, null, 200) { responseCode, result ->
            throw ServerDownException("Could not fetch login page, step 1")
        }

        clog.i("Done fetching page for login (step1) for account '${travelCardData.username}'")

        return result
    }

    @Throws
    override fun doLoginStep2(travelCardData: TravelCardData, antiForgeryToken: String): String {
        clog.i("Doing login (step2) for account '${travelCardData.username}'...")

        // A credential post is expected to answer with a 302 redirect rather than 200, and the
        // form carries the token scraped from the step 1 page.
        val result = httpFetcher.fetchAndClose(LOGIN_FORM_POST_URL,
                hashMapOf(Pair("Username", travelCardData.username),
                        Pair("Password", travelCardData.password),
                        Pair("__RequestVerificationToken", antiForgeryToken)), 302) { responseCode, result ->
            throw LoginException("Could not login ${travelCardData.username} to rejsekort (step 2)", travelCardData.username)
        }

        clog.i("Done logging in (step2) for account '${travelCardData.username}'")

        return result
    }

    @Throws
    override fun fetchPageForCardsListStep3(travelCardData: TravelCardData) : String {
        clog.i("Fetching cards list (step3) for account '${travelCardData.username}'...")
        val result = httpFetcher.fetchAndClose(FRONTPAGE_URL, null, 200) {
            responseCode, result ->

            if (responseCode == 302 && result.contains("TermsAndConditions", true)) {
                throw TermsAndConditionsException(travelCardData.username)
            }

            // The account name is set on the exception after it is built, so the handler can tell
            // which account failed.
            throw InvalidServerResponse("Could not get cardlist, step 3", result, responseCode).apply {
                accountName = travelCardData.username
            }
        }

        clog.i("Done fetching cards (step3) for account '${travelCardData.username}'")

        return result
    }


    @Throws
    override fun fetchPageForCardOverviewStep4(travelCardData: TravelCardData, urlToken: String, electronicCardNo: String): String {
        clog.i("Fetching card overview (step4) for account '${travelCardData.username}', for electronic cardno'${electronicCardNo}'...")

        // The overview URL is built from the card's URL token and electronic number, both taken
        // from the card list page.
        return httpFetcher.fetchAndClose("https://selvbetjening.rejsekort.dk/CWS/CardServices/Overview/${urlToken}?cardElectronicNumber=${electronicCardNo}", null, 200) { responseCode, result ->
            throw InvalidServerResponse("Could not get cardoverview, step 4", result, responseCode)
        }.also {
            clog.i("Done fetching card overview (step4) for account '${travelCardData.username}', for electronic cardno'${electronicCardNo}'...")

        }
    }


    @Throws
    override fun fetchPageForHistoryStep5(travelCardData: TravelCardData,
                                      page: String,
                                      period: HistoryPeriod,
                                      extractAntiforgeryToken: (String) -> String
    ): String {
        clog.i("Fetching card history (step5) for account '${travelCardData.username}', for page '${page}'...")

        return httpFetcher.run {
            // The inner fetchAndClose runs first because it is an argument. It loads the history
            // page once so the caller's function can pull a fresh anti-forgery token, and that
            // token is then posted with the period and page number.
            fetchAndClose(TRAVEL_HISTORY_URL, hashMapOf(
                            "__RequestVerificationToken" to fetchAndClose(TRAVEL_HISTORY_URL).run(extractAntiforgeryToken),
                            "periodSelected" to period.toString(),
                            "page" to page
                    ), 200) { responseCode, result ->
                throw LoginException("Could not login ${travelCardData.username} to rejsekort", travelCardData.username)
            }
        }.also {
            clog.i("Done fetching card history (step5) for account '${travelCardData.username}', for page '${page}'...")
        }
    }

    @Throws
    override fun switchToDanish() {
        clog.i("Switching to danish...")

        httpFetcher.fetchAndClose(CHANGE_LANGUAGE_URL)
    }

    @Throws
    override fun switchToSubsidized(urlToken: String) {
        clog.i("Switching to subsidized card...")

        // The token replaces the %s placeholder, and with onUnexpectedResponse set to null no
        // callback is given for a status other than 302.
        httpFetcher.fetchAndClose(CHANGE_TO_SUBSIDIZED_URL.replace("%s", urlToken), null, 302, onUnexpectedResponse=null)
    }

    @Throws
    override fun switchToUserId(userId: String) {
        clog.i("Switching to userid '${userId}'...")

        httpFetcher.fetchAndClose(CHANGE_USER_URL.replace("%s", userId), null, 302, onUnexpectedResponse = null)
    }
}
