/*
 * Stand-in for Google Play Billing's product details (com.android.billingclient:billing, the 2.x/3.0 API). The
 * stand-in store can't be reached, so it never makes one.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class SkuDetails {

    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    private SkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @NonNull
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
