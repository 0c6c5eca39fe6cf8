/*
 * Stand-in for AppLock of the PIN-lock library com.github.omadahealth.lollipin (not served): the lock's state (on or
 * off, timeout, time of the last use) and the PIN, kept as a salted SHA-256 hash in the app's default preferences.
 */
package com.github.omadahealth.lollipin.lib.managers

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

class AppLock internal constructor() {

    private var context: Context? = null
    private var activityClass: Class<out AppLockActivity>? = null
    private var timeout = DEFAULT_TIMEOUT
    /** elapsedRealtime of the last use of an unlocked screen; -1 until the PIN was given in this process. */
    private var lastActive = -1L

    internal fun enable(context: Context, activityClass: Class<out AppLockActivity>) {
        this.context = context
        this.activityClass = activityClass
    }

    fun setTimeout(timeout: Long) {
        this.timeout = timeout
    }

    /** Switches the lock off and deletes the stored PIN. */
    fun disableAndRemoveConfiguration() {
        activityClass = null
        context?.let { PreferenceManager.getDefaultSharedPreferences(it).edit().remove(KEY_HASH).remove(KEY_SALT).apply() }
    }

    /** Locked only with a PIN stored: with none (the choice of a PIN was left), there is nothing to unlock with. */
    internal fun isLocked(): Boolean =
        activityClass != null && context?.let { PreferenceManager.getDefaultSharedPreferences(it).contains(KEY_HASH) } == true &&
            (lastActive < 0 || SystemClock.elapsedRealtime() - lastActive > timeout)

    /** Called as an unlocked screen is used or left, and when the right PIN was given. */
    internal fun markActive() {
        lastActive = SystemClock.elapsedRealtime()
    }

    internal fun unlockIntent(from: Context): Intent =
        Intent(from, activityClass).putExtra(EXTRA_TYPE, UNLOCK_PIN)

    internal fun setPin(context: Context, pin: String) {
        this.context = context.applicationContext
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash(salt, pin), Base64.NO_WRAP))
            .apply()
    }

    internal fun checkPin(context: Context, pin: String): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val stored = prefs.getString(KEY_HASH, null) ?: return false
        return MessageDigest.isEqual(Base64.decode(stored, Base64.NO_WRAP), hash(Base64.decode(salt, Base64.NO_WRAP), pin))
    }

    private fun hash(salt: ByteArray, pin: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(pin.toByteArray(Charsets.UTF_8)) }

    companion object {
        const val EXTRA_TYPE = "type"
        const val ENABLE_PINLOCK = 0
        const val UNLOCK_PIN = 4
        private const val DEFAULT_TIMEOUT = 10 * 1000L
        internal const val KEY_HASH = "pin_lock_hash"
        internal const val KEY_SALT = "pin_lock_salt"
    }
}
