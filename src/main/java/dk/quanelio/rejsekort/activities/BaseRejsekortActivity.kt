/*
 * Base activity for the app's PIN-protected screens, holding the card list, the active card and
 * the ad and full-version state that subclasses share. Cards come from RejsekortStorage through
 * loadCardsFromDb, and the active card is then matched against them by the electronic number
 * stored in Prefs. Because activeCard resolves itself lazily, subclasses should load the cards
 * before reading it. Ads are added or hidden depending on the full-version flag, which lives both
 * on the application object and in Prefs. Error reports by email, notification channels and one
 * shared-preference flag are also provided here.
 */
package dk.quanelio.rejsekort.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.github.omadahealth.lollipin.lib.PinCompatActivity
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dk.quanelio.rejsekort.BuildConfig
import dk.quanelio.rejsekort.Prefs
import dk.quanelio.rejsekort.R
import dk.quanelio.rejsekort.RejsekortApplication
import dk.quanelio.rejsekort.database.CarddataItem
import dk.quanelio.rejsekort.database.RejsekortStorage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BaseRejsekortActivity : PinCompatActivity() {

    /**
     * Created at most once by addAds; once it is non-null, showHideAds resumes it on every call.
     */
    protected var adView: AdView? = null
    val prefs by lazy { Prefs(this) }

    /**
     * True if either the in-memory flag on the application or the persisted pref is set, so a
     * non-permanent unlock is seen here only through the application flag.
     */
    val isFullVersion: Boolean
        get() = rejsekortApplication.isFullVersion || Prefs(this).fullVersion

    /**
     * Returns an empty string when no card is active; reading activeCard may first trigger a
     * lookup from prefs.
     */
    val activeCardName: String
        get() = getCardName(activeCard)

    val rejsekortApplication: RejsekortApplication
        get() = application as RejsekortApplication

    /**
     * A new request is built on each read; the "npa" extra set to "1" asks AdMob for
     * non-personalized ads.
     */
    protected val adRequest: AdRequest
        get() {
            val admobNonPersonalizedAds = prefs.admobNonPersonalizedAds
            Log.i(javaClass.simpleName, if (admobNonPersonalizedAds) "Showing ads NON personalized" else "Showing ads personalized")
            val extras = Bundle()
            extras.putString("npa", if (admobNonPersonalizedAds) "1" else "0")
            return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        }


    /**
     * Stays null until loadCardsFromDb runs, and the active-card lookup does nothing while it is
     * null or empty.
     */
    var cards: List<CarddataItem>? = null
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the app out of the recents list when a PIN is used
        if (Build.VERSION.SDK_INT >= 21) {
            // The pref is read before super.onCreate, and only the first task returned by appTasks
            // is changed.
            if (Prefs(this).usePin) {
                val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                if (manager != null) {
                    val tasks = manager.appTasks
                    if (tasks!=null && tasks.size > 0) {
                        val task = tasks[0]
                        task.setExcludeFromRecents(true)
                    }
                }
            }
        }
        super.onCreate(savedInstanceState)
    }

    fun loadCardsFromDb() {
        // The hideInactiveCards pref is passed to the query, so a hidden card can never be matched
        // as the active card.
        this.cards = RejsekortStorage.getInstance(this).getCards(prefs.hideInactiveCards)
    }

    fun reloadCardsFromDb() {
        loadCardsFromDb()
        // The active card is resolved again against the new list; if the stored number is no
        // longer in it, activeCard becomes null.
        setActiveCardFromPrefs()
    }

    fun unsetActiveCard() {
        // "none" is stored as the number, so later lookups match no card unless some card actually
        // has that number.
        prefs.activeCardElectronicNo = "none"
        this.activeCard = null
    }

    fun setActiveCardFromPrefs() {
        // When cards is null or empty, activeCard is left exactly as it was.
        val localCards = this.cards
        if (localCards != null && localCards.size > 0) {
            val cardID = prefs.activeCardElectronicNo
            setActiveCardByElectronicCardNo(cardID!!)
        }
    }

    /**
     * Because the search walks backwards, the last card in the list wins when several share a
     * number: with [A("1"), B("2"), C("1")] and "1", C is chosen. If nothing matches, the active
     * card is cleared to null.
     */
    protected fun setActiveCardByElectronicCardNo(electronicCardNo: String) {
        // Search from the end of the list
        var currentCard: CarddataItem?
        val listIterator = cards!!.listIterator(cards!!.size)
        val selectedCard: CarddataItem?
        while (true) {
            if (listIterator.hasPrevious()) {
                currentCard = listIterator.previous()
                if (currentCard!!.cardElectronicNo == electronicCardNo) {
                    selectedCard = currentCard
                    break
                }
            } else {
                selectedCard = null
                break
            }

        }

        activeCard = selectedCard
    }

    fun getCardName(carddataItem: CarddataItem?): String {
        if (carddataItem == null) return ""
        if (carddataItem.cardName!=null) {
            // Counts as blank when every character is at or below a space, and an empty name
            // counts as blank because all() is true on an empty array.
            val isBlank = carddataItem.cardName.toCharArray().all { it <= ' ' }
            if (!isBlank) {
                return carddataItem.cardName
            }
        }
        // Without a name, use the card type up to the character before its first "-"
        val cname = if (carddataItem.cardType!=null) {
            val dashIndex = carddataItem.cardType.indexOf("-")
            // For example, the type "AB-CD" has its dash at index 2 and gives "A", while a type
            // that starts with "-" or has no dash is returned whole.
            if (dashIndex>=1) carddataItem.cardType.substring(0, dashIndex-1) else carddataItem.cardType
        } else "Kort uden navn"

        return cname
    }

    fun useAnalytics(): Boolean {
        return prefs.useAnalytics
    }

    fun addAds() {
        // One ad view per screen: a later resume keeps the one already added.
        if (adView != null) return
        adView = AdView(this)

        adView!!.adUnitId = BANNER_AD_UNIT_ID

        val layout = findViewById<View>(R.id.layoutForAd) as FrameLayout
        val squareLayout = findViewById<FrameLayout>(R.id.layoutForSquareAd)
        // A tablet that has the square slot gets a medium rectangle. Otherwise a screen at least
        // 720 dp tall gets a standard banner, and anything shorter gets a smart banner.
        if (isRunningOnTablet && squareLayout!=null) {
            Log.i("BaseRejsekortActivity", "Showing medium rectangle ad")
            adView!!.adSize = AdSize.MEDIUM_RECTANGLE
            squareLayout.addView(adView)
        } else if (isRunningOnTallPhone) {
            Log.i("BaseRejsekortActivity", "Showing standard banner ad")
            adView!!.adSize = AdSize.BANNER
            layout.addView(adView)
        } else {
            adView!!.adSize = AdSize.SMART_BANNER
            Log.i("BaseRejsekortActivity", "Showing smart banner ad")
            layout.addView(adView)
        }

        // The load is posted to the main dispatcher, so it runs after addAds returns, and
        // adRequest reads the pref at that moment.
        GlobalScope.launch(Dispatchers.Main) {
            adView!!.loadAd(adRequest)
        }
    }

    /**
     * Only a permanent call persists the flag. The menu is invalidated so that options depending
     * on the full version are rebuilt.
     */
    fun hideAds(permanent: Boolean) {
        setFullVersion(true, permanent)
        supportInvalidateOptionsMenu()
        showHideAds()
    }

    fun showHideAds() {
        // Only the persisted pref is checked here, not isFullVersion.
        if (!Prefs(this).fullVersion) {
            addAds()
        } else {
            // On tablets the container is made INVISIBLE and keeps its space; on phones the ad
            // layout is set to GONE and collapses.
            if (isRunningOnTablet) {
                val layout = findViewById<View>(R.id.containerForAd)
                layout!!.visibility = View.INVISIBLE
            } else {
                val layout = findViewById<View>(R.id.layoutForAd)
                layout!!.visibility = View.GONE
            }
        }

        if (adView!=null) adView!!.resume()
    }

    /**
     * Slides the view down by its own height plus margin over 300 ms, and showView moves it back
     * to 0. Translation leaves the layout bounds unchanged.
     */
    fun hideView(view: View, margin: Int) {
        view.animate().translationY((view.height + margin).toFloat()).setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                }
            })
    }

    fun showView(view: View) {
        view.animate().translationY(0f).setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                }
            })
    }

    val isRunningOnTablet: Boolean
        get() {
            // Tablet detection depends only on whether the inflated layout contains a visible
            // containerForAd.
            val layout = findViewById<View>(R.id.containerForAd)
            return layout != null && layout.visibility==View.VISIBLE
        }

    /**
     * Builds a plain-text report in which a null exception or html is appended as "null".
     * Crashlytics gets the user id and a marker exception, not the report text. ACTION_SENDTO with
     * a mailto URI limits the chooser to mail apps.
     */
    fun sendMail(exception: String?, html: String?, userid: String?) {
        val ctx = baseContext
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val debugenabled = preferences.getBoolean("pref_key_comsdebug_crash_enabled", false)
        val os = ByteArrayOutputStream()
        val ps = PrintStream(os)
        ps.append("StackTrace:\n")
        ps.append(exception)
        ps.append("\nServer htmlInnerPart\n")
        ps.append(html)
        ps.append("\n\nAndroid version: "+Build.VERSION.SDK_INT + "\n")
        ps.append("\n\nApp version: "+appVersion + "\n")
        ps.append("\n\nDebugmode: "+debugenabled + "\n")
        val emailIntent = Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null))
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error report from android")
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, os.toString())
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setUserId(userid ?: "unknown")
        crashlytics.recordException(Exception("User error report created."))
        startActivity(Intent.createChooser(emailIntent, "Send email..."))
    }

    fun createNotificationChannel(name: String, description: String, channelId: String, importance: Int) {
        // NotificationChannel exists only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The importance value is passed through unchanged. Creating a channel with an id that
            // already exists updates its name and description.
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            // Register the channel with the system
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * The ad unit ids are used as they stand, and SHOW_ONLY_STATIONS is the key for the flag
         * in the default shared preferences.
         */
        val BANNER_AD_UNIT_ID = "YOUR_ADMOB_BANNER_AD_UNIT_ID"

        val BANNER_AD_UNIT_ID_HMS = "YOUR_HMS_BANNER_AD_ID"
        val FULL_VERSION = "FULL_VERSION"
        private val SHOW_ONLY_STATIONS = "SHOW_ONLY_STATIONS"
    }

    fun setFullVersion(fullVersion: Boolean, permanent: Boolean) {
        val app = rejsekortApplication
        // The application flag is always set; the pref is written only when permanent is true.
        app.isFullVersion = fullVersion
        if (permanent) {
            Prefs(this).fullVersion = fullVersion
        }
    }

    var activeCard: CarddataItem? = null
        get() {
            // The lookup runs on each read while the field is null, so reading this before the
            // cards are loaded returns null.
            if (field==null) setActiveCardFromPrefs()
            return field
        }

    val isRunningOnTallPhone: Boolean
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = resources.displayMetrics.density
            // Converts the pixel height to dp: 1920 px at density 3 gives 640 dp, which is false,
            // while 2400 px gives 800 dp, which is true. heightPixels follows the current
            // orientation.
            val dpHeight = outMetrics.heightPixels / density
            val dpWidth = outMetrics.widthPixels
            Log.d("BaseRejsekortActivity", "Screen height is " + dpHeight + "dp")
            return if (dpHeight < 720) false else true
        }

    val appVersion: String
        get() = BuildConfig.VERSION_NAME

    var showOnlyStationsFromPrefs: Boolean
        get() {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
            return sharedPref.getBoolean(SHOW_ONLY_STATIONS, false)
        }

        set(value) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // apply() writes the value asynchronously, but the getter sees the new value straight
            // away.
            prefs.edit().putBoolean(SHOW_ONLY_STATIONS, value).apply()
        }
}
