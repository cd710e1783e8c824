package com.ixmedor.ads;

/**
 * Events of one ad node, handed on to the game.
 */
public interface JAdListener {
    void onReward();

    void onAdLeftApplication();

    void onAdClosed();

    void onAdFailedToLoad(int errorCode);

    void onAdLoaded();

    void onAdOpened();

    void onAdStarted();

    void onCompleted();

    void onAdClicked();

    void onAdImpression();
}
