/*
 * Tests how traffic pushes become notifications and how the main screen picks its Firebase topics.
 * The first test feeds TrafficMessagesService an S-train push built by push(). Through the shadow
 * NotificationManager, it checks that a current urgent message posts one notification on the
 * urgent S-train channel whose intent opens the details. It also checks that a later start or a
 * turned-off preference posts nothing. The second test compares the subscribed topics at start and
 * after a settings result.
 */
package dk.quanelio.rejsekort.services

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import dk.quanelio.rejsekort.NOTIFYCHANNEL_STOG_URGENT
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.RejsekortActivity
import dk.quanelio.rejsekort.activities.TrafficDetailsActivity
import dk.quanelio.rejsekort.toISODateString
import dk.quanelio.rejsekort.waitFor
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TrafficMessagesServiceTest {

    @After
    fun tearDown() {
        // Stopping after each test is harmless for the second test, which never starts the server.
        StandInServer.stop()
    }

    /**
     * Builds the RemoteMessage the service receives. Topic, header and detail url are fixed; only
     * the urgent flag (sent as text) and the start date (through toISODateString) vary.
     */
    private fun push(service: TrafficMessagesService, urgent: Boolean, validFrom: Date) = service.onMessageReceived(
        RemoteMessage("/topics/dsb-s-train", mapOf(
            "header" to "Nedbrudt tog ved Valby St.: færre afgange på linje B og C",
            "detailurl" to "dsbtrafficinfo/details/stog-nedbrud-valby",
            "urgent" to urgent.toString(), "validfromdate" to validFrom.toISODateString())))

    @Test
    fun urgentStrainPushPostsNotificationOpeningDetailsOnlyWithItsPreference() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val service = Robolectric.setupService(TrafficMessagesService::class.java)
        // An hour back, so the message has already begun and counts as current.
        val hourAgo = Date(System.currentTimeMillis() - 3600_000)

        push(service, true, hourAgo)
        assertEquals(1, notifications.allNotifications.size)
        val notification = notifications.allNotifications[0]
        assertEquals(NOTIFYCHANNEL_STOG_URGENT, notification.channelId)
        // contentIntent is a PendingIntent; its shadow's savedIntent is the plain Intent the
        // details screen is built from.
        val details = Robolectric.buildActivity(TrafficDetailsActivity::class.java,
            shadowOf(notification.contentIntent).savedIntent).setup().get()
        waitFor("the details") {
            details.findViewById<TextView>(R.id.textViewTrafficHeader).text.startsWith("Nedbrudt tog ved Valby St.")
        }

        // An urgent message that starts later counts as planned, and planned S-train messages are off by default.
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // An hour ahead: the same urgent message is now planned.
        push(service, true, Date(System.currentTimeMillis() + 3600_000))
        assertEquals(0, notifications.allNotifications.size)

        // A current urgent push again, but with its preference off; none may be posted, so the
        // preference gates even messages that would otherwise notify.
        Prefs(app).trafficInfoNotifyStrainUrgent = false
        push(service, true, hourAgo)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun mainScreenSubscribesAndDropsTopicsByThePreferences() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).apply { showWelcomme = false; privacyAccepted = true; showWhatsNew750 = false }
        val activity = Robolectric.buildActivity(RejsekortActivity::class.java).setup().get()
        // Without any notification preference set here, the screen subscribes to these two topics.
        assertEquals(setOf("dsb-train", "dsb-s-train"), FirebaseMessaging.getInstance().topics)

        // Back from the settings with S-train off and metro M1-M2 on.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
        // The settings screen is only recorded, not run, so the test writes Prefs itself and then
        // hands the result back.
        val settings = shadowOf(activity).nextStartedActivityForResult
        Prefs(app).apply { trafficInfoNotifyStrainUrgent = false; trafficInfoNotifyMetroM12Urgent = true }
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // S-train off drops dsb-s-train, M1-M2 on adds metro-M1-M2, and the train topic stays.
        assertEquals(setOf("dsb-train", "metro-M1-M2"), FirebaseMessaging.getInstance().topics)
    }
}
