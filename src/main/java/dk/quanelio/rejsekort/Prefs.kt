/*
 * Wraps the app's default SharedPreferences in typed properties and getter/setter pairs, so the
 * rest of the app reads and writes settings without handling key strings. Each value has a private
 * key and a default that applies until something is written under that key. Reads go to
 * SharedPreferences every time, so this object caches nothing and two instances over the same
 * context see the same values. Writes go through edit().apply(), which updates the in-memory store
 * at once and saves to disk in the background, so a read right after a set already sees the new
 * value.
 */
package dk.quanelio.rejsekort

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import java.util.Date

class Prefs(context: Context) {
    /**
     * Resolved once at construction through the extension below; the constructor's Context is not
     * kept after this initializer.
     */
    private val preferences: SharedPreferences = context.preferences()

    /**
     * The key strings are the storage contract: renaming one leaves the saved value behind under
     * the old key, and the getter falls back to its default.
     */
    private val ACTIVE_CARD_ELECTRONICNO = "active_card_electronicno"
    private val ANALYTICS = "pref_key_analytics"
    private val PRIVACY_ACCEPT = "pref_key_privacy_accept"
    private val ADMOB_NPA = "pref_key_admob_npa"
    private val SHOW_WELCOME = "SHOW_WELCOME"
    private val SHOW_TRAFFIC_INFO_CARD = "SHOW_TRAFFIC_INFO_CARD"
    private val TRAFFIC_INFO_CARD_CONTENT = "TRAFFIC_INFO_CARD_CONTENT"
    private val SECURITY_PIN = "pref_key_security_pin"
    private val TRAFFIC_INFO_NOTIFY_DSB = "pref_traffic_info_notify_dsb_planned"
    private val TRAFFIC_INFO_NOTIFY_DSB_URGENT = "pref_traffic_info_notify_dsb_urgent"
    private val TRAFFIC_INFO_NOTIFY_STRAIN = "pref_traffic_info_notify_strain_planned"
    private val TRAFFIC_INFO_NOTIFY_STRAIN_URGENT = "pref_traffic_info_notify_strain_urgent"
    private val TRAFFIC_INFO_NOTIFY_METRO12_URGENT = "pref_traffic_info_notify_metro12_urgent"
    private val TRAFFIC_INFO_NOTIFY_METRO34_URGENT = "pref_traffic_info_notify_metro34_urgent"
    private val SYNC_INTERVAL = "pref_key_sync_interval"
    private val FULL_VERSION = "FULL_VERSION"
    private val COMMS_DEBUG = "pref_key_comsdebug_crash_enabled"
    private val COMMS_REPORT_ALL = "pref_key_comsdebug_reportall"
    private val LAST_SERVER_FETCH = "last_server_refresh"
    private val HIDE_INACTIVE_CARDS = "hide_inactive_cards"
    private val FOLLOWMODE_TIMER = "current.followmode.timer"
    private val FOLLOWMODE = "current.followmode"
    private val FOLLOW_BY_DRIVE = "pref_key_checkout_follow_by_drive"
    private val FOLLOW_BY_BIKE = "pref_key_checkout_follow_by_bike"
    private val FOLLOW_BY_FOOT = "pref_key_checkout_follow_by_foot"
    private val FOLLOW_GROUP = "pref_key_checkout_follow_group"
    private val CHECKOUT_USE_GPS = "pref_key_checkout_use_gps"
    private val CHECKOUT_ENABLED = "pref_key_checkout_enable"
    private val CHECKOUT_DEBUG = "pref_key_checkout_show_debug"
    private val SYNC_AT_STARTUP = "pref_key_sync_at_startup"
    private val WHATSNEW_700 = "WHATSNEW_700"
    private val WHATSNEW_721 = "WHATSNEW_721"
    private val WHATSNEW_750 = "WHATSNEW_750"

    /**
     * Declared as a member extension, so it can only be called inside Prefs; it opens the
     * package-default preferences file rather than a named one.
     */
    fun Context.preferences(): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)

    var useAnalytics : Boolean
        get() = preferences.getBoolean(ANALYTICS, false)
        set(isUsed) = preferences.edit().putBoolean(ANALYTICS, isUsed).apply()

    var privacyAccepted : Boolean
        get() = preferences.getBoolean(PRIVACY_ACCEPT, false)
        set(isAccepted) = preferences.edit().putBoolean(PRIVACY_ACCEPT, isAccepted).apply()

    var admobNonPersonalizedAds : Boolean = false
        get() = preferences.getBoolean(ADMOB_NPA, false)
        set(isAccepted) { field = isAccepted }

    /**
     * Defaults to true, so the welcome shows until something stores false; the What's New flags
     * further down follow the same pattern.
     */
    var showWelcomme : Boolean
        get() = preferences.getBoolean(SHOW_WELCOME, true)
        set(value) = preferences.edit().putBoolean(SHOW_WELCOME, value).apply()

    var showTrafficInfoCard : Boolean
        get() = preferences.getBoolean(SHOW_TRAFFIC_INFO_CARD, true)
        set(value) = preferences.edit().putBoolean(SHOW_TRAFFIC_INFO_CARD, value).apply()

    /**
     * Stored as the enum constant's name; for example, a saved "SHOW_ONLY_URGENT" reads back as
     * SHOW_ONLY_URGENT, and a missing key yields SHOW_URGENT_CURRENT through the getString
     * default.
     */
    var trafficInfoContent : TrafficInfoContent
        get() = try {
            val enumString = preferences.getString(TRAFFIC_INFO_CARD_CONTENT, TrafficInfoContent.SHOW_URGENT_CURRENT.toString())
            // valueOf matches names exactly, so a stored string that no constant has, such as one
            // left after a constant was renamed, throws IllegalArgumentException and the catch
            // returns the default.
            TrafficInfoContent.valueOf(enumString!!)
        } catch (e: IllegalArgumentException) {
            // Return the default value on error.
            TrafficInfoContent.SHOW_URGENT_CURRENT
        }
        set(value) = preferences.edit().putString(TRAFFIC_INFO_CARD_CONTENT, value.toString()).apply()

    var usePin : Boolean
        get() = preferences.getBoolean(SECURITY_PIN, false)
        set(value) = preferences.edit().putBoolean(SECURITY_PIN, value).apply()

    /**
     * For DSB and Strain, planned notices default to off and urgent ones to on; both metro urgent
     * flags default to off.
     */
    var trafficInfoNotifyDSBPlanned : Boolean
        get() = preferences.getBoolean(TRAFFIC_INFO_NOTIFY_DSB, false)
        set(value) = preferences.edit().putBoolean(TRAFFIC_INFO_NOTIFY_DSB, value).apply()

    var trafficInfoNotifyDSBUrgent : Boolean
        get() = preferences.getBoolean(TRAFFIC_INFO_NOTIFY_DSB_URGENT, true)
        set(value) = preferences.edit().putBoolean(TRAFFIC_INFO_NOTIFY_DSB_URGENT, value).apply()

    var trafficInfoNotifyStrainPlanned : Boolean
        get() = preferences.getBoolean(TRAFFIC_INFO_NOTIFY_STRAIN, false)
        set(value) = preferences.edit().putBoolean(TRAFFIC_INFO_NOTIFY_STRAIN, value).apply()

    var trafficInfoNotifyStrainUrgent : Boolean
        get() = preferences.getBoolean(TRAFFIC_INFO_NOTIFY_STRAIN_URGENT, true)
        set(value) = preferences.edit().putBoolean(TRAFFIC_INFO_NOTIFY_STRAIN_URGENT, value).apply()

    var trafficInfoNotifyMetroM12Urgent : Boolean
        get() = preferences.getBoolean(TRAFFIC_INFO_NOTIFY_METRO12_URGENT, false)
        set(value) = preferences.edit().putBoolean(TRAFFIC_INFO_NOTIFY_METRO12_URGENT, value).apply()

    var trafficInfoNotifyMetroM34Urgent : Boolean
        get() = preferences.getBoolean(TRAFFIC_INFO_NOTIFY_METRO34_URGENT, false)
        set(value) = preferences.edit().putBoolean(TRAFFIC_INFO_NOTIFY_METRO34_URGENT, value).apply()

    var showWhatsNew700 : Boolean
        get() = preferences.getBoolean(WHATSNEW_700, true)
        set(value) = preferences.edit().putBoolean(WHATSNEW_700, value).apply()

    var showWhatsNew721 : Boolean
        get() = preferences.getBoolean(WHATSNEW_721, true)
        set(value) = preferences.edit().putBoolean(WHATSNEW_721, value).apply()

    var showWhatsNew750 : Boolean
        get() = preferences.getBoolean(WHATSNEW_750, true)
        set(value) = preferences.edit().putBoolean(WHATSNEW_750, value).apply()

    /**
     * Returns 0 until the first write; the value is stored and returned as a raw Long with no unit
     * conversion.
     */
    var lastServerFetch : Long
        get() = preferences.getLong(LAST_SERVER_FETCH, 0)
        set(value) = preferences.edit().putLong(LAST_SERVER_FETCH, value).apply()

    /**
     * Returns "none" when no card has been stored; passing null removes the key under
     * SharedPreferences rules, after which the getter yields "none" again.
     */
    var activeCardElectronicNo : String?
        get() = preferences.getString(ACTIVE_CARD_ELECTRONICNO, "none")
        set(value) = preferences.edit().putString(ACTIVE_CARD_ELECTRONICNO, value).apply()


    var hideInactiveCards : Boolean
        get() = preferences.getBoolean(HIDE_INACTIVE_CARDS, false)
        set(value) = preferences.edit().putBoolean(HIDE_INACTIVE_CARDS, value).apply()

    var syncAtStartUp : Boolean
        get() = preferences.getBoolean(SYNC_AT_STARTUP, true)
        set(value) = preferences.edit().putBoolean(SYNC_AT_STARTUP, value).apply()

    var fullVersion : Boolean
        get() = preferences.getBoolean(FULL_VERSION, false)
        set(value) = preferences.edit().putBoolean(FULL_VERSION, value).apply()

    var commsDebugReport : Boolean
        get() = preferences.getBoolean(COMMS_DEBUG, false)
        set(value) = preferences.edit().putBoolean(COMMS_DEBUG, value).apply()

    var commsReportAll : Boolean
        get() = preferences.getBoolean(COMMS_REPORT_ALL, false)
        set(value) = preferences.edit().putBoolean(COMMS_REPORT_ALL, value).apply()

    /**
     * The key is built from the account number, so accountNo 2 reads
     * "pref_key_rejsekortlogin2_username"; a missing entry gives "" rather than null.
     */
    fun usernameForAccountNo(accountNo : Int) : String {
        return preferences.getString("pref_key_rejsekortlogin" + accountNo + "_username", "")!!
    }

    /**
     * Uses the same key scheme as the username but ends in "_password", and it also gives "" when
     * absent.
     */
    fun passwordForAccountNo(accountNo : Int) : String {
        return preferences.getString("pref_key_rejsekortlogin" + accountNo + "_password", "")!!
    }

    /**
     * Stores the current time, which getFollowModeTimer then returns until the next reset or set.
     */
    fun resetFollowModeTimer() {
        setFollowModeTimer(Date())
    }

    /**
     * With no stored value, the default is the current time, so an unset timer reads as freshly
     * reset and each such call returns a later Date.
     */
    fun getFollowModeTimer() : Date {
        return  Date(preferences.getLong(FOLLOWMODE_TIMER, Date().time))
    }

    /**
     * Only the millisecond epoch value is kept, and the getter rebuilds a new Date from it.
     */
    fun setFollowModeTimer(value: Date) {
        preferences.edit().putLong(FOLLOWMODE_TIMER, value.time).apply()
    }

    fun getFollowGroup(): Boolean {
        return preferences.getBoolean(FOLLOW_GROUP, false)
    }

    fun setFollowGroup(value: Boolean) {
        preferences.edit().putBoolean(FOLLOW_GROUP, value).apply()
    }

    /**
     * Driving is the only one of the three follow modes that defaults to on; bike and foot default
     * to off.
     */
    fun getActiveByDriving() : Boolean {
        return preferences.getBoolean(FOLLOW_BY_DRIVE, true)
    }

    fun setActiveByDriving(value : Boolean) {
        preferences.edit().putBoolean(FOLLOW_BY_DRIVE, value).apply()
    }

    fun getActiveByBike() : Boolean {
        return preferences.getBoolean(FOLLOW_BY_BIKE, false)
    }

    fun setActiveByBike(value : Boolean) {
        preferences.edit().putBoolean(FOLLOW_BY_BIKE, value).apply()
    }

    fun getActiveByFoot() : Boolean {
        return preferences.getBoolean(FOLLOW_BY_FOOT, false)
    }

    fun setActiveByFoot(value : Boolean) {
        preferences.edit().putBoolean(FOLLOW_BY_FOOT, value).apply()
    }

    /**
     * GPS use, checkout help, group follow and checkout debug all default to off.
     */
    fun getUseGPS(): Boolean {
        return preferences.getBoolean(CHECKOUT_USE_GPS, false)
    }

    fun setUseGPS(value : Boolean) {
        preferences.edit().putBoolean(CHECKOUT_USE_GPS, value).apply()
    }

    fun getCheckoutHelpActivated(): Boolean {
        return preferences.getBoolean(CHECKOUT_ENABLED, false)
    }

    fun setCheckoutHelpActivated(value: Boolean) {
        preferences.edit().putBoolean(CHECKOUT_ENABLED, value).apply()
    }

    fun getDebugMode(): Boolean {
        return preferences.getBoolean(CHECKOUT_DEBUG, false)
    }

    fun setDebugMode(value: Boolean) {
        preferences.edit().putBoolean(CHECKOUT_DEBUG, value).apply()
    }


    /**
     * Persisted by constant name through trafficInfoContent, so the names must stay stable; the
     * declaration order is not stored.
     */
    enum class TrafficInfoContent {
        SHOW_URGENT_CURRENT,
        SHOW_ONLY_CURRENT,
        SHOW_ONLY_URGENT,
        SHOW_ONLY_FUTURE
    }
}
