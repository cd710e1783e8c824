/*
 * Drives the ad bridge under Robolectric the way the game does. It creates nodes through JAd, runs
 * the main looper so that loads and plays finish, and checks four things: the events the game
 * receives by key, node status and retries, impression tracking, and the forwarding of the
 * activity lifecycle. What the game received is read from ShadowJAd.events as "key event code"
 * strings.
 */
package com.ixmedor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.network.ImpressionData;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JAdTest {
    private ActivityController<AppActivity> app;

    @Before
    public void start() {
        // A fresh activity per test runs JAd.init, so the MoPub listener center is registered
        // before any node is created.
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where the tests expect loads and plays to
        // complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game received for this key, as "event code". */
    private static List<String> events(String key) {
        // The trailing space keeps one key from matching another that starts with it; for example,
        // "guard onAdLoaded 0" becomes "onAdLoaded 0".
        return ShadowJAd.events.stream().filter(e -> e.startsWith(key + " "))
                .map(e -> e.substring(key.length() + 1)).collect(Collectors.toList());
    }

    private static List<String> adRevenueTracked() {
        // Ad revenue entries logged for MoPub impressions; the tests count them and check that
        // they name the placement.
        return ShadowLog.getLogsForTag("Adjust").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("trackAdRevenue mopub")).collect(Collectors.toList());
    }

    /** Creates, loads and plays one ad as the game does; the ad is loaded again after it closed. */
    private static void createLoadPlay(String platform, String type, String key, String... played) {
        // The placement ID is the key plus "-unit", so key "mopubVideo" loads "mopubVideo-unit".
        JAd.createAd(platform, type, key + "-unit", key);
        // createAd starts the load, but it does not finish until the looper runs.
        assertFalse(JAd.isLoaded(key));
        idle();
        assertTrue(JAd.isLoaded(key));
        assertEquals(Arrays.asList("onAdLoaded 0"), events(key));

        JAd.playAd(key);
        idle();
        // Drops the first onAdLoaded, already checked above, and compares the rest in order.
        assertEquals(Arrays.asList(played), events(key).subList(1, events(key).size()));
        // Still loaded because closing the ad loads it again, which is the last expected event.
        assertTrue(JAd.isLoaded(key));
    }

    @Test
    public void admobRewardedVideoPlaysAndRewardsOnce() {
        createLoadPlay("admob", "RewardVideo", "admobVideo", "onAdOpened 0", "onAdStarted 0", "onCompleted 0",
                "onReward 0", "onAdClosed 0", "onAdLoaded 0");
        // One watched video counts once on the node.
        assertEquals(1, JAd.findNodeWithPlacementID("admobVideo-unit").completeCount);
    }

    @Test
    public void admobInterstitialPlays() {
        createLoadPlay("admob", "Interstitial", "admobInterstitial", "onAdOpened 0", "onAdImpression 0",
                "onAdClosed 0", "onAdLoaded 0");
    }

    @Test
    public void mopubRewardedVideoPlaysRewardsAndTracksItsImpression() {
        createLoadPlay("mopub", "RewardVideo", "mopubVideo", "onAdStarted 0", "onReward 0", "onAdClosed 0",
                "onAdLoaded 0");
        // One play gives exactly one revenue entry, naming this placement.
        assertEquals(1, adRevenueTracked().size());
        assertTrue(adRevenueTracked().get(0).contains("mopubVideo-unit"));
    }

    @Test
    public void mopubInterstitialPlaysAndTracksItsImpression() {
        createLoadPlay("mopub", "Interstitial", "mopubInterstitial", "onAdOpened 0", "onAdClosed 0", "onAdLoaded 0");
        assertEquals(1, adRevenueTracked().size());
        assertTrue(adRevenueTracked().get(0).contains("mopubInterstitial-unit"));
    }

    @Test
    public void admobLoadsOnceAtATimeShowsNothingUnloadedAndRetriesAFailureAtOnce() {
        JAd.createAd("admob", "Interstitial", "guard-unit", "guard");
        // The cast is needed to reach the node's AdMob listener below.
        JAdNodeAdmob node = (JAdNodeAdmob) JAd.findNodeWithPlacementID("guard-unit");
        // A second load while the first is still running adds no event, and playing before it
        // finishes shows nothing: only one onAdLoaded follows the looper run.
        node.load();
        JAd.playAd("guard");
        idle();
        assertEquals(Arrays.asList("onAdLoaded 0"), events("guard"));
        // Loading an ad that is already loaded adds no event either.
        node.load();
        idle();
        assertEquals(Arrays.asList("onAdLoaded 0"), events("guard"));

        // Feeds a failed load with error code 3 straight to the node's listener; the node is
        // loading again before the looper even runs.
        node.adListener.onAdFailedToLoad(3);
        assertEquals(JAdStatus.Loading, node.status);
        idle();
        assertEquals(Arrays.asList("onAdLoaded 0", "onAdFailedToLoad 3", "onAdLoaded 0"), events("guard"));
    }

    @Test
    public void mopubEventsReachTheNodeOfTheirPlacementAndAFailureRetriesAfterTenSeconds() throws Exception {
        JAd.createAd("mopub", "RewardVideo", "first-unit", "first");
        JAd.createAd("mopub", "RewardVideo", "second-unit", "second");
        idle();
        // Both placements share one MoPub listener center; a click for second-unit reaches only
        // that placement's node, as onAdLeftApplication.
        JAdMopubListenerCenter.getInstance().onRewardedVideoClicked("second-unit");
        assertEquals(Arrays.asList("onAdLoaded 0"), events("first"));
        assertEquals(Arrays.asList("onAdLoaded 0", "onAdLeftApplication 0"), events("second"));

        // A NO_FILL failure marks the node LoadFailed, and its retry lands at least 10 s later,
        // within the 15 s that Host.waitFor allows.
        long failedAt = System.currentTimeMillis();
        JAdMopubListenerCenter.getInstance().onRewardedVideoLoadFailure("first-unit", MoPubErrorCode.NO_FILL);
        assertEquals(JAdStatus.LoadFailed, JAd.findNodeWithPlacementID("first-unit").status);
        Host.waitFor(() -> events("first").size() == 2);
        assertTrue(System.currentTimeMillis() - failedAt >= 10000);
        assertEquals(JAdStatus.LoadSuccess, JAd.findNodeWithPlacementID("first-unit").status);
        // The retry reloads only the failed placement.
        assertEquals(1, events("second").stream().filter(e -> e.equals("onAdLoaded 0")).count());
    }

    @Test
    public void anImpressionIsTrackedOnceHoweverOftenItIsReported() throws Exception {
        JAd.createAd("mopub", "Interstitial", "impression-unit", "impression");
        ImpressionData first = new ImpressionData(new JSONObject().put("id", "1"));
        ImpressionData second = new ImpressionData(new JSONObject().put("id", "2"));
        // Reports are told apart by impression id, not by object: ids 1, 1, 2, 2 give two entries.
        for (ImpressionData data : new ImpressionData[]{first, new ImpressionData(new JSONObject().put("id", "1")), second, second}) {
            JAdMopubListenerCenter.getInstance().onImpression("impression-unit", data);
        }
        assertEquals(2, adRevenueTracked().size());
    }

    @Test
    public void theActivityLifecycleReachesTheAdmobRewardedVideo() {
        // The node is created after setup already resumed the activity, so the first call it sees
        // is a pause; stop logs nothing because AppActivity forwards only resume, pause and
        // destroy.
        JAd.createAd("admob", "RewardVideo", "lifecycle-unit", "lifecycle");
        app.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("rewarded video pause", "rewarded video resume", "rewarded video pause",
                "rewarded video destroy"), ShadowLog.getLogsForTag("MobileAds").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
