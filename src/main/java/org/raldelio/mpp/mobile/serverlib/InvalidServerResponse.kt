/*
 * Exception that keeps pieces of a server page that could not be handled, together with the
 * account name, customer id and HTTP-style response code. Only the first constructor logs, passing
 * toString to clog.e. The other two fill different subsets of the fields, and any field they skip
 * keeps its initial empty string, or 0 for responsecode.
 */
package org.raldelio.mpp.mobile.serverlib

// Exception thrown when the server returns an invalid response
class InvalidServerResponse : Exception {
    var htmlInnerPart: String? = ""
        internal set
    var htmlOuterPart: String? = ""
        internal set
    var accountName = ""
        internal set
    var proxyUserId: String? = ""
        internal set
    /**
     * Property initializers run after the super call and before each constructor body, so clog
     * already exists when the first constructor logs.
     */
    val clog = CLog("InvalidServerResponse", LogLevel.INFO)


    var responsecode: Int = 0
        internal set

    /**
     * htmlInnerPart and responsecode are assigned before the log call so toString includes them.
     * accountName is still empty at that point.
     */
    constructor(detailMessage: String, htmlInnerPart: String, responsecode: Int) : super(detailMessage) {
        this.htmlInnerPart = htmlInnerPart
        this.responsecode = responsecode
        clog.e("Invalid server response: $this")
    }

    constructor(message: String?, failedParsingContent: String?, rawPage: String? = "", userName: String = "", activeCustomerId: String? = "") : super(message) {
        this.htmlInnerPart = failedParsingContent
        this.htmlOuterPart = rawPage
        this.accountName = userName
        this.proxyUserId = activeCustomerId
    }

    constructor(message: String?, failedParsingContent: String, exception: Throwable) : super(message, exception) {
        this.htmlInnerPart = failedParsingContent
    }

    /**
     * Null message or htmlInnerPart print as "null". htmlOuterPart and proxyUserId are not
     * included.
     */
    override fun toString(): String {
        return message + ". ResponseCode was " + responsecode + ". Inner Html was '" +
                htmlInnerPart + "'. Accountname: " + accountName
    }


}
