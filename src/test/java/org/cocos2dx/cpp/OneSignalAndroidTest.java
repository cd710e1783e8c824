/*
 * Checks the push bridge under Robolectric. At start the player is subscribed and its push token
 * is logged. Tags and triggers set through OneSignalAndroid reach OneSignal in order. Opening a
 * notification stores a code and channel in MyDeepLink only when its type is award and it carries
 * a code.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneSignalAndroidTest {
    @Before
    public void start() {
        // MyDeepLink keeps its values in static fields, so each test starts them empty.
        MyDeepLink.setCodeChannelData("", "");
        Robolectric.buildActivity(AppActivity.class).setup();
        // Lets the work started in onCreate finish before the test reads the subscription.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void open(String additionalData) throws Exception {
        // Passing null opens a notification with no additional data.
        OneSignal.openNotification(additionalData == null ? null : new JSONObject(additionalData));
    }

    @Test
    public void pushSubscribesReachesTheServiceAndHandsAnAwardToTheGame() throws Exception {
        String playerID = OneSignalAndroid.getOneSignalPlayerID();
        assertNotNull(playerID);
        assertEquals(playerID, OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId());
        String token = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getPushToken();
        // The push token is the only entry logged under this tag at start.
        assertEquals(Arrays.asList("setPushToken: " + token),
                ShadowLog.getLogsForTag("Adjust").stream().map(log -> log.msg).collect(Collectors.toList()));

        OneSignalAndroid.setOneSignalTag("level", "12");
        OneSignalAndroid.setOneSignalTrigger("shop", "open");
        OneSignalAndroid.removeOneSignalTrigger("shop");
        assertEquals(Arrays.asList("sendTag level=12", "addTrigger shop=open", "removeTriggerForKey shop"),
                ShadowLog.getLogsForTag("OneSignal").stream().map(log -> log.msg).collect(Collectors.toList()));

        open("{\"type\":\"award\",\"code\":\"GIFT7\",\"channel\":\"mail\"}");
        assertEquals("GIFT7", MyDeepLink.getCode());
        assertEquals("mail", MyDeepLink.getChannel());
    }

    @Test
    public void onlyAnAwardWithACodeReachesTheGame() throws Exception {
        // A non-award type, an award without a code, no type, and no data at all each leave the
        // deep link untouched.
        open("{\"type\":\"news\",\"code\":\"NEWS\",\"channel\":\"mail\"}");
        open("{\"type\":\"award\",\"channel\":\"mail\"}");
        open("{\"code\":\"NOTYPE\"}");
        open(null);
        assertEquals("", MyDeepLink.getCode());
        assertEquals("", MyDeepLink.getChannel());

        MyDeepLink.setCodeChannelData("OLD", "old");
        // A later award replaces both values; without a channel, the channel becomes empty.
        open("{\"type\":\"award\",\"code\":\"GIFT8\"}");
        assertEquals("GIFT8", MyDeepLink.getCode());
        assertEquals("", MyDeepLink.getChannel());
    }
}
