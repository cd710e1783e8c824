/* Stand-in for the OneSignal 3.x SDK: told of each change of this device's subscription. */
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
