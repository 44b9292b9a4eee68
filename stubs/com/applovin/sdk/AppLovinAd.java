/*
 * Stand-in for the AppLovin SDK's ad, which is not served here. See AppLovinAdService.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
