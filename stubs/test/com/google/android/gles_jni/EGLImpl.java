/*
 * Stand-in for the GPU under Robolectric, found before android-all's EGLImpl on the test class
 * path: the current context's GL answers glReadPixels with a frame of one colour (RGBA bytes
 * 0x20, 0x80, 0xE0, 0xFF) and ignores every other call. The other EGL calls do nothing.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLImpl implements EGL10 {
    /** One pixel as glReadPixels writes it on a little-endian device: 0xAABBGGRR. */
    public static final int PIXEL = 0xFFE08020;

    private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Any other call returns null, so a GL method returning a primitive, such as
            // glGetError, throws NullPointerException.
            if (method.getName().equals("glReadPixels")) {
                IntBuffer pixels = (IntBuffer) args[6];
                // Only width and height (args 2 and 3) matter: a 2 by 3 read puts six PIXEL ints,
                // whatever the format or type.
                int[] frame = new int[(Integer) args[2] * (Integer) args[3]];
                Arrays.fill(frame, PIXEL);
                pixels.put(frame);
            }
            return null;
        }
    });

    private final EGLContext context = new EGLContext() {
        @Override
        public GL getGL() {
            return gl;
        }
    };

    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) { return false; }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return false; }
    /**
     * Every created or current context is this one object; unlike a real EGL, choosing configs and
     * initializing report false.
     */
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) { return context; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { return null; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { return null; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) { return null; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) { return false; }
    public EGLContext eglGetCurrentContext() { return context; }
    public EGLDisplay eglGetCurrentDisplay() { return null; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return null; }
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) { return false; }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    public String eglQueryString(EGLDisplay display, int name) { return null; }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    public boolean eglReleaseThread() { return false; }
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglTerminate(EGLDisplay display) { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
}
