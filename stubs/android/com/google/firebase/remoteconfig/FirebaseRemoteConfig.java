/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which needs a Firebase project.
 * The defaults come from the app's XML resource (a <defaultsMap> of <entry><key/><value/></entry>). There is no
 * Firebase project to fetch from, so fetchAndActivate succeeds with false (nothing new was activated) and the
 * getters keep answering the defaults. There is one instance per Application (one per process on a device, a
 * fresh one for each Robolectric test), and it reads the resource through that Application.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import androidx.annotation.NonNull;
import androidx.annotation.XmlRes;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Application application;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig(Application application) {
        this.application = application;
    }

    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) instance = new FirebaseRemoteConfig(application);
        return instance;
    }

    /** Reads the key/value entries of the XML resource; a key already set is overwritten. */
    public void setDefaults(@XmlRes int resourceId) {
        XmlResourceParser parser = application.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    if ("value".equals(tag)) value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null) values.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Bad remote config defaults resource " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /** True for "true", "1", "yes", "y" and "on" (any case); false for anything else or a missing key. */
    public boolean getBoolean(@NonNull String key) {
        String value = values.get(key);
        if (value == null) return false;
        switch (value.toLowerCase(Locale.ROOT)) {
            case "true": case "1": case "yes": case "y": case "on":
                return true;
            default:
                return false;
        }
    }

    /** 0 for a missing key or a value that is not a whole number. */
    public long getLong(@NonNull String key) {
        try {
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** "" for a missing key. */
    @NonNull
    public String getString(@NonNull String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
