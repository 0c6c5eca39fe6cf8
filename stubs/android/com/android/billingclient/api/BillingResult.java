/*
 * Stand-in for Google Play Billing's result of a call (com.android.billingclient:billing): its response code, one
 * of BillingClient.BillingResponseCode.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
