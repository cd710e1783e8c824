/*
 * Wraps one Google Mobile Ads rewarded video or interstitial behind the JAdNode interface and
 * keeps the shared status field in step with SDK events. load() requests an ad only from None or
 * LoadFailed and marks it Loading. The SDK listeners then move status to LoadSuccess, to
 * LoadFailed, or back to None on close, and forward each event to jAdListener. When autoLoad is
 * set, a close or a load failure calls load() again at once. All SDK load and show calls run on
 * the activity's UI thread through runOnUiThread.
 */
package com.ixmedor.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class JAdNodeAdmob extends JAdNode {
    public JAdNodeAdmob(Activity activity,String placementID,JAdType type,JAdListener listener,String key){
        this.activity=activity;
        this.placementID=placementID;
        this.adType=type;
        this.jAdListener=listener;
        this.key=key;
        // Only the object matching the type is created. For any other type both stay null, so
        // load() sets status to Loading but requests nothing, and later load() calls then stop at
        // the status guard.
        switch (this.adType){
            case RewardVideo:
                // The rewarded ad gets no ad unit ID here; the placement ID is passed with each
                // loadAd call in load() instead.
                rewardedVideoAd= MobileAds.getRewardedVideoAdInstance(this.activity);
                break;
            case Interstitial:
                interstitial=new InterstitialAd(this.activity);
                interstitial.setAdUnitId(placementID);
                break;
            default:
                break;
        }

    }

    //重载
    @Override
    public void load() {
        // Loading and LoadSuccess both block a new request, so repeated calls while one is pending
        // or ready do not start a second load. Only None (initial, or after a close) and
        // LoadFailed pass.
        if (status!=JAdStatus.None&&status!=JAdStatus.LoadFailed) {
            if (Debug){
                Log.d(Log_Tag,"load break with status not none or loadfailed");
            }
            return;
        }

        // Set before the UI-thread task runs, so a second load() made before the request goes out
        // already sees Loading and returns.
        status =JAdStatus.Loading;

        //加载视频广告
        if (adType== JAdType.RewardVideo){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rewardedVideoAd!=null){
                        if (Debug){
                            Log.d(Log_Tag,"start load ad, key = "+key);
                        }

                        // The listener is attached on the first load and only when none is set, so
                        // it is not replaced on later loads.
                        if (rewardedVideoAd.getRewardedVideoAdListener()==null){
                            rewardedVideoAd.setRewardedVideoAdListener(rewardedVideoAdListener);
                        }

                        // Every request registers testDeviceID as a test device through the
                        // builder.
                        AdRequest request=new AdRequest.Builder().addTestDevice(testDeviceID).build();
                        rewardedVideoAd.loadAd(placementID,request);
                    }
                }
            });
        }
        //加载插屏广告
        else if (adType== JAdType.Interstitial){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (interstitial!=null){
                        if (Debug){
                            Log.d(Log_Tag,"start load ad, key = "+key);
                        }

                        if (interstitial.getAdListener()==null){
                            interstitial.setAdListener(adListener);
                        }

                        AdRequest request=new AdRequest.Builder().addTestDevice(testDeviceID).build();
                        interstitial.loadAd(request);
                    }
                }
            });
        }
    }

    //重载
    @Override
    public void playAd(){
        // Shows only when the SDK reports a loaded ad; otherwise the call does nothing and no
        // callback fires. status is neither checked nor changed here; it changes when the listener
        // sees the close.
        if (adType== JAdType.RewardVideo){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rewardedVideoAd.isLoaded()){
                        rewardedVideoAd.show();

                        if (Debug){
                            Log.d(Log_Tag,"play rewardVideo, key = "+key);
                        }
                    }
                }
            });
        }
        else if (adType== JAdType.Interstitial){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (interstitial.isLoaded()){
                        interstitial.show();

                        if (Debug){
                            Log.d(Log_Tag,"play interstitial, key = "+key);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the rewarded ad gets lifecycle forwarding; an interstitial node does nothing on resume,
     * pause or destroy.
     */
    @Override
    public void onResume(){
        if (rewardedVideoAd!=null){
            rewardedVideoAd.resume(activity);
        }
    }

    @Override
    public void onPause(){
        if (rewardedVideoAd!=null){
            rewardedVideoAd.pause(activity);
        }
    }

    @Override
    public void onDestroy(){
        if (rewardedVideoAd!=null){
            rewardedVideoAd.destroy(activity);
        }
    }

    public InterstitialAd interstitial = null;
    public RewardedVideoAd rewardedVideoAd = null;

    /**
     * Listener for the rewarded ad. The SDK's reward callback maps to onReward, while video
     * completion maps to onCompleted and is also counted in completeCount.
     */
    public RewardedVideoAdListener rewardedVideoAdListener=new RewardedVideoAdListener() {
        @Override
        public void onRewarded(RewardItem rewardItem) {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewarded, key = "+key);
            }

            if (jAdListener!=null){
                jAdListener.onReward();
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewardedVideoAdLeftApplication, key = "+key);
            }

            if (jAdListener!=null){
                jAdListener.onAdLeftApplication();
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewardedVideoAdClosed, key = "+key);
            }

            // status must be None before the autoLoad call below, because load() returns at once
            // for any status other than None or LoadFailed. After a shown ad, status would still
            // be LoadSuccess.
            status =JAdStatus.None;

            if (jAdListener!=null){
                jAdListener.onAdClosed();
            }

            if (autoLoad){
                load();
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewardedVideoAdFailedToLoad, key = "+key);
            }
            // With autoLoad the retry follows immediately with no delay, since LoadFailed passes
            // the guard in load().
            status =JAdStatus.LoadFailed;
            if (jAdListener!=null){
                // i is the SDK's load error code, passed through unchanged.
                jAdListener.onAdFailedToLoad(i);
            }

            if (autoLoad){
                load();
            }
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewardedVideoAdLoaded, key = "+key);
            }
            status =JAdStatus.LoadSuccess;
            if (jAdListener!=null){
                jAdListener.onAdLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewardedVideoAdOpened, key = "+key);
            }
            if (jAdListener!=null){
                jAdListener.onAdOpened();
            }
        }

        @Override
        public void onRewardedVideoStarted() {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewardedVideoStarted, key = "+key);
            }
            if (jAdListener!=null){
                jAdListener.onAdStarted();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            if (Debug){
                Log.d(Log_Tag,"rewardedVideo onRewardedVideoCompleted, key = "+key);
            }

            // Counted on playback completion, not on the reward callback.
            completeCount++;

            if (jAdListener!=null){
                jAdListener.onCompleted();
            }
        }
    };

    /**
     * Listener for the interstitial, with the same status steps as the rewarded listener:
     * LoadSuccess on load, LoadFailed on failure, None on close, and the same autoLoad reloads.
     */
    public AdListener adListener=new AdListener() {
        @Override
        public void onAdClosed() {
            if (Debug){
                Log.d(Log_Tag,"interstitial onAdClosed, key = "+key);
            }

            // Reset before the reload for the same reason as on the rewarded close; unlike the
            // rewarded path, closing an interstitial leaves completeCount unchanged.
            status =JAdStatus.None;

            if (jAdListener!=null){
                jAdListener.onAdClosed();
            }

            if (autoLoad){
                load();
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            if (Debug){
                Log.d(Log_Tag,"interstitial onAdFailedToLoad, key = "+key);
            }

            status =JAdStatus.LoadFailed;
            if (jAdListener!=null){
                jAdListener.onAdFailedToLoad(i);
            }

            if (autoLoad){
                load();
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (Debug){
                Log.d(Log_Tag,"interstitial onAdLeftApplication, key = "+key);
            }

            if (jAdListener!=null){
                jAdListener.onAdLeftApplication();
            }
        }

        @Override
        public void onAdOpened() {
            if (Debug){
                Log.d(Log_Tag,"interstitial onAdOpened, key = "+key);
            }

            if (jAdListener!=null){
                jAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdLoaded() {
            if (Debug){
                Log.d(Log_Tag,"interstitial onAdLoaded, key = "+key);
            }

            status =JAdStatus.LoadSuccess;
            if (jAdListener!=null){
                jAdListener.onAdLoaded();
            }
        }

        @Override
        public void onAdClicked() {
            if (Debug){
                Log.d(Log_Tag,"interstitial onAdClicked, key = "+key);
            }

            if (jAdListener!=null){
                jAdListener.onAdClicked();
            }
        }

        @Override
        public void onAdImpression() {
            if (Debug){
                Log.d(Log_Tag,"interstitial onAdImpression, key = "+key);
            }

            if (jAdListener!=null){
                jAdListener.onAdImpression();
            }
        }
    };
}
