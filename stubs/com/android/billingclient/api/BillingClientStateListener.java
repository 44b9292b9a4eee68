/*
 * Stand-in for the billing client's setup listener (see BillingClient): only what BillingManager
 * implements.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
