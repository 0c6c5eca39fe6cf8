/*
 * Runs a user-initiated error report. On a background thread it logs in with the given credentials
 * and fetches the account's travel cards. On the UI thread it combines them with the locally
 * stored cards and the user's description into a mail body. The execute parameters must be
 * username, password and problem description, in that order. A progress dialog is shown first,
 * advanced once per extractor progress callback, and dismissed when the result arrives.
 */
package dk.quanelio.rejsekort.communication

import android.app.ProgressDialog
import android.os.AsyncTask
import android.text.Html
import com.google.firebase.installations.FirebaseInstallations
import dk.quanelio.rejsekort.BuildConfig
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.BaseRejsekortActivity
import dk.quanelio.rejsekort.database.RejsekortStorage
import org.raldelio.mpp.mobile.serverlib.CardDataFetcherImpl
import org.raldelio.mpp.mobile.serverlib.CardExtractor
import org.raldelio.mpp.mobile.serverlib.HistoryPeriod
import org.raldelio.mpp.mobile.serverlib.TravelCardData

class DebugFetchTask(private val rejsekortActivity: BaseRejsekortActivity)
    : AsyncTask<String, Void, List<TravelCardData.TravelCard>>() {

    val dialog = ProgressDialog(rejsekortActivity)
    var problemDescription: String = ""
    var username: String = ""

    override fun onPreExecute() {
        dialog.isIndeterminate = false
        // Starts at 1, and each onProgressUpdate adds one toward the maximum of 5 set there.
        dialog.progress = 1
        dialog.setTitle(R.string.fetching_from_server)
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.show()

        super.onPreExecute()
    }

    override fun doInBackground(vararg params: String): List<TravelCardData.TravelCard> {
        username = params[0]
        val password = params[1]
        // Reads the current result of the installation-id task and passes it to the fetcher as the
        // guest identifier.
        val guestId: String = FirebaseInstallations.getInstance().id.result
        val fetcher = CardDataFetcherImpl(BuildConfig.VERSION_NAME, guestId, HistoryPeriod.FastUpdate)
        // The first lambda forwards extractor progress to onProgressUpdate, and the second turns
        // HTML text into plain text, treating null as empty.
        val cardExtractor = CardExtractor(username, password,
            fetcher, { publishProgress() }) { s: String? -> Html.fromHtml(s ?: "").toString() }
        // Stored in a field because onPostExecute reads it, together with username, after the
        // background step finishes.
        this.problemDescription = params[2]
        cardExtractor.login()
        return cardExtractor.extractTravelCards(HistoryPeriod.FastUpdate)
    }

    override fun onPostExecute(travelCards: List<TravelCardData.TravelCard>) {
        super.onPostExecute(travelCards)
        dialog.dismiss()

        val messageBuilder = StringBuilder()
        messageBuilder.append("User description:\n").append(problemDescription).append(
            "\n------------------------------------------------------------------------------\n")

        // Add cards currently in DB
        val db = RejsekortStorage.getInstance(rejsekortActivity)
        val dbcards = db.getCards(false)
        // Writes the count, or a marker text when storage returns null, then each stored card
        // followed by a dashed line.
        messageBuilder.append("Number of cards in db: ").append(if (dbcards == null) {
            "(null from db.getCards!?"} else {dbcards.size}).append('\n')
        dbcards?.forEach {messageBuilder.append(it.toString() + '\n').
            append("------------------------------------------------------------------------------\n")}
        messageBuilder.append("\n------------------------------------------------------------------------------\n\n")

        // Add details about cards for the user
        messageBuilder.append("Number of travelcards for '").append(username).append("' in report: ").append(travelCards.size).append("\n\n")

        travelCards.forEach {
            (it.travels as MutableList).clear()
            messageBuilder.append("${it.publicCardNo} subsidized: ${it.cardSubsidized}, proxyUserId: ${it.proxyUserId}\n")
                .append("Output of TravelCard object:\n").append(it.toString() + '\n')
                .append("------------------------------------------------------------------------------\n")
        }

        rejsekortActivity.sendMail("User initiated error report", messageBuilder.toString(), username)
    }

    override fun onProgressUpdate(vararg values: Void?) {
        dialog.max = 5
        dialog.progress += 1
    }
}
