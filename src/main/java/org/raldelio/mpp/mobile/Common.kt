/*
 * Builds the application screen message by embedding the platform name from platformName.
 */
package org.raldelio.mpp.mobile

fun createApplicationScreenMessage() : String = "Kotlin Rocks on ${platformName()}"
