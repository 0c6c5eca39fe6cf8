/*
 * Mutable record of one season pass, filled by SeasonPassExtractor.extractSeasonPass.
 */
package org.raldelio.mpp.mobile.serverlib

data class SeasonPass(var endDate: Long?, var startZones: String?, var endZones: String?, var zones: String?, var automaticReload: Boolean, var period: Int, var price: Float, var name: String?)
