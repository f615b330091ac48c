package com.dw.bcap.videoengine;

import com.dw.bcap.base.TException;

/**
 * Stand-in for the native engine's MV player (libbcap TPlayer): a play clock over the assembler's timeline.
 * While playing it reports status 2 (progress: current and total ms) about every 40 ms and status 6 at the
 * end; pause, seek and stop act on that clock. Nothing is drawn (no video decoder on the host).
 */
public class TPlayer {
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_END = 6;
    private static final int TICK_MS = 40;

    public interface IPlayerProgressListener {
        void onPlayerChanged(int status, int currProgress, int totalProgress, int errorCode);
    }

    private TAssembler mAssembler;
    private IPlayerProgressListener mListener;
    private int mPosition;
    private Thread mClock;
    private volatile boolean mPlaying;

    public TPlayer() {
    }

    public void init(TDisplayContext display, TAssembler assembler, IPlayerProgressListener listener)
            throws TException {
        if (mAssembler != null) {
            throw TException.reInitException();
        }
        if (assembler == null || TTimeline.of(assembler) == null) {
            throw TException.invalidParamException();
        }
        mAssembler = assembler;
        mListener = listener;
    }

    private TTimeline timeline() throws TException {
        TTimeline t = mAssembler == null ? null : TTimeline.of(mAssembler);
        if (t == null) {
            throw TException.notInitException();
        }
        return t;
    }

    public synchronized void play() throws TException {
        final int total = timeline().getDuration();
        if (mPlaying) {
            return;
        }
        mPlaying = true;
        mClock = new Thread("TPlayer-clock") {
            @Override
            public void run() {
                // a tick of sleep is a tick of playback (the host's clock is the test's fake clock)
                while (mPlaying) {
                    try {
                        Thread.sleep(TICK_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    int pos;
                    synchronized (TPlayer.this) {
                        if (!mPlaying || mClock != Thread.currentThread()) {
                            return;
                        }
                        mPosition = Math.min(total, mPosition + TICK_MS);
                        pos = mPosition;
                        if (pos >= total) {
                            mPlaying = false;
                        }
                    }
                    report(pos >= total ? STATUS_END : STATUS_PLAYING, pos, total);
                }
            }
        };
        mClock.setDaemon(true);
        mClock.start();
    }

    private void report(int status, int pos, int total) {
        IPlayerProgressListener l = mListener;
        if (l != null) {
            l.onPlayerChanged(status, pos, total, 0);
        }
    }

    public synchronized void pause() throws TException {
        timeline();
        mPlaying = false;
        mClock = null;
    }

    /** Moves the clock to ms (mode 4: nearest frame); reports the new position. */
    public void seek(int ms, int mode) throws TException {
        int total = timeline().getDuration();
        int pos;
        synchronized (this) {
            mPosition = Math.max(0, Math.min(ms, total));
            pos = mPosition;
        }
        report(STATUS_PLAYING, pos, total);
    }

    public synchronized void stop() throws TException {
        mPlaying = false;
        mClock = null;
        mPosition = 0;
    }

    public void setMainAudioTrackMixPercent(int percent) throws TException {
        timeline().setMainMixPercent(Math.max(0, Math.min(100, percent)));
    }

    public void suspendContext() throws TException {
        pause();
    }

    public void resumeContext(Object holder) throws TException {
        timeline();
    }

    public synchronized void unInit() throws TException {
        mPlaying = false;
        mClock = null;
        mAssembler = null;
        mListener = null;
    }

    /** Current clock position in ms. */
    public synchronized int getPosition() {
        return mPosition;
    }
}
