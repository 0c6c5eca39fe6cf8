/*
 * Stand-in for Firebase JobDispatcher's scheduling back end (com.firebase:firebase-jobdispatcher).
 */
package com.firebase.jobdispatcher;

import androidx.annotation.NonNull;

public interface Driver {

    /** Cancels the job scheduled with this tag; one of FirebaseJobDispatcher's CANCEL_RESULT_ codes. */
    int cancel(@NonNull String tag);
}
