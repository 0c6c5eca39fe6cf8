/*
 * Stand-in for Google Play Billing's listener for a purchase acknowledgement (com.android.billingclient:billing).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
