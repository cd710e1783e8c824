/* Stand-in for the OneSignal 3.x SDK: a change of this device's subscription. */
package com.onesignal;

public class OSSubscriptionStateChanges {
    private final OSSubscriptionState to;

    OSSubscriptionStateChanges(OSSubscriptionState to) {
        this.to = to;
    }

    public OSSubscriptionState getTo() {
        return to;
    }
}
