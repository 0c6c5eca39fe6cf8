/*
 * Runs the start-up sync of one account against StandInServer, then exports through the export
 * screen and checks both outputs against the database: the CSV file's card and activity sections
 * field by field, and the backup file byte for byte against the database file. The sync must
 * finish first, since the checks need at least three cards and three travels in the database.
 */
package dk.quanelio.rejsekort.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Button
import android.widget.RadioButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.services.RejsekortService
import dk.quanelio.rejsekort.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /**
     * Stops the server after each test, also when an assertion failed.
     */
    @After fun tearDown() = StandInServer.stop()

    @Test fun exportMenuWritesCsvAndBackupThatMatchTheDatabase() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        RejsekortStorage.closeInstance(app)
        Prefs(app).apply { showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false }
        // Account 1 gets credentials, so the start-up sync has an account to log in with.
        UserSettingsActivity.setUsername(app, 1, "anna.jensen")
        UserSettingsActivity.setPassword(app, 1, "Rejse2024!")
        var synced = false
        // The receiver sets synced when the service reports FinishedAllAccounts; local broadcasts
        // are delivered through the main looper, which waitFor idles.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra(RejsekortService.ProgressAction) == "FinishedAllAccounts") synced = true
            }
        }, IntentFilter(RejsekortService.ProgressIntentFilter))
        val main = Robolectric.buildActivity(RejsekortActivity::class.java).setup().get()
        // A longer limit than the default 30 seconds, for the whole sync.
        waitFor("start-up sync", 90) { synced }

        main.onOptionsItemSelected(RoboMenuItem(R.id.action_exportToCsv))
        // The export screen was started for a result; it is built from that intent.
        val export = Robolectric.buildActivity(ExportImportActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val db = RejsekortStorage.getInstance(app)
        val cards = db.getCards(false)
        val travels = db.getActivityHistoryItems(null)
        assertTrue(cards.size >= 3 && travels.size >= 3)

        // With the comma delimiter chosen, the rows below are split on ","; the field indexes hold
        // only while no value contains a comma.
        export.findViewById<RadioButton>(R.id.radioButtonCommaDelimiter).performClick()
        export.findViewById<Button>(R.id.buttonDoExportToCsv).performClick()
        // The toast is the file_exported text with an empty argument followed by the file's URI,
        // so removing that prefix leaves the URI.
        val csvToast = ShadowToast.getTextOfLatestToast()
        val csvPrefix = export.getString(R.string.file_exported, "")
        assertTrue(csvToast, csvToast.startsWith(csvPrefix))
        val lines = File(Uri.parse(csvToast.removePrefix(csvPrefix)).path!!).readLines()
        assertEquals("#CARDDATA", lines[0])
        // The card header row has 15 fields.
        assertEquals(15, lines[1].split(",").size)
        val cardRows = lines.subList(2, 2 + cards.size)
        cards.forEachIndexed { i, card ->
            val f = cardRows[i].split(",")
            assertEquals(card.id.toString(), f[0])
            assertEquals("\"${card.cardElectronicNo}\"", f[3])
            assertEquals(card.balance.toString(), f[6])
        }
        assertEquals(listOf("", "#ACTIVITYHISTORY"), lines.subList(2 + cards.size, 4 + cards.size))
        val travelRows = lines.drop(5 + cards.size)
        assertEquals(travels.size, travelRows.size)
        travels.forEachIndexed { i, t ->
            val f = travelRows[i].split(",")
            // Fields 0, 1, 4, 6 and 7 hold the id, the card id, the quoted start place, the quoted
            // end place and the quoted price in kroner.
            assertEquals(listOf(t.id.toString(), t.carddataId.toString(), "\"${t.startPlace}\"", "\"${t.endPlace}\"", "\"${t.priceAsDoubleInKr}\""),
                listOf(f[0], f[1], f[4], f[6], f[7]))
        }

        export.findViewById<Button>(R.id.buttonDoBackup).performClick()
        val backupToast = ShadowToast.getTextOfLatestToast()
        val backupPrefix = export.getString(R.string.backup_success, "")
        assertTrue(backupToast, backupToast.startsWith(backupPrefix))
        // The backup must equal the database file byte for byte; the path from the toast is
        // URI-decoded before it is read.
        assertArrayEquals(File(db.writableDatabase.path).readBytes(), File(Uri.decode(backupToast.removePrefix(backupPrefix))).readBytes())
    }
}
