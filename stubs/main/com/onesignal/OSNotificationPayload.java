/* Stand-in for the OneSignal 3.x SDK: OSNotificationPayload, as OneSignalAndroid reads it. */
package com.onesignal;

public class OSNotificationPayload {
    public org.json.JSONObject additionalData;
}
