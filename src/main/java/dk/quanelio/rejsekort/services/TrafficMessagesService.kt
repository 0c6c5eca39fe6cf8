/*
 * Turns Firebase Cloud Messaging data messages about traffic disruptions into local notifications.
 * onMessageReceived reads the payload and works out the sender and line with toMessageTopic. It
 * then decides urgency, picks a channel and an id via toNotifyId, and checks the matching Prefs
 * flag. Only when that flag is on does it post a notification that opens TrafficDetailsActivity
 * with the detail URL. The notification is tagged with that URL under a per-sender id, so a later
 * message with the same URL and sender replaces the earlier one.
 */
package dk.quanelio.rejsekort.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dk.quanelio.rejsekort.NOTIFYCHANNEL_DSB
import dk.quanelio.rejsekort.NOTIFYCHANNEL_DSB_URGENT
import dk.quanelio.rejsekort.NOTIFYCHANNEL_METRO
import dk.quanelio.rejsekort.NOTIFYCHANNEL_STOG
import dk.quanelio.rejsekort.NOTIFYCHANNEL_STOG_URGENT
import dk.quanelio.rejsekort.NOTIFYID_DSB
import dk.quanelio.rejsekort.NOTIFYID_METRO
import dk.quanelio.rejsekort.NOTIFYID_STOG
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.TrafficDetailsActivity
import dk.quanelio.rejsekort.toISODateString
import java.util.Date
import java.util.Random

class TrafficMessagesService : FirebaseMessagingService() {
    val TAG = "TrafficMessageService"

    /**
     * Each sender carries the string resource that names it in the notification title.
     */
    enum class MessageSender(val notifyTitleResId: Int) {
        DSB(R.string.DSB),
        Strain(R.string.strain),
        Metro(R.string.metro),
        Unknown(R.string.unknown)
    }

    /**
     * topicDetail is only filled for Metro, where it holds the line pair such as "M1-M2".
     */
    data class MessageTopic(val messageSender: MessageSender, val topicDetail: String? = null)

    /**
     * Lazy because a service has no usable Context while its properties are initialised, only once
     * the system has attached it.
     */
    val prefs by lazy { Prefs(this) }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // header bruges som tekst i notifikationen, detailurl som siden der åbnes ved tryk,
        // og validfromdate sammenlignes med dags dato for at afgøre om beskeden er akut
        val headerText = remoteMessage.data["header"]
        val fullDetailsOnDSBWebOrDocs = remoteMessage.data["url"]
        val fullDetailsOnJBRSite = remoteMessage.data["detailurl"]
        val validFrom = remoteMessage.data["validfromdate"]
        val currentDate = Date().toISODateString()

        // The date check compares strings, so it follows date order only when both sides share the
        // same ISO form; a missing validfromdate becomes "0", which sorts before a digit-led date
        // and so counts as already valid.
        val isUrgent = remoteMessage.data["urgent"] == "true"
                && (validFrom ?: "0") <= currentDate

        val messageTopic = toMessageTopic(remoteMessage)
        // Metro titles get no urgent or planned label, since metro has a single channel and its
        // preferences ignore urgency.
        val urgencyLabel = if (messageTopic.messageSender == MessageSender.Metro) "" else
            if (isUrgent)
                getString(R.string.trafficNotifyUrgent)
            else
                getString(R.string.trafficNofityPlanned)

        // trafikselskabsnavn med eventuelt metrolinienummer
        val lineName =
            getString(messageTopic.messageSender.notifyTitleResId) + " " + (messageTopic.topicDetail ?: "")

        val notifyId = toNotifyId(messageTopic.messageSender)

        // Unknown also falls through to the metro channel, but such messages are discarded before
        // a notification is built.
        val channelId = when {
            ((messageTopic.messageSender == MessageSender.DSB) && isUrgent) -> NOTIFYCHANNEL_DSB_URGENT
            (messageTopic.messageSender == MessageSender.DSB) -> NOTIFYCHANNEL_DSB
            (messageTopic.messageSender == MessageSender.Strain) && isUrgent -> NOTIFYCHANNEL_STOG_URGENT
            (messageTopic.messageSender == MessageSender.Strain) -> NOTIFYCHANNEL_STOG
            else -> NOTIFYCHANNEL_METRO
        }

        // No preference matches Unknown, so messages from an unknown sender are always dropped
        // here. A metro message passes if the preference of its lines (the topic detail) is on.
        val notifyThisTopic =
            (
                    (prefs.trafficInfoNotifyDSBUrgent && (messageTopic.messageSender == MessageSender.DSB && isUrgent)) ||
                            (prefs.trafficInfoNotifyDSBPlanned && (messageTopic.messageSender == MessageSender.DSB && !isUrgent)) ||
                            (prefs.trafficInfoNotifyStrainPlanned && (messageTopic.messageSender == MessageSender.Strain && !isUrgent)) ||
                            (prefs.trafficInfoNotifyStrainUrgent && (messageTopic.messageSender == MessageSender.Strain && isUrgent)) ||
                            (prefs.trafficInfoNotifyMetroM12Urgent && (messageTopic.messageSender == MessageSender.Metro && messageTopic.topicDetail == "M1-M2")) ||
                            (prefs.trafficInfoNotifyMetroM34Urgent && (messageTopic.messageSender == MessageSender.Metro && messageTopic.topicDetail == "M3-M4"))
                    )

        if (!notifyThisTopic) return

        val intent = Intent(this, TrafficDetailsActivity::class.java).apply {
            putExtra(TrafficDetailsActivity.SHOW_URL, fullDetailsOnJBRSite)
        }

        // A random request code keeps each PendingIntent distinct, so tapping an older
        // notification still opens its own URL.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(
                getString(
                    R.string.trafficNotifyTitle,
                    urgencyLabel, lineName
                )
            )
            .setContentText(headerText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(headerText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            // The detail URL is the tag, so different URLs from one sender show as separate
            // notifications.
            notify(fullDetailsOnJBRSite, notifyId, builder.build())
        }
    }

    /**
     * A "topic" data key is only read when the sender path exists and contains no "/topics/". A
     * null sender path matches no branch and gives Unknown. For metro, substring(6) turns
     * "metro-M3-M4" into "M3-M4", and substring(14) does the same for "/topics/metro-M3-M4".
     */
    private fun toMessageTopic(remoteMessage: RemoteMessage?): MessageTopic =
        when {
            (remoteMessage?.from?.contains("/topics/") == false && remoteMessage.data["topic"]?.startsWith(
                "dsb-train"
            ) == true) -> MessageTopic(MessageSender.DSB)
            (remoteMessage?.from?.contains("/topics/") == false && remoteMessage.data["topic"]?.startsWith(
                "dsb-s-train"
            ) == true) -> MessageTopic(MessageSender.Strain)
            (remoteMessage?.from?.contains("/topics/") == false && remoteMessage.data["topic"]?.startsWith(
                "metro"
            ) == true) -> MessageTopic(MessageSender.Metro, remoteMessage.data["topic"]?.substring(6))
            (remoteMessage?.from?.startsWith("/topics/dsb-train") == true) -> MessageTopic(MessageSender.DSB)
            (remoteMessage?.from?.startsWith("/topics/dsb-s-train") == true) -> MessageTopic(MessageSender.Strain)
            (remoteMessage?.from?.startsWith("/topics/metro") == true) -> MessageTopic(MessageSender.Metro, remoteMessage.from?.substring(14))
            else -> MessageTopic(MessageSender.Unknown)
        }

    private fun toNotifyId(messageSender: MessageSender): Int =
        when (messageSender) {
            MessageSender.DSB -> NOTIFYID_DSB
            MessageSender.Strain -> NOTIFYID_STOG
            MessageSender.Metro -> NOTIFYID_METRO
            // Unknown never reaches notify, so sharing the DSB id has no visible effect.
            MessageSender.Unknown -> NOTIFYID_DSB
        }

}
