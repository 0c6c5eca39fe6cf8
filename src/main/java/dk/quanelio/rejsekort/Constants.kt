/*
 * Shared traffic-info URL prefix, notification channel names and notification IDs, plus Context
 * helpers that check network connectivity and runtime permissions. Each permission check is
 * logged, and the list variant stops at the first permission that is not granted.
 */
package dk.quanelio.rejsekort

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import androidx.core.app.ActivityCompat
import org.raldelio.mpp.mobile.serverlib.standInUrl

val TRAFFIC_URL_PREFIX get() = standInUrl("https://objectstorage.example/n/example-namespace/b/trafficinfo/o")

val NOTIFYCHANNEL_DSB = "CHANNEL_DSB"
val NOTIFYID_DSB = 201

val NOTIFYCHANNEL_DSB_URGENT = "CHANNEL_DSB_URGENT"

val NOTIFYCHANNEL_STOG = "CHANNEL_STOG"
val NOTIFYID_STOG = 202

val NOTIFYCHANNEL_STOG_URGENT = "CHANNEL_STOG_URGENT"

val NOTIFYCHANNEL_METRO = "CHANNEL_METRO"
val NOTIFYID_METRO = 203

val NOTIFYCHANNEL_TRAVELCARD = "CHANNEL_TRAVELCARD"

val NOTIFYCHANNEL_TRAVELCARD_PROGRESS = "CHANNEL_TRAVELCARD_PROGRESS"

val NOTIFYCHANNEL_CHECKOUT = "CHANNEL_CHECKOUT"

/**
 * Returns false when the connectivity service is unavailable or no network is active; otherwise it
 * reports whether the active network is connected.
 */
fun Context.isNetworkConnected() : Boolean {
    val connManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return connManager?.activeNetworkInfo != null && connManager.activeNetworkInfo!!
        .isConnected
}

fun Context.hasPermission(permission: String): Boolean {
    val granted = ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        Log.d("ConstantsKt", "$permission is granted");
    } else {
        Log.i("ConstantsKt", "$permission is not granted");
    }
    return granted
}

/**
 * An empty list, or one holding only nulls, yields true; otherwise the first permission not
 * granted returns false without checking the rest.
 */
fun Context.hasPermissions(permissions: List<String>) : Boolean {
    if (permissions.filterNotNull().isNotEmpty()) {
        permissions.filterNotNull().forEach { permission ->
            if (!hasPermission(permission)) {
                return false
            }
        }
    }
    return true
}
