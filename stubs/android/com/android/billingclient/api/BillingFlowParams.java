/*
 * Stand-in for Google Play Billing's purchase flow parameters (com.android.billingclient:billing, the 2.x/3.0
 * API): the product to buy.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class BillingFlowParams {

    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private SkuDetails skuDetails;

        private Builder() {
        }

        /**
         * The library's builder has further setters, such as one for an old SKU; this stub takes
         * only the product.
         */
        @NonNull
        public Builder setSkuDetails(@NonNull SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        @NonNull
        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
