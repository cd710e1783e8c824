/* Stand-in for the OneSignal 3.x SDK: OSNotificationOpenResult, as OneSignalAndroid reads it. */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
