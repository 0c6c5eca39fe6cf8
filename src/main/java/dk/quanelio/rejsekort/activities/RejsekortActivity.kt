/*
 * Main card-list screen: it sets up the Play billing client, checks for a full-version purchase,
 * loads the stored cards into the cards fragment, and shows first-run dialogs. onCreate also
 * subscribes to or leaves the traffic push topics according to prefs and creates the notification
 * channels. Server refreshes are started through RejsekortService, from pull-to-refresh, onStart,
 * the menu or a settings result. Their progress comes back as local broadcasts to mReceiver, which
 * is registered in onResume and unregistered in onPause. Those broadcasts drive the spinner and
 * progress overlay, show errors, and reload cards from the database when all accounts are done.
 * Purchases go through showBuyDialog and BuyDialog and end in onPurchasesUpdated, which
 * acknowledges them.
 */
package dk.quanelio.rejsekort.activities

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

import dk.quanelio.rejsekort.NOTIFYCHANNEL_CHECKOUT
import dk.quanelio.rejsekort.NOTIFYCHANNEL_DSB
import dk.quanelio.rejsekort.NOTIFYCHANNEL_DSB_URGENT
import dk.quanelio.rejsekort.NOTIFYCHANNEL_METRO
import dk.quanelio.rejsekort.NOTIFYCHANNEL_STOG
import dk.quanelio.rejsekort.NOTIFYCHANNEL_STOG_URGENT
import dk.quanelio.rejsekort.NOTIFYCHANNEL_TRAVELCARD
import dk.quanelio.rejsekort.NOTIFYCHANNEL_TRAVELCARD_PROGRESS
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.RejsekortApplication
import dk.quanelio.rejsekort.RemoteConfig
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.activities.dialogs.BuyDialog
import dk.quanelio.rejsekort.activities.dialogs.PrivacyDialog
import dk.quanelio.rejsekort.activities.dialogs.WelcomeDialog
import dk.quanelio.rejsekort.activities.dialogs.WhatsNew750Dialog
import dk.quanelio.rejsekort.database.RejsekortStorage
import dk.quanelio.rejsekort.fragments.CardsFragment
import dk.quanelio.rejsekort.services.RejsekortService
import dk.quanelio.rejsekort.services.RejsekortService.ProgressActionType

import java.math.BigDecimal
import java.util.Date

import org.json.JSONException
import org.json.JSONObject
import org.raldelio.mpp.mobile.serverlib.HistoryPeriod
import org.raldelio.mpp.mobile.serverlib.HistoryPeriod.Companion.toHistoryPeriod

/**
 * Acts as its own PurchasesUpdatedListener, so every purchase made through gmsBillingClient
 * reports back to onPurchasesUpdated on this activity.
 */
class RejsekortActivity : BaseRejsekortActivity(), PurchasesUpdatedListener {


    /**
     * Kept in step with the action bar title by setTitle.
     */
    private var appTitle: CharSequence? = null
    /**
     * Built by initialize, the first call in onCreate. onCreateOptionsMenu treats any non-null
     * client as a usable store, whether or not its connection has finished.
     */
    private var gmsBillingClient : BillingClient? = null

    /**
     * Looked up in onCreate. stopRefresherAnimation checks both views for null because onResume
     * calls it on every resume.
     */
    private var mRefresher: SwipeRefreshLayout? = null
    private var mProgressLayout: LinearLayout? = null
    /**
     * Created in onCreate and dereferenced with !! in onStart, the refresh listener and
     * reloadFromServer, so none of these may run before onCreate.
     */
    private var mRemoteConfig: RemoteConfig? = null



    /**
     * Only READY and NEEDS_LOGIN count as a usable store when onCreateOptionsMenu decides whether
     * to show the buy item.
     */
    enum class HmsIapStatus {
        READY,
        NEEDS_LOGIN,
        UNAVAILABLE,
        INITIALIZING
    }

    private val hmsIapSigninResult = 6666
    /**
     * Starts as INITIALIZING, which does not by itself make the buy item visible.
     */
    private var hmsIapStatus = HmsIapStatus.INITIALIZING



    /**
     * Builds the billing client with pending purchases enabled and connects it asynchronously.
     * Only a successful setup leads to checkVersionUsingGms; any other setup result leaves the
     * full-version state as it was.
     */
    private fun initialize() {
        // Check for GMS
        gmsBillingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // startConnection returns at once, and the listener fires later, possibly after onCreate
        // has finished.
        gmsBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val response = billingResult.responseCode

                // Purchases are queried only once the connection reports OK, because
                // queryPurchases needs a ready client.
                if (response == BillingResponseCode.OK) {
                    // The billing client is ready.
                    // You can query product details and purchases here.
                    checkVersionUsingGms()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })





    }



    /**
     * The order matters. The billing client and remote config exist before anything uses them, the
     * window feature is requested before super.onCreate and setContentView, and old login keys are
     * migrated before any later code reads prefs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {


        initialize()

        val crashlytics = FirebaseCrashlytics.getInstance()

        mRemoteConfig = RemoteConfig(this)

        // Content transitions must be requested before content is set. They enable the
        // scene-transition start of CardDetailsActivity in selectCard.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        updatePreferences()
        // Timestamp in milliseconds; the debug logs below report the time elapsed since it.
        val startLoad = Date().time
        super.onCreate(savedInstanceState)



        // A fresh launch starts with no active card. A restored instance keeps its card so the
        // SHOW_CARD branch below can bring it back.
        if (savedInstanceState == null) {
            unsetActiveCard()
        }

        RejsekortService.dropServerUpdateSchedule(this)

        setContentView(R.layout.activity_main)

        Log.d(TAG, "After setContent view: " + (Date().time - startLoad));



        // Cards are loaded before the fragment is added and before selectCard can index into
        // cards.
        loadCardsFromDb()
        Log.d(TAG, "After load cards: " + (Date().time - startLoad));

        // On restore the fragment manager brings back the existing fragments, so showCardsFragment
        // runs only on a fresh start. The SHOW_CARD flag restores the card view's back arrow and
        // subtitle.
        if(savedInstanceState != null)
        {
            if( savedInstanceState.getBoolean(SHOW_CARD, false))
            {
                setActiveCardFromPrefs();
                supportActionBar!!.setDisplayHomeAsUpEnabled(true) // Show back button on actionbar
                supportActionBar!!.subtitle = activeCardName // Show card name in actionbar
            }
        }
        else         {
            showCardsFragment()
        }






        // A user still due the welcome never gets the what's-new dialog, because its flag is
        // cleared for good here.
        if (prefs.showWelcomme) {
            prefs.showWhatsNew750 = false
        }

        if (prefs.showWhatsNew750) {
            // A zero fetch time makes onStart's one-hour check pass, and secondsSinceLastFetch
            // then returns the whole current Unix time.
            prefs.lastServerFetch = 0
            showWhatsNew750()
        }

        // The welcome appears only while its flag is set and no card is stored, with the
        // hide-inactive filter applied. Otherwise a missing privacy consent shows the privacy
        // dialog. At most one of the two opens per launch.
        if (prefs.showWelcomme && RejsekortStorage.getInstance(this).getCards(prefs.hideInactiveCards).isEmpty()) {
            showWelcome(WelcomeDialog.Step.intro)
        } else if (!prefs.privacyAccepted) {
            showPrivacy()
        }


        mRefresher = findViewById<View>(R.id.refresher) as SwipeRefreshLayout
        mProgressLayout = findViewById<View>(R.id.layoutProgress) as LinearLayout
        if (mRefresher != null) {
            // Pull-to-refresh either stops the spinner it has just started and explains that
            // server updates are off, or reloads with a period derived from the time since the
            // last fetch.
            mRefresher!!.setOnRefreshListener {
                if (!mRemoteConfig!!.isServerUpdatesEnabled) {
                    stopRefresherAnimation()
                    mRemoteConfig!!.showServerUpdatesDisabledDialog()
                } else {
                    reloadFromServer(toHistoryPeriod(secondsSinceLastFetch()))
                }
            }
        }

        Log.d(TAG, "done onCreateView: " + (Date().time - startLoad));


        // Run on every creation so the push topics match the current notification prefs.
        // onActivityResult runs it again after settings close.
        setupTrafficSubscriptions()


        // Create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            var channelName = getString(R.string.notifychannel_dsb_name)
            val description = getString(R.string.notifychannel_dsb_description)
            // importance is reused: DEFAULT for the DSB and S-train planned channels, then raised
            // to HIGH further down.
            var importance = NotificationManager.IMPORTANCE_DEFAULT
            createNotificationChannel(channelName, description, NOTIFYCHANNEL_DSB, importance)

            channelName = getString(R.string.notifychannel_stog_name)
            createNotificationChannel(channelName, getString(R.string.notifychannel_strain_description), NOTIFYCHANNEL_STOG, importance)

            channelName = getString(R.string.notifychannel_dsb_urgent_name)
            // From here HIGH applies to the three urgent channels (DSB, S-train, metro), and the
            // later channels pass their importance explicitly.
            importance = NotificationManager.IMPORTANCE_HIGH
            createNotificationChannel(channelName, getString(R.string.notifychannel_dsb_urgent_description), NOTIFYCHANNEL_DSB_URGENT, importance)

            channelName = getString(R.string.notifychannel_stog_urgent_name)
            createNotificationChannel(channelName, getString(R.string.notifychannel_strain_urgent_description), NOTIFYCHANNEL_STOG_URGENT, importance)

            channelName = getString(R.string.notifychannel_metro_urgent_name)
            createNotificationChannel(channelName, getString(R.string.notifychannel_metro_urgent_description), NOTIFYCHANNEL_METRO, importance)

            channelName = getString(R.string.notifychannel_travelcard_name)
            createNotificationChannel(channelName, getString(R.string.notifychannel_travelcard_description), NOTIFYCHANNEL_TRAVELCARD, NotificationManager.IMPORTANCE_DEFAULT)

            channelName = getString(R.string.notifychannel_travelcard_progress_name)
            // The progress and checkout channels use LOW importance.
            createNotificationChannel(channelName, getString(R.string.notifychannel_travelcard_progress_description), NOTIFYCHANNEL_TRAVELCARD_PROGRESS, NotificationManager.IMPORTANCE_LOW)

            channelName = getString(R.string.notifychannel_checkout_name)
            createNotificationChannel(channelName, getString(R.string.notifychannel_checkout_description), NOTIFYCHANNEL_CHECKOUT, NotificationManager.IMPORTANCE_LOW)
        }

        // Assign correct user for crashlytics
        crashlytics.setUserId(Prefs(this).usernameForAccountNo(1))

    }

    /**
     * Each of the four topics is subscribed when any of its prefs is on and unsubscribed
     * otherwise. Calling this again is harmless: it only re-requests the same state. The metro
     * topics depend on their urgent pref alone.
     */
    private fun setupTrafficSubscriptions() {
        if (prefs.trafficInfoNotifyDSBPlanned || prefs.trafficInfoNotifyDSBUrgent) {
            setupTrafficMessagesSubscription("dsb-train")
        } else {
            takeDownTrafficMessagesSubscription("dsb-train")
        }

        if (prefs.trafficInfoNotifyStrainPlanned || prefs.trafficInfoNotifyStrainUrgent) {
            setupTrafficMessagesSubscription("dsb-s-train")
        } else {
            takeDownTrafficMessagesSubscription("dsb-s-train")
        }

        if (prefs.trafficInfoNotifyMetroM12Urgent) {
            setupTrafficMessagesSubscription("metro-M1-M2")
        } else {
            takeDownTrafficMessagesSubscription("metro-M1-M2")
        }

        if (prefs.trafficInfoNotifyMetroM34Urgent) {
            setupTrafficMessagesSubscription("metro-M3-M4")
        } else {
            takeDownTrafficMessagesSubscription("metro-M3-M4")
        }
    }

    /**
     * Fetches the FirebaseMessaging singleton on each access; it keeps no state of its own.
     */
    private val remoteMessageInstance: FirebaseMessaging
        get() = FirebaseMessaging.getInstance()

    /**
     * Asynchronous subscription. The outcome is only logged to Logcat and Crashlytics, with no
     * retry and nothing shown to the user.
     */
    private fun setupTrafficMessagesSubscription(topic: String) {
        // Gms
        remoteMessageInstance
            .subscribeToTopic(topic)
            .addOnSuccessListener(object : OnSuccessListener<Void?> {
                override fun onSuccess(aVoid: Void?) {
                    val msg = "Abonnement på $topic gennemført via gms"
                    Log.i(TAG, msg)
                    FirebaseCrashlytics.getInstance().log(msg)
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    val msg = "Abonnement på $topic kunne ikke gennemføres via gms, " + e.message
                    FirebaseCrashlytics.getInstance().log(msg)
                    Log.e(TAG, msg, e)
                }
            })
    }


    /**
     * Asynchronous unsubscription. Success and failure are recorded only in the Crashlytics log.
     */
    private fun takeDownTrafficMessagesSubscription(topic: String) {
        // Gms
        remoteMessageInstance
            .unsubscribeFromTopic(topic)
            .addOnSuccessListener(object : OnSuccessListener<Void?> {
                override fun onSuccess(aVoid: Void?) {
                    val msg = "Abonnement på $topic afmeldt via gms"
                    FirebaseCrashlytics.getInstance().log(msg)
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    val msg = "Afmelding af abonnement på $topic kunne ikke gennemføres via hms, " + e.message
                    FirebaseCrashlytics.getInstance().log(msg)
                }
            })
    }





    private fun sendRegTokenToServer(token : String) {
        Log.i(TAG, "sending token to server. token:$token")
    }



    /**
     * One-time migration from the single-login keys to account-1 keys. It runs only while the old
     * username key exists, and removing the old keys stops it from running again. A missing old
     * password is stored as "".
     */
    private fun updatePreferences() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (sharedPrefs.contains("pref_key_rejsekortlogin_username")) {
            sharedPrefs.edit()
                    .putString("pref_key_rejsekortlogin1_username", sharedPrefs.getString("pref_key_rejsekortlogin_username", ""))
                    .putString("pref_key_rejsekortlogin1_password", sharedPrefs.getString("pref_key_rejsekortlogin_password", ""))
                    .remove("pref_key_rejsekortlogin_username")
                    .remove("pref_key_rejsekortlogin_password")
                    .apply()
            // Tells the user once that the stored settings were converted.
            Toast.makeText(this, R.string.upgraded_preferences, Toast.LENGTH_SHORT).show()
        }
    }




    /** Opens BuyDialog with the store's price of the full version, or the store error when the store can't tell it. */
    private fun showBuyDialog() {
        val params = SkuDetailsParams.newBuilder().setSkusList(mutableListOf(BuyDialog.SKU_FULL_VERSION)).setType(BillingClient.SkuType.INAPP)
        // If the billing client is null, no query is made and no dialog appears.
        gmsBillingClient?.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            val details = skuDetailsList?.find { it.sku == BuyDialog.SKU_FULL_VERSION }
            if (result.responseCode == BillingResponseCode.OK && details != null) {
                // Micros have 6 decimal places. For example, 12500000 becomes 12.500000 and then
                // "12.5". For 10000000, stripTrailingZeros gives 1E+1, which toPlainString prints
                // as "10".
                val price = BigDecimal.valueOf(details.priceAmountMicros, 6).stripTrailingZeros().toPlainString()
                BuyDialog(gmsBillingClient, null, price, details.priceCurrencyCode, this).show(supportFragmentManager, "BuyDialog")
            } else {
                BuyDialog.storeErrorDialog(this, result.debugMessage).show()
            }
        }
    }

    /**
     * Reads the purchases the billing client holds locally. Any in-app purchase whose SKU equals
     * "full_version", ignoring case, calls hideAds(true) and returns. A missing purchase and a
     * failed query both lead to setFullVersion(false, true).
     */
    private fun checkVersionUsingGms() {

        //
        // Query for checking version using GMS
        //
        val purchasesResult = gmsBillingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchasesResult.responseCode == BillingResponseCode.OK) {
            // An OK result is assumed to carry a non-null list.
            val purchases: List<Purchase> = purchasesResult.purchasesList!!
            for (purchase in purchases) {
                if (purchase.sku.equals("full_version", ignoreCase = true)) {
                    // Lets switch to full version
                    hideAds(true)
                    return
                }
            }

            setFullVersion(false, true)

        }
        else
        {
            setFullVersion(false, true)
        }
    }






    /**
     * The remote-config refresh is asynchronous, so the too-old dialog may appear at any point
     * after start. An automatic sync needs server updates enabled, the sync-at-startup pref, and a
     * last fetch more than 3600 seconds ago.
     */
    override fun onStart() {

        super.onStart()

        Log.i(TAG, "onStart")

        mRemoteConfig!!.updateRemoteConfig { remoteConfig ->
            val remoteVersion = remoteConfig.isVersionToOld
            if (remoteVersion) {
                remoteConfig.showVersionIsToOldDialog()
            }
        }
        // While the what's-new flag stays set, every start counts as overdue and syncs.
        if (prefs.showWhatsNew750) {
            prefs.lastServerFetch = 0
        }

        val lastServerFetch = prefs.lastServerFetch
        val syncAtStartUp = prefs.syncAtStartUp
        // Strictly-less test. With lastServerFetch 1000 and now 4700, 4600 < 4700, so a reload
        // runs for a 3700-second gap. At now 4600 it does not.
        if (mRemoteConfig!!.isServerUpdatesEnabled && syncAtStartUp && lastServerFetch + 60 * 60 < nowInUnixSecs()) {
            reloadFromServer(toHistoryPeriod(secondsSinceLastFetch()))
        }
    }

    /**
     * With lastServerFetch reset to 0, this equals the current Unix time in seconds.
     */
    private fun secondsSinceLastFetch(): Long {
        return nowInUnixSecs() - prefs.lastServerFetch
    }

    private fun nowInUnixSecs(): Long {
        // Integer division drops the milliseconds, so the result is whole seconds.
        return System.currentTimeMillis() / 1000
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Unregistering here pairs with the registration in onResume, so progress broadcasts are
     * handled only while the activity is in the foreground. A finish sent while paused is missed,
     * which is why onResume stops the spinner.
     */
    override fun onPause() {
        Log.i(TAG, "onPause")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver)
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {

        if (adView != null) {
            adView!!.destroy()
        }

        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The storage instance is closed first so no open handle points at the file. The
            // database is deleted, getInstance().writableDatabase reopens it, and three months of
            // history are fetched again.
            R.id.action_delete_database -> {
                RejsekortStorage.closeInstance(this)
                deleteDatabase("REJSEKORT")
                RejsekortStorage.getInstance(this).writableDatabase
                reloadFromServer(HistoryPeriod.ThreeMonths)
            }
            R.id.action_show_welcome -> {
                showWelcome(WelcomeDialog.Step.intro)
            }
            R.id.action_exportToCsv -> {
                showExportImport()
            }
            R.id.action_settings -> {
                showPreferences()
            }
            R.id.action_buy -> showBuyDialog()
            R.id.home -> {
                // Go back to card-select-view
                onBackPressed()
            }
        }


        // Every item, handled here or not, still returns the base class's result.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Turns on the spinner and fades the overlay in from 0 to 0.8 alpha over 500 ms. The fade runs
     * only when the overlay is GONE, so repeated progress broadcasts do not restart it. It assumes
     * mProgressLayout is set whenever mRefresher is.
     */
    protected fun startRefresherAnimation() {
        if (mRefresher != null) {
            mRefresher!!.isRefreshing = true
            if (mProgressLayout!!.visibility == View.GONE) {
                mProgressLayout!!.visibility = View.VISIBLE
                mProgressLayout!!.alpha = 0.8f

                val animation = AlphaAnimation(0.0f, 0.8f)
                animation.duration = 500
                mProgressLayout!!.startAnimation(animation)
            }

        }
    }

    /**
     * Always starts a 500 ms fade-out, even when the overlay is already hidden, because onResume
     * calls it on every resume.
     */
    protected fun stopRefresherAnimation() {

        if (mRefresher != null) {
            mRefresher!!.isRefreshing = false
        }

        if (mProgressLayout != null) {

            val animation = AlphaAnimation(0.8f, 0.0f)
            animation.duration = 500
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                // Setting GONE at the end restores the state that startRefresherAnimation checks
                // before it fades in again.
                override fun onAnimationEnd(animation: Animation) {
                    // Hide the progress layout once faded out
                    val layout = mProgressLayout!!
                    layout.visibility = View.GONE
                    layout.alpha = 0f
                }
            })
            mProgressLayout!!.startAnimation(animation)
        }
    }


    private fun showExportImport() {
        val settingsIntent = Intent(this, ExportImportActivity::class.java)
        // The result is matched on RESULT_EXPORTIMPORT in onActivityResult, which reloads the
        // cards from the database.
        startActivityForResult(settingsIntent, RESULT_EXPORTIMPORT)
    }


    private fun showWelcome(step: WelcomeDialog.Step) {
        val welcomeDialog = WelcomeDialog()
        welcomeDialog.setStep(step)
        welcomeDialog.show(supportFragmentManager, "WelcomeDialog")
    }

    private fun showPrivacy() {
        val privacyDialog = PrivacyDialog(this)
        privacyDialog.show()
    }

    private fun showWhatsNew750() {
        val whatnewDialog = WhatsNew750Dialog()
        whatnewDialog.show(supportFragmentManager, "WhatsNew750Dialog")
    }

    /**
     * The activity is placed on the application object before the settings screen starts. Its
     * result arrives under RESULT_SETTINGS.
     */
    fun showPreferences() {
        // Tell application who have the settings-dialog!
        (application as RejsekortApplication).rejsekortActivity = this
        val settingsIntent = Intent(this, UserSettingsActivity::class.java)
        // Settings receive the current full-version state under the FULL_VERSION extra.
        settingsIntent.putExtra(FULL_VERSION_INTENT, isFullVersion)
        startActivityForResult(settingsIntent, RESULT_SETTINGS)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.main_activity, menu)
        val buyItem = menu.findItem(R.id.action_buy)
        // The buy item is shown only while not in full version and when a store can sell.
        // invalidateOptionsMenu after settings re-runs this test.
        buyItem.isVisible = !isFullVersion && (gmsBillingClient != null || hmsIapStatus===HmsIapStatus.READY || hmsIapStatus===HmsIapStatus.NEEDS_LOGIN)
        return true
    }

    /**
     * Runs after every return to the foreground. It clears any leftover spinner, listens for
     * service progress again, re-applies the ad state, and clears the active card, so coming back
     * from card details leaves no card selected.
     */
    override fun onResume() {
        super.onResume()

        // Make sure all spinners are stopped :)
        stopRefresherAnimation()
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, IntentFilter(RejsekortService.ProgressIntentFilter))
        Log.i(TAG, "onResume: intent: " + intent.action)

        showHideAds()
        unsetActiveCard()
    }


    /**
     * Progress and completion reach mReceiver as broadcasts, so the trailing callback is left
     * empty. When remote config forbids server updates, only an error is logged and nothing is
     * started.
     */
    fun reloadFromServer(period: HistoryPeriod) {
        if (mRemoteConfig!!.isServerUpdatesEnabled) {
            RejsekortService.updateRejsekortInfo(null, false, period, null, null, this) { }
        } else         {
            Log.e(TAG, "Could not reload from server. Remote config forbids us")
        }
    }






    /**
     * The request-code checks are separate ifs, not else-ifs, and super.onActivityResult always
     * runs afterwards.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Purchase
        if (1001 == requestCode)
        {

            // data is assumed non-null for this request code. A missing RESPONSE_CODE reads as 0
            // and takes the success branch.
            val purchaseResponseCode = data!!.getIntExtra("RESPONSE_CODE", 0)

            val purchaseData : String? =  data.getStringExtra("INAPP_PURCHASE_DATA")
            Log.d(TAG, "Play store response code: $purchaseResponseCode");

            if (resultCode == Activity.RESULT_OK)
            {


                // Per the branch comments, 1 means the user cancelled and 2 means the store was
                // unavailable; both show the cancelled toast. Any other code shows the failure
                // text with the code appended, such as "(Response code 7)".
                when(purchaseResponseCode)
                {
                    0 -> {
                        try {
                            if(purchaseData == null)
                            {
                                Log.d(TAG, "PurchaseData was null");
                                Toast.makeText(this, R.string.purchase_canceled, Toast.LENGTH_LONG).show()
                            }
                            else
                            {
                                // A malformed payload or a missing productId or developerPayload
                                // key raises JSONException, which is logged and rethrown
                                // unchecked.
                                val purchaseDataOutlined = JSONObject(purchaseData)

                                val sku = purchaseDataOutlined.getString("productId")
                                val purchaseKey = purchaseDataOutlined.getString("developerPayload");
                                if(purchaseKey == purchaseKey)
                                {
                                    Log.d(TAG, "Purchasekey match");
                                    // Only the exact SKU "full_version" calls hideAds(true); any
                                    // other SKU only shows a toast.
                                    if("full_version" == sku) {
                                        Log.i(TAG, "Purchase successfull of $sku")
                                        Toast.makeText(this, R.string.purchase_successfull, Toast.LENGTH_LONG).show()
                                        hideAds(true)
                                    }
                                    else
                                    {
                                        // If test
                                        Toast.makeText(this, "Test purchase success full !", Toast.LENGTH_LONG).show()
                                    }

                                }
                                else
                                {
                                    Log.e(TAG, "PurchaseKey dont match. Our key:$purchaseKey. Their key:$purchaseKey");
                                    Toast.makeText(this, R.string.purchase_unsuccessfull, Toast.LENGTH_LONG).show()
                                }
                            }




                        }
                        catch (e: JSONException) {
                            Log.e(TAG, "Failed to parse purchase data.", e)
                            throw RuntimeException(e)
                        }
                    }
                    1 -> {
                        // User canceled
                        Toast.makeText(this, R.string.purchase_canceled, Toast.LENGTH_LONG).show()
                    }
                    2 -> {
                        // Play Store service is unavailable.
                        Toast.makeText(this, R.string.purchase_canceled, Toast.LENGTH_LONG).show()
                    }
                    else ->{
                        Toast.makeText(this, getString(R.string.purchase_unsuccessfull) + " (Response code " + purchaseResponseCode + ")", Toast.LENGTH_LONG).show()
                    }
                }


            }
            else if(resultCode==Activity.RESULT_CANCELED)
            {
                // User canceled
                Toast.makeText(this, R.string.purchase_canceled, Toast.LENGTH_LONG).show()
            }
            else
            {
                Toast.makeText(this, R.string.purchase_unsuccessfull, Toast.LENGTH_LONG).show()
                Log.e(TAG, "ResultCode from google store was $resultCode");
            }
        }


        // Whatever the result code, closing settings re-syncs the push topics and rebuilds the
        // menu, since the full-version state may have changed.
        if (requestCode == RESULT_SETTINGS) {
            if (resultCode == UserSettingsActivity.RESULT_CODE_RELOAD_FROM_SERVER) {
                // Refresh now
                reloadFromServer(toHistoryPeriod(secondsSinceLastFetch()))
            } else if (resultCode == UserSettingsActivity.RESULT_CODE_CLOSEAPP) {
                // Exit app with settings-activity also closing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // finishAndRemoveTask exists from API 21. On older versions the close code
                    // leaves the activity open.
                    finishAndRemoveTask()
                }
            }
            setupTrafficSubscriptions()
            invalidateOptionsMenu()
        }
        if (requestCode == RESULT_EXPORTIMPORT) {
            Log.i(TAG, "Return from export_import. Updating from database")
            reloadCardsFromDb()
        }

        // On return from the PIN setup, the PIN pref is set on and the welcome moves to its done
        // step, whatever the result code.
        if(requestCode == WelcomeDialog.REQUEST_CODE_ENABLE_PIN)
        {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            sharedPrefs.edit().putBoolean("pref_key_security_pin", true).apply()
            showWelcome(WelcomeDialog.Step.done)

        }

        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * A null position keeps the current activeCard, which then must not be null. A non-null
     * position selects from cards, and an empty list returns without navigating. The chosen card's
     * electronic number is saved so setActiveCardFromPrefs can restore it.
     */
    fun selectCard(
            showPrices: Boolean,
            position: Int?,
            transitionNameForCardOwner: String?,
            sharedElementForCardOwner: View?,
            transitionNameForCardType: String?,
            sharedElementForCardType: View?,
            transitionNameForBalance: String?,
            sharedElementForBalance: View?,
            transitionNameForExpiration: String?,
            sharedElementForExpiration: View?
    ){
        val context: Context = this
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (position != null) {
            Log.d(TAG, "SelectCard position: $position")
            if (cards == null || cards!!.isEmpty()) {
                return
            }
            Log.i(TAG, "Setting active card to " + cards!![position])
            activeCard = cards!![position]
        }
        prefs.activeCardElectronicNo = activeCard!!.cardElectronicNo

        val intent = Intent(context, CardDetailsActivity::class.java)
        intent.putExtra(CardDetailsActivity.ELECTRONICCARDNO, activeCard!!.cardElectronicNo)
        intent.putExtra(CardDetailsActivity.TRANSITIONNAMEFORCARDOWNER, transitionNameForCardOwner)
        intent.putExtra(CardDetailsActivity.TRANSITIONNAMEFORCARDTYPE, transitionNameForCardType)
        intent.putExtra(CardDetailsActivity.TRANSITIONNAMEFORBALANCE, transitionNameForBalance)
        intent.putExtra(CardDetailsActivity.TRANSITIONNAMEFOREXPIRATION, transitionNameForExpiration)
        intent.putExtra(CardDetailsActivity.SHOWPRICES, showPrices)

        // Start activity from another view using transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && transitionNameForCardOwner != null && sharedElementForCardOwner != null && transitionNameForCardType != null && sharedElementForCardType != null
                && transitionNameForBalance != null && sharedElementForBalance != null
                && transitionNameForExpiration != null && sharedElementForExpiration != null) {

            val pairs = arrayListOf<Pair<View, String>>()
            pairs.add(Pair(sharedElementForCardOwner, transitionNameForCardOwner))
            pairs.add(Pair(sharedElementForCardType, transitionNameForCardType))
            // Balance and expiration take part only when visible, while owner and type always do.
            if (sharedElementForBalance.visibility == View.VISIBLE) {
                pairs.add(Pair(sharedElementForBalance, transitionNameForBalance))
            }

            if (sharedElementForExpiration.visibility == View.VISIBLE){
                pairs.add(Pair(sharedElementForExpiration, transitionNameForExpiration))
            }


            val options = ActivityOptions.makeSceneTransitionAnimation(this, *pairs.toTypedArray())
            startActivity(intent, options.toBundle())
        } else {
            startActivity(intent)
        }
    }

    /**
     * Stores the title and sets it straight on the action bar, which must exist when this is
     * called.
     */
    override fun setTitle(title: CharSequence) {
        appTitle = title
        supportActionBar!!.title = appTitle
        Log.i(TAG, "Setting title to: $appTitle")
    }

    /**
     * Replaces the container's content with a new CardsFragment under the tag that cardsFragment
     * looks up. The four animations are enter, exit, pop-enter and pop-exit, in that order.
     */
    fun showCardsFragment() {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.grow_fade_in_from_bottom,
                        R.anim.fast_fade_out,
                        R.anim.fast_fade_in,
                        R.anim.fast_fade_out)
                .replace(R.id.cardfragmentplace, Fragment.instantiate(this, "dk.quanelio.rejsekort.fragments.CardsFragment"), "cardsfragment")
                .commit()
    }

    /**
     * Null while no CardsFragment is attached under that tag, which is why the receiver calls
     * refresh through ?.
     */
    val cardsFragment: CardsFragment?
        get() = supportFragmentManager.findFragmentByTag("cardsfragment") as CardsFragment?

    val refresher: SwipeRefreshLayout
        get() = findViewById<View>(R.id.refresher) as SwipeRefreshLayout

    /**
     * Handles only OK results with a purchase list. The toast and hideAds(true) follow any
     * "full_version" purchase at once. Only a PURCHASED one that is not yet acknowledged is
     * acknowledged, and only that acknowledgement's callback sets prefs.fullVersion.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        list: List<Purchase>?
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK && list != null) {

            if(list.any{it.sku == "full_version"}) {
                // first cannot throw here, because the any check above has already found a match.
                val purchase = list.first { it.sku == "full_version" }
                Log.i("BuyDialog", "Purchase successful of " + purchase.sku)
                Toast.makeText(this, R.string.purchase_successfull, Toast.LENGTH_LONG).show()
                hideAds(true)

                // Should acknowledge ?
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                    // The listener ignores the acknowledgement's result, so fullVersion is stored
                    // as soon as the callback fires.
                    val listener = AcknowledgePurchaseResponseListener {
                        // Set version to full (Not using HMS IAP)
                        prefs.fullVersion = true
                        hideAds(true)

                        return@AcknowledgePurchaseResponseListener
                    }

                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                        gmsBillingClient?.acknowledgePurchase(
                            acknowledgePurchaseParams.build(),
                            listener
                        )
                    }
                }
            }
        }
    }

    /**
     * RESULT_SETTINGS and RESULT_EXPORTIMPORT are the request codes matched in onActivityResult.
     * SHOW_CARD is the saved-state key read in onCreate.
     */
    companion object {
        val TAG = RejsekortActivity::class.java.simpleName
        private const val RESULT_SETTINGS = 1
        private const val RESULT_EXPORTIMPORT = 2
        const val hmsIapPurchaseResult = 6667
        const val FULL_VERSION_INTENT = "FULL_VERSION"
        private const val SHOW_CARD = "SHOW_CARD"

    }

    /**
     * Extras and the action name are dereferenced with !!, and valueOf throws on a name that
     * ProgressActionType lacks, so every broadcast must carry a valid action. Action types without
     * a branch are ignored.
     */
    var mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "Received broadcast intent: $intent")

            val progressActionTypeString = intent.extras!!.getString(RejsekortService.ProgressAction)
            val progressActionType = ProgressActionType.valueOf(progressActionTypeString!!)
            val accountName = intent.extras!!.getString(RejsekortService.ProgressAccountName)
            when (progressActionType) {
                ProgressActionType.ProgressUpdated -> {
                    startRefresherAnimation()

                    // The step counts are only logged; the UI shows only the spinner and the
                    // progress text.
                    val numberOfSteps = intent.extras!!.getInt(RejsekortService.ProgressNumberOfSteps, 0)
                    Log.d(TAG, "Progress, updating number of steps to $numberOfSteps")
                    val currentStep = intent.extras!!.getInt(RejsekortService.ProgressCurrentStep, 0)
                    Log.i(TAG, "Progress, updating current step to $currentStep")
                }
                ProgressActionType.ErrorRaised -> {

                    stopRefresherAnimation()

                    val exception = intent.extras!!.getString(RejsekortService.ProgressException)
                    val exceptionStack = intent.extras!!.getString(RejsekortService.ProgressExceptionStack)
                    val html = intent.extras!!.getString(RejsekortService.ProgressExceptionHTML)
                    val error = intent.extras!!.getString(RejsekortService.ProgressError)
                    val commsDebugReport = prefs.commsDebugReport

                    // Send in report?
                    if (prefs.commsReportAll) {
                        AlertDialog.Builder(this@RejsekortActivity)
                                .setTitle(error)
                                .setMessage(R.string.send_in_report)
                                .setNegativeButton(R.string.no) { dialog, which -> dialog.dismiss() }
                                .setPositiveButton(R.string.yes) { d, i -> sendMail(exceptionStack, html, accountName) }
                                .show()
                    }


                    // Checked in order: a login failure gets help. With debug reports off, network
                    // exception names get a generic I/O toast, and any other error text is shown
                    // as a toast. Anything else with an exception name gets a report prompt, and
                    // the rest get a no-reply toast. For example, "IOException" shows the toast
                    // with debug reports off and the report prompt with them on.
                    if ("LoginException" == exception) {
                        AlertDialog.Builder(this@RejsekortActivity)
                                .setTitle(error)
                                .setMessage(this@RejsekortActivity.getString(R.string.login_help_message))
                                .setPositiveButton(android.R.string.ok) { dialog, i -> dialog.dismiss() }
                                .show()
                    } else if (!commsDebugReport && ("IOException" == exception || "UnknownHostException" == exception || "SSLProtocolException" == exception || "SSLException" == exception || "SSLPeerUnverifiedException" == exception)) {
                        Toast.makeText(this@RejsekortActivity, R.string.error_io, Toast.LENGTH_LONG).show()
                    } else if (!commsDebugReport && error != null) {
                        Toast.makeText(this@RejsekortActivity, error, Toast.LENGTH_LONG).show()
                    } else if (exception != null) {
                        AlertDialog.Builder(this@RejsekortActivity)
                                .setTitle(error)
                                .setMessage(R.string.send_in_report)
                                .setNegativeButton(R.string.no) { dialog, i -> dialog.dismiss() }
                                .setPositiveButton(R.string.yes) { d, i -> sendMail(exceptionStack, html, accountName) }
                                .show()
                    } else {
                        Toast.makeText(this@RejsekortActivity, R.string.no_server_reply, Toast.LENGTH_LONG).show()
                    }
                }
                ProgressActionType.ProgressTextUpdated -> {
                    val text = intent.extras!!.getString(RejsekortService.ProgressText)
                    Log.d(TAG, "Progress, text $text")
                    // Looks the view up on each broadcast and shows the service's latest status
                    // text in the progress overlay.
                    findViewById<TextView>(R.id.textProgress).text = text
                }
                ProgressActionType.FinishedAllAccounts ->{
                    Log.i(TAG, "Finished updating all accounts")
                    stopRefresherAnimation()
                    // Reloads from the database first so the fragment's refresh shows the freshly
                    // stored data.
                    reloadCardsFromDb()
                    cardsFragment?.refresh()
                }
                ProgressActionType.MissingLoginInformation ->{
                    stopRefresherAnimation()
                }
                else -> {
                }
            }
        }
    }

}
