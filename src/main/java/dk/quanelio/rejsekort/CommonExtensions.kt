/*
 * Formats amounts with the device's default locale and offers a shortcut that builds a Prefs from
 * any Context.
 */
package dk.quanelio.rejsekort

import android.content.Context
import java.text.NumberFormat
import java.util.Locale

fun Double.formatToString() : String {
    val numberFormat = NumberFormat.getInstance(Locale.getDefault())
    return numberFormat.format(this) ?: ""
}

fun Double.formatToKrString() : String {
    // Both digit bounds are set to 2, so 3.5 becomes "3,50 kr." under a Danish default locale.
    val numberFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    return numberFormat.format(this) + " kr."
}

fun Context.prefs() : Prefs {
    return Prefs(this)
}
