package com.ralberel.database.lib.skulist;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.SkuType;
import com.ralberel.database.lib.R;
import com.ralberel.database.lib.billing.BillingProvider;
import com.ralberel.database.lib.controllers.InAppController;

/**
 * The purchase dialog: it shows that it is loading until the billing manager is ready, then one
 * row per product, either owned or with a button that starts its purchase flow.
 */
public class AcquireFragment extends DialogFragment {

    private BillingProvider mBillingProvider;
    private LinearLayout mRows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRows = new LinearLayout(getContext());
        mRows.setOrientation(LinearLayout.VERTICAL);
        refreshUI();
        return mRows;
    }

    @Override
    public void onDestroyView() {
        mRows = null;
        super.onDestroyView();
    }

    /**
     * Called once the billing manager has been set up.
     */
    public void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
        refreshUI();
    }

    /**
     * Redraws the rows with the owned state as it is now.
     */
    public void refreshUI() {
        if (mRows == null) {
            return;
        }
        mRows.removeAllViews();
        if (mBillingProvider == null) {
            TextView loading = new TextView(getContext());
            loading.setText(R.string.acquire_loading);
            mRows.addView(loading);
            return;
        }
        addRow(R.string.product_remove_ads, InAppController.SKU_REMOVE_ADS, SkuType.INAPP, mBillingProvider.isRemovedAdsPurchased());
        addRow(R.string.product_gold_monthly, InAppController.SKU_GOLD_MONTHLY, SkuType.SUBS, mBillingProvider.isGoldMonthlySubscribed());
        addRow(R.string.product_gold_yearly, InAppController.SKU_GOLD_YEARLY, SkuType.SUBS, mBillingProvider.isGoldYearlySubscribed());
    }

    private void addRow(@StringRes int titleId, String sku, String billingType, boolean owned) {
        Button row = new Button(getContext());
        row.setText(getString(owned ? R.string.product_owned : R.string.product_buy, getString(titleId)));
        row.setEnabled(!owned);
        row.setOnClickListener(v -> mBillingProvider.getBillingManager().initiatePurchaseFlow(sku, billingType));
        mRows.addView(row);
    }
}
