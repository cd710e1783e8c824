package com.ixmedor.ads;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionsEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static bridge between the game and the ad nodes. The game creates a node by platform ("admob" or
 * "mopub"), type ("RewardVideo" or "Interstitial"), placement ID and key, then plays it and asks
 * whether it is loaded by that key; every event of a node comes back to the game with its key.
 */
public class JAd {
    private static String Log_Tag = "JAd";
    private static Activity _activity;
    // Written by the game's thread, read by the UI thread's lifecycle calls.
    private static final List<JAdNode> nodes = new CopyOnWriteArrayList<JAdNode>();

    /**
     * Native callback: event is the JAdListener method's name; code is the error code of
     * onAdFailedToLoad and 0 for the others.
     */
    private static native void AdEvent(String key, String event, int code);

    public static void init(Activity activity) {
        _activity = activity;
        // MoPub reports rewarded videos and impressions of every placement to one listener.
        MoPubRewardedVideos.setRewardedVideoListener(JAdMopubListenerCenter.getInstance());
        ImpressionsEmitter.addListener(JAdMopubListenerCenter.getInstance());
        Log.d(Log_Tag, "init");
    }

    public static void createAd(String platform, String type, String placementID, String key) {
        JAdType adType = JAdType.valueOf(type);
        JAdListener listener = new GameListener(key);
        JAdNode node;
        if (platform.equals("admob")) {
            node = new JAdNodeAdmob(_activity, placementID, adType, listener, key);
        } else if (platform.equals("mopub")) {
            node = new JAdNodeMopub(_activity, placementID, adType, listener, key);
        } else {
            Log.d(Log_Tag, "unknown platform: " + platform);
            return;
        }
        nodes.add(node);
        node.load();
    }

    public static void playAd(String key) {
        JAdNode node = findNodeWithKey(key);
        if (node != null) {
            node.playAd();
        }
    }

    public static boolean isLoaded(String key) {
        JAdNode node = findNodeWithKey(key);
        return node != null && node.loadSuccess();
    }

    public static JAdNode findNodeWithPlacementID(String placementID) {
        for (JAdNode node : nodes) {
            if (node.placementID.equals(placementID)) {
                return node;
            }
        }
        return null;
    }

    private static JAdNode findNodeWithKey(String key) {
        for (JAdNode node : nodes) {
            if (node.key.equals(key)) {
                return node;
            }
        }
        return null;
    }

    public static void onResume() {
        for (JAdNode node : nodes) {
            node.onResume();
        }
    }

    public static void onPause() {
        for (JAdNode node : nodes) {
            node.onPause();
        }
    }

    public static void onDestroy() {
        for (JAdNode node : nodes) {
            node.onDestroy();
        }
    }

    /**
     * Hands each event of one node on to the game with the node's key.
     */
    private static class GameListener implements JAdListener {
        private final String key;

        GameListener(String key) {
            this.key = key;
        }

        @Override
        public void onReward() {
            AdEvent(key, "onReward", 0);
        }

        @Override
        public void onAdLeftApplication() {
            AdEvent(key, "onAdLeftApplication", 0);
        }

        @Override
        public void onAdClosed() {
            AdEvent(key, "onAdClosed", 0);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            AdEvent(key, "onAdFailedToLoad", errorCode);
        }

        @Override
        public void onAdLoaded() {
            AdEvent(key, "onAdLoaded", 0);
        }

        @Override
        public void onAdOpened() {
            AdEvent(key, "onAdOpened", 0);
        }

        @Override
        public void onAdStarted() {
            AdEvent(key, "onAdStarted", 0);
        }

        @Override
        public void onCompleted() {
            AdEvent(key, "onCompleted", 0);
        }

        @Override
        public void onAdClicked() {
            AdEvent(key, "onAdClicked", 0);
        }

        @Override
        public void onAdImpression() {
            AdEvent(key, "onAdImpression", 0);
        }
    }
}
