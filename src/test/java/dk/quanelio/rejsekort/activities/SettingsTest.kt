/*
 * Robolectric tests of UserSettingsActivity: the length checks on account usernames and passwords,
 * the result codes settings hands back, and how RejsekortActivity acts on them. tap finds a
 * preference by key and clicks its list row. enter taps an edit-text preference, types into its
 * field and presses OK on the dialog it opened, which is where the value is checked and saved.
 */
package dk.quanelio.rejsekort.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.preference.EditTextPreference
import android.preference.Preference
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After fun tearDown() = StandInServer.stop()

    /** Taps the preference [key] in the settings list, as a user does. */
    @Suppress("DEPRECATION")
    private fun UserSettingsActivity.tap(key: String) {
        val adapter = preferenceScreen.rootAdapter
        val position = (0 until adapter.count).first { (adapter.getItem(it) as? Preference)?.key == key }
        // ListView positions count header views first, so with one header a preference at adapter
        // index 2 is clicked at position 3.
        listView.performItemClick(null, position + listView.headerViewsCount, 0)
        waitFor("tap $key") { true }
    }

    /** Types [text] into the edit-text preference [key] and presses OK. */
    @Suppress("DEPRECATION")
    private fun UserSettingsActivity.enter(key: String, text: String) {
        // Tapping first opens this preference's dialog, so the latest dialog used below belongs to
        // it.
        tap(key)
        (findPreference(key) as EditTextPreference).editText.setText(text)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("enter $key") { true }
    }

    @Test fun usernameMustBe7To15ExceptClearingALaterAccount() {
        val settings = Robolectric.buildActivity(UserSettingsActivity::class.java).setup().get()
        assertTrue(settings.actionBar!!.isShowing)
        // A four-character name is refused with the pref_username_invalid toast.
        settings.enter("pref_key_rejsekortlogin1_username", "anna")
        assertEquals(settings.getString(R.string.pref_username_invalid), ShadowToast.getTextOfLatestToast())
        // A sixteen-character name and an empty one are not saved for the first account either.
        settings.enter("pref_key_rejsekortlogin1_username", "anna.jensen.1234")
        assertNull(UserSettingsActivity.getUsername(settings, 1))
        settings.enter("pref_key_rejsekortlogin1_username", "")
        assertNull(UserSettingsActivity.getUsername(settings, 1))

        // Account 3 gets a username directly; clearing it is accepted, stores an empty string
        // rather than null, and asks main to reload from the server.
        UserSettingsActivity.setUsername(settings, 3, "bo.hansen")
        settings.enter("pref_key_rejsekortlogin3_username", "")
        assertEquals("", UserSettingsActivity.getUsername(settings, 3))
        assertEquals(UserSettingsActivity.RESULT_CODE_RELOAD_FROM_SERVER, shadowOf(settings).resultCode)
    }

    @Suppress("DEPRECATION")
    @Test fun settingsAddsAccountRefusesShortPasswordAndMainActsOnResult() {
        StandInServer.start()
        RejsekortStorage.closeInstance(RuntimeEnvironment.getApplication())
        Prefs(RuntimeEnvironment.getApplication()).apply {
            showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false; syncAtStartUp = false
        }
        val main = Robolectric.buildActivity(RejsekortActivity::class.java).setup().get()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        val started = shadowOf(main).nextStartedActivityForResult
        val settingsController = Robolectric.buildActivity(UserSettingsActivity::class.java, started.intent).setup()
        val settings = settingsController.get()

        settings.enter("pref_key_rejsekortlogin2_username", "bo.hansen")
        // The five-character password is refused with a toast and nothing is saved; the
        // ten-character one below is accepted.
        settings.enter("pref_key_rejsekortlogin2_password", "Cykel")
        assertEquals(settings.getString(R.string.pref_password_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(UserSettingsActivity.getPassword(settings, 2))
        settings.enter("pref_key_rejsekortlogin2_password", "Cykel-Tur7")
        assertEquals("bo.hansen", UserSettingsActivity.getUsername(settings, 2))
        assertEquals("Cykel-Tur7", UserSettingsActivity.getPassword(settings, 2))
        assertEquals(UserSettingsActivity.RESULT_CODE_RELOAD_FROM_SERVER, shadowOf(settings).resultCode)

        // One tap on the checkbox row turns this traffic notification setting on.
        settings.tap("pref_traffic_info_notify_metro12_urgent")
        assertTrue(Prefs(settings).trafficInfoNotifyMetroM12Urgent)

        // Back on the main screen: result 10 syncs the accounts.
        settingsController.pause().stop().destroy()
        // Settings is closed before its result reaches main; the wait, with a limit of 60, ends
        // once account 2's card 3083000005 is stored.
        shadowOf(main).receiveResult(started.intent, UserSettingsActivity.RESULT_CODE_RELOAD_FROM_SERVER, null)
        waitFor("account 2's cards", 60) {
            RejsekortStorage.getInstance(main).getCards(false).any { it.cardElectronicNo == "3083000005" }
        }
        assertFalse(main.isFinishing)

        // Result 11 (after a PIN change) closes the app.
        shadowOf(main).receiveResult(started.intent, UserSettingsActivity.RESULT_CODE_CLOSEAPP, null)
        assertTrue(main.isFinishing)
    }
}
