/*
 * Answers every EGL10 call with success and a shared object, so code that gets a display, chooses
 * a config, creates a context and window surface, makes them current and swaps buffers runs
 * through without an error. No call keeps state. Create and get calls return the same three static
 * objects, and destroy and terminate calls change nothing. eglChooseConfig is the only method that
 * writes into its arguments. Calls may therefore come in any order, even a destroy before a
 * create.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Test host stand-in for Android's EGL (the class EGLContext.getEGL() creates): a display, context
 * and window surface that do nothing, every call succeeding. Android's own is native and
 * Robolectric neither instruments nor shadows javax.microedition.khronos.egl, so on a JVM the
 * game view's surface callbacks (AdaContext) end the game thread without this; GL itself
 * (android.opengl.GLES20) is Robolectric's no-op. It comes before android-all on the test class
 * path. Its context (EGLContextImpl) answers getGL() with null without loading GL here: the sandbox
 * loads GL on its own.
 */
public class EGLImpl implements EGL10 {

    /**
     * One display, surface and context are shared by every call, so a caller comparing
     * eglGetCurrentContext with the context it created finds them identical.
     */
    private static final EGLDisplay DISPLAY = new EGLDisplay() {};
    private static final EGLSurface SURFACE = new EGLSurface() {};
    private static final EGLContext CONTEXT = new EGLContextImpl(1);

    /**
     * Fills up to a3 slots of a2 with new configs and reports that count in a4[0]; e.g. a3 = 5
     * with a one-slot array gives one config and a4[0] = 1.
     */
    public boolean eglChooseConfig(EGLDisplay a0, int[] a1, EGLConfig[] a2, int a3, int[] a4) {
        // Clamping to the array length keeps the loop inside a2, and a null a2 gives zero configs
        // instead of a NullPointerException.
        a3 = Math.min(a3, a2 == null ? 0 : a2.length);
        for (int i = 0; i < a3; i++) a2[i] = new EGLConfig() {};
        if (a4 != null) a4[0] = a3;
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay a0, EGLSurface a1, Object a2) { return true; }
    public EGLContext eglCreateContext(EGLDisplay a0, EGLConfig a1, EGLContext a2, int[] a3) { return CONTEXT; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay a0, EGLConfig a1, int[] a2) { return SURFACE; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3) { return SURFACE; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3) { return SURFACE; }
    public boolean eglDestroyContext(EGLDisplay a0, EGLContext a1) { return true; }
    public boolean eglDestroySurface(EGLDisplay a0, EGLSurface a1) { return true; }
    public boolean eglGetConfigAttrib(EGLDisplay a0, EGLConfig a1, int a2, int[] a3) { return true; }
    public boolean eglGetConfigs(EGLDisplay a0, EGLConfig[] a1, int a2, int[] a3) { return true; }
    public EGLContext eglGetCurrentContext() { return CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int a0) { return SURFACE; }
    public EGLDisplay eglGetDisplay(Object a0) { return DISPLAY; }
    /**
     * Always EGL_SUCCESS, which agrees with every boolean call returning true.
     */
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay a0, int[] a1) { return true; }
    public boolean eglMakeCurrent(EGLDisplay a0, EGLSurface a1, EGLSurface a2, EGLContext a3) { return true; }
    public boolean eglQueryContext(EGLDisplay a0, EGLContext a1, int a2, int[] a3) { return true; }
    public String eglQueryString(EGLDisplay a0, int a1) { return ""; }
    public boolean eglQuerySurface(EGLDisplay a0, EGLSurface a1, int a2, int[] a3) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglSwapBuffers(EGLDisplay a0, EGLSurface a1) { return true; }
    public boolean eglTerminate(EGLDisplay a0) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int a0, Object a1) { return true; }
}
