/*
 * Stand-in for the cocos2d-x engine's Java side (the engine can't run here): an Activity whose
 * content is a GLSurfaceView that renders nothing. Events queued on it run on a GL thread of its
 * own, where the GPU stand-in of the tests answers GL calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private GLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    private static class Cocos2dxGLSurfaceView extends GLSurfaceView {
        private final ExecutorService glThread = Executors.newSingleThreadExecutor();

        Cocos2dxGLSurfaceView(Context context) {
            super(context);
        }

        @Override
        public void queueEvent(Runnable r) {
            glThread.execute(r);
        }
    }
}
