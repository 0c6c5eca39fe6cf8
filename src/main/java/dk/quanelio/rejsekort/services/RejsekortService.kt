package dk.quanelio.rejsekort.services

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Returns the default Crashlytics instance, used for the timeout logs.
 */
fun crashlytics(): FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
