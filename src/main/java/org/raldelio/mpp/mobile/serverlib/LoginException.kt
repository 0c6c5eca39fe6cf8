/*
 * Login failure that records which account name it happened for.
 */
package org.raldelio.mpp.mobile.serverlib

class LoginException(detailMessage: String, val accountName: String) : Exception(detailMessage)
