/*
 * Stand-in for the game's native side under Robolectric: receives the native AdEvent callback of
 * the ad mediation bridge and keeps each event as "key event code", in order.
 */
package com.ixmedor.ads;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(JAd.class)
public class ShadowJAd {
    public static final List<String> events = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void AdEvent(String key, String event, int code) {
        events.add(key + " " + event + " " + code);
    }
}
