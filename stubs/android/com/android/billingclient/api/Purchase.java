/*
 * Stand-in for Google Play Billing's purchase (com.android.billingclient:billing, the 2.x/3.0 API, one SKU per
 * purchase) and its query result. The stand-in store can't be reached, so it never makes a Purchase.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class Purchase {

    /**
     * The library also defines UNSPECIFIED_STATE (0) and PENDING (2); this stub has only
     * PURCHASED.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String sku;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;

    /**
     * The library builds a Purchase from its JSON and signature through a public constructor; here
     * the only constructor is private.
     */
    private Purchase(String sku, int purchaseState, boolean acknowledged, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchasesResult {

        private final BillingResult billingResult;
        @Nullable
        private final List<Purchase> purchasesList;

        PurchasesResult(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        @Nullable
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
