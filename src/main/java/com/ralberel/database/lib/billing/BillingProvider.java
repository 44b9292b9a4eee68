package com.ralberel.database.lib.billing;

/**
 * What the purchase dialog needs from its activity: the billing manager and the entitlements.
 */
public interface BillingProvider {

    BillingManager getBillingManager();

    boolean isRemovedAdsPurchased();

    boolean isGoldMonthlySubscribed();

    boolean isGoldYearlySubscribed();
}
