/*
 * Stand-in for the game's native side under Robolectric: receives the native PlayFinish callback
 * of the internal ad bridge and keeps what it received, in order.
 */
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(JYHYInternalAdMediation.class)
public class ShadowJYHYInternalAdMediation {
    public static final List<String> playFinished = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void PlayFinish(String type) {
        playFinished.add(type);
    }
}
