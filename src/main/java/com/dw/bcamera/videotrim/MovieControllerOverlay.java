/*
 * Builds the trim screen's controls in code: a centred play/pause image, and at the bottom a trim
 * bar above a black row of cancel and OK buttons. Trim-bar drags and play/pause clicks go to a
 * Listener (the player). Cancel and OK go to the OnClipListener, and OK carries the trim bar's
 * start and end times. The Context decides which TrimView class is built; either is used only
 * through the TrimBar interface, and one inner TrimBarListener serves both.
 */
package com.dw.bcamera.videotrim;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

/**
 * The controls over the playing movie: a play/pause button, the trim bar (the TrimView of the
 * caller's package) and the cancel/OK buttons that hand the chosen span to the OnClipListener.
 */
public class MovieControllerOverlay extends FrameLayout implements View.OnClickListener {

    public interface OnClipListener {
        void onClip(int startMs, int endMs);

        void onCancel();
    }

    /** What the overlay uses of a trim bar; both TrimView classes have it. */
    public interface TrimBar {
        int getTrimStartTime();

        int getTrimEndTime();

        void updateProgress(int time);

        void setMaxTrimDuration(int duration);

        void destroy();
    }

    /** What the overlay asks of the player. */
    interface Listener {
        void onPlayPause();

        void onSeekStart();

        void onSeekMove(int time);

        void onSeekEnd(int time);
    }

    /**
     * This is created with the field, before the constructor body runs, so it is ready when handed
     * to either TrimView.
     */
    private final TrimBarListener mTrimListener = new TrimBarListener();
    private final TrimBar mTrimBar;
    private final ImageView mPlayPauseView;
    private final OnClipListener mClipListener;
    /**
     * It is set after construction by setListener; until then play/pause and seek events are
     * dropped.
     */
    private Listener mListener;

    public MovieControllerOverlay(Context context, String videoPath, int maxDuration, OnClipListener clipListener) {
        super(context);
        mClipListener = clipListener;

        mPlayPauseView = new ImageView(context);
        mPlayPauseView.setId(R.id.trim_play_pause);
        mPlayPauseView.setImageResource(R.drawable.ic_trim_play);
        mPlayPauseView.setOnClickListener(this);
        addView(mPlayPauseView, new FrameLayout.LayoutParams(ScaleUtils.scale(120), ScaleUtils.scale(120), Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        // A MainActivity context gets the TrimView of that activity's package, and any other
        // context gets this package's TrimView. The TrimBar assignment and the later View cast
        // need each class to be both a View and a TrimBar.
        if (context instanceof com.sydetor.videoclipper.lmcxm.MainActivity) {
            com.sydetor.videoclipper.lmcxm.TrimView trimView = new com.sydetor.videoclipper.lmcxm.TrimView(context, videoPath);
            trimView.setTrimListener(mTrimListener);
            mTrimBar = trimView;
        } else {
            TrimView trimView = new TrimView(context, videoPath);
            trimView.setTrimListener(mTrimListener);
            mTrimBar = trimView;
        }
        mTrimBar.setMaxTrimDuration(maxDuration);
        bottom.addView((View) mTrimBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setBackgroundColor(Color.BLACK);
        // Width 0 with weight 1 gives the two buttons equal halves of the row.
        buttons.addView(makeButton(context, R.id.trim_cancel, R.string.cancel),
                new LinearLayout.LayoutParams(0, ScaleUtils.scale(96), 1));
        buttons.addView(makeButton(context, R.id.trim_ok, R.string.ok),
                new LinearLayout.LayoutParams(0, ScaleUtils.scale(96), 1));
        bottom.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * onClick tells the buttons apart by the ids set here.
     */
    private TextView makeButton(Context context, int id, int textId) {
        TextView tv = new TextView(context);
        tv.setId(id);
        tv.setText(textId);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(32));
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(this);
        return tv;
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    int getTrimStartTime() {
        return mTrimBar.getTrimStartTime();
    }

    int getTrimEndTime() {
        return mTrimBar.getTrimEndTime();
    }

    /**
     * This only swaps the icon; it does not start or stop playback.
     */
    void setPlaying(boolean playing) {
        mPlayPauseView.setImageResource(playing ? R.drawable.ic_trim_pause : R.drawable.ic_trim_play);
    }

    void updateProgress(int time) {
        mTrimBar.updateProgress(time);
    }

    void destroy() {
        mTrimBar.destroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.trim_play_pause) {
            if (mListener != null) {
                mListener.onPlayPause();
            }
        } else if (id == R.id.trim_ok) {
            // Example: with the bar at 2000 to 8000 ms, OK calls onClip(2000, 8000). A null
            // OnClipListener makes OK and cancel do nothing.
            if (mClipListener != null) {
                mClipListener.onClip(getTrimStartTime(), getTrimEndTime());
            }
        } else if (id == R.id.trim_cancel) {
            if (mClipListener != null) {
                mClipListener.onCancel();
            }
        }
    }

    /** Hears the trim bar of either TrimView and moves the player. */
    private class TrimBarListener implements TrimView.TrimListener,
            com.sydetor.videoclipper.lmcxm.TrimView.TrimListener {
        /**
         * Each callback ignores leftBar; the player is told only that a drag began, moved or
         * ended.
         */
        @Override
        public void trimBarStart(boolean leftBar) {
            if (mListener != null) {
                mListener.onSeekStart();
            }
        }

        @Override
        public void trimBarMove(boolean leftBar, int time) {
            if (mListener != null) {
                // While dragging, the player seeks to the dragged time so the frame under the bar
                // is shown.
                mListener.onSeekMove(time);
            }
        }

        @Override
        public void trimBarEnd(boolean leftBar, int time) {
            if (mListener != null) {
                // The end reports the trim start, not the released time, so playback restarts from
                // the span's start after either bar moves. For example, releasing the right bar at
                // 8000 ms with the start at 2000 ms seeks to 2000.
                mListener.onSeekEnd(getTrimStartTime());
            }
        }

        @Override
        public void onScroll(int time) {
            if (mListener != null) {
                // A scroll of the bar is handled like a finished drag and also restarts from the
                // trim start.
                mListener.onSeekEnd(getTrimStartTime());
            }
        }
    }
}
