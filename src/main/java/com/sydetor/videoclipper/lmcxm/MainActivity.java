/*
 * Plays a video file passed in by the launching intent, lets the user mark a span on the player,
 * then cuts that span into an MP4 through TMediaKit's transcoder. The player reports the chosen
 * span back through onClip, which picks an output name, checks the source with getMediaInfo and
 * builds an ffmpeg-style argument list in startVideoClip. The transcode runs on its own thread and
 * reports progress through onNotifyCallback. mHandler carries the progress and the final result
 * back to the main thread. When the transcode ends, the activity sets its result, finishes and
 * ends the process, whether it succeeded or failed.
 */
package com.sydetor.videoclipper.lmcxm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dw.bcamera.videotrim.MovieControllerOverlay;
import com.dw.bcamera.videotrim.MoviePlayer;
import com.dw.bcap.videoengine.TMediaKit;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements TMediaKit.TTranscoder.TTranscoderCallback,
        MovieControllerOverlay.OnClipListener {
    /**
     * Resolved once, when the class loads, to the public DCIM directory on external storage.
     */
    public static final String CAMERA_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    /**
     * onCreate creates this "qbb6" subfolder if it does not exist yet.
     */
    public static final String VIDEO_DIR = new File(CAMERA_DIR, "qbb6").getPath();
    private TMediaKit.TTranscoder mTranscoder = null;
    /**
     * Percent done, from 0 to 100. It is written on the transcoder thread in onNotifyCallback and
     * read on the main thread by mSetProgress.
     */
    private int mCurrentProgress;
    private MoviePlayer mPlayer;
    private String mFilename;
    private int mMaxWidth;
    private int mMaxHeight;
    private String mOutputPath;
    private String mOutputFile;
    /**
     * Set just before the clip starts; clipFinished subtracts it to log how long the clip took.
     */
    private long mTrimBeginTime = 0;
    /**
     * Clip length in milliseconds (end - start). It is the divisor for progress and is returned as
     * the "duration" extra.
     */
    private int mDuration;
    private int mOutBitrate;
    private int mOutBitreateSoft;
    private int mMaxDuration;
    private ProgressDialog mWaitingDialog;
    private boolean mHWCodec;
    private final Handler mHandler = new Handler();
    /**
     * Posted to mHandler so the dialog is only touched on the main thread. The null check covers a
     * dialog that was already dismissed.
     */
    private final Runnable mSetProgress = new Runnable() {
        public void run() {
            if (null != mWaitingDialog) {
                mWaitingDialog.setProgress(mCurrentProgress);
            }
        }
    };

    private volatile boolean mAbort = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮
        setContentView(R.layout.activity_main);
        // 获取参数
        Intent intent = getIntent();
        // Both extras are required; if either is missing, the activity finishes before any player
        // or folder is set up.
        mFilename = intent.getStringExtra("input_file");
        mOutputPath = intent.getStringExtra("output_path");
        if (null == mFilename || null == mOutputPath) {
            finish();
            return;
        }
        // A missing, zero or negative value falls back to 60000 ms, which is passed to
        // MoviePlayer.
        mMaxDuration = intent.getIntExtra("max_duration", 60 * 1000);
        if (mMaxDuration <= 0) {
            mMaxDuration = 60 * 1000;
        }
        // These bounds feed calculateResolution. mMaxHeight limits the shorter side of the output
        // and mMaxWidth the longer side.
        mMaxWidth = intent.getIntExtra("max_width", 854);
        mMaxHeight = intent.getIntExtra("max_height", 480);
        mOutBitrate = intent.getIntExtra("out_bitrate", 1280 * 1000);
        mOutBitreateSoft = intent.getIntExtra("out_bitrate_soft", 3000 * 1000);
        mHWCodec = intent.getBooleanExtra("hw_support", false);

        // 播放文件
        startPlayVideo(Uri.fromFile(new File(mFilename)), savedInstanceState);

        // make sure there is an outpath
        File path = new File(VIDEO_DIR);
        if (!path.exists()) {
            path.mkdirs();
        }

    }

    private static final int PICK_VIDEO = 100;

    private void selectVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        try {
            // If no app can handle the pick, the exception is caught and nothing happens.
            startActivityForResult(Intent.createChooser(intent, "Select a video"), PICK_VIDEO);
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK) {
            Uri mImageCaptureUri = data.getData();
            String[] filePathColumn = {MediaStore.Video.Media.DATA};
            Cursor cursor = null;

            try {
                cursor = getContentResolver().query(mImageCaptureUri, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally so the cursor is released even when the query or read throws.
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

    }

    private void startPlayVideo(Uri videoUri, Bundle savedInstanceState) {
        View rootView = findViewById(R.id.movie_view_root);
        // The trailing this registers the activity as the OnClipListener, so a finished selection
        // on the player calls onClip with start and end in milliseconds.
        mPlayer = new MoviePlayer(rootView, this, videoUri, savedInstanceState, true, mMaxDuration, this) {
            @Override
            public void onCompletion() {
            }
        };
    }

    private void startVideoTrim(String input, String output, int w, int h, int ss, int time) {

    }

    /**
     * Positions ss and time are in milliseconds and become seconds, so 1500 becomes "1.5". -ss is
     * placed before -i so the seek applies to the input, and a zero ss or time leaves that option
     * out.
     */
    private void startVideoClip(String input, String output, int ss, int time, int w,
                                int h, int degree, int video, int audio, long fileSize, float fps, int durationAll, boolean whChanged, String creation_time) {
        // Fixed 128-slot buffer with iCount as the fill level. The longest path adds 29 entries: 8
        // for input and timing, 10 for video, 8 for audio and flags, 2 for metadata and 1 for the
        // output.
        String[] aTmpCmd = new String[128];
        int iCount = 0;
        aTmpCmd[iCount++] = "ffmpeg";
        aTmpCmd[iCount++] = "-y";
        if (ss != 0) {
            aTmpCmd[iCount++] = "-ss";
            aTmpCmd[iCount++] = String.valueOf(ss / 1000.0f);
        }
        aTmpCmd[iCount++] = "-i";
        aTmpCmd[iCount++] = input;
        if (time != 0) {
            aTmpCmd[iCount++] = "-t";
            aTmpCmd[iCount++] = String.valueOf(time / 1000.0f);
        }

        // US symbols keep '.' as the decimal separator on any device locale. The pattern "00.00"
        // turns 30 into "30.00" and 29.97 into "29.97".
        DecimalFormat df = new DecimalFormat("", new DecimalFormatSymbols(Locale.US));
        df.applyPattern("00.00");

        boolean needConvert = false;
        float orifps = fps;
        // Frame rates above 30, or zero and below, are clamped to 30. For example, 59.94 becomes
        // 30, which changes fps and forces a re-encode.
        if (fps > 30 || fps <= 0) {
            fps = 30;
        }
        if (orifps != fps) {
            needConvert = true;
        }
        // Any requested target size means the frames must be re-encoded.
        if (!needConvert && w != 0 && h != 0) {
            needConvert = true;
        }
        // Video codecs other than 28 and 13 are always re-encoded.
        if (!needConvert && video != 28 && video != 13) {
            needConvert = true;
        }
        if (!needConvert) {
            // Estimates bytes per whole second of the full file. For example, 30 MiB over 60000 ms
            // gives 524288, which is at least 204800, so the file is converted. Files of 1000 ms
            // or less always convert, which also avoids dividing by zero.
            if (durationAll > 1000) {
                long fs = fileSize / (durationAll / 1000);
                if (fs >= 200 * 1024) {
                    needConvert = true;
                }
            } else {
                needConvert = true;
            }
        }
        if (!needConvert) {
            // With nothing forcing a re-encode, the video stream is copied as is. No scaling or -r
            // option is added in that case.
            aTmpCmd[iCount++] = "-c:v";
            aTmpCmd[iCount++] = "copy";
        } else {
            if (13 == 28) {
                aTmpCmd[iCount++] = "-vcodec";
                aTmpCmd[iCount++] = "libx264";
                aTmpCmd[iCount++] = "-profile:v";
                aTmpCmd[iCount++] = "baseline";
                aTmpCmd[iCount++] = "-b:v";
                aTmpCmd[iCount++] = String.valueOf(mOutBitrate);
            } else {
                aTmpCmd[iCount++] = "-c:v";
                aTmpCmd[iCount++] = "mpeg4";
                aTmpCmd[iCount++] = "-b:v";
                aTmpCmd[iCount++] = String.valueOf(mOutBitreateSoft);
            }
            // Keyframe interval of 30 frames.
            aTmpCmd[iCount++] = "-g";
            aTmpCmd[iCount++] = "30";
            // The degree argument acts as a pixel offset. Positive means scale then crop at that
            // offset, zero means plain resize, and negative means scale then pad by its absolute
            // value. whChanged chooses whether width or height is fixed in the scale and which
            // axis the offset applies to.
            if (w > 0 && h > 0) {
                if (degree > 0) {    //需要缩放并裁剪
                    if (whChanged) {
                        aTmpCmd[iCount++] = "-vf";
                        // For example, w=480, h=270, degree=10 gives
                        // "scale=480:-1,crop=480:270:0:10". The -1 keeps the aspect ratio from the
                        // scaled width.
                        aTmpCmd[iCount++] = "scale=" + w + ":-1,crop=" + w + ":" + h + ":" + "0" + ":" + degree;
                    } else {
                        aTmpCmd[iCount++] = "-vf";
                        aTmpCmd[iCount++] = "scale=-1:" + h + ",crop=" + w + ":" + h + ":" + degree + ":0";
                    }
                } else if (degree == 0) {    //只需缩放
                    aTmpCmd[iCount++] = "-s";
                    aTmpCmd[iCount++] = String.format("%dx%d", w, h);
                } else if (degree < 0) {   //需要补边
                    if (whChanged) {
                        aTmpCmd[iCount++] = "-vf";
                        // The added border is filled with black; the offset places the scaled
                        // image inside the w x h frame.
                        aTmpCmd[iCount++] = "scale=" + w + ":-1,pad=" + w + ":" + h + ":0:" + Math.abs(degree) + ":black";
                    } else {
                        aTmpCmd[iCount++] = "-vf";
                        aTmpCmd[iCount++] = "scale=-1:" + h + ",pad=" + w + ":" + h + ":" + Math.abs(degree) + ":0:black";
                    }
                }
            }
            aTmpCmd[iCount++] = "-r";
            // Output frame rate, as the clamped fps formatted above.
            aTmpCmd[iCount++] = df.format(fps);
        }

        // Audio is always re-encoded to AAC at 24k, even when the video is copied. +faststart
        // moves the MP4 index to the front of the file, and neighbor sets nearest-neighbour
        // scaling.
        aTmpCmd[iCount++] = "-c:a";
        aTmpCmd[iCount++] = "libfdk_aac";
        aTmpCmd[iCount++] = "-b:a";
        aTmpCmd[iCount++] = "24k";
        aTmpCmd[iCount++] = "-movflags";
        aTmpCmd[iCount++] = "+faststart";
        aTmpCmd[iCount++] = "-sws_flags";
        aTmpCmd[iCount++] = "neighbor";
        // The source creation time is carried into the output only when getMediaInfo supplied one.
        if (!TextUtils.isEmpty(creation_time)) {
            aTmpCmd[iCount++] = "-metadata";
            aTmpCmd[iCount++] = "creation_time=" + creation_time;
        }
        // The output path must come last in the argument list.
        aTmpCmd[iCount++] = output;

        // Copies only the iCount filled slots, so no null entries reach triming.
        String aCmd[] = new String[iCount];
        for (int i = 0; i < iCount; i++) {
            aCmd[i] = aTmpCmd[i];
        }

        // Set before the thread starts so progress from this run reaches onNotifyCallback.
        TMediaKit.TTranscoder.setProgressCallback(this);
        final String[] args = aCmd;
        // triming blocks until the transcode ends, so it runs off the main thread.
        Thread clipThread = new Thread("Video Clipper") {
            @Override
            public void run() {
                clipperRun(args, creation_time);
            }

        };
        clipThread.start();
    }

    private void clipperRun(final String[] args, final String creation_time) {
        if (null == mTranscoder) {
            mTranscoder = new TMediaKit.TTranscoder();
        }
        long begin = System.currentTimeMillis();
        // triming returns 0 on success; any other value is treated as failure below.
        int ret = mTranscoder.triming(args);
        Log.i("Video Clip", "ret = " + ret + ", time=" + (System.currentTimeMillis() - begin));
        System.gc();
        // The result is posted to the main thread because abortClip and clipFinished touch the
        // dialog and finish the activity.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ret != 0) {
                    abortClip();
                } else {
                    clipFinished(creation_time);
                }
            }
        });
    }

    /**
     * Returns output_file and duration to the caller. When a creation time exists, it is parsed as
     * "yyyy-MM-dd HH:mm:ss" in the default locale and time zone into epoch milliseconds. A parse
     * failure still puts create_time, as 0.
     */
    private void clipFinished(String create_time) {
        Log.i("BT", "trim video costs " + (System.currentTimeMillis() - mTrimBeginTime) + "ms");
        Intent data = new Intent();
        data.putExtra("output_file", mOutputFile);
        data.putExtra("duration", mDuration);
        if (!TextUtils.isEmpty(create_time)) {
            long time = 0;
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d = sdf.parse(create_time);
                if (null != d) {
                    time = d.getTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            data.putExtra("create_time", time);
        }
        setResult(RESULT_OK, data);
        finish();
        mTranscoder = null;
        // Ends the whole process right after the result is set and finish is called.
        System.exit(0);
    }

    @Override
    public void onStart() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Takes transient music-stream focus with no listener while the activity is visible;
        // onStop gives it up.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        super.onStop();
    }

    @Override
    public void onPause() {
        // The player follows the activity's pause, resume, save and destroy events, each guarded
        // for a null player.
        if (mPlayer != null) {
            mPlayer.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mPlayer != null) {
            mPlayer.onResume();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPlayer != null) {
            mPlayer.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any pending progress update so mSetProgress does not run after the activity is
        // gone.
        mHandler.removeCallbacks(mSetProgress);
        if (mPlayer != null) {
            mPlayer.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the player first and reach the default handling only if the player does
        // not consume them.
        return mPlayer == null ? super.onKeyDown(keyCode, event) : (mPlayer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mPlayer == null ? super.onKeyUp(keyCode, event) : (mPlayer.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event));
    }

    /**
     * Runs on a failed transcode or when the dialog is cancelled; both happen after onClip has set
     * mOutputFile. The partial output is only marked for deletion at VM exit, and the activity
     * reports RESULT_CANCELED. The process exits if a transcoder was created.
     */
    private void abortClip() {
        mAbort = true;
        hideWaitingDialog();
        File file = new File(mOutputFile);
        file.deleteOnExit();
        onCancel();
        if (mTranscoder != null) {
            mTranscoder = null;
            System.exit(0);
        }
    }

    @SuppressLint("NewApi")
    private void showWaitingDialog() {
        // Any previous dialog is cancelled and progress restarts at 0.
        if (null != mWaitingDialog) {
            mWaitingDialog.cancel();
            mWaitingDialog = null;
        }
        mCurrentProgress = 0;
        mWaitingDialog = new ProgressDialog(this);
        mWaitingDialog.setTitle(R.string.waiting);
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mWaitingDialog.setMax(100);
        mWaitingDialog.setProgress(mCurrentProgress);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        // The back key can cancel the dialog, and the cancel listener below then aborts the clip.
        mWaitingDialog.setCancelable(true);
        if (Build.VERSION.SDK_INT >= 11) {
            // Hides the "n/100" counter and leaves only the percentage; this call exists only from
            // API 11.
            mWaitingDialog.setProgressNumberFormat(null);
        }
        mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                abortClip();
            }
        });
        mWaitingDialog.show();
    }

    private void hideWaitingDialog() {
        if (null != mWaitingDialog) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    /**
     * Fits w x h inside the limits while keeping the aspect ratio, then rounds each side down to
     * even. For example, 1920x1080 with the default 854x480 limits gives height 480 and width
     * 480*1920/1080 = 853, which rounds down to 852x480. w and h must be non-zero.
     */
    private Point calculateResolution(int w, int h) {
        Point pt = new Point(0, 0);
        if (w <= h) {
            pt.x = w <= mMaxHeight ? w : mMaxHeight;
            pt.y = pt.x * h / w;
            if (pt.y > mMaxWidth) {
                pt.y = mMaxWidth;
                pt.x = pt.y * w / h;
            }
        } else {
            pt.y = h <= mMaxHeight ? h : mMaxHeight;
            pt.x = pt.y * w / h;
            if (pt.x > mMaxWidth) {
                pt.x = mMaxWidth;
                pt.y = pt.x * h / w;
            }
        }
        pt.x = (pt.x >> 1) << 1;
        pt.y = (pt.y >> 1) << 1;
        return pt;
    }

    /**
     * Rejects missing info, a stream that has audio with codec 0, and files without video. Only
     * the four listed video codec ids are accepted.
     */
    private boolean checkValid(TMediaKit.TMediaInfo info) {
        if (null == info) {
            return false;
        }
        int audio_codec = info.mAudioCodec;
        if (info.mHasAudio) {
            if (audio_codec == 0) {
                return false;
            }
        }
        if (!info.mHasVideo) {
            return false;
        }
        int video_codec = info.mVideoCodec;
        switch (video_codec) {
            case 1211250229:
            case 28:
            case 13:
            case 5:
                return true;
        }
        return false;
    }

    /**
     * Names the output after the input without its extension, adds a "qbb6_" prefix unless it is
     * already there, and gives it an .mp4 extension in mOutputPath. Names that collide get _01 to
     * _09, then _10 and up. For example, clip.mov gives qbb6_clip.mp4, then qbb6_clip_01.mp4.
     */
    @Override
    public void onClip(int start, int end) {
        showWaitingDialog();
        File input = new File(mFilename);
        String filename = input.getName();
        int pos = filename.lastIndexOf(".");
        if (pos >= 0) {
            filename = filename.substring(0, pos);
        }
        long fileSize = input.length();
        // A name that is empty after stripping the extension gets no prefix.
        if (!TextUtils.isEmpty(filename) && !filename.startsWith("qbb6_")) {
            filename = "qbb6_" + filename;
        }
        String path = new File(mOutputPath, filename).getAbsolutePath();
        filename = path + ".mp4";
        File output = new File(filename);
        int i = 1;
        for (; output.exists(); ++i) {
            if (i < 10){
                filename = path + "_0" + i;
            } else {
                filename = path + "_" + i;
            }
            filename += ".mp4";
            output = new File(filename);
        }
        mOutputFile = filename;
        mDuration = (end - start);

        if (null == mTranscoder) {
            mTranscoder = new TMediaKit.TTranscoder();
        }

        TMediaKit.TMediaInfo info = TMediaKit.getMediaInfo(mFilename);
        if (null != info) {
            // The player's full duration in milliseconds feeds the bytes-per-second check in
            // startVideoClip.
            int durationAll = mPlayer.getDuration();
            int video_codec = info.mVideoCodec;
            int audio_codec = info.mAudioCodec;
            int video_width = info.mVideoWidth;
            int video_height = info.mVideoHeight;
            // Frame rate as a float ratio of numerator over denominator, so 30000/1001 gives about
            // 29.97.
            float fps = (info.mVideoFPSNum * 1.0f) / info.mVideoFPSDen;

            boolean whchanged = false;
            int newwidth = 0;
            if (checkValid(info)) {
                final Point pt = calculateResolution(video_width, video_height);
                int newheight = pt.y;
                int newvideowidth = pt.x;
                mTrimBeginTime = System.currentTimeMillis();
                boolean hardware = false;
                if (mHWCodec && Build.VERSION.SDK_INT >= 18) {
                }
                if (hardware) {//硬编解
                    startVideoTrim(mFilename, filename, newvideowidth, newheight, start, mDuration);
                } else {//非硬编解
                    // newwidth fills the degree slot and whchanged the whChanged slot.
                    startVideoClip(mFilename, filename, start, mDuration, newvideowidth, newheight,
                            newwidth, video_codec, audio_codec, fileSize, fps, durationAll,
                            whchanged, info.mCreationTime);
                }
            } else {
                // Unsupported sources close the dialog and show a toast; the activity stays open.
                hideWaitingDialog();
                Toast.makeText(this, R.string.str_video_unsupport, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public int onNotifyCallback(int nMessage, int lParam, int wParam) {
        switch (nMessage) {
            case 1: {
                int progress = (int) ((lParam / (mDuration / 100f)) + 0.5);
                if (progress > 100) {
                    progress = 100;
                }
                if (progress != mCurrentProgress) {
                    mCurrentProgress = progress;
                    mHandler.post(mSetProgress);
                }
            }
            break;
        }
        return 0;
    }
}
