/*
 * Owns one BillingClient for an activity and starts its connection as soon as it is constructed.
 * Once setup answers OK, it tells the listener that setup finished and then reports the owned
 * one-time and subscription purchases. Results of later purchase flows come back to this class
 * through the client's purchase listener and follow the same path: OK results go to the
 * BillingUpdatesListener, and any other code is shown with the activity's alert.
 * initiatePurchaseFlow should only be called after setup has answered OK.
 */
package com.ralberel.database.lib.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ralberel.database.lib.AbstractInAppActivity;
import com.ralberel.database.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the billing client, reports the purchases owned once it is set up, and starts
 * purchase flows. Every answer reaches the BillingUpdatesListener; an answer other than OK is
 * shown with the activity's alert.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The response code until the billing client has answered the setup.
     */
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final AbstractInAppActivity mActivity;
    private final BillingUpdatesListener mUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * Starts at -1 and changes only when setup answers, so callers can tell "not answered yet"
     * apart from a real code.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(AbstractInAppActivity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mUpdatesListener = updatesListener;
        // Registers this object as the purchases listener, so the results of every launched flow
        // arrive in onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d("ZDNPLX_INAPP", "Billing setup finished, responseCode = " + responseCode);
                mBillingClientResponseCode = responseCode;
                // A setup code other than OK is recorded and nothing more happens: no owned
                // purchases are reported and the listener is not told.
                if (responseCode == BillingResponse.OK) {
                    mUpdatesListener.onBillingClientSetupFinished();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("ZDNPLX_INAPP", "Billing service disconnected");
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * billingType has to match the SKU's kind, INAPP for a one-time product and SUBS for a
     * subscription. The outcome arrives later through onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any other code is passed to the alert as its format argument, for example code 3
        // produces the message "The purchase did not go through (code 3)."
        if (responseCode == BillingResponse.OK) {
            mUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            mActivity.alert(R.string.billing_error, responseCode);
        }
    }

    private void queryPurchases() {
        // The one-time list is copied into a new ArrayList so the subscription list can be
        // appended to it. The merged list is then sent down the same OK path that a finished
        // purchase flow takes.
        List<Purchase> purchases = new ArrayList<>(mBillingClient.queryPurchases(SkuType.INAPP).getPurchasesList());
        purchases.addAll(mBillingClient.queryPurchases(SkuType.SUBS).getPurchasesList());
        onPurchasesUpdated(BillingResponse.OK, purchases);
    }
}
