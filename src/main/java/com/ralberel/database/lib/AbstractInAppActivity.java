/*
 * Connects the activity to in-app billing and exposes the user's purchase state. onCreate creates
 * an InAppController first and hands its update listener to a new BillingManager, so purchase
 * updates flow through the controller; the three entitlement checks read from it and isRemoveAds
 * combines them. showRefreshedUi runs the updateUi hook, which subclasses override, then refreshes
 * the purchase dialog if one exists.
 */
package com.ralberel.database.lib;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ralberel.database.lib.billing.BillingManager;
import com.ralberel.database.lib.billing.BillingProvider;
import com.ralberel.database.lib.controllers.InAppController;
import com.ralberel.database.lib.skulist.AcquireFragment;

public class AbstractInAppActivity extends AppCompatActivity implements BillingProvider {

    private InAppController mInAppController;
    protected BillingManager mBillingManager;
    protected AcquireFragment mAcquireFragment;

    /**
     * Tag for our dialog.
     */
    static final String DIALOG_TAG = "dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the manager for this activity.
        mInAppController = new InAppController(this);

        // After a recreation the fragment manager restores the purchase dialog, so the reference
        // is looked up by DIALOG_TAG rather than created anew.
        if (savedInstanceState != null) {
            // Restore the fragment's instance
            mAcquireFragment = (AcquireFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        }

        // Create and initialize BillingManager
        mBillingManager = new BillingManager(this, mInAppController.getUpdateListener());
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public boolean isRemovedAdsPurchased() {
        return mInAppController.isRemovedAdsPurchased();
    }

    @Override
    public boolean isGoldMonthlySubscribed() {
        return mInAppController.isGoldMonthlySubscribed();
    }

    @Override
    public boolean isGoldYearlySubscribed() {
        return mInAppController.isGoldYearlySubscribed();
    }

    /**
     * True when any one of the three purchases is owned; the ad code checks this before every load
     * and show.
     */
    boolean isRemoveAds() {
        return isRemovedAdsPurchased() || isGoldMonthlySubscribed() || isGoldYearlySubscribed();
    }

    /**
     * Show fresh UI on screen
     */
    public void showRefreshedUi() {
        updateUi();
        if (mAcquireFragment != null) {
            mAcquireFragment.refreshUI();
        }
    }

    /**
     * Show alert dialog
     */
    @UiThread
    public void alert(@StringRes int messageId, @Nullable Object extra) {
        // Builds the dialog only on the main looper's thread and throws otherwise.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Dialog could be shown only from the main thread");
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setNeutralButton("OK", null);
        // With an extra, the message resource is used as a format pattern and the extra fills its
        // placeholder; without one the resource text is shown as is.
        if (extra == null) {
            bld.setMessage(messageId);
        } else {
            bld.setMessage(getResources().getString(messageId, extra));
        }
        bld.create().show();
    }

    /**
     * BillingManager initialization done, notify the purchase dialog
     */
    public void onBillingManagerSetupFinished() {
        // Without a fragment there is nothing to notify; showBuyDialog checks readiness itself
        // when it creates one later.
        if (mAcquireFragment != null) {
            mAcquireFragment.onManagerReady(this);
        }
    }

    @UiThread
    protected void updateUi() {
        Log.d("ZDNPLX_INAPP", "Updating the ABSTRACT UI. Thread: " + Thread.currentThread().getName());
    }

    public boolean isAcquireFragmentShown() {
        // Reports false when the fragment exists but is not visible, so a dismissed dialog can be
        // shown again.
        return mAcquireFragment != null && mAcquireFragment.isVisible();
    }
}
