package org.cocos2dx.cpp;

import com.ixmedor.internalad.InternalAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app: Android (Robolectric) launches AppActivity against the stand-in ad server with
 * two ads, and the log shows what the app did until its ads are downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.serveAds();
        Host.putAd(1, 0.3, "1");
        Host.putAd(2, 0.2, "1");
        Robolectric.buildActivity(AppActivity.class).setup();
        Host.waitFor(() -> InternalAd.getInstance().hasInternalAd());
        System.out.println("AppActivity started; internal ad ready: " + JYHYInternalAdMediation.hasInternalAd()
                + "; OneSignal player ID: " + OneSignalAndroid.getOneSignalPlayerID());
    }
}
