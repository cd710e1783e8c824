/*
 * Sets up OneSignal push notifications and connects them to the app's deep-link and attribution
 * code. `init` creates the singleton observer only once, but it repeats the OneSignal setup on
 * every call and overwrites the static context. Opened notifications of type "award" pass their
 * code and channel to `MyDeepLink`. Subscription changes pass the push token to Adjust using the
 * stored context. The remaining static methods forward tags, triggers and the player ID lookup
 * directly to OneSignal.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class OneSignalAndroid implements OSSubscriptionObserver {

    private static OneSignalAndroid _instance;
    private static Context context;

    public static void init(final Context context) {
        if (_instance == null) {
            _instance = new OneSignalAndroid();
        }
        // Kept statically because `onOSSubscriptionChanged` needs a context for Adjust and has no
        // parameter that carries one.
        OneSignalAndroid.context = context;
        OneSignal.startInit(context).setNotificationOpenedHandler(
                new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult osNotificationOpenResult) {
                        String type = "";
                        String code = "";
                        String channel = "";

                        OSNotificationPayload payload = osNotificationOpenResult.notification.payload;
                        if (payload.additionalData != null) {
                            JSONObject additionalData = payload.additionalData;
                            try {
                                // If "type" is missing, `getString` throws and `type` stays "", so
                                // the award branch is skipped.
                                type = additionalData.getString("type");
                            } catch(Exception e) {
                                Log.d("onesignal", e.getMessage());
                            }

                            if (type.equals("award")) {
                                try {
                                    // If "code" is missing, the throw skips the channel read and
                                    // `code` stays "", so nothing is stored. If only "channel" is
                                    // missing, the code is still stored with an empty channel.
                                    code = additionalData.getString("code");
                                    channel = additionalData.getString("channel");

                                } catch(Exception e) {
                                    Log.d("onesignal", e.getMessage());
                                }

                                if (!code.equals("")) {
                                    MyDeepLink.setCodeChannelData(code, channel);
                                }
                            }
                        }
                    }
                }
        ).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true).init();
        // Registered after the OneSignal setup chain runs, so subscription changes go to the
        // shared singleton.
        OneSignal.addSubscriptionObserver(_instance);
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // Only a transition into the subscribed state forwards the token; unsubscribing sends
        // nothing to Adjust.
        if (stateChanges.getTo().getSubscribed()) {
            Adjust.setPushToken(stateChanges.getTo().getPushToken(), context);
        }
    }

    public static String getOneSignalPlayerID() {
        // The player ID is the user ID from OneSignal's current subscription status.
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
    }

    public static void setOneSignalTag(String key, String value){
        OneSignal.sendTag(key, value);
    }

    public static void setOneSignalTrigger(String key, String data) {
        OneSignal.addTrigger(key, data);
    }

    public static void removeOneSignalTrigger(String key) {
        OneSignal.removeTriggerForKey(key);
    }
}
