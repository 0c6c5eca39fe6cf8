/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing, the 2.x/3.0 API), which needs the
 * Play Store. It answers as a device whose store can't be reached: the connection to the billing service is set up
 * (OK), but every query, purchase and acknowledgement then fails with SERVICE_UNAVAILABLE and no purchases, so the
 * app stays unpaid. Like the real client, it answers the listeners on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 2;
    }

    private static final BillingResult STORE_UNREACHABLE = new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE,
            "The store can't be reached.");

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        mainThread.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    @NonNull
    public Purchase.PurchasesResult queryPurchases(@NonNull String skuType) {
        return new Purchase.PurchasesResult(STORE_UNREACHABLE, null);
    }

    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener) {
        mainThread.post(() -> listener.onAcknowledgePurchaseResponse(STORE_UNREACHABLE));
    }

    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
        mainThread.post(() -> listener.onSkuDetailsResponse(STORE_UNREACHABLE, null));
    }

    /** The purchase fails at once; the PurchasesUpdatedListener is told too, as by the real client. */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(STORE_UNREACHABLE, null));
        return STORE_UNREACHABLE;
    }
}
