/*
 * Stand-in for the AdMob SDK's ad listener, which is not served here: the callbacks that the app
 * overrides. See AdView.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
