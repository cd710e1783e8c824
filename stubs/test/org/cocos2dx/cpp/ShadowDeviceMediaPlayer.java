/*
 * Stand-in for the device's media player under Robolectric: as on the platform, stop() in a state
 * that does not allow it, such as the error state, throws IllegalStateException. Robolectric's
 * own player ignores such a call.
 */
package org.cocos2dx.cpp;

import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.media.MediaPlayer;

import java.util.EnumSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void _stop() {
        if (!EnumSet.of(PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED).contains(getState())) {
            throw new IllegalStateException("stop() called in state " + getState());
        }
        super._stop();
    }
}
