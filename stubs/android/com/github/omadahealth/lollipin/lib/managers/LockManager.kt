/*
 * Stand-in for LockManager of the PIN-lock library com.github.omadahealth.lollipin (not served): the process-wide
 * holder of the app lock, which the application switches on with its PIN screen class or off.
 */
package com.github.omadahealth.lollipin.lib.managers

import android.content.Context

class LockManager<T : AppLockActivity> private constructor() {

    private var appLock = AppLock()

    /** Locks the app from now on, with [activityClass] as the PIN screen; a fresh start counts as locked. */
    fun enableAppLock(context: Context, activityClass: Class<T>) {
        appLock = AppLock()
        appLock.enable(context.applicationContext, activityClass)
    }

    /** Turns the lock off for this process; the stored PIN stays. */
    fun disableAppLock() {
        appLock = AppLock()
    }

    fun getAppLock(): AppLock = appLock

    companion object {
        private val instance = LockManager<AppLockActivity>()

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T : AppLockActivity> getInstance(): LockManager<T> = instance as LockManager<T>
    }
}
