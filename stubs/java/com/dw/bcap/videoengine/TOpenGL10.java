package com.dw.bcap.videoengine;

/**
 * Stand-in for the native engine's EGL10 (javax.microedition.khronos) binding (libbcap): the same as the
 * EGL14 one, TOpenGL14: there is no GPU under the host, so every call reports failure or gives nothing.
 */
public class TOpenGL10 extends TOpenGL14 {
}
