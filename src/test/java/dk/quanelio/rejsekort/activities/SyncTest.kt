/*
 * Robolectric tests of syncing both accounts' cards and travels from StandInServer, whose data
 * SiteData holds and the tests change between syncs. They cover pull-to-refresh, the
 * delete-database menu, the sync on start, a refused login, balance notifications and the dropping
 * of cards the site stops listing. setUp saves both logins and registers receiver before any
 * activity starts; receiver records progress texts in order and counts finished runs, and
 * pullToRefresh waits for that count to grow. tearDown destroys the activity before closing the
 * storage.
 */
package dk.quanelio.rejsekort.activities

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.database.CarddataItem
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.fragments.OverviewFragment
import dk.quanelio.rejsekort.services.RejsekortService
import dk.quanelio.rejsekort.services.RejsekortService.ProgressActionType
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.SiteData
import standin.SiteTravel
import standin.StandInServer
import java.time.LocalTime
import java.util.Date

/** Syncing both accounts' cards and travels from the self-service site stand-in (issue 9). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SyncTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Progress texts in arrival order, used to check the order of sync steps; finished counts
     * FinishedAllAccounts broadcasts for this test instance only.
     */
    private val progress = mutableListOf<String>()
    private var finished = 0
    private var controller: ActivityController<RejsekortActivity>? = null
    private lateinit var activity: RejsekortActivity

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra(RejsekortService.ProgressAction)) {
                ProgressActionType.ProgressTextUpdated.name -> progress += intent.getStringExtra(RejsekortService.ProgressText)!!
                ProgressActionType.FinishedAllAccounts.name -> finished++
            }
        }
    }

    @Before fun setUp() {
        StandInServer.start()
        SiteData.load()
        RejsekortStorage.closeInstance(app)
        // Logins are written straight under their preference keys for accounts 1 and 2, and
        // start-up sync is off so start alone syncs nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("pref_key_rejsekortlogin1_username", ANNA).putString("pref_key_rejsekortlogin1_password", ANNA_PW)
            .putString("pref_key_rejsekortlogin2_username", BO).putString("pref_key_rejsekortlogin2_password", BO_PW)
            .putBoolean("pref_key_sync_at_startup", false).apply()
        Prefs(app).apply { showWelcomme = false; showWhatsNew750 = false; privacyAccepted = true; showTrafficInfoCard = false }
        // Registered before any start, so no progress from the first sync is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(RejsekortService.ProgressIntentFilter))
    }

    @After fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        StandInServer.stop()
        RejsekortStorage.closeInstance(app)
    }

    private fun start() {
        controller = Robolectric.buildActivity(RejsekortActivity::class.java).setup()
        activity = controller!!.get()
    }

    /**
     * Looked up on every use rather than kept, since setUp and tearDown call closeInstance.
     */
    private val storage get() = RejsekortStorage.getInstance(app)
    private fun stored(no: String): CarddataItem? = storage.getCards(false).firstOrNull { it.cardElectronicNo == no }

    /** Pulls the cards list down, as the user does, and waits for every account to finish. */
    private fun pullToRefresh() {
        // Taken before triggering, so only a new finish ends the wait: after one earlier pull
        // finished is 1 and this waits for 2.
        val done = finished
        // Reads SwipeRefreshLayout's private mListener by reflection and calls it directly,
        // running the same callback a swipe would without simulating touches; this depends on that
        // field name.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.refresher) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("sync", 90) { finished > done }
    }

    /** A travel today (daysAgo 0) on the site, changing the card's balance by its effect. */
    private fun travelToday(no: String, kind: String, checkIn: String?, from: String, checkOut: String?, to: String, amount: Double) {
        val card = SiteData.card(no)
        val t = SiteTravel(0, kind, checkIn, from, checkOut, to, amount)
        card.travels += t
        // The balance moves by the travel's effect too, so the site's list and balance agree at
        // the next sync.
        card.balance += t.effect
    }

    @Test fun pullToRefreshStoresBothAccountsAndListShowsBalances() {
        start()
        pullToRefresh()

        val cards = storage.getCards(false)
        assertEquals(SiteData.cards.map { it.electronicNo }.toSet(), cards.map { it.cardElectronicNo }.toSet())
        for (card in cards) {
            val site = SiteData.card(card.cardElectronicNo)
            assertEquals(site.balance, card.balanceAsDouble, 0.001)
            // Cards under site customer "2001" must carry the second login as account name.
            assertEquals(if (site.customerId == "2001") BO else ANNA, card.accountName)
            val threeMonthsAgo = SiteData.today().minusMonths(3)
            // A travel counts when its day is not before the date three months back, so one
            // exactly three months old still counts; the stored history per card must match.
            val expected = site.travels.count { !SiteData.dayOf(it.daysAgo).isBefore(threeMonthsAgo) }
            assertEquals(card.cardElectronicNo, expected, storage.getActivityHistoryItems(null, card.id).count)
        }

        // Runs the list updates the sync posted to the main thread.
        shadowOf(activity.mainLooper).idle()
        val list = activity.findViewById<RecyclerView>(R.id.cardlist)
        // The list has no window to lay it out, so it is measured and laid out by hand at 1000 by
        // 20000 pixels to create row views to read.
        list.measure(0, 0); list.layout(0, 0, 1000, 20000)
        val shown = (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.cardType).text.toString() + " " + it.findViewById<TextView>(R.id.cardBalance).text
        }.sorted()
        assertEquals(SiteData.cards.map { it.type + " " + OverviewFragment.numberFormat.format(it.balance) + " kr." }.sorted(), shown)

        for (user in listOf(ANNA, BO)) {
            val steps = listOf(
                activity.getString(R.string.progress_prefetch_login, user), activity.getString(R.string.progress_fetch_card_list, user),
                activity.getString(R.string.progress_fetch_card_details, 1, user), activity.getString(R.string.progress_fetch_history, 0, 1, user)
            ).map { progress.indexOf(it) }
            // indexOf gives the first position of each step's text, or -1 when it never came; all
            // must be found and ascending, so positions 2, 5, 7, 9 pass while 2, 7, 5, 9 fail.
            assertTrue("$user: $progress", steps.all { it >= 0 } && steps == steps.sorted())
        }
        assertEquals(progress.last(), activity.findViewById<TextView>(R.id.textProgress).text.toString())
        assertFalse(activity.refresher.isRefreshing)
    }

    @Test fun aRowReboundFromACardWithoutBalanceShowsTheBalance() {
        storage.createOrupdateCardDataItem(CarddataItem().apply { cardElectronicNo = "E0"; publicCardNo = "308430000000000" })
        storage.createOrupdateCardDataItem(CarddataItem().apply { cardElectronicNo = "E1"; publicCardNo = "308430000000001"; balance = "100" })
        start()
        val list = activity.findViewById<RecyclerView>(R.id.cardlist)
        val row = list.adapter!!.createViewHolder(list, 1)
        val withBalance = activity.cards!!.indexOfFirst { it.balance != null }
        // withBalance is 0 or 1, so 1 - withBalance is the other card: the same holder is bound
        // first to the card without a balance, then to the one with 100, whose balance must show.
        list.adapter!!.bindViewHolder(row, 1 - withBalance)
        list.adapter!!.bindViewHolder(row, withBalance)
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.cardBalance).visibility)
        assertEquals("100.00 kr.", row.itemView.findViewById<TextView>(R.id.cardBalance).text.toString())
    }

    @Test fun wrongPasswordShowsLoginErrorAndLeavesThatAccountsCardsAlone() {
        start()
        pullToRefresh()
        val before = stored("3083000005")!!
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_rejsekortlogin2_password", "Cykel-Tur8").apply()
        travelToday("3083000005", "reload", null, "Optankning", null, "", 100.0)
        travelToday("3083000001", "reload", null, "Optankning", null, "", 100.0)
        pullToRefresh()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.error_login, 2), shadowOf(dialog).title.toString())
        assertEquals(activity.getString(R.string.login_help_message), shadowOf(dialog).message.toString())
        val after = stored("3083000005")!!
        assertEquals(before.balanceAsDouble, after.balanceAsDouble, 0.001)
        assertEquals(before.latestClientUpdate, after.latestClientUpdate)
        // Account 1 still syncs: its card follows the new reload, while account 2's card keeps its
        // old balance and update time.
        assertEquals(SiteData.card("3083000001").balance, stored("3083000001")!!.balanceAsDouble, 0.001)
    }

    @Test fun balanceRiseNotifiesCardsWarningOnReloadButNotBlockedOnes() {
        start()
        pullToRefresh()
        storage.updateCardNameAndStuff(stored("3083000001"), "Pendling", 0, false, true, false)
        storage.updateCardNameAndStuff(stored("3083000002"), "Periode", 0, false, false, true)
        storage.updateCardNameAndStuff(stored("3083000003"), "Spærret", 0, false, true, true)
        storage.updateCardNameAndStuff(stored("3083000005"), "Bo", 0, false, true, false)
        travelToday("3083000001", "reload", null, "Optankning", null, "", 150.0)
        travelToday("3083000002", "travel", "06:10", "Roskilde St.", "06:36", "København H", 0.0)
        travelToday("3083000003", "reload", null, "Optankning", null, "", 50.0)
        travelToday("3083000005", "travel", "09:00", "Aarhus H", "09:20", "Risskov", 14.4)
        pullToRefresh()

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification ids are card numbers cut to Int: 3083000001 is above Int.MAX_VALUE, so
        // toInt wraps it to 3083000001 - 4294967296 = -1211967295.
        fun text(no: String) = notifications.getNotification(no.toLong().toInt())?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        fun summary(no: String) = notifications.getNotification(no.toLong().toInt())?.extras?.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString()
        assertEquals(app.getString(R.string.warn_reload_notify, "Pendling"), summary("3083000001"))
        assertEquals(app.getString(R.string.balance_is, OverviewFragment.numberFormat.format(SiteData.card("3083000001").balance)), text("3083000001"))

        // Builds the expected time text: the given time on the site's today in SiteData.ZONE,
        // turned into epoch milliseconds and formatted with OverviewFragment.TIME_FORMAT.
        fun at(time: String) = OverviewFragment.TIME_FORMAT.format(Date(SiteData.today().atTime(LocalTime.parse(time)).atZone(SiteData.ZONE).toEpochSecond() * 1000))
        assertEquals(app.getString(R.string.new_data, "Periode"), summary("3083000002"))
        assertTrue(text("3083000002")!!, text("3083000002")!!.contains("Roskilde St. kl. ${at("06:10")} til København H kl. ${at("06:36")}"))
        assertNull(notifications.getNotification("3083000003".toLong().toInt()))
        assertNull("balance fell", notifications.getNotification("3083000005".toLong().toInt()))
    }

    @Test fun deleteDatabaseEmptiesCardsAndFetchesThemAgain() {
        start()
        pullToRefresh()
        storage.updateCardNameAndStuff(stored("3083000001"), "Pendling", 0, false, true, false)
        SiteData.cards.remove(SiteData.card("3083000006"))
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_database))
        // finished is 1 after the pull above, so 2 marks the end of the refetch that deleting the
        // database starts.
        waitFor("refetch", 90) { finished == 2 }

        assertEquals(SiteData.cards.map { it.electronicNo }.toSet(), storage.getCards(false).map { it.cardElectronicNo }.toSet())
        // The card name given before deleting is gone, while the refetched history is back.
        assertNull(stored("3083000001")!!.cardName)
        assertTrue(storage.getActivityHistoryItems(null, stored("3083000001")!!.id).count > 0)
        assertEquals(storage.getCards(false).map { it.cardElectronicNo }, activity.cards!!.map { it.cardElectronicNo })
    }

    @Test fun fullSyncDropsCardsTheSiteNoLongerListsOnlyAfterTwoDays() {
        start()
        pullToRefresh()
        // 49 hours before now, just over two days; card 3083000004 is also dropped from the site
        // but keeps a recent update time, so it must stay.
        val old = stored("3083000006")!!.apply { setLatestClientUpdate(Date(System.currentTimeMillis() - 49 * 3600 * 1000L)) }
        storage.createOrupdateCardDataItem(old)
        SiteData.cards.removeAll { it.electronicNo == "3083000006" || it.electronicNo == "3083000004" }
        pullToRefresh()

        assertNull(stored("3083000006"))
        assertEquals(0, storage.getActivityHistoryItems(null, old.id).count)
        assertTrue(stored("3083000004") != null && stored("3083000005") != null)
    }

    @Test fun startUpSyncsOnlyWhenLastFetchIsOverAnHourOld() {
        // lastServerFetch is in seconds; 50 minutes back is under an hour, so this start must not
        // sync.
        Prefs(app).apply { syncAtStartUp = true; lastServerFetch = System.currentTimeMillis() / 1000 - 50 * 60 }
        start()
        // Lets real time pass and then drains the main looper, so a sync that had begun would have
        // left progress or cards behind.
        Thread.sleep(1500); shadowOf(activity.mainLooper).idle()
        assertTrue(progress.isEmpty() && storage.getCards(false).isEmpty())
        controller!!.pause().stop().destroy()

        // 70 minutes back is over an hour, so this start syncs and renews the fetch time.
        Prefs(app).lastServerFetch = System.currentTimeMillis() / 1000 - 70 * 60
        start()
        waitFor("start-up sync", 90) { finished == 1 }
        assertEquals(SiteData.cards.size, storage.getCards(false).size)
        assertTrue(Prefs(app).lastServerFetch > System.currentTimeMillis() / 1000 - 60)
    }

    @Test fun withoutFirstAccountPullStopsAndServerDownToastsIoError() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_key_rejsekortlogin1_username").apply()
        start()
        // With account 1's username removed and the server stopped before the pull, the run still
        // finishes and the spinner stops.
        StandInServer.stop()
        pullToRefresh()
        assertFalse(activity.refresher.isRefreshing)
        assertEquals(activity.getString(R.string.error_io, 2), ShadowToast.getTextOfLatestToast())
        assertTrue(storage.getCards(false).isEmpty())
    }

    /**
     * Logins of both accounts; the usernames are also the expected account names and progress
     * arguments.
     */
    companion object {
        const val ANNA = "anna.jensen"; const val ANNA_PW = "Rejse2024!"
        const val BO = "bo.hansen"; const val BO_PW = "Cykel-Tur7"
    }
}
