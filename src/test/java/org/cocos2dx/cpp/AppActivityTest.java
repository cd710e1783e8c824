/*
 * Starts AppActivity against a served ad and checks that each bridge it starts in onCreate works.
 * The internal ad becomes ready, the push token is logged, and a MoPub ad created afterwards loads
 * and reports to the game.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixmedor.ads.JAd;
import com.ixmedor.ads.ShadowJAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsInternalAdsPushAndAdMediationGoing() throws Exception {
        Host.serveAds();
        Host.putAd(1, 1.0, "1");
        Robolectric.buildActivity(AppActivity.class).setup();
        Host.waitFor(JYHYInternalAdMediation::hasInternalAd);
        assertTrue(ShadowLog.getLogsForTag("Adjust").get(0).msg.startsWith("setPushToken"));

        JAd.createAd("mopub", "RewardVideo", "start-unit", "start");
        shadowOf(Looper.getMainLooper()).idle();
        // The event string carries the key given to createAd.
        assertTrue(ShadowJAd.events.contains("start onAdLoaded 0"));
    }
}
