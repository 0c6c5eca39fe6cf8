/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging): the sender ("from",
 * e.g. "/topics/metro-M3-M4") and the data key/value pairs. A sender (a test) builds one with the constructor.
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    @Nullable
    private final String from;
    @NonNull
    private final Map<String, String> data;

    public RemoteMessage(@Nullable String from, @NonNull Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    @Nullable
    public String getFrom() {
        return from;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }
}
