/*
 * Stand-in for Firebase Cloud Messaging's topic subscriptions (com.google.firebase:firebase-messaging), which need
 * a Firebase project and Google Play services. It keeps the set of topics this app is subscribed to, which
 * getTopics() shows; no message server is told. There is one instance per Application (one per process on a device,
 * a fresh one for each Robolectric test).
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Application application;
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging(Application application) {
        this.application = application;
    }

    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) instance = new FirebaseMessaging(application);
        return instance;
    }

    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> unsubscribeFromTopic(@NonNull String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics subscribed to now, in the order they were first subscribed. */
    @NonNull
    public Set<String> getTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }
}
