/*
 * Ad kinds; createAd picks one by its exact name.
 */
package com.ixmedor.ads;

public enum JAdType {
    RewardVideo,
    Interstitial
}
