package com.dw.bcap.videoengine;

/** Stand-in for the native engine's audio fade (libbcap): a handle to a fade the assembler holds. */
public final class TAudioFade {
    long mNativeHandle;

    TAudioFade() {
    }
}
