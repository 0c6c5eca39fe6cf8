/*
 * Stand-in for Firebase JobDispatcher's description of a running job (com.firebase:firebase-jobdispatcher). The app
 * only passes it along, and never gets one here since no job runs through the dispatcher.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
}
