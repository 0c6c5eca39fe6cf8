package org.raldelio.mpp.mobile.serverlib

import java.io.IOException

/**
 * Asks the self-service site to e-mail the username of the customer with this e-mail address and postal
 * code. The form mirrors the login: a GET for the anti-forgery token, then a POST of the token, Email and
 * PostalCode; the answer page carries one of two fixed texts.
 */
class ForgotUsernameSender(val email: String, val postalCode: String) {

    /**
     * Returns when the site has sent the e-mail. Throws UnknownEmailAddressException when the site knows
     * no customer with this e-mail address and postal code, ServerDownException when the site can't be
     * reached or fails, and InvalidServerResponse for any other answer.
     */
    @Throws(Exception::class)
    fun send() {
        val fetcher = EasyHTTPSFetcher()
        val form = try {
            fetcher.fetchAndClose(FORGOT_USERNAME_URL, null, 200) { responseCode, _ ->
                throw ServerDownException("Could not fetch the forgot username page ($responseCode)")
            }
        } catch (e: IOException) {
            throw ServerDownException("Could not reach the self-service site: ${e.message}")
        }
        val result = fetcher.fetchAndClose(
            FORGOT_USERNAME_URL,
            mapOf(
                "__RequestVerificationToken" to CardExtractor.extractAntiForgeryToken(form),
                "Email" to email.trim(),
                "PostalCode" to postalCode.trim()
            ), 200
        ) { responseCode, body ->
            if (responseCode >= 500) throw ServerDownException("Forgot username failed on the site ($responseCode)")
            throw InvalidServerResponse("Forgot username was refused", body, responseCode)
        }
        when {
            result.contains(SENT_TEXT) -> return
            result.contains(UNKNOWN_TEXT) -> throw UnknownEmailAddressException("Unknown e-mail address or postal code: $email")
            else -> throw InvalidServerResponse("Unexpected answer to forgot username", result, 200)
        }
    }

    companion object {
        const val FORGOT_USERNAME_URL = "https://selvbetjening.rejsekort.dk/CWS/Home/ForgotUserName"
        /** On the answer page when the e-mail has been sent. */
        const val SENT_TEXT = "Dit brugernavn er sendt til din e-mailadresse."
        /** On the answer page when no customer has this e-mail address and postal code. */
        const val UNKNOWN_TEXT = "Vi kan ikke finde en kunde med denne e-mailadresse og dette postnummer."
    }
}
