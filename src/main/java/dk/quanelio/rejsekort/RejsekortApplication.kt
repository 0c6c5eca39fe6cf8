/*
 * Application subclass that, when the process starts, reads the PIN preference from Prefs and
 * configures the app-wide LockManager to match. disablePin tears the lock down later. It also
 * holds two in-memory fields that other code can reach through the Application instance.
 */
package dk.quanelio.rejsekort

import android.app.Application

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity
import com.github.omadahealth.lollipin.lib.managers.LockManager

import dk.quanelio.rejsekort.activities.CustomPinActivity
import dk.quanelio.rejsekort.activities.RejsekortActivity

class RejsekortApplication : Application() {
    var isFullVersion : Boolean = false

    var rejsekortActivity: RejsekortActivity? = null

    private fun getLockManager(): LockManager<AppLockActivity> {
        return LockManager.getInstance()
    }

    override fun onCreate() {
        super.onCreate()

        // Load the AsyncTask class early; failures are ignored
        try {
            Class.forName("android.os.AsyncTask")
        } catch (t: Throwable) {
            // ignore
        }

        // Read once per process start, so a later change to usePin does not alter the lock until
        // onCreate runs again or disablePin is called.
        val useAppLock = Prefs(baseContext).usePin
        val lockManager = getLockManager()
        if (useAppLock) {
            // enableAppLock takes a Class<AppLockActivity>, so the CustomPinActivity class literal
            // is cast to that type without a runtime check.
            @Suppress("UNCHECKED_CAST")
            lockManager.enableAppLock(this, CustomPinActivity::class.java as Class<AppLockActivity>)
            lockManager.getAppLock().setTimeout(60 * 1000L); // Set the timeout to 60s
        } else {
            lockManager.disableAppLock()
        }
    }

    /**
     * Removes the lock's configuration before disabling the lock in the manager; the usePin
     * preference in Prefs is left as it is.
     */
    fun disablePin() {
        val lockManager = getLockManager()
        lockManager.getAppLock().disableAndRemoveConfiguration()
        lockManager.disableAppLock()
    }
}
