package org.raldelio.mpp.mobile.serverlib

/**
 *
 * ServerDownException is thrown when the server is down.
 *
 */
class ServerDownException : Exception {
    /**
     * Internal constructors mean only this module can throw it.
     */
    internal constructor() : super()
    internal constructor(detailMessage: String) : super(detailMessage)
}
