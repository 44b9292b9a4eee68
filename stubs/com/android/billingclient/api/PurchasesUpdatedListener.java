/*
 * Stand-in for the billing client's purchase listener (see BillingClient): only what
 * BillingManager implements.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
