/*
 * All three constructors are internal, so only this module creates it, optionally with a message
 * and cause.
 */
package org.raldelio.mpp.mobile.serverlib

class UnknownEmailAddressException : Exception {
    internal constructor() : super()

    internal constructor(detailMessage: String) : super(detailMessage)

    internal constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)

}
