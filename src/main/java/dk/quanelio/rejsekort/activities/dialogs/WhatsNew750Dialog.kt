/*
 * Shows the dialog_whatsnew750 layout as an information dialog. Only pressing OK clears
 * prefs.showWhatsNew750, so dismissing the dialog any other way leaves the flag set.
 */
package dk.quanelio.rejsekort.activities.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R

class WhatsNew750Dialog : DialogFragment() {
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(activity)
    val view = activity!!.layoutInflater.inflate(R.layout.dialog_whatsnew750, null)
    val prefs = Prefs(context!!)
    builder.setView(view)
        .setPositiveButton(android.R.string.ok, fun(_, _) {
            prefs.showWhatsNew750 = false})
    return builder.create()
  }
}
