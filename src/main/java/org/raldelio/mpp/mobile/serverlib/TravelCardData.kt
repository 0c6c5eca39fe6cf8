/*
 * Holds a user's login values together with the travel cards fetched for them. Username and
 * password are derived once from the raw inputs at construction, while each TravelCard nests its
 * travels, their places, a discount level and an optional season pass. Several card fields are
 * var, so flags such as newData or reloaded can be changed after the card is built.
 */
package org.raldelio.mpp.mobile.serverlib

data class TravelCardData(val usernameRaw: String, val passwordRaw: String, var travelCards: List<TravelCard> = ArrayList<TravelCard>()) {
    constructor(
        username: String,
        password: String,
    ) : this(usernameRaw = username, passwordRaw = password)

    /**
     * Trim runs before the newline removal, so " ab\ncd\n" becomes "abcd"; as a body property it
     * is outside equals, hashCode and copy, which compare only the raw values and the card list.
     */
    val username: String =
        usernameRaw.trim().replace("\n", "")
    val password: String =
        passwordRaw.trim().replace("\n", "")

    data class TravelCard(
        val cardHolder: String = "",
        val balance: Float? = null,
        val discountLevel: DiscountLevel = DiscountLevel(),
        val travels: List<Travel> = ArrayList<Travel>(),
        val latestClientUpdate: Long? = null,
        val latestServerUpdate: Long? = null,
        val publicCardNo: String = "",
        val electronicCardNo: String = "",
        val cardType: String = "",
        val manualReloadPending: Boolean = false,
        val manualReloadAmount: Float? = null,
        val automaticReloadAmount: Float? = null,
        val automaticReloadAt: Float? = null,
        val automaticReloadOnTheWay: Boolean = false,
        val blockedCard: Boolean = false,
        val hasSeasonPass: Boolean = false,
        val seasonPass: SeasonPass? = null,
        val urlToken: String = "",
        var newData: Boolean = false,
        var reloaded: Boolean = false,
        var lowBalance: Boolean = false,
        var cardName: String = "",
        var cardOverviewHTMLPage: String? = null,
        var cardListHTMLPage: String? = null,
        var cardSubsidized: Boolean = false,
        val proxyUserId: String? = null,
        val validUntil: Long? = null

    ) {
        data class Travel(
            var startPlace: Place = Place(),
            var endPlace: Place?,
            var price: Int?, var travelNo: Int?,
            var balance: Int?) {
            /**
             * Sets price to 0 and leaves travelNo and balance null.
             */
            constructor(startPlace: Place, endPlace: Place
            ) : this(startPlace, endPlace, 0, null, null)
        }
        data class Place(
            var date: Long? = null,
            var name: String = "",
            var noTimestamp: Boolean = false) {
            /**
             * A null name becomes "" and noTimestamp stays false.
             */
            constructor(date: Long?, name: String?) : this(date, name ?: "", false)
        }
        data class DiscountLevel(
            var east: Int = 0,
            var west: Int = 0,
            var belt: Int = 0
        )
    }
}
