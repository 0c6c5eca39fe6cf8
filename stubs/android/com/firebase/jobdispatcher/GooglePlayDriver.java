/*
 * Stand-in for Firebase JobDispatcher's driver through Google Play services (com.firebase:firebase-jobdispatcher).
 * There are no Google Play services here, so no job was ever scheduled through it: cancel finds no driver.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

public final class GooglePlayDriver implements Driver {

    public GooglePlayDriver(Context context) {
    }

    @Override
    public int cancel(@NonNull String tag) {
        Log.i("GooglePlayDriver", "No Google Play services here: no job '" + tag + "' to cancel");
        return FirebaseJobDispatcher.CANCEL_RESULT_NO_DRIVER_AVAILABLE;
    }
}
