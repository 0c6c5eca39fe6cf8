/*
 * Robolectric tests of the app's PIN lock: choosing a PIN from settings, the restart notice, the
 * unlock screen on the next start, the limit on wrong PINs, re-locking after time away, and
 * switching the lock off. Every test switches the PIN on through switchPinOn before any
 * restartApp, so the restarted application finds the lock set. PIN screens the app starts are read
 * from the application's queue of started activities by startedPinScreen, and each
 * CustomPinActivity is built by hand from that intent and driven with enter.
 */
package dk.quanelio.rejsekort.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.Preference
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.omadahealth.lollipin.lib.R as PinR
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.RejsekortApplication
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.waitFor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private val app get() = RuntimeEnvironment.getApplication() as RejsekortApplication

    @Before fun setUp() {
        StandInServer.start()
        RejsekortStorage.closeInstance(app)
        // These flags keep the main screen free of first-run dialogs and stop it from syncing on
        // start.
        Prefs(app).apply { showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false; syncAtStartUp = false }
    }

    @After fun tearDown() = StandInServer.stop()

    /** A new process of the app: the application object reads the PIN setting again. */
    private fun restartApp() = app.onCreate()

    private fun startMain() = Robolectric.buildActivity(RejsekortActivity::class.java).setup()

    /** The PIN screen the app asked for since the last call, if any. */
    private fun startedPinScreen(): Intent? {
        var found: Intent? = null
        while (true) {
            // Each call removes one entry from the queue, so the loop empties it and keeps the
            // last PIN-screen intent; with starts of settings and then the PIN screen queued it
            // returns the PIN intent, and a second call right after returns null.
            val next = shadowOf(app).nextStartedActivity ?: return found
            if (next.component?.className == CustomPinActivity::class.java.name) found = next
        }
    }

    private fun CustomPinActivity.enter(pin: String): String {
        findViewById<EditText>(PinR.id.pin_field).setText(pin)
        findViewById<Button>(PinR.id.pin_ok).performClick()
        // Read after the click, so the caller gets the prompt or error the PIN screen shows next.
        return findViewById<TextView>(PinR.id.pin_prompt).text.toString()
    }

    @Suppress("DEPRECATION")
    private fun UserSettingsActivity.tapPinSwitch() {
        val adapter = preferenceScreen.rootAdapter
        val position = (0 until adapter.count).first { (adapter.getItem(it) as? Preference)?.key == "pref_key_security_pin" }
        // ListView positions count header views first, so the adapter index is shifted by the
        // header count; with one header and the PIN switch at index 3 the click goes to position
        // 4.
        listView.performItemClick(null, position + listView.headerViewsCount, 0)
        waitFor("tap") { true }
    }

    private fun openSettings(main: RejsekortActivity): UserSettingsActivity {
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        // Built from the intent main started for a result, so the settings result can later be
        // handed back to that same request.
        val settings = Robolectric.buildActivity(UserSettingsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        waitFor("settings list") { settings.listView.adapter != null && settings.listView.adapter.count > 0 }
        return settings
    }

    /** Switches the PIN on in settings and chooses [pin] on the PIN screen, as the user does. */
    private fun switchPinOn(pin: String): UserSettingsActivity {
        val settings = openSettings(startMain().get())
        settings.tapPinSwitch()
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(CustomPinActivity::class.java.name, request.intent.component?.className)
        val choose = Robolectric.buildActivity(CustomPinActivity::class.java, request.intent).setup().get()
        // Choosing takes the PIN, then a confirmation; a mismatching confirmation shows
        // pin_mismatch, after which the PIN must be entered twice more before the screen finishes.
        assertEquals(choose.getString(PinR.string.pin_confirm), choose.enter(pin))
        assertEquals(choose.getString(PinR.string.pin_mismatch), choose.enter("9999"))
        choose.enter(pin)
        assertFalse(choose.isFinishing)
        choose.enter(pin)
        assertTrue(choose.isFinishing)
        // Delivers the PIN screen's result to settings as the framework would on return.
        shadowOf(settings).receiveResult(request.intent, shadowOf(choose).resultCode, null)
        // Empties the queue so later startedPinScreen calls only see screens started after this
        // point.
        startedPinScreen()
        return settings
    }

    /** Starts the app with the PIN on and gets past the PIN screen with [pin]. */
    private fun startUnlocked(pin: String): ActivityController<RejsekortActivity> {
        restartApp()
        val main = startMain()
        val unlock = Robolectric.buildActivity(CustomPinActivity::class.java, startedPinScreen()).setup().get()
        unlock.enter(pin)
        assertTrue(unlock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).resultCode)
        // Coming straight back after unlocking must not ask for the PIN again.
        main.pause().resume()
        assertNull(startedPinScreen())
        return main
    }

    @Test fun switchingPinOnAsksTwiceSaysRestartAndNextStartShowsPinScreen() {
        val settings = switchPinOn("2580")
        assertTrue(Prefs(app).usePin)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(settings.getString(R.string.restart_required_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor("restart dialog closed") { !dialog.isShowing }
        // The neutral button of the restart notice finishes settings with the close-app result.
        assertEquals(UserSettingsActivity.RESULT_CODE_CLOSEAPP, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)

        restartApp()
        startMain()
        val intent = startedPinScreen()
        assertNotNull(intent)
        val unlock = Robolectric.buildActivity(CustomPinActivity::class.java, intent).setup().get()
        assertEquals(unlock.getString(PinR.string.pin_unlock), unlock.findViewById<TextView>(PinR.id.pin_prompt).text.toString())
    }

    @Test fun wrongPinIsRefusedAndFifthFailureClosesTheApp() {
        switchPinOn("2580")
        restartApp()
        startMain()
        val unlock = Robolectric.buildActivity(CustomPinActivity::class.java, startedPinScreen()).setup().get()
        // Four wrong entries show pin_wrong and keep the screen open; the fifth failure finishes
        // it as cancelled.
        repeat(4) { assertEquals(unlock.getString(PinR.string.pin_wrong), unlock.enter("0852")) }
        assertFalse(unlock.isFinishing)
        unlock.enter("1111")
        assertTrue(unlock.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).resultCode)
    }

    @Test fun rightPinLetsInAndComingBackAfterTheTimeoutLocksAgain() {
        switchPinOn("2580")
        val main = startUnlocked("2580")
        main.pause()
        // 50 seconds away does not lock but 61 seconds does, so the timeout lies between the two;
        // the second wait is counted from the second pause, not from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        main.resume()
        assertNull(startedPinScreen())
        main.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        main.resume()
        assertNotNull(startedPinScreen())
    }

    @Test fun switchingPinOffRemovesTheLock() {
        switchPinOn("2580")
        val main = startUnlocked("2580")
        val settings = openSettings(main.get())
        settings.tapPinSwitch()
        // Switching off is saved by the tap itself.
        assertFalse(Prefs(app).usePin)
        main.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        main.resume()
        // Once off, neither a long absence nor a fresh start of the app asks for the PIN.
        restartApp()
        startMain()
        assertNull(startedPinScreen())
    }
}
