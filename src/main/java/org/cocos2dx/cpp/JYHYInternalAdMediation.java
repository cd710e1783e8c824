/*
 * Captures the current game frame and hands it to the InternalAd library, which plays an in-house
 * ad over it. `init` must run first: it stores the activity and registers the callback that clears
 * `s_Playing` and reports the result to native code through `PlayFinish`. `playInternalAd` reads
 * pixels on the GL thread, then pauses the activity and starts the ad on the UI thread. While
 * `switchAd` is false, `init` and `playInternalAd` do nothing, and both queries return false.
 */
package org.cocos2dx.cpp;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Log;

import com.ixmedor.internalad.InternalAd;
import com.ixmedor.internalad.InternalAdCallback;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class JYHYInternalAdMediation {
    private static String Log_Tag = "JYHYInternalAdMediation";
    private static AppActivity _activity;
    /**
     * Set to true as soon as playback is requested, and back to false by `init` or by the finish
     * callback. `isPlaying` reports it.
     */
    private static boolean s_Playing;
    /**
     * Implemented in native code, and receives the outcome as the string "true" or "false".
     */
    private static native void PlayFinish(String type);
    private static boolean switchAd = true;

    public static void init(final AppActivity activity){
        s_Playing = false;
        if (switchAd) {
           _activity = activity;
            InternalAd.getInstance().initWithAppName("candycharming", _activity, true, new InternalAdCallback() {
                @Override
                public void onFinish(boolean success) {
                    s_Playing = false;
                    // Reports focus as regained to the activity before the native side learns the
                    // outcome.
                    _activity.onWindowFocusChanged(true);
                    PlayFinish(success ? "true" : "false");
                    Log.d(Log_Tag, "play ad finish: " + success);
                }
            });
            Log.d(Log_Tag, "init");
        }
    }
    public static boolean hasInternalAd(){
        if (switchAd) {
            // The library is queried twice, once for the log and once for the return value.
            Log.d(Log_Tag, "hasInternalAd: " + InternalAd.getInstance().hasInternalAd());
            return InternalAd.getInstance().hasInternalAd();
        } else {
            return false;
        }
    }
    public static boolean isHitInternalAd() {
        if (switchAd) {
            Log.d(Log_Tag, "isHitInternalAd: " + InternalAd.getInstance().isHitInternalAd());
            return InternalAd.getInstance().isHitInternalAd();
        } else {
            return false;
        }
    }
    public static boolean isPlaying(){
        return s_Playing;
    }
    public static void playInternalAd(){
        if (switchAd) {
            // Raised before any asynchronous work, so `isPlaying` reports true even before the
            // frame has been captured.
            s_Playing = true;
            final GLSurfaceView glSurfaceView = _activity.getGLSurfaceView();
            // `queueEvent` runs on the GL thread, where the EGL context is current; `glReadPixels`
            // needs that context.
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    final GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    final Bitmap bmp = createBitmapFromGLSurface(0,0,glSurfaceView.getWidth(),glSurfaceView.getHeight(),gl);

                    // The captured bitmap is passed to the UI thread and may be null if the pixel
                    // read failed.
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Looper.myLooper() == null)
                            {
                                Looper.prepare();
                            }
                            _activity.onPause();
                            InternalAd.getInstance().playInternalAd(bmp);
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads a w×h block of the framebuffer and returns it as a top-down RGB_565 bitmap, or null on
     * `GLException`.
     */
    private static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            // Flip rows vertically and swap the red and blue channels
            for (int i = 0; i < h; i++) {
                offset1 = i * w;
                offset2 = (h - i - 1) * w;
                for (int j = 0; j < w; j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Swaps bits 16–23 with bits 0–7 and keeps the alpha and green bytes, so
                    // 0xFF0000FF becomes 0xFFFF0000.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00);
                    bitmapSource[offset2 + j] = pixel | blue | red;
                }
            }
        } catch (GLException e) {
            return null;
        }
        // RGB_565 stores no alpha, so the alpha byte kept by the loop is dropped here.
        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.RGB_565);
    }
}
