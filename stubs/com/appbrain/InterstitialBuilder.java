/*
 * Stand-in for the AppBrain SDK's interstitial builder, which is not served here. No network has
 * an ad to give, so nothing is preloaded and show never shows one.
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class InterstitialBuilder {

    private InterstitialBuilder() {
    }

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        return this;
    }

    public InterstitialBuilder setFinishOnExit(Activity activity) {
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        return this;
    }

    /**
     * Returns whether an interstitial was shown.
     */
    public boolean show(Context context) {
        return false;
    }
}
