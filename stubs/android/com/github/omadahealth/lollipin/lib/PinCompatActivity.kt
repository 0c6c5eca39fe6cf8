/*
 * Stand-in for PinCompatActivity of the PIN-lock library com.github.omadahealth.lollipin (not served): an
 * AppCompatActivity that, while the app lock is on, shows the PIN screen when it comes to the front with the app
 * not yet unlocked in this process or left unused for longer than the lock's timeout.
 */
package com.github.omadahealth.lollipin.lib

import androidx.appcompat.app.AppCompatActivity
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity
import com.github.omadahealth.lollipin.lib.managers.LockManager

open class PinCompatActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        val appLock = LockManager.getInstance<AppLockActivity>().getAppLock()
        if (appLock.isLocked()) startActivity(appLock.unlockIntent(this)) else appLock.markActive()
    }

    override fun onPause() {
        val appLock = LockManager.getInstance<AppLockActivity>().getAppLock()
        if (!appLock.isLocked()) appLock.markActive()
        super.onPause()
    }
}
