/*
 * Synchronises travel-card data from the server into local storage and reports progress, errors
 * and completion to a listener or, when none is given, as local broadcasts. updateRejsekortInfo
 * starts one RejsekortData AsyncTask per configured account and counts them in a shared
 * AtomicInteger. Each task logs in through CardExtractor, writes every fetched card and its
 * travels to RejsekortStorage, and on finishing decrements the counter, so the last one to finish
 * signals finishedAllAccounts, in some runs after deleting cards that were not updated. Smaller
 * tasks check a login or send a forgotten-username request and report back through
 * FinishedListener. Delayed Handler callbacks cancel tasks that overrun their timeouts.
 */
package dk.quanelio.rejsekort.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.AsyncTask
import android.os.Handler
import android.preference.PreferenceManager

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.JobParameters
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations

import dk.quanelio.rejsekort.BuildConfig
import dk.quanelio.rejsekort.NOTIFYCHANNEL_TRAVELCARD
import dk.quanelio.rejsekort.NOTIFYCHANNEL_TRAVELCARD_PROGRESS
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.RemoteConfig
import dk.quanelio.rejsekort.activities.CardDetailsActivity
import dk.quanelio.rejsekort.activities.RejsekortActivity
import dk.quanelio.rejsekort.activities.UserSettingsActivity
import dk.quanelio.rejsekort.database.ActivityHistoryItem
import dk.quanelio.rejsekort.database.CarddataItem
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.fragments.OverviewFragment

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

import org.raldelio.mpp.mobile.serverlib.CardDataFetcherImpl
import org.raldelio.mpp.mobile.serverlib.CardExtractor
import org.raldelio.mpp.mobile.serverlib.ForgotUsernameSender
import org.raldelio.mpp.mobile.serverlib.HistoryPeriod
import org.raldelio.mpp.mobile.serverlib.InvalidServerResponse
import org.raldelio.mpp.mobile.serverlib.LoginException
import org.raldelio.mpp.mobile.serverlib.ProgressState
import org.raldelio.mpp.mobile.serverlib.ServerDownException
import org.raldelio.mpp.mobile.serverlib.TermsAndConditionsException
import org.raldelio.mpp.mobile.serverlib.TravelCardData.TravelCard


/**
 * Shortcut to the Crashlytics singleton, used for breadcrumb logging across the services package.
 */
fun crashlytics(): FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

class RejsekortService {

    companion object {

        private val TAG = RejsekortService::class.java.simpleName

        /**
         * Used as the progress-bar maximum; the step counter is reset on PrefetchLogin and
         * incremented on every later progress state.
         */
        val NUMBER_OF_STEPS = 5

        val UPDATE_DATA = "dk.quanelio.rejsekort.service.UPDATE_DATA"
        val STATUS_REQUEST = "dk.quanelio.rejsekort.service.STATUS_REQUEST"
        /**
         * Upper bound on attempts for generic failures in RejsekortData.doInBackground: with 2, a
         * first failure is retried once after RETRYSLEEP and a second failure ends the loop.
         */
        val RETRIES = 2
        val RETRYSLEEP = 2000 // 2 seconds

        /**
         * Base id for the per-account progress notification; account n uses NOTIFY_UPDATE_PROGRESS
         * + n, e.g. 102 for account 2.
         */
        val NOTIFY_UPDATE_PROGRESS = 100
        /**
         * Milliseconds: 2 * 60 * 1000 = 120000, after which a sync task that is still running is
         * cancelled.
         */
        val SERVER_UPDATE_TIMEOUT = 2 * 60 * 1000 // 2 min
        /**
         * Milliseconds (20000), used as the cancel delay for login checks and forgotten-username
         * requests.
         */
        val SERVER_LOGIN_TIMEOUT = 20 * 1000L

        val SERVER_SYNC = "serversync"
        val SERVERSYNC_RESULT = "serversync_result"
        val SERVERSYNC_METHOD = "serversync_method"
        val SERVERSYNC_TIMING_PER_ACCOUNT = "serversync_timing_per_account"

        private val vibratePattern = longArrayOf(800, 500)

        /**
         * The keys below name the extras of broadcasts sent with action ProgressIntentFilter;
         * ProgressAction holds a ProgressActionType name that tells receivers which other extras
         * are present.
         */
        val ProgressAction = "PROGRESS_ACTIOM"
        val ProgressText = "PROGRESS_TEXT"
        val ProgressCurrentStep = "PROGRESS_CURRENT_STEP"
        val ProgressNumberOfSteps = "PROGRESS_NUMBER_OF_STEPS"
        val ProgressAccountName = "PROGRESS_ACCOUNTNAME"

        val ProgressError = "PROGRESS_ERRROR"
        val ProgressException = "PROGRESS_EXCEPTION"
        val ProgressExceptionStack = "PROGRESS_EXCEPTION_STACK"
        val ProgressExceptionHTML = "PROGRESS_EXCEPTION_HTML"


        /**
         * Used as the Intent action of every progress broadcast, so receivers must register for
         * this same string.
         */
        var ProgressIntentFilter = "PROGRESS_INTENT_FILTER"
        /**
         * Tag that dropServerUpdateSchedule cancels; a scheduled update has to be registered under
         * this tag for that cancel to reach it.
         */
        val schedulerTag = "update-rejsekort-scheduled"


        /**
         * Cancels the job with schedulerTag through a FirebaseJobDispatcher backed by the Google
         * Play driver.
         */
        fun dropServerUpdateSchedule(context: Context) {
            val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))
            dispatcher.cancel(schedulerTag)
        }

        /**
         * Updates the rejsekort info from server.
         *
         * @param scheduled             true when started as a scheduled job
         */
        fun updateRejsekortInfo(listener: RejsekortInfoUpdatedListener?, scheduled: Boolean, period: HistoryPeriod, accountNameToUpdate: String?, jobParameters: JobParameters?, context: Context, onJobFinished: () -> Unit) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Progress notifications are shown only when the user turned on sync notifications;
            // the default is off.
            val showNotification = prefs.getBoolean("pref_key_sync_notify_enabled", false)
            prefs.getBoolean("pref_key_sync_notify_new_data_enabled", false)
            val remoteConfig = RemoteConfig(context)
            // Counts the tasks started by this call that are still running; each task decrements
            // it when it finishes or is cancelled, and the one that brings it to 0 reports
            // completion.
            val jobsActive = AtomicInteger(0)


            // Remote config can switch syncing off (listener gets updatesDisable) or mark this
            // version as too old (listener gets finishedAllAccounts at once); in both cases no
            // task starts.
            if (!remoteConfig.isServerUpdatesEnabled) {
                listener?.updatesDisable()
                return
            } else if (remoteConfig.isVersionToOld) {
                listener?.finishedAllAccounts()
                return
            }


            // Iterate over all configured accounts
            with (UserSettingsActivity.MAX_NUMBER_OF_ACCOUNTS) {
                // Accounts are numbered from 1 to MAX_NUMBER_OF_ACCOUNTS, and their credentials
                // come from preference keys that embed the number, e.g.
                // pref_key_rejsekortlogin2_username.
                for (currentAccountNo in 1..this) {
                    val username = prefs.getString("pref_key_rejsekortlogin${currentAccountNo}_username", "")
                    if (username == null || username.isBlank()) {
                        crashlytics().log("No preferences available for accountno $currentAccountNo. Skipping it")
                        // Only account 1 raises the missing-login signal, both as a broadcast and
                        // as a listener callback; later empty slots are skipped silently. If every
                        // slot is skipped, no task starts, so nothing here calls
                        // finishedAllAccounts.
                        if (currentAccountNo == 1) {
                            // We always short circuit the first value if some settings have not been made
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ProgressIntentFilter).apply { putExtra(ProgressAction, ProgressActionType.MissingLoginInformation.toString()) })
                            listener?.missingLoginInformation()
                        }

                        // Accounts without a username are skipped
                        continue
                    }

                    crashlytics().log("Calling execute RejsekortData for accoutnno $currentAccountNo")


                    // When a specific account name is requested, every other account is skipped,
                    // so the counter ends at the number of matching accounts.
                    if (accountNameToUpdate != null && username != accountNameToUpdate) {
                        crashlytics().log("Skipping accoutname $username as we are to only update for account name $accountNameToUpdate")
                        continue
                    }
                    val rejsekortdata = RejsekortData(listener, scheduled, context, showNotification, jobParameters, jobsActive, onJobFinished)
                    // doInBackground reads the parameters by index in this fixed order: username,
                    // password, account number as text, period enum name, and the optional target
                    // account name, whose presence marks a single-account update.
                    val syncTask = rejsekortdata.execute(
                        username,
                        prefs.getString("pref_key_rejsekortlogin${currentAccountNo}_password", ""),
                        currentAccountNo.toString(),
                        period.toString(),
                        accountNameToUpdate
                    )
                    // The matching decrement runs in onPostExecute or onCancelled, both of which
                    // AsyncTask posts to the main thread.
                    jobsActive.incrementAndGet() // Track when all accounts have finished syncing
                    // Give up on the sync if the server does not answer in time
                    Handler().postDelayed({
                        if (syncTask.status == AsyncTask.Status.RUNNING) {
                            syncTask.cancel(true)
                        }
                    }, SERVER_UPDATE_TIMEOUT.toLong())

                }
            }

        }

        /**
         * Checks a login in background and calls back to listener in foreground
         */
        fun checkLogin(username: String, password: String, listener: FinishedListener) {
            // Fetches the Firebase installation id asynchronously and only then starts CheckLogin
            // with it as third parameter; if fetching the id fails, no task runs and the listener
            // is never called.
            val installationID = FirebaseInstallations.getInstance().id
            installationID.addOnSuccessListener { id ->
                CheckLogin(listener).execute(username, password, id)
            }
        }

        /**
         * Runs the request in the background and cancels it after SERVER_LOGIN_TIMEOUT if it is
         * still running; a cancelled AsyncTask skips onPostExecute, so in that case the listener
         * gets no onFinish.
         */
        fun forgotUsername(email: String, postalcode: String, listener: FinishedListener) {
            val forgotUsernameTask = ForgotUsername(listener).execute(email, postalcode)
            Handler().postDelayed({
                if (forgotUsernameTask.status == AsyncTask.Status.RUNNING) {
                    forgotUsernameTask.cancel(true)
                }
            }, SERVER_LOGIN_TIMEOUT)
        }

        /**
         * Returns true as soon as any account slot has both a non-blank username and a non-blank
         * password, and false when none does.
         */
        fun isConfigured(context: Context): Boolean {
            val prefs = Prefs(context)
            with(UserSettingsActivity.MAX_NUMBER_OF_ACCOUNTS) {
                for(currentAccountNo in 1..this) {
                    if (prefs.usernameForAccountNo(currentAccountNo).isNotBlank() && prefs.passwordForAccountNo(currentAccountNo).isNotBlank())
                        return true
                }
            }
            return false
        }


    }

    // Checks credentials off the main thread and hands the outcome to the listener on the main
    // thread: null for success, otherwise the exception that was thrown.
    class CheckLogin(private val listener: FinishedListener?): AsyncTask<String, Void, Exception>() {

        /**
         * Expects the parameters username, password and installation id; any Exception, including
         * a login failure, is returned rather than thrown so that onPostExecute can pass it on.
         */
        override fun doInBackground(vararg params: String): Exception? {
            try {
                val extractor = CardExtractor(params[0], params[1], cardDataFetcherImpl(params[2]), null, { it })
                extractor.checkLoginIsValid()
            }
            catch (e: Exception) {
                return e
            }
            return null
        }

        /**
         * The fetcher gets the app version name and the installation id, with a null history
         * period.
         */
        private fun cardDataFetcherImpl(installationId: String): CardDataFetcherImpl {
            return CardDataFetcherImpl(BuildConfig.VERSION_NAME, installationId, null)
        }

        override fun onPostExecute(result: Exception?) {
            listener?.onFinish(result)
            super.onPostExecute(result)
        }

    }

    // Sends a forgotten-username request for an email and postal code in the background; like
    // CheckLogin, it reports null on success or the caught exception.
    class ForgotUsername(private val listener: FinishedListener?): AsyncTask<String, Void, Exception>() {

        override fun doInBackground(vararg params: String): Exception? {
            try {
                val sender = ForgotUsernameSender(params[0], params[1])
                sender.send()
            }
            catch (e: Exception) {
                return e
            }
            return null
        }

        override fun onPostExecute(result: Exception?) {
            listener?.onFinish(result)
            super.onPostExecute(result)
        }

    }

    // Syncs one account. doInBackground fetches and stores the cards with retries, and
    // onProgressUpdate relays library progress to the listener and the notification. On finish,
    // onPostExecute raises user notifications or an error, and onCancelled reports a missing
    // reply; both then call handleAccountFinished, which updates the shared counter.
    class RejsekortData(
        listener: RejsekortInfoUpdatedListener?,
        scheduled: Boolean,
        context: Context,
        showNotification: Boolean,
        val jobParameters: JobParameters?,
        val jobsActive: AtomicInteger?,
        val onJobFinished: () -> Unit
    ) : AsyncTask<String, ProgressState, Exception>() {
        /**
         * Set from the username at the start of doInBackground and written into every stored card
         * row.
         */
        private var accountName: String? = null
        /**
         * Parsed from params[2]; it offsets the progress notification id so that each account has
         * its own notification.
         */
        private var accountNo: Int = 0
        /**
         * Replaced in init by a broadcasting listener when none is passed, so processError and the
         * progress callbacks always have a target.
         */
        var listener: RejsekortInfoUpdatedListener? = listener
        val context: Context = context
        val scheduled = scheduled
        val showNotification: Boolean = showNotification
        private val notifyMgr: NotificationManager
        private var notifyBuilder: NotificationCompat.Builder? = null
        /**
         * Holds the outcome of the latest attempt; onCancelled also reports this value as the
         * error.
         */
        internal var exception:Exception? = null
        /**
         * Cards from the successful attempt. onPostExecute reads them with !!, which only happens
         * when doInBackground returned null, and that requires this field to have been set.
         */
        private var rejsekortInfo: List<TravelCard>? = null

        private var startTime: Date?= null
        private var vibrate = false
        /**
         * True when a target account name was passed; in that case a finished run never requests
         * deletion of cards that were not updated.
         */
        private var updatingSingleAccountOnly = true
        private var period: HistoryPeriod? = null

        /**
         * Progress step shown against numberOfSteps in the notification and in default progress
         * broadcasts.
         */
        private var currentStep: AtomicInteger
        private var storage: RejsekortStorage

        private val numberOfSteps = NUMBER_OF_STEPS

        private val playSound: Boolean =true

        /**
         * Created on first use; read for the analytics opt-in and written with the time of the
         * last fetch.
         */
        private val prefs by lazy { Prefs(context) }


        /**
         * The notification manager and the storage handle are set up for every task. The default
         * listener is built only when none was passed, and it turns each callback into a local
         * broadcast on ProgressIntentFilter with a ProgressActionType name under ProgressAction.
         */
        init {
            this.storage = RejsekortStorage.getInstance(context) // Access database
            this.currentStep = AtomicInteger(0)
            this.notifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            FirebaseCrashlytics.getInstance().setUserId(accountName ?: "unknown")
            if (listener == null) {
                // Create a LocalBroadcaster
                val broadcaster = LocalBroadcastManager.getInstance(context)

                this.listener = object: RejsekortInfoUpdatedListener {
                    override fun progressTextUpdate(progressText: String) {
                        broadcaster.sendBroadcast(Intent(ProgressIntentFilter).apply {
                            putExtra(ProgressAction, ProgressActionType.ProgressTextUpdated.toString())
                            putExtra(ProgressText, progressText)
                        })
                    }

                    override fun updatesDisable() {
                        // Disabled updates are reported like completion, so receivers see
                        // FinishedAllAccounts.
                        finishedAllAccounts()
                    }

                    override fun progressUpdated(
                        state: RejsekortInfoUpdatedListener.ProgressState,
                        currentCard: Int?,
                        numberOfCards: Int?,
                        currentHistoryStep: Int?
                    ) {
                        // Ignores the state and card arguments and broadcasts only this task's
                        // step counter and the fixed step total.
                        broadcaster.sendBroadcast(Intent(ProgressIntentFilter).apply {
                            putExtra(ProgressAction, ProgressActionType.ProgressUpdated.toString())
                            putExtra(ProgressCurrentStep, currentStep.get())
                            putExtra(ProgressNumberOfSteps, numberOfSteps)
                        })
                    }

                    override fun updatingAccountName(accountName: String) {
                        broadcaster.sendBroadcast(Intent(ProgressIntentFilter).apply {
                            putExtra(ProgressAction, ProgressActionType.UpdatingAccountNo.toString())
                            putExtra(ProgressAccountName, accountName)
                        })
                    }

                    override fun errorRaised(error: String, exception: Exception?) {
                        // For scheduled runs, an error ends the job at once through onJobFinished.
                        jobParameters?.let {
                            onJobFinished()
                        }
                        // The stack traces of the exception and its direct cause are printed into
                        // memory so they can travel as one string extra; with a null exception,
                        // that extra is an empty string.
                        val baos = ByteArrayOutputStream()
                        val ps = PrintStream(baos)

                        exception?.let {
                            it.printStackTrace(ps)
                            it.cause?.let { ex ->
                                ps.append("\nCaused by:\n")
                                ex.printStackTrace(ps)
                            }
                        }
                        broadcaster.sendBroadcast(Intent(ProgressIntentFilter).apply {
                            putExtra(ProgressAction, ProgressActionType.ErrorRaised.toString())
                            putExtra(ProgressError, error)
                            exception?.let {
                                putExtra(ProgressException, it.javaClass.simpleName)
                            }
                            putExtra(ProgressExceptionStack, baos.toString())
                            // Only InvalidServerResponse carries the received HTML parts, the
                            // account name and the proxy user id; they are packed into one text
                            // extra for diagnosis.
                            if (exception is InvalidServerResponse) {
                                putExtra(ProgressExceptionHTML, "Inner part:\n${exception.htmlInnerPart}\n\nOuter part: \n${exception.htmlOuterPart}" +
                                        "\n\nAccountname: \n${exception.accountName}\n\nProxyUserId:${exception.proxyUserId}")
                            }
                        })
                    }

                    override fun missingLoginInformation() {
                        // Only ends the job; this callback sends no broadcast.
                        onJobFinished()
                    }

                    override fun finishedAllAccounts() {
                        // Ends the job whether or not it was scheduled, then broadcasts
                        // FinishedAllAccounts.
                        onJobFinished()
                        broadcaster.sendBroadcast(Intent(ProgressIntentFilter).apply {
                            putExtra(ProgressAction, ProgressActionType.FinishedAllAccounts.toString())
                        })
                    }
                }
            }

        }

        /**
         * Uses the installation id only if its Task has already completed at the time of the call;
         * otherwise it passes an empty id instead of waiting. The Task is requested at the top of
         * doInBackground, so a slow id lookup means the attempt runs without it.
         */
        private fun cardDataFetcherImpl(period: HistoryPeriod?, installationIdTask: Task<String>?): CardDataFetcherImpl {
            return if (installationIdTask != null && installationIdTask.isComplete) CardDataFetcherImpl(BuildConfig.VERSION_NAME, installationIdTask.result, period) else CardDataFetcherImpl(BuildConfig.VERSION_NAME, "", period)
        }

        /**
         * Runs on a worker thread and returns null on success; otherwise it returns the exception
         * of the last attempt, which onPostExecute turns into a message.
         */
        override fun doInBackground(vararg params: String?): Exception? {
            val installationID = FirebaseInstallations.getInstance().id
            val crashReporter = FirebaseCrashlytics.getInstance()

            // params[3] must be a HistoryPeriod constant name and params[2] a number that
            // Integer.decode accepts; otherwise the exception escapes doInBackground before the
            // retry loop starts.
            period = HistoryPeriod.valueOf(params[3]!!)
            accountNo = Integer.decode(params[2])
            val username = params[0]
            val password = params[1]
            var errorCount = 0

            accountName = username
            // A non-null fifth parameter marks a single-account run.
            updatingSingleAccountOnly = params[4]!=null
            notifyBuilder = buildNotifyForProgress(username!!)
            // Placeholder so the loop condition exception != null holds on the first pass; each
            // attempt sets it to null before logging in, so a successful attempt also ends the
            // loop.
            exception = Exception()
            if (showNotification) {
                this.notifyBuilder!!.setProgress(NUMBER_OF_STEPS, currentStep.get(), false)
                this.notifyMgr.notify(NOTIFY_UPDATE_PROGRESS + this.accountNo, this.notifyBuilder!!.build())
            }
            var keepTrying = true
            // Trace with generic failures: pass 1 throws, errorCount becomes 1 and the task sleeps
            // 2 s; pass 2 throws, errorCount becomes 2 = RETRIES, the loop ends and that exception
            // is returned. Login, server-response and database errors leave keepTrying false and
            // end the loop after one pass.
            while (keepTrying && errorCount < RETRIES && exception != null) {
                // Checked before each attempt; after a cancel, AsyncTask calls onCancelled, not
                // onPostExecute, so this null result is not used as success.
                if (isCancelled) {
                    return null
                }
                keepTrying = false
                try {
                    startTime = Date()

                    // The progress lambda calls publishProgress, so library progress reaches
                    // onProgressUpdate on the main thread.
                    val extractor = CardExtractor(username, password!!, cardDataFetcherImpl(period!!, installationID), { state -> publishProgress(state) }, { it })
                    exception = null
                    extractor.login()
                    val travelCards = extractor.extractTravelCards(period!!)

                    for (rejsekortInfo in travelCards) {
                        // The stored row is read before updateDb overwrites it, because the flags
                        // below compare old values with new ones.
                        val itemInDb = storage.getCarddataItem(rejsekortInfo.publicCardNo)
                        // We have an update of info
                        if (rejsekortInfo.latestServerUpdate != null && itemInDb != null && itemInDb.latestServerUpdateAsDate != null &&
                            (rejsekortInfo.latestServerUpdate ?: 0) > (itemInDb.latestServerUpdate ?: 0)) {
                            // Keeps the card name the user chose, falling back to the card type.
                            rejsekortInfo.cardName = (itemInDb.cardName ?: rejsekortInfo.cardType)

                            crashReporter.log("New data from server")
                            if ("Y".equals(itemInDb.warnUpdates, true)) {
                                rejsekortInfo.newData = true
                            }
                            // A balance higher than the stored one counts as a reload, e.g. 50.0
                            // stored and 150.0 fetched.
                            if ("Y".equals(itemInDb.warnReload, true) &&
                                    rejsekortInfo.balance != null && rejsekortInfo.balance!!  > itemInDb.balanceAsDouble) {
                                rejsekortInfo.reloaded = true
                            }
                            crashReporter.log("Checking low balance. Cardbalance is ${rejsekortInfo.balance}. LowBalanceWarning is ${itemInDb.lowBalanceWarningVal}")
                            // Low balance means strictly below the card's warning threshold, e.g.
                            // 40.0 against 50.0; an equal balance is not low.
                            if ("Y".equals(itemInDb.warnLowBalance, true) &&
                                rejsekortInfo.balance != null && rejsekortInfo.balance!! < itemInDb.lowBalanceWarningVal) {
                                rejsekortInfo.lowBalance = true
                            }
                        }
                        else {
                            crashReporter.log("No new data from server")
                        }
                        // Each card is written and then read back; a mismatch throws
                        // UpdateDbException, which is handled below without a retry.
                        updateDb(rejsekortInfo)
                        verifyDbWasUpdated(rejsekortInfo)
                    }
                    rejsekortInfo = travelCards
                } catch (e: LoginException) {
                    crashReporter.log("Invalid username/password. Not retrying")
                    exception = e
                } catch (e: InvalidServerResponse) {
                    crashReporter.log("The server responded with something we could not understand. Not retrying")
                    exception = e
                } catch (e: UpdateDbException) {
                    crashReporter.log("The update was not written to database. Not retrying")

                    // The exception details go to Crashlytics only when the user allowed
                    // analytics.
                    if (prefs.useAnalytics) {
                        crashReporter.log("TravelCard: $e.travelCard")
                        crashReporter.recordException(e)
                    }
                    exception = e
                } catch (e: Exception) {
                    crashReporter.log("Exception during service sync. Error Count: $errorCount")
                    // Any other exception counts against RETRIES and asks for another pass after a
                    // pause of RETRYSLEEP; an interrupted sleep is ignored.
                    errorCount++
                    e.printStackTrace()
                    exception = e
                    keepTrying=true
                    try {
                        Thread.sleep(RETRYSLEEP.toLong())            // Sleep before next try
                    } catch (e1: InterruptedException) {
                    }

                }
            }
            return exception
        }


        /**
         * Reads the card back and compares whole units of balance, so 123.75 in the db and 123.40
         * from the server pass, while 124.0 against 123.9 fails. A null server balance is compared
         * as 0. A missing row or a mismatch throws UpdateDbException carrying the card.
         */
        private fun verifyDbWasUpdated(travelCard: TravelCard) {
            val crashReporter = FirebaseCrashlytics.getInstance()
            val carddataItem = storage.getCarddataItem(travelCard.publicCardNo)
                    ?: throw UpdateDbException("Card '${travelCard.publicCardNo}' not found in db after the update", travelCard)
            if (carddataItem.balanceAsDouble.toInt() != travelCard.balance?.toInt() ?: 0)
                throw UpdateDbException("Card '${travelCard.publicCardNo}' balance not updated in db. " +
                        "In db:'${carddataItem.balanceAsDouble.toInt()}' " +
                        "from server:'${travelCard.balance?.toInt() ?: 0}'", travelCard)
            if (prefs.useAnalytics) {
                crashReporter.log("The update in db seemed ok")
            }

        }

        /**
         * Maps a fetched card onto a new CarddataItem and saves it, then replaces the stored
         * travels that the fetched list covers. Booleans are stored as the strings Y or N, and
         * numbers as their toString text or as null.
         */
        private fun updateDb(rejsekortInfo: TravelCard) {
            val crashReporter = FirebaseCrashlytics.getInstance()
            crashReporter.log("updateDb")
            // Update Master info
            val carddataItem = CarddataItem()
            carddataItem.discountLevelBelt = rejsekortInfo.discountLevel.belt.toString()
            carddataItem.discountLevelEast = rejsekortInfo.discountLevel.east.toString()
            carddataItem.discountLevelWest = rejsekortInfo.discountLevel.west.toString()
            carddataItem.setLatestClientUpdate(Date())
            carddataItem.balance = rejsekortInfo.balance?.toString()
            carddataItem.cardholder = rejsekortInfo.cardHolder
            carddataItem.latestServerUpdate = rejsekortInfo.latestServerUpdate
            carddataItem.publicCardNo = rejsekortInfo.publicCardNo
            carddataItem.cardElectronicNo = rejsekortInfo.electronicCardNo
            carddataItem.cardType = rejsekortInfo.cardType
            carddataItem.inactiveCard = if (rejsekortInfo.blockedCard) "Y" else "N"
            carddataItem.manualReloadPending = if (rejsekortInfo.manualReloadPending) "Y" else "N"
            carddataItem.automaticReloadAmount = if (rejsekortInfo.automaticReloadAmount != null) rejsekortInfo.automaticReloadAmount.toString() else null
            carddataItem.automaticReloadAt = if (rejsekortInfo.automaticReloadAt != null) rejsekortInfo.automaticReloadAt.toString() else null
            carddataItem.manualReloadAmount = if (rejsekortInfo.manualReloadAmount != null) rejsekortInfo.manualReloadAmount.toString() else null
            carddataItem.manualReloadPending = if (rejsekortInfo.manualReloadPending) "Y" else "N"
            carddataItem.accountName = accountName
            carddataItem.seasonPass = if (rejsekortInfo.hasSeasonPass) "Y" else "N"
            // Season-pass fields are only copied when the card has a pass; the !! relies on
            // hasSeasonPass meaning seasonPass is set.
            if (rejsekortInfo.hasSeasonPass) {
                val seasonPass = rejsekortInfo.seasonPass!!
                carddataItem.seasonPassEndDate = seasonPass.endDate
                carddataItem.seasonPassPeriod = seasonPass.period
                carddataItem.seasonPassZones = seasonPass.zones
                carddataItem.seasonPassStartZones = seasonPass.startZones
                carddataItem.seasonPassEndZones = seasonPass.endZones
                carddataItem.seasonPassAutoreload = if (seasonPass.automaticReload) "Y" else "N"
                carddataItem.seasonPassPrice = seasonPass.price.toString()
                carddataItem.seasonPassName = seasonPass.name
            }
            carddataItem.automaticReloadOnTheWay = if (rejsekortInfo.automaticReloadOnTheWay) "Y" else "N"
            carddataItem.validUntil = rejsekortInfo.validUntil
            crashReporter.log("Updating cardholder info i db")
            storage.createOrupdateCardDataItem(carddataItem)
            // A fetch for HistoryPeriod.All marks the card's full log as fetched.
            if (HistoryPeriod.All == period) {
                storage.setFullLogFetched(carddataItem.publicCardNo)

            }

            // Update activity history
            if (rejsekortInfo.travels.isNotEmpty()) {
                // Find the start date of the oldest travel that has one
                var fromDate: Long? = null
                var index = 0
                // Walks from the last travel toward the first and stops at the first non-null
                // start date; e.g. with 3 travels whose last one has no date, it uses travels[1].
                // If no travel has a date, nothing is deleted.
                while (fromDate==null && index < rejsekortInfo.travels.size) {
                    fromDate = rejsekortInfo.travels[rejsekortInfo.travels.size-1-index++].startPlace.date
                }
                // Stored history from that date on is removed before every fetched travel is added
                // again, so the overlapping period is not stored twice.
                if (fromDate != null) {
                    crashReporter.log("Removing old activity from the db from ${RejsekortStorage.DATE_TIME_FORMAT.format(fromDate)} to now ")
                    storage.deleteActivityHistoryItems(carddataItem.id, fromDate)
                }

                crashReporter.log("Adding travels in db")
                for (activity in rejsekortInfo.travels) {
                    val ( startPlace, endPlace, price) = activity
                    val activityHistoryItem = ActivityHistoryItem()
                    // Rows are linked by carddataItem.id, which is read only after the card row
                    // was saved above.
                    activityHistoryItem.carddataId = carddataItem.id
                    // A travel with an end date is stored as TRAVEL and one without as MESSAGE;
                    // endPlace itself must not be null here.
                    activityHistoryItem.setActivityType(if (endPlace!!.date != null) ActivityHistoryItem.ActivityType.TRAVEL else ActivityHistoryItem.ActivityType.MESSAGE)
                    activityHistoryItem.price = price
                    activityHistoryItem.startDate = startPlace.date
                    activityHistoryItem.setStartDateNoTime(startPlace.noTimestamp)
                    activityHistoryItem.startPlace = startPlace.name
                    activityHistoryItem.endPlace = endPlace.name
                    activityHistoryItem.endDate = endPlace.date
                    storage.addActivityHistoryItem(activityHistoryItem)
                }
            }

        }


        override fun onPreExecute() {
            super.onPreExecute()

        }

        /**
         * Reached instead of onPostExecute after a cancel, e.g. from the timeout. It clears the
         * progress notification, reports no_server_reply with the last exception, and never
         * requests deletion of stale cards.
         */
        override fun onCancelled() {
            notifyMgr.cancel(NOTIFY_UPDATE_PROGRESS + accountNo)
            processError(exception, context.getString(R.string.no_server_reply))
            handleAccountFinished(false)
            super.onCancelled()
        }

        override fun onPostExecute(exception: Exception?) {
            notifyMgr.cancel(NOTIFY_UPDATE_PROGRESS + accountNo)
            if (exception == null) {
                crashlytics().log("Finished task without exception")
                // Records the time of the successful fetch in seconds.
                prefs.lastServerFetch = System.currentTimeMillis()/1000

                // Destructuring is by position, so these names map to TravelCard components by
                // index, not by property name; only unblocked cards with a balance produce
                // notifications.
                for ((_, balanceAsFloat, _, travels, _, _, _, electronicCardNo, _, _, _, _, _, _, blockedCard, _, _, _, notifyUserAboutUpdate, notifyUserAboutReload, notifyUserAboutLowBalance, cardName) in rejsekortInfo!!) {
                    if (!blockedCard && balanceAsFloat != null) {

                        val notificationBuilder = buildNotifyNewData(electronicCardNo)

                        try {
                            val formattedBalance = OverviewFragment.numberFormat.format(balanceAsFloat)
                            val contentText = context.getString(R.string.balance_is, formattedBalance)

                            crashlytics().log("newData is: $notifyUserAboutUpdate")
                            if (notifyUserAboutUpdate) {
                                crashlytics().log("Notifying user about new data!")
                                var summaryText: String? = null
                                // The summary describes travels[0]: without an end place it is a
                                // start-only text, otherwise a full start-to-end text. Dates are
                                // seconds multiplied by 1000 into milliseconds, and prices are
                                // divided by 100 before formatting, e.g. 2450 becomes 24.5.
                                if (travels.isNotEmpty()) {
                                    summaryText = if (travels[0].endPlace == null) {
                                        context.getString(R.string.activity_wear_start,  travels[0].startPlace.name!!.trim { it <= ' ' },
                                                if (travels[0].startPlace.date == null) "" else context.getString(R.string.at_o_clock) + " " + OverviewFragment.TIME_FORMAT.format(Date(travels[0].startPlace.date!! * 1000)),
                                                if (travels[0].price == null) "" else "${OverviewFragment.numberFormat.format(travels[0].price!! / 100.0f)}kr."
                                        )

                                    } else {

                                        context.getString(R.string.activity_wear_full,
                                                nullTrim( travels[0].startPlace.name),
                                                if (travels[0].startPlace.date == null) "" else context.getString(R.string.at_o_clock) + " " + OverviewFragment.TIME_FORMAT.format(Date(travels[0].startPlace.date!! * 1000)),
                                                nullTrim(travels[0].endPlace!!.name),
                                                if (travels[0].endPlace!!.date == null) "" else " " + context.getString(R.string.at_o_clock) + " " + OverviewFragment.TIME_FORMAT.format(Date(travels[0].endPlace!!.date!! * 1000)),
                                                if (travels[0].price == null) "" else "${OverviewFragment.numberFormat.format(travels[0].price!! / 100.0f)} kr."

                                        )
                                    }
                                }
                                val notification = notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.new_data, cardName) + "\n" + summaryText + "\n" + contentText).setSummaryText(context.getString(R.string.new_data, cardName))).build()
                                // All three notifications use the electronic card number as their
                                // id, so when several flags are set the later one replaces the
                                // earlier one. A non-numeric card number throws
                                // NumberFormatException, which the IllegalArgumentException
                                // handler below also catches.
                                notifyMgr.notify(electronicCardNo.toLong().toInt(), notification)
                            }
                            if (notifyUserAboutReload) {
                                crashlytics().log("Notifying user about reload!")
                                val notification = notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText).setSummaryText(context.getString(R.string.warn_reload_notify, cardName))).build()
                                notifyMgr.notify(electronicCardNo.toLong().toInt(), notification)
                            }
                            if (notifyUserAboutLowBalance) {
                                crashlytics().log("Notifying user about low balance!")
                                val notification = notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText).setSummaryText(context.getString(R.string.warn_low_balance_notify, cardName))).build()
                                notifyMgr.notify(electronicCardNo.toLong().toInt(), notification)
                            }
                        } catch (e: IllegalArgumentException) {
                            crashlytics().log("Format exception on value'$balanceAsFloat' ")
                        }

                    }
                }
            } else {
                // Picks a message by exception type, checked in this order; any other failure
                // falls back to the IO message with the account number.
                val errorMessage = if (exception is InvalidServerResponse)
                    context.getString(R.string.error_in_received_data, accountNo)
                        .also { crashlytics().log(it) } else if (exception is LoginException)
                    context.getString(R.string.error_login, accountNo)
                        .also { crashlytics().log(it) } else if (exception is ServerDownException)
                    context.getString(R.string.error_rejsekort_down)
                            .also { crashlytics().log(it) } else if (exception is TermsAndConditionsException)
                    context.getString(R.string.error_terms_and_conditions, exception.accountName)
                        .also { crashlytics().log(it) } else context.getString(R.string.error_io, accountNo)
                        .also { crashlytics().log(it) }
                processError(exception, errorMessage)
            }

            // Deletion of cards that were not updated is only requested for an all-accounts run
            // whose last-finishing task succeeded.
            handleAccountFinished(!updatingSingleAccountOnly && exception == null)

        }

        /**
         * Always goes through the listener, which init makes sure is non-null.
         */
        private fun processError(exception: Exception?, failText: String) {
            listener!!.errorRaised(failText, exception)
        }

        /**
         * Decrements the shared count. The task that brings it to 0 either deletes stale cards in
         * the background, which then calls finishedAllAccounts, or calls that callback directly.
         * With two accounts, the step from 2 to 1 does nothing and the step from 1 to 0 finishes.
         * A null counter gives no completion signal.
         */
        private fun handleAccountFinished(deleteNotUpdatedCards: Boolean) {
            val activeJobs = jobsActive?.decrementAndGet()
            crashlytics().log("Sync jobs remaining: $activeJobs")
            if (activeJobs != null && activeJobs == 0 && listener !=null) {
                crashlytics().log("Signalling finishedAllAccounts")
                if (deleteNotUpdatedCards) {
                    DeleteNotUpdatedCardsTask(context).execute(listener!!)
                }
                else {
                    listener?.finishedAllAccounts()
                }

            }

        }

        /**
         * Runs on the main thread for each publishProgress call: maps the library state to the
         * listener enum, puts localized text into the notification builder and steps the counter.
         */
        override fun onProgressUpdate(vararg progresses: ProgressState?) {
            val progress =  progresses[0]
            when (progress) {
                is ProgressState.PrefetchLogin -> {
                    crashlytics().log(String.format("Progress updated for account '%s'. State is '%s'", progress.accountName, "Prefetch login"))
                    listener?.updatingAccountName(progress.accountName)
                    listener?.progressUpdated(RejsekortInfoUpdatedListener.ProgressState.PREFETCH_LOGIN)
                    val progressText = context.getString(R.string.progress_prefetch_login, progress.accountName)
                    listener?.progressTextUpdate(progressText)
                    this.notifyBuilder!!.setContentText(progressText)
                    // PrefetchLogin starts a new count; every other state adds one, so each
                    // card-details and history step for every card also counts.
                    this.currentStep.set(0)
                }
                is ProgressState.Login -> {
                    crashlytics().log(String.format("Progress updated for account '%s'. State is '%s'", progress.accountName, "Login"))
                    listener?.updatingAccountName(progress.accountName)
                    listener?.progressUpdated(RejsekortInfoUpdatedListener.ProgressState.LOGIN)
                    val progressText = context.getString(R.string.progress_login, progress.accountName)
                    listener?.progressTextUpdate(progressText)
                    this.notifyBuilder!!.setContentText(progressText)
                    this.currentStep.incrementAndGet()
                }
                is ProgressState.FetchCardList -> {
                    crashlytics().log(String.format("Progress updated for account '%s'. State is '%s'", progress.accountName, "Fetch card list"))
                    listener?.updatingAccountName(progress.accountName)
                    listener?.progressUpdated(RejsekortInfoUpdatedListener.ProgressState.FETCH_CARD_LIST)
                    val progressText = context.getString(R.string.progress_fetch_card_list, progress.accountName)
                    listener?.progressTextUpdate(progressText)
                    this.notifyBuilder!!.setContentText(progressText)
                    this.currentStep.incrementAndGet()
                }
                is ProgressState.FetchCardDetails -> {
                    crashlytics().log(String.format("Progress updated for account '%s'. State is '%s' for card %d of %d", progress.accountName, "Fetching card details", progress.currentCard, progress.numberOfCards))
                    listener?.updatingAccountName(progress.accountName)
                    listener?.progressUpdated(RejsekortInfoUpdatedListener.ProgressState.FETCH_CARD_DETAILS, progress.currentCard, progress.numberOfCards)
                    val progressText = context.getString(R.string.progress_fetch_card_details, progress.currentCard, progress.accountName)
                    listener?.progressTextUpdate(progressText)
                    this.notifyBuilder!!.setContentText(progressText)
                    this.currentStep.incrementAndGet()
                }
                is ProgressState.FetchHistory -> {
                    crashlytics().log(String.format("Progress updated for account '%s'. State is '%s' for card %d step %d", progress.accountName, "Fetch card history", progress.currentCard, progress.currentStep))
                    listener?.updatingAccountName(progress.accountName)
                    listener?.progressUpdated(RejsekortInfoUpdatedListener.ProgressState.FETCH_HISTORY, progress.currentCard, currentHistoryStep = progress.currentStep )
                    val progressText = context.getString(R.string.progress_fetch_history,  progress.currentStep, progress.currentCard, progress.accountName)
                    listener?.progressTextUpdate(progressText)
                    this.notifyBuilder!!.setContentText(progressText)
                    this.currentStep.incrementAndGet()
                }
                // A null state changes nothing, but the notification below is still refreshed.
                null -> {}
            }

            // Progress is posted under NOTIFY_UPDATE_PROGRESS + accountNo, the same id that
            // onPostExecute and onCancelled cancel.
            if (showNotification) {
                this.notifyBuilder!!.setProgress(numberOfSteps,currentStep.get(),false)
                this.notifyMgr.notify(NOTIFY_UPDATE_PROGRESS + this.accountNo , this.notifyBuilder!!.build())
            }

        }

        /**
         * Builds the per-account progress notification that opens RejsekortActivity; request code
         * 0 with FLAG_CANCEL_CURRENT means each new build cancels the previous PendingIntent.
         */
        private fun buildNotifyForProgress(accountname: String): NotificationCompat.Builder {
            val notifIntent = Intent(context, RejsekortActivity::class.java)

            val contentIntent = PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            return NotificationCompat.Builder(context, NOTIFYCHANNEL_TRAVELCARD_PROGRESS)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentText(context.getString(R.string.requesting_info, accountname))
                    .setContentTitle(context.getString(R.string.app_name))
        }

        /**
         * Builds a notification that opens one card's details. The time-based request code keeps
         * the PendingIntents of different cards apart, since differing extras alone do not make
         * PendingIntents distinct.
         */
        private fun buildNotifyNewData(electroniccardno: String?): NotificationCompat.Builder {
            val notifIntent = Intent(context, CardDetailsActivity::class.java)
            notifIntent.putExtra("ELECTRONICCARDNO", electroniccardno)
            val contentIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), notifIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            val notificationBuilder = NotificationCompat.Builder(context, NOTIFYCHANNEL_TRAVELCARD)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setLights(Color.BLUE, 300, 1500)
            if (vibrate) {
                notificationBuilder.setVibrate(vibratePattern)
            }
            if (playSound) {
                val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                notificationBuilder.setSound(sound)
            }
            return notificationBuilder
        }


        /**
         * Trims spaces and control characters from both ends, and turns null into an empty string.
         */
        private fun nullTrim(name: String?) = if (name!=null) name.trim { it <= ' ' } else  ""
    }

    // Deletes cards that were not updated in this sync, then calls finishedAllAccounts on the
    // first listener from doInBackground, so that callback runs on the worker thread.
    class DeleteNotUpdatedCardsTask(val context: Context): AsyncTask<RejsekortInfoUpdatedListener, Void, Void>() {

        override fun doInBackground(vararg listener: RejsekortInfoUpdatedListener): Void? {
            val storage = RejsekortStorage.getInstance(context)
            storage.deleteNotUpdatedCards()
            listener[0].finishedAllAccounts()
            return null
        }

    }

    // Sent by name under ProgressAction so that receivers can tell broadcasts apart.
    enum class ProgressActionType {
        ProgressTextUpdated,
        ProgressUpdated,
        UpdatingAccountNo,
        ErrorRaised,
        MissingLoginInformation,
        FinishedAllAccounts
    }

    // Callbacks for sync progress; when the caller passes none, RejsekortData's default
    // implementation turns them into broadcasts.
    interface RejsekortInfoUpdatedListener {
        enum class ProgressState {
            PREFETCH_LOGIN,
            LOGIN,
            FETCH_CARD_LIST,
            FETCH_CARD_DETAILS,
            FETCH_HISTORY
        }

        fun progressTextUpdate(progressText: String)
        fun updatesDisable()
        fun progressUpdated(state: ProgressState, currentCard: Int? = null, numberOfCards: Int? = null, currentHistoryStep: Int? = null)
        fun updatingAccountName(accountName: String)
        fun errorRaised(error: String, exception: Exception?)
        fun missingLoginInformation()
        fun finishedAllAccounts()
    }

    // Single completion callback that receives null on success, otherwise the failure.
    interface FinishedListener {
        fun onFinish(exception: Exception?)
    }
}
