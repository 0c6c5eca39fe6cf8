/*
 * Runnable for a delayed timeout: it removes the notification with id NOTIFY_UPDATE_PROGRESS, then
 * logs and cancels the sync task if that task is still running. A null task only clears the
 * notification.
 */
package dk.quanelio.rejsekort.services

import android.app.NotificationManager
import android.content.Context
import android.os.AsyncTask

internal class UpdateRejsekortInfoTimeout internal constructor(
    private val context: Context,
    private val rejsekortDataTask: AsyncTask<*, *, *>?
) : Runnable {
    override fun run() {
        val notifyMgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifyMgr.cancel(RejsekortService.NOTIFY_UPDATE_PROGRESS)
        if (rejsekortDataTask?.status == AsyncTask.Status.RUNNING) {
            crashlytics().log("Timeout on waiting for server update")
            rejsekortDataTask?.cancel(true)
        }
    }
}
