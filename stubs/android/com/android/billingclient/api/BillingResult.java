/*
 * Stand-in for Google Play Billing's result of a call (com.android.billingclient:billing): its response code, one
 * of BillingClient.BillingResponseCode, and a message telling why.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
