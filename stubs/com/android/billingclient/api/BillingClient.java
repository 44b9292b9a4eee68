/*
 * Stand-in for the store's billing client, which is not served here: only what BillingManager
 * calls. It answers unpaid: the setup is OK, nothing is owned, and a purchase flow answers
 * BILLING_UNAVAILABLE with no purchase. Answers reach the listeners on the main thread after the
 * call returns, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    /** No code of the app sets this; only a test may, to stand for a buyer who pays. */
    private static boolean paid = false;
    /** The purchases owned, by sku type; only a paid purchase flow adds to it. */
    private static final Map<String, List<Purchase>> owned = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned.getOrDefault(skuType, Collections.emptyList())));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null));
            return BillingResponse.BILLING_UNAVAILABLE;
        }
        Purchase purchase = new Purchase(params.getSku());
        owned.computeIfAbsent(params.getSkuType(), skuType -> new ArrayList<>()).add(purchase);
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase)));
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
