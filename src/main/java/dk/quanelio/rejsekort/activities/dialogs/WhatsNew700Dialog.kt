/*
 * Shows the what's-new dialog, with switches for dsb, strain and metro traffic notifications. The
 * switches start from the stored urgent preferences. On OK each switch is written back to its
 * group of preferences, and the dialog is marked as seen. Set showWhatsNewHeader before showing to
 * add the updated title and header.
 */
package dk.quanelio.rejsekort.activities.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R

class WhatsNew700Dialog : DialogFragment() {

  /**
   * Read only in onCreateDialog, so it must be set before the dialog is created. It is not kept in
   * arguments, so a recreated fragment starts with false.
   */
  var showWhatsNewHeader = false

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(activity)
    val view = activity!!.layoutInflater.inflate(R.layout.dialog_whatsnew700, null)
    val prefs = Prefs(context!!)
    builder.setView(view)
      .setPositiveButton(android.R.string.ok, fun(_, _) {
        // Each switch feeds two preferences: dsb sets urgent and planned, strain sets urgent and
        // planned, metro sets both M12 and M34 urgent.
        prefs.showWhatsNew700 = false
        prefs.trafficInfoNotifyDSBUrgent = view.findViewById<Switch>(R.id.notify_on_trafficchanges_dsb).isChecked
        prefs.trafficInfoNotifyDSBPlanned = view.findViewById<Switch>(R.id.notify_on_trafficchanges_dsb).isChecked
        prefs.trafficInfoNotifyStrainUrgent = view.findViewById<Switch>(R.id.notify_on_trafficchanges_strain).isChecked
        prefs.trafficInfoNotifyStrainPlanned = view.findViewById<Switch>(R.id.notify_on_trafficchanges_strain).isChecked
        prefs.trafficInfoNotifyMetroM12Urgent = view.findViewById<Switch>(R.id.notify_on_trafficchanges_metro).isChecked
        prefs.trafficInfoNotifyMetroM34Urgent = view.findViewById<Switch>(R.id.notify_on_trafficchanges_metro).isChecked
      })
    if (showWhatsNewHeader)
      builder.setTitle(R.string.app_was_updated)

    // Only the urgent (and M12) values seed the switches, so on OK any differing planned or M34
    // value is overwritten.
    view.findViewById<Switch>(R.id.notify_on_trafficchanges_dsb).isChecked = prefs.trafficInfoNotifyDSBUrgent
    view.findViewById<Switch>(R.id.notify_on_trafficchanges_strain).isChecked = prefs.trafficInfoNotifyStrainUrgent
    view.findViewById<Switch>(R.id.notify_on_trafficchanges_metro).isChecked = prefs.trafficInfoNotifyMetroM12Urgent

    view.findViewById<TextView>(R.id.whatsnew_header).visibility = if (showWhatsNewHeader) View.VISIBLE else View.GONE

    return builder.create()
  }
}
