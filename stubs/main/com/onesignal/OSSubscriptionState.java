/* Stand-in for the OneSignal 3.x SDK: this device's player ID and push token; subscribed once it has a token. */
package com.onesignal;

public class OSSubscriptionState {
    private final String userId;
    private final String pushToken;

    OSSubscriptionState(String userId, String pushToken) {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public boolean getSubscribed() {
        return pushToken != null;
    }
}
