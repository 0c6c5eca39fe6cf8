/*
 * Supplies the platform name used in the application screen message.
 */
package org.raldelio.mpp.mobile

fun platformName(): String = "Android"
