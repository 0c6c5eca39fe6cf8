/*
 * Declares the network steps that CardExtractor drives. Five numbered page fetches return raw HTML
 * in login-then-scrape order, and three calls change language, card filter or active customer
 * without returning content. Step 5 receives a function that pulls the anti-forgery token out of a
 * page.
 */
package org.raldelio.mpp.mobile.serverlib

interface CardDataFetcherInterface {
    @Throws
    fun fetchPageForLoginStep1(travelCardData: TravelCardData) : String

    @Throws
    fun doLoginStep2(travelCardData: TravelCardData, antiForgeryToken: String): String

    @Throws
    fun fetchPageForCardsListStep3(travelCardData: TravelCardData) : String

    @Throws
    fun fetchPageForCardOverviewStep4(travelCardData: TravelCardData, urlToken: String, electronicCardNo: String): String

    @Throws
    fun fetchPageForHistoryStep5(travelCardData: TravelCardData,
                                                page: String,
                                                period: HistoryPeriod,
                                                extractAntiforgeryToken: (String) -> String
    ): String

    @Throws
    fun switchToDanish()

    @Throws
    fun switchToSubsidized(urlToken: String)

    @Throws
    fun switchToUserId(userId: String)
}
