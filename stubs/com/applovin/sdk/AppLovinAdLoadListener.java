/*
 * Stand-in for the AppLovin SDK's load listener, which is not served here. See AppLovinAdService.
 */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
