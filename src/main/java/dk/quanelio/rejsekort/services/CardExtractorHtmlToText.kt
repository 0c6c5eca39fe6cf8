/*
 * Function object that turns an HTML string into plain text through Html.fromHtml.
 */
package dk.quanelio.rejsekort.services

import android.text.Html

internal object CardExtractorHtmlToText : (String) -> String {
    override fun invoke(html: String) = Html.fromHtml(html).toString()
}
