package dk.quanelio.rejsekort.services

import android.text.Html

// Converts an HTML fragment to plain text
object HtmlToText : (String) -> String {
    /**
     * toString drops the spans fromHtml builds, so links and styling are lost.
     */
    override fun invoke(html: String) = Html.fromHtml(html).toString()
}
