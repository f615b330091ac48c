/*
 * Drives a VideoView for trimming. It starts playback at once, adds the MovieControllerOverlay
 * over rootView, and checks every 100 ms to show the position on the trim bar and send playback
 * back to the trim start when it leaves the span. The overlay calls back through the Listener
 * methods for play/pause and seeking, and mDragging stops those checks from moving the position
 * during a drag. The activity must forward onPause, onResume, onSaveInstanceState, onDestroy and
 * media key events.
 */
package com.dw.bcamera.videotrim;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dw.bcap.videoengine.TMediaKit;
import com.dw.common.BTLog;
import com.sydetor.videoclipper.lmcxm.R;

/**
 * Plays the movie in the VideoView of rootView (R.id.surface_view), loops the trimmed span and
 * hosts the MovieControllerOverlay whose OK button reports the span to the OnClipListener.
 */
public class MoviePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MovieControllerOverlay.Listener {
    private static final String TAG = "MoviePlayer";

    private static final String KEY_VIDEO_POSITION = "video-position";
    private static final float RATIO3_4 = 0.75f;
    /**
     * Milliseconds between progress checks, about ten per second.
     */
    private static final int PROGRESS_INTERVAL = 100;

    private final VideoView mVideoView;
    private final MovieControllerOverlay mController;
    /**
     * The handler is bound to the looper of the thread that builds the player, which must have
     * one; it runs the progress checks.
     */
    private final Handler mHandler = new Handler();
    /**
     * When false, reaching the end of the span or of the file stops playback instead of looping.
     */
    private final boolean mCanReplay;
    /**
     * This may be null; each use checks it.
     */
    private final TMediaKit.TMediaInfo mInfo;

    private int mVideoPosition = 0;
    private boolean mHasPaused = false;
    private boolean mDragging = false;

    private final Runnable mProgressChecker = new Runnable() {
        @Override
        public void run() {
            setProgress();
            // The runnable reposts itself, so the loop runs until removeCallbacks in onPause,
            // onError or onDestroy.
            mHandler.postDelayed(mProgressChecker, PROGRESS_INTERVAL);
        }
    };

    public MoviePlayer(View rootView, final Activity activity, Uri videoUri, Bundle savedInstance,
                       boolean canReplay, int maxDuration, MovieControllerOverlay.OnClipListener clipListener) {
        mCanReplay = canReplay;
        mInfo = TMediaKit.getMediaInfo(videoUri.getPath());
        mVideoView = (VideoView) rootView.findViewById(R.id.surface_view);

        mController = new MovieControllerOverlay(activity, videoUri.getPath(), maxDuration, clipListener);
        ((ViewGroup) rootView).addView(mController, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mController.setListener(this);

        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setVideoURI(videoUri);

        if (savedInstance != null) {
            mVideoPosition = savedInstance.getInt(KEY_VIDEO_POSITION, 0);
            // Restores the position written by onSaveInstanceState before playback starts.
            mVideoView.seekTo(mVideoPosition);
        }
        mVideoView.start();
        mController.setPlaying(true);
        mHandler.post(mProgressChecker);
    }

    /** Keeps the play position inside the trimmed span and shows it on the trim bar. */
    private void setProgress() {
        if (mDragging) {
            return;
        }
        int position = mVideoView.getCurrentPosition();
        int start = mController.getTrimStartTime();
        int end = mController.getTrimEndTime();
        // Example: with a span of 2000 to 8000 ms and playback at 8050 ms, this seeks to 2000.
        // When end is not after start, the position is left alone.
        if (mVideoView.isPlaying() && end > start && (position >= end || position < start)) {
            mVideoView.seekTo(start);
            position = start;
            if (!mCanReplay) {
                pauseVideo();
            }
        }
        mController.updateProgress(position);
    }

    private void playVideo() {
        mVideoView.start();
        mController.setPlaying(true);
    }

    private void pauseVideo() {
        mVideoView.pause();
        mController.setPlaying(false);
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public int getDuration() {
        int duration = mVideoView.getDuration();
        // Falls back to the probed media duration when the player does not know the duration yet;
        // if neither knows it, the player's value of 0 or less is returned.
        if (duration <= 0 && mInfo != null) {
            duration = mInfo.mDuration;
        }
        return duration;
    }

    /** The 3:4 (or 4:3) centre of the frame, in the pixels of the video after rotation. */
    public Rect getImageClipRect() {
        int w = 0;
        int h = 0;
        if (mInfo != null) {
            w = mInfo.mVideoWidth;
            h = mInfo.mVideoHeight;
            // A quarter-turn rotation swaps width and height, so the rect is in the displayed
            // orientation.
            if (mInfo.mVideoRotation == 90 || mInfo.mVideoRotation == 270) {
                int t = w;
                w = h;
                h = t;
            }
        }
        int cw = w;
        int ch = h;
        if (w <= h) {
            // portrait: width : height = 3 : 4
            if (w / RATIO3_4 <= h) {
                // Example: 1920x1080 rotated 90 gives w=1080 and h=1920; 1080/0.75=1440 fits, so
                // the rect is (0, 240, 1080, 1680). With no media info the rect is empty at 0,0.
                ch = (int) (w / RATIO3_4);
            } else {
                cw = (int) (h * RATIO3_4);
            }
        } else {
            // landscape: width : height = 4 : 3
            if (h / RATIO3_4 <= w) {
                // Example: 1920x1080 unrotated gives cw=1440 and the rect (240, 0, 1680, 1080).
                cw = (int) (h / RATIO3_4);
            } else {
                ch = (int) (w * RATIO3_4);
            }
        }
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    public void onPause() {
        mHasPaused = true;
        mHandler.removeCallbacks(mProgressChecker);
        // The position is kept for onResume and onSaveInstanceState.
        mVideoPosition = mVideoView.getCurrentPosition();
        pauseVideo();
    }

    public void onResume() {
        // This resumes only after an onPause, so the first onResume after construction does not
        // restart playback that is already running.
        if (mHasPaused) {
            mVideoView.seekTo(mVideoPosition);
            playVideo();
            mHandler.post(mProgressChecker);
            mHasPaused = false;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_VIDEO_POSITION, mVideoPosition);
    }

    public void onDestroy() {
        // Drops the progress loop and any other posted work before the player and the trim bar are
        // released.
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
        mController.destroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mCanReplay) {
            mVideoView.seekTo(mController.getTrimStartTime());
            playVideo();
        } else {
            mController.setPlaying(false);
        }
        onCompletion();
    }

    /**
     * This empty hook runs after each completion, so a subclass can add behaviour.
     */
    public void onCompletion() {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        BTLog.e(TAG, "play error: " + what + ", " + extra);
        mHandler.removeCallbacks(mProgressChecker);
        mController.setPlaying(false);
        // Returning true marks the error as handled, so the VideoView neither shows its own dialog
        // nor calls onCompletion.
        return true;
    }

    @Override
    public void onPlayPause() {
        if (mVideoView.isPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    @Override
    public void onSeekStart() {
        // The flag is set before pausing, so setProgress stops moving or clamping the position
        // during the drag.
        mDragging = true;
        pauseVideo();
    }

    @Override
    public void onSeekMove(int time) {
        mVideoView.seekTo(time);
    }

    @Override
    public void onSeekEnd(int time) {
        // Clears the drag flag and resumes; the overlay passes the trim start here.
        mDragging = false;
        mVideoView.seekTo(time);
        playVideo();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            // Repeats of a media key are consumed without toggling again.
            return isMediaKey(keyCode);
        }
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            onPlayPause();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (mVideoView.isPlaying()) {
                pauseVideo();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (!mVideoView.isPlaying()) {
                playVideo();
            }
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the key-up of the same four keys that onKeyDown handles.
        return isMediaKey(keyCode);
    }

    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }
}
