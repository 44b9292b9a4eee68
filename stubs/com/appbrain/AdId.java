/*
 * Stand-in for the AppBrain SDK's ad placements, which is not served here. See InterstitialBuilder.
 */
package com.appbrain;

public enum AdId {
    EXIT
}
