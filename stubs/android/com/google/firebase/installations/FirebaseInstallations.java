/*
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which needs a Firebase project.
 * The installation id is made once, at random, and kept on the device in the app's SharedPreferences, so it stays
 * the same until the app's data is cleared. The application Context is the process's Application.
 */
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {

    private static final String PREFS = "firebase_installations";
    private static final String KEY_ID = "id";
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    @NonNull
    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    @NonNull
    public synchronized Task<String> getId() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return Tasks.forResult(id);
    }
}
