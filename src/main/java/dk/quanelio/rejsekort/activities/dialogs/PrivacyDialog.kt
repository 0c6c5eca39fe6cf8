/*
 * Shows the privacy text from the dialog_privacy layout and sets privacyAccepted in Prefs only
 * when the accept button is pressed, so dismissing the dialog leaves it unchanged.
 */
package dk.quanelio.rejsekort.activities.dialogs

import android.app.Activity
import android.app.AlertDialog
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R

class PrivacyDialog(val activity: Activity) {
  fun show() {
    val builder = AlertDialog.Builder((activity))
    val view = activity.layoutInflater.inflate(R.layout.dialog_privacy, null)

    builder.setPositiveButton(R.string.privacy_accept) { _, _ -> Prefs(activity).privacyAccepted = true}
    builder.setView(view)
    builder.setTitle(R.string.privacy)

    builder.create().show()
  }
}
