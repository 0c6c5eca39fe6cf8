/*
 * Runtime error carrying the travel card that a database update failed for.
 */
package dk.quanelio.rejsekort.services

import org.raldelio.mpp.mobile.serverlib.TravelCardData

class UpdateDbException(message: String?, val travelCard: TravelCardData.TravelCard) : RuntimeException(message)
