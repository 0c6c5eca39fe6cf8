/*
 * Runnable meant to be posted with a delay: it logs and cancels the given task only if that task
 * is still running.
 */
package dk.quanelio.rejsekort.services

import android.os.AsyncTask

internal class ForgotUsernameTimeout internal constructor(private val forgotUsernameTask: AsyncTask<*, *, *>) :
    Runnable {
    override fun run() {
        if (forgotUsernameTask.status == AsyncTask.Status.RUNNING) {
            crashlytics().log("Timeout on waiting for server")
            forgotUsernameTask.cancel(true)
        }
    }
}
