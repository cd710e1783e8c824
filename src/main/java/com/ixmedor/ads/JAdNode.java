package com.ixmedor.ads;

import android.app.Activity;

/**
 * One ad slot of a platform: a placement, its type, its status and the listener of its events.
 */
public abstract class JAdNode {
    public static boolean Debug = true;
    public static String Log_Tag = "JAd";

    public Activity activity;
    public String placementID;
    public JAdType adType;
    public JAdListener jAdListener;
    public String key;
    public JAdStatus status = JAdStatus.None;
    public int completeCount = 0;
    public boolean autoLoad = true;
    public String testDeviceID = "";

    public abstract void load();

    public abstract void playAd();

    public boolean loadSuccess() {
        return status == JAdStatus.LoadSuccess;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
