/* Stand-in for the MoPub SDK (its service can't be reached from here): the reward of a watched video. */
package com.mopub.common;

public class MoPubReward {
}
