/*
 * Carries only the account name, with no message or cause.
 */
package org.raldelio.mpp.mobile.serverlib

class TermsAndConditionsException(val accountName: String) : Exception()
