/*
 * Runs a native procedure on a Java thread, passing it two opaque long values, and offers blocking
 * helpers. create starts the thread, exit joins it, and suspend/resume wait and notify on the
 * thread object's monitor. Every public method returns 0, and interrupts are swallowed.
 */
package com.dw.bcap.base;

/** 系统线程类. */
final class TThread {

    private Thread mThread;
    private TThread() {

    }

    public int create(final long threadProc, final long userData) {
        mThread = new Thread( new Runnable() {
            @Override
            public void run() {
                nativeThreadProc(threadProc, userData);
            } });

        mThread.start();
        return 0;
    }

    public int destroy() {
        return 0;
    }

    public int exit() {
        // create must have run first, since mThread is null until then.
        if (mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException err) {
            }
        }
        return 0;
    }

    public int resume() {
        synchronized (mThread) {
            mThread.notify();
        }
        return 0;
    }

    public int sleep(int loops) {
        try {
            Thread.sleep(loops);
        } catch (InterruptedException e) {
        }
        return 0;
    }

    public synchronized int suspend() {
        try {
            // wait() requires holding the monitor of the object waited on
            synchronized (mThread) {
                // The calling thread blocks here, not the worker, until resume notifies on the
                // same object.
                mThread.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private native int nativeThreadProc(long threadProc, long userData);
}
