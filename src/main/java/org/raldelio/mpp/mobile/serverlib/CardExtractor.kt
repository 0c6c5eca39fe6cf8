package org.raldelio.mpp.mobile.serverlib

/**
 * Parsing is left to SeasonPassExtractor, which gets fromHTMLProvider unchanged.
 */
@Throws
internal fun String.extractSeasonPass(fromHTMLProvider: (html: String) -> String) : SeasonPass {
    return SeasonPassExtractor(this, fromHTMLProvider).extractSeasonPass()
}
