/*
 * Lollipin lock screen that shows a lost-pincode dialog when asked and closes the app's activity
 * stack after repeated wrong pins.
 */
package dk.quanelio.rejsekort.activities

import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity
import dk.quanelio.rejsekort.R

class CustomPinActivity : AppLockActivity() {

    override fun showForgotDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(getString(R.string.lost_pincode))
        alertDialog.setMessage(getString(R.string.lost_pincode_message))
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK") { dialog, _ -> dialog.dismiss() }
        alertDialog.show()
    }

    // Close the app after too many failed pin attempts
    override fun onPinFailure(attempts: Int) {
        // Fires from the fifth failed attempt onward (attempts > 4); finishAffinity needs API 16,
        // so older devices simply stay on the lock screen.
        if (attempts > 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            finishAffinity()
    }

    override fun onPinSuccess(attempts: Int) {

    }
}
