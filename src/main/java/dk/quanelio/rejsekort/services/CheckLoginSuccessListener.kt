/*
 * When the awaited string result arrives, starts a CheckLogin task with the stored username and
 * password plus that result as third parameter. It also posts a check after SERVER_LOGIN_TIMEOUT
 * (20 seconds) that cancels the task if it is still running. The no-argument Handler binds to the
 * current thread's looper, so onSuccess must run on a looper thread.
 */
package dk.quanelio.rejsekort.services

import android.os.AsyncTask
import android.os.Handler

import com.google.android.gms.tasks.OnSuccessListener

internal class CheckLoginSuccessListener<TResult> internal constructor(
    private val listener: RejsekortService.FinishedListener,
    private val username: String,
    private val password: String
) : OnSuccessListener<String> {
    override fun onSuccess(result: String) {
        val task: AsyncTask<*, *, *> =
            RejsekortService.CheckLogin(listener).execute(username, password, result)
        // Cancel the login if the server has not answered in time
        Handler().postDelayed({
            if (task.status == AsyncTask.Status.RUNNING) {
                crashlytics().log("Timeout on waiting for server update")
                task.cancel(true)
            }
        }, RejsekortService.SERVER_LOGIN_TIMEOUT)
    }
}
