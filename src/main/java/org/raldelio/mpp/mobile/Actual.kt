package org.raldelio.mpp.mobile

/**
 * Android side of the expected platformName declaration.
 */
actual fun platformName(): String = "Android"
