package org.cocos2dx.cpp;

import android.os.Bundle;

import com.ixmedor.ads.JAd;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: starts the internal ads, push and ad mediation bridges and hands its
 * lifecycle on to the ad nodes.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JYHYInternalAdMediation.init(this);
        OneSignalAndroid.init(this);
        JAd.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JAd.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JAd.onPause();
    }

    @Override
    protected void onDestroy() {
        JAd.onDestroy();
        super.onDestroy();
    }
}
