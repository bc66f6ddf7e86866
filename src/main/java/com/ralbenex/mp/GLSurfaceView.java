package com.ralbenex.mp;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * android.opengl.GLSurfaceView whose Renderer returns the native frame's result from onDrawFrame.
 * setRenderer wraps that Renderer into the platform one, which ignores the result.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        void onSurfaceChanged(GL10 gl, int width, int height);
        int onDrawFrame(GL10 gl);
    }

    /**
     * Set when window surfaces must use an RGB565 EGL config even where 8888 is supported.
     * Nothing sets it, so the config follows the probe and the system property.
     */
    public static boolean eglConfigRGB565Only = false;

    public GLSurfaceView(Context context) {
        super(context);
    }

    public static boolean getEGLConfigRGB565Only() {
        return eglConfigRGB565Only;
    }

    public void setRenderer(final Renderer renderer) {
        super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }
}
