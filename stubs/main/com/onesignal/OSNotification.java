/* Stand-in for the OneSignal 3.x SDK: OSNotification, as OneSignalAndroid reads it. */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
