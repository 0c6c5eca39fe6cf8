/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which schedules jobs through a Driver.
 * The app only cancels a job by its tag; the dispatcher hands that to the driver.
 */
package com.firebase.jobdispatcher;

import androidx.annotation.NonNull;

public final class FirebaseJobDispatcher {

    public static final int CANCEL_RESULT_NO_DRIVER_AVAILABLE = 2;

    private final Driver driver;

    public FirebaseJobDispatcher(@NonNull Driver driver) {
        this.driver = driver;
    }

    /** Cancels the job scheduled with this tag; one of the CANCEL_RESULT_ codes. */
    public int cancel(@NonNull String tag) {
        return driver.cancel(tag);
    }
}
