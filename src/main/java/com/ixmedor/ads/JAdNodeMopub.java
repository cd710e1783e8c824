/*
 * Wraps one MoPub rewarded video or interstitial behind the JAdNode interface. Rewarded events
 * reach it through JAdMopubListenerCenter, which looks the node up by placement ID, while the
 * interstitial reports to this object directly as its listener. Each load, readiness check and
 * show goes to the SDK on the activity's UI thread, and readiness is asked of the SDK rather than
 * read from status. After a load failure or playback error the node retries through delayLoad(10);
 * after a close or dismissal it calls load() at once, without checking autoLoad.
 */
package com.ixmedor.ads;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class JAdNodeMopub extends JAdNode implements MoPubInterstitial.InterstitialAdListener {

    private MoPubInterstitial mInterstitialAd = null;
    /**
     * Static, so it holds the hash of the last impression seen by any MoPub node, not just this
     * one.
     */
    private static int AD_HASHCODE;

    public JAdNodeMopub(Activity activity, String placementID, JAdType adType, JAdListener listener, String key) {
        this.activity = activity;
        this.adType = adType;
        jAdListener = listener;
        this.placementID = placementID;
        this.key = key;

        // Rewarded videos are driven by the shared JAdMopubListenerCenter; only interstitials need their own instance
        if (adType == JAdType.Interstitial) {
            mInterstitialAd = new MoPubInterstitial(this.activity, placementID);
            mInterstitialAd.setInterstitialAdListener(this);
        }
    }

    /**
     * The delay is in seconds: delayLoad(10) runs load() after 10 * 1000 = 10000 ms on a new Timer
     * thread, which ends after that run. load() then moves to the UI thread itself.
     */
    public void delayLoad(long delaySeconds) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                load();
            }
        }, delaySeconds * 1000);
    }

    //重载
    @Override
    public void load() {
        // No status guard here: each call sends a new request, and status stays as it is until a
        // callback arrives. Exceptions from the SDK are logged even when Debug is off.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adType == JAdType.RewardVideo) {

                    if (Debug) {
                        Log.d(Log_Tag, "Start Load RewardVideo");
                    }

                    try {
                        MoPubRewardedVideos.loadRewardedVideo(placementID);
                    } catch (Exception exception) {
                        Log.d(Log_Tag, exception.toString());
                    }
                } else if (adType == JAdType.Interstitial) {
                    if (Debug) {
                        Log.d(Log_Tag, "Start Load Interstitial");
                    }

                    try {
                        mInterstitialAd.load();
                    } catch (Exception exception) {
                        Log.d(Log_Tag, exception.toString());
                    }
                }
            }
        });
    }

    @Override
    public boolean loadSuccess() {
        boolean rel = false;
        if (this.adType == JAdType.RewardVideo) {
            // For rewarded video the answer comes from the SDK's per-placement check; for an
            // interstitial it comes from its own isReady, or false if no interstitial object
            // exists.
            rel = MoPubRewardedVideos.hasRewardedVideo(this.placementID);
            if (Debug) {
                Log.d(Log_Tag, "RewardVideo isReady :" + rel);
            }
        } else if (this.adType == JAdType.Interstitial) {
            rel = mInterstitialAd == null ? false : mInterstitialAd.isReady();
            if (Debug) {
                Log.d(Log_Tag, "Interstitial isReady:" + rel);
            }
        }
        return rel;
    }

    //重载
    @Override
    public void playAd() {
        // loadSuccess() is evaluated inside the UI-thread task, at the moment of showing; when
        // nothing is ready the call does nothing. These logs use TAG rather than Log_Tag.
        if (adType == JAdType.RewardVideo) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (loadSuccess()) {
                        if (Debug) {
                            Log.d(Log_Tag, "Show RewardVideo");
                        }
                        try {
                            MoPubRewardedVideos.showRewardedVideo(placementID);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            });
        } else if (adType == JAdType.Interstitial) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (loadSuccess()) {
                        if (Debug) {
                            Log.d(Log_Tag, "Show Interstitial");
                        }
                        try {
                            mInterstitialAd.show();
                        } catch (Exception ex) {
                            Log.d(TAG, ex.toString());
                        }
                    }
                }
            });
        }
    }

    public void onImpression(String adUnitId, ImpressionData impressionData) {
        if (impressionData == null) {
            Log.w("ILRD", "impression data not available for placementID= " + adUnitId);
            return;
        }

        // Skip duplicate reports of the same impression
        int hashCode = impressionData.hashCode();
        // Only the previous hash is compared, so impressions A, A, B report A and B, but A, B, A
        // report all three.
        if (AD_HASHCODE != hashCode) {
            AD_HASHCODE = hashCode;
            Log.i("ILRD", "impression for placementID= " + adUnitId);

            try {
                Log.i("ILRD", "impression data placementID= " + adUnitId + "data=\n" +
                        impressionData.getJsonRepresentation().toString(2));

                // Impression data is logged and sent to Adjust as ad revenue with the source name
                // "mopub". If the pretty-print above throws JSONException, this call is skipped
                // too.
                Adjust.trackAdRevenue("mopub", impressionData.getJsonRepresentation());
            } catch (JSONException e) {
                Log.e("ILRD", "Can't format impression data. e=" + e.toString());
            }
        }
    }

    public void onRewardedVideoLoadSuccess(String adUnitId) {
        if (Debug) {
            Log.d(Log_Tag, "RewardVideoLoadListener onLoadSuccessed: " + adUnitId);
        }

        status = JAdStatus.LoadSuccess;
        if (jAdListener != null) {
            jAdListener.onAdLoaded();
        }
    }

    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        if (Debug) {
            Log.d(Log_Tag, "RewardVideoLoadListener onRewardedVideoLoadFailure: " + adUnitId);
        }
        // Retries after 10 seconds on a Timer thread; jAdListener hears nothing of the failure.
        status = JAdStatus.LoadFailed;
        delayLoad(10);
    }

    public void onRewardedVideoStarted(String adUnitId) {
        if (Debug) {
            Log.d(Log_Tag, "RewardVideoLoadListener onRewardedVideoStarted: " + adUnitId);
        }

        if (jAdListener != null) {
            jAdListener.onAdStarted();
        }
    }

    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        if (Debug) {
            Log.d(Log_Tag, "RewardVideoLoadListener onRewardedVideoPlaybackError:" + adUnitId);
        }
        // A playback error is handled like a load failure: status becomes LoadFailed and a retry
        // follows after 10 seconds.
        status = JAdStatus.LoadFailed;
        delayLoad(10);
    }

    public void onRewardedVideoClicked(String adUnitId) {
        if (Debug) {
            Log.d(Log_Tag, "RewardVideoLoadListener onRewardedVideoClicked: " + adUnitId);
        }

        // A rewarded click is reported as onAdLeftApplication, while an interstitial click is
        // reported as onAdClicked.
        if (jAdListener != null) {
            jAdListener.onAdLeftApplication();
        }
    }

    public void onRewardedVideoClosed(String adUnitId) {
        if (Debug) {
            Log.d(Log_Tag, "RewardVideoLoadListener onRewardedVideoClosed:" + adUnitId);
        }
        // Reset to None, then load() asks for the next ad straight away.
        status = JAdStatus.None;
        if (jAdListener != null) {
            jAdListener.onAdClosed();
        }
        load();
    }

    public void onRewardedVideoCompleted() {
        if (Debug) {
            Log.d(Log_Tag, "RewardVideoLoadListener onRewardedVideoCompleted:" + this.placementID);
        }
        // Here completion is what grants the reward; the MoPubReward object from the SDK does not
        // reach this method.
        completeCount++;
        if (jAdListener != null) {
            jAdListener.onReward();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        if (Debug) {
            Log.d(Log_Tag, "InterstitialLoadListener onInterstitialLoaded");
        }

        // status is kept current for the shared field even though loadSuccess() asks the SDK
        // instead of reading it.
        status = JAdStatus.LoadSuccess;
        if (jAdListener != null) {
            jAdListener.onAdLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        if (Debug) {
            Log.d(Log_Tag, "InterstitialLoadListener onInterstitialFailed");
        }
        status = JAdStatus.LoadFailed;
        delayLoad(10);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        if (Debug) {
            Log.d(Log_Tag, "Interstitial onInterstitialShown");
        }

        if (jAdListener != null) {
            jAdListener.onAdOpened();
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        if (Debug) {
            Log.d(Log_Tag, "Interstitial onInterstitialClicked");
        }

        if (jAdListener != null) {
            jAdListener.onAdClicked();
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (Debug) {
            Log.d(Log_Tag, "Interstitial onInterstitialDismissed");
        }
        status = JAdStatus.None;
        // A dismissed interstitial counts in completeCount, as a completed rewarded video does.
        completeCount++;
        if (jAdListener != null) {
            jAdListener.onAdClosed();
        }
        load();
    }

    private static String TAG = "JAdNodeMopub";
}
