/*
 * Wraps the shared FirebaseRemoteConfig instance to decide whether server updates are allowed and
 * to show dialogs when they are not. Construction installs XML defaults and starts an asynchronous
 * fetch, so the getters return those defaults or previously activated values until a fetch
 * succeeds. Callers can refetch with updateRemoteConfig and receive a callback. The dialog methods
 * need a context that can show windows, such as an Activity.
 */
package dk.quanelio.rejsekort

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class RemoteConfig(val context: Context) {
    protected val CONFIG_MINIUM_VERSIONCODE = "minimum_versioncode"
    protected val CONFIG_ENABLE_SERVER_UPDATES = "enable_server_updates"
    protected val CONFIG_DISABLED_UPDATES_MESSAGE_DA = "disabled_updates_message_da"
    protected val CONFIG_DISABLED_UPDATES_MESSAGE_EN = "disabled_updates_message_en"

    val remoteConfigInstance: FirebaseRemoteConfig

    /**
     * Set to true only inside the success branch of fetchAndActivate; a failed fetch leaves it
     * unchanged.
     */
    var fetched: Boolean = false;

    init {
        remoteConfigInstance = FirebaseRemoteConfig.getInstance();
        // Installed before the first fetch so every key has a value even offline or before
        // activation.
        remoteConfigInstance.setDefaults(R.xml.remote_config_defaults)
        updateRemoteConfig()
    }

    /**
     * The callback runs only on success and receives this wrapper; a failure is only logged, so a
     * caller waiting on the callback gets no call.
     */
    fun updateRemoteConfig(onFetchCompleted: ((RemoteConfig) -> Unit)? = null) {
        remoteConfigInstance
                .fetchAndActivate()
                .addOnCompleteListener{ task ->
                    if (task.isSuccessful()) {
                        fetched = true
                        onFetchCompleted?.invoke(this)
                    } else {
                        Log.e("BaseRejsekortActivity", "Fetch from firebase remote config failed");
                    }
                }
    }

    /**
     * A too-old version overrides the remote flag: with the enable key true and a remote minimum
     * of 240, this returns false.
     */
    val isServerUpdatesEnabled: Boolean get() {
        return !isVersionToOld && remoteConfigInstance.getBoolean(CONFIG_ENABLE_SERVER_UPDATES)
    }

    val isVersionToOld: Boolean get() {
        // Compares the remote minimum with 233: a remote value of 233 is not too old, while 234
        // is.
        return remoteConfigInstance.getLong(CONFIG_MINIUM_VERSIONCODE) > 233
    }

    fun serverUpdatesDisabledMessage(): String? {
        // Picks the Danish text only when the device language is "da"; every other language gets
        // the English key.
        if ("da" == context.getResources().configuration.locale.getLanguage()) {
            return remoteConfigInstance.getString(CONFIG_DISABLED_UPDATES_MESSAGE_DA)
        } else {
            return remoteConfigInstance.getString(CONFIG_DISABLED_UPDATES_MESSAGE_EN)
        }
    }

    fun showVersionIsToOldDialog() {
        AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.update_needed))
                .setTitle(context.getString(R.string.update_needed_title))
                .setPositiveButton(R.string.update_now_button) { dialog, which ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Opens the store listing for this package through the market URI scheme.
                    intent.data = Uri.parse("market://details?id=dk.quanelio.rejsekort")
                    context.startActivity(intent)
                }
                .setNegativeButton(android.R.string.ok) { dialog, which -> }
                .create()
                .show()
    }

    fun showServerUpdatesDisabledDialog() {
        // The version check takes precedence, so an outdated app sees the update prompt instead of
        // the disabled-updates message.
        if (isVersionToOld) {
            showVersionIsToOldDialog()
        } else {
            var message = serverUpdatesDisabledMessage()
            // An empty remote message, such as a key with no remote or default value, falls back
            // to the local string resource.
            if (message.isNullOrEmpty()) {
                message = context.getString(R.string.updates_disabled)
            }

            AlertDialog.Builder(context)
                    .setMessage(message)
                    .setTitle(R.string.updates_disabled_title)
                    .setPositiveButton(android.R.string.ok) { dialog, which -> }
                    .create()
                    .show()
        }
    }
}
