/*
 * Stand-in for Google Play Billing's listener for the client's connection (com.android.billingclient:billing).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {

    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
