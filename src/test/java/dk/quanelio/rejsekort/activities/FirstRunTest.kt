/*
 * Robolectric tests that drive the start-up dialogs of RejsekortActivity as a user would: the
 * welcome, login, PIN and intro steps of a first start, the forgot-username help opened from the
 * menu, and the what's-new and privacy prompts across repeated starts. Each test sets the Prefs
 * flags it needs and calls start. It then reaches each dialog through step, by fragment tag, or
 * through shown, by OK-button text, and drives it with the text and click helpers.
 */
package dk.quanelio.rejsekort.activities

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import standin.SiteData
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private lateinit var activity: RejsekortActivity
    /**
     * A getter, so every access builds a new Prefs and reads what the activity has written since.
     */
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    @Before fun setUp() {
        StandInServer.start()
        SiteData.load()
        RejsekortStorage.closeInstance(RuntimeEnvironment.getApplication())
    }

    @After fun tearDown() = StandInServer.stop()

    private fun start() {
        // Needed because one test calls start three times: shown and getShownDialogs must only see
        // the newest activity's dialogs.
        ShadowDialog.reset()
        activity = Robolectric.buildActivity(RejsekortActivity::class.java).setup().get()
    }

    /** The dialog of the fragment shown under [tag], once it shows. */
    private fun step(tag: String): AlertDialog {
        // A lambda, because the fragment or its dialog may not exist yet; the nullable casts make
        // a missing one null instead of throwing.
        val dialog = { (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog? }
        waitFor(tag) { dialog()?.isShowing == true }
        // Looked up again after the wait; !! fails the test if the dialog is gone.
        return dialog()!!
    }

    /** The showing dialog whose OK button reads [text]. */
    private fun shown(text: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .singleOrNull { it.isShowing && it.getButton(BUTTON_POSITIVE).text == activity.getString(text) }

    private fun AlertDialog.text(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun AlertDialog.click(which: Int) { getButton(which).performClick(); waitFor("click") { true } }
    private fun AlertDialog.error() = findViewById<TextView>(R.id.textViewError)

    @Test fun firstStartWelcomeLogsInStoresAccountSyncsThenPinAndPrivacy() {
        start()
        assertNull(activity.supportFragmentManager.findFragmentByTag("WhatsNew750Dialog"))
        step("WelcomeDialog").click(BUTTON_POSITIVE)

        val login = step("Welcomedialog-login")
        login.text(R.id.editTextUsername, "anna.jensen")
        login.text(R.id.editTextPassword, "wrong-pass")
        login.click(BUTTON_POSITIVE)
        waitFor("login refused") { login.error().visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.login_invalid), login.error().text.toString())
        // A refused login saves nothing for account 1.
        assertNull(UserSettingsActivity.getUsername(activity, 1))

        login.text(R.id.editTextPassword, "Rejse2024!")
        login.click(BUTTON_POSITIVE)
        val pin = step("Welcomedialog-done")
        assertEquals("anna.jensen", UserSettingsActivity.getUsername(activity, 1))
        assertEquals("Rejse2024!", UserSettingsActivity.getPassword(activity, 1))
        assertFalse(prefs.showWelcomme)
        // Syncing starts by itself after login; the test waits, with a limit of 60 given to
        // waitFor, until card 3083000001 is stored.
        waitFor("ThreeMonths sync", 60) {
            RejsekortStorage.getInstance(activity).getCards(false).any { it.cardElectronicNo == "3083000001" }
        }

        pin.click(BUTTON_NEGATIVE)
        // The default given to getBoolean is true, so this passes only if the PIN key was written
        // as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_key_security_pin", true))
        val done = step("Welcomedialog-intro")
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.layoutDone).visibility)
        done.click(BUTTON_POSITIVE)
        // shown returns null, and !! fails, when no such dialog or more than one is showing.
        shown(R.string.privacy_accept)!!.click(BUTTON_POSITIVE)
        assertTrue(prefs.privacyAccepted)
    }

    @Test fun menuShowWelcomeForgotUsernameSendsEmailAndPostalCode() {
        prefs.apply { showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false }
        start()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_show_welcome))
        step("WelcomeDialog").click(BUTTON_POSITIVE)
        step("Welcomedialog-login").findViewById<View>(R.id.usernamehelp).performClick()

        val help = step("Welcomedialog-loginhelp")
        help.text(R.id.editTextEmail, "anna.jensen@example.dk")
        help.text(R.id.editTextPostalcode, "8000")
        help.click(BUTTON_POSITIVE)
        // The first postal code gets username_email_unknown; the single mail checked below shows
        // that only the second request sent one.
        waitFor("unknown answer") { help.error().visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.username_email_unknown), help.error().text.toString())

        help.text(R.id.editTextPostalcode, "4000")
        help.click(BUTTON_POSITIVE)
        waitFor("sent answer") { help.error().text.toString() == activity.getString(R.string.username_help_email_sent) }
        assertEquals(listOf("anna.jensen@example.dk"), SiteData.usernameMails.toList())
        assertEquals(View.GONE, help.getButton(BUTTON_POSITIVE).visibility)
    }

    @Test fun existingUserSeesWhatsNewOnceAndPrivacyUntilAccepted() {
        prefs.showWelcomme = false
        start()
        step("WhatsNew750Dialog").click(BUTTON_POSITIVE)
        // Cancelling privacy keeps privacyAccepted false, while OK on what's-new has already
        // cleared its flag.
        shown(R.string.privacy_accept)!!.cancel()
        assertFalse(prefs.showWhatsNew750)
        assertFalse(prefs.privacyAccepted)

        // On the second start what's-new stays away but privacy asks again; on the third start
        // nothing shows.
        start()
        assertNull(activity.supportFragmentManager.findFragmentByTag("WhatsNew750Dialog"))
        shown(R.string.privacy_accept)!!.click(BUTTON_POSITIVE)
        assertTrue(prefs.privacyAccepted)

        start()
        waitFor("third start") { true }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
