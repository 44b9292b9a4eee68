/*
 * Stand-in for the AppLovin SDK's ad service, which is not served here. No network has an ad to
 * give, so every load answers "no fill" (204) through the listener, on the main thread after the
 * call returns, as the real SDK does.
 */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {

    private static final int NO_FILL = 204;

    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize adSize, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.failedToReceiveAd(NO_FILL));
    }
}
