package dk.quanelio.rejsekort.services

import android.os.AsyncTask

internal class ForgotUsernameTimeout internal constructor(private val rejsekortDataTask: AsyncTask<*, *, *>) :
    Runnable {
    override fun run() {
        // Cancels, with interruption, only a task still running when this fires.
        if (rejsekortDataTask.status == AsyncTask.Status.RUNNING) {
            crashlytics().log("Timeout on waiting for server")
            rejsekortDataTask.cancel(true)
        }
    }
}
