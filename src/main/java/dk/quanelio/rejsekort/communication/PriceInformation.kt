/*
 * Holds price data as nullable nested records: an optional Dsb price and an optional Rejsekort
 * entry whose price sets each list discount levels, always tagged with a card type.
 */
package dk.quanelio.rejsekort.communication

import org.raldelio.mpp.mobile.serverlib.CardType

data class PriceInformation(val dsb: Dsb?, val rejsekort: Rejsekort?, val cardType: CardType) {
    data class Dsb(val customerType: String?, val standardPrice: Double?, val businessClass: Double?)
    data class Rejsekort(val discountBaseId: Int?, val priceSets: List<PriceSet>?)
    data class PriceSet(val cardType: String?, val timeDiscount: Double?, val discountLevels: List<DiscountLevel>?)
    data class DiscountLevel(val level: Int?, val price: Double?, val businessClass: Double?)
}
