/*
 * Stand-in for Firebase Cloud Messaging's receiving service (com.google.firebase:firebase-messaging): an Android
 * Service whose onMessageReceived the app overrides. With no message server here, a sender (a test) creates the
 * service and hands it a RemoteMessage itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    /** Called with each message sent to this app; does nothing unless overridden. */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
