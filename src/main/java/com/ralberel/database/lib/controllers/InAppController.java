/*
 * Tracks which of the three products the user owns, using flags that start false and are only ever
 * set to true. BillingManager hands its reports to the inner UpdateListener. That listener
 * forwards setup completion to the activity, turns each reported SKU into its flag, and then asks
 * the activity to refresh its UI. The activity reads the flags through the is* getters.
 */
package com.ralberel.database.lib.controllers;

import com.android.billingclient.api.Purchase;
import com.ralberel.database.lib.AbstractInAppActivity;
import com.ralberel.database.lib.billing.BillingManager;

import java.util.List;

/**
 * Holds the three entitlements, the one-time remove-ads purchase and the gold monthly and yearly
 * subscriptions, and sets them from the purchases that BillingManager reports.
 */
public class InAppController {

    /**
     * These SKU strings are used both by the purchase dialog rows and by the switch below. A new
     * product has to be added in both places.
     */
    public static final String SKU_REMOVE_ADS = "remove_ads";
    public static final String SKU_GOLD_MONTHLY = "gold_monthly";
    public static final String SKU_GOLD_YEARLY = "gold_yearly";

    private final AbstractInAppActivity mActivity;
    private final UpdateListener mUpdateListener = new UpdateListener();

    /**
     * No code here clears a flag, so an entitlement stays on for the life of this object once it
     * has been reported.
     */
    private boolean mRemovedAds;
    private boolean mGoldMonthly;
    private boolean mGoldYearly;

    public InAppController(AbstractInAppActivity activity) {
        mActivity = activity;
    }

    public BillingManager.BillingUpdatesListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isRemovedAdsPurchased() {
        return mRemovedAds;
    }

    public boolean isGoldMonthlySubscribed() {
        return mGoldMonthly;
    }

    public boolean isGoldYearlySubscribed() {
        return mGoldYearly;
    }

    /**
     * A private inner class, so it writes straight into the outer object's flags and uses its
     * activity.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            // Lets the activity wire up anything that waits for billing, such as the purchase
            // dialog.
            mActivity.onBillingManagerSetupFinished();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // A purchase flow reports only the new purchase, so entitlements already held stay.
            for (Purchase purchase : purchases) {
                // A SKU that matches none of the cases is ignored.
                switch (purchase.getSku()) {
                    case SKU_REMOVE_ADS:
                        mRemovedAds = true;
                        break;
                    case SKU_GOLD_MONTHLY:
                        mGoldMonthly = true;
                        break;
                    case SKU_GOLD_YEARLY:
                        mGoldYearly = true;
                        break;
                }
            }
            // Runs after every report, including one with no purchases, so the screen always
            // reflects the current flags.
            mActivity.showRefreshedUi();
        }
    }
}
