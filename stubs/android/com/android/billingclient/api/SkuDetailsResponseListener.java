/*
 * Stand-in for Google Play Billing's listener for a product details query (com.android.billingclient:billing, the
 * 2.x/3.0 API).
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList);
}
