package com.dw.bcap.videoengine;

/**
 * Stand-in for the native engine's EGL10 (javax.microedition.khronos) binding (libbcap): there is no GPU
 * under the host, and the stand-in renders on the CPU, so no EGL display, context or surface is ever made:
 * every call reports failure or gives nothing.
 */
public class TOpenGL10 extends TOpenGL {
    @Override
    public Object getContextHandle(Object context) {
        return null;
    }

    @Override
    public Object getDisplayHandle(Object display) {
        return null;
    }

    @Override
    public Object getSurfaceHandle(Object surface) {
        return null;
    }

    @Override
    public Object getConfigHandle(Object config) {
        return null;
    }

    @Override
    public boolean initOpenGL(Object display, int[] attrs) {
        return false;
    }

    @Override
    public boolean suspendOpenGL() {
        mSuspend = true;
        return false;
    }

    @Override
    public boolean resumeOpenGL(Object surface) {
        mSuspend = false;
        return false;
    }

    @Override
    public void uninitOpenGL() {
    }

    @Override
    public Object createEGLSurface(Object window) {
        return null;
    }

    @Override
    public void destroyEGLSurface(Object surface) {
    }

    @Override
    public boolean makeEGLSurfaceCurrent(Object surface) {
        return false;
    }
}
