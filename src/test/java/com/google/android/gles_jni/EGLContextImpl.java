/*
 * Holds no state: the handle passed to the constructor is dropped, so every instance behaves alike
 * and EGLImpl can share one.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Test host stand-in for Android's EGL context (see EGLImpl): Android's creates a native GL
 * binding; this one has none, and getGL() answers null.
 */
public class EGLContextImpl extends EGLContext {

    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
