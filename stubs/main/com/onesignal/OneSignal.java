/*
 * Stand-in for the OneSignal 3.x push SDK (its service can't be reached from here). init
 * subscribes this device: it makes a player ID and a push token and tells the subscription
 * observers on the main thread. Tags and triggers are logged under the tag "OneSignal". A tap on a
 * notification comes from the host side through openNotification.
 */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class OneSignal {
    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler openedHandler;
    private static final Set<OSSubscriptionObserver> subscriptionObservers = new LinkedHashSet<OSSubscriptionObserver>();
    private static OSSubscriptionState subscription = new OSSubscriptionState(null, null);

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            openedHandler = handler;
            // The device registers with the service after init returns.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    subscription = new OSSubscriptionState(UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""));
                    for (OSSubscriptionObserver observer : subscriptionObservers) {
                        observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(subscription));
                    }
                }
            });
        }
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscription);
    }

    public static void sendTag(String key, String value) {
        Log.i("OneSignal", "sendTag " + key + "=" + value);
    }

    public static void addTrigger(String key, Object value) {
        Log.i("OneSignal", "addTrigger " + key + "=" + value);
    }

    public static void removeTriggerForKey(String key) {
        Log.i("OneSignal", "removeTriggerForKey " + key);
    }

    /**
     * Host side: the user taps a notification whose additional data is given.
     */
    public static void openNotification(JSONObject additionalData) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = additionalData;
        openedHandler.notificationOpened(result);
    }
}
