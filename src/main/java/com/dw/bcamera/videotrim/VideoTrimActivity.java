/*
 * Lets the user choose a time range and crop rectangle of one video, then opens the MV editor with
 * the result. onCreate reads the input path and limits from the launching intent. When launch_type
 * is 2, it fills the shared QbbMgr singleton from the intent's path and URL lists, and downloads
 * the first URL if the first local file is not a readable video. MoviePlayer shows the video and
 * calls back onClip or onCancel. onClip either passes the original file with trim start, duration
 * and rect to MVActivity_, or builds an ffmpeg-style argument list that TMediaKit.TTranscoder runs
 * on a worker thread; progress comes back through onNotifyCallback and a main-thread handler. The
 * MV reply is turned into this activity's own result for its caller.
 */
package com.dw.bcamera.videotrim;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.mv.MVActivity_;
import com.dw.bcamera.template.BVideoEngine;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.videoengine.TMediaKit;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves both as the overlay's clip listener and as the transcoder's progress callback, so trim
 * requests and encoding progress both arrive here.
 */
public class VideoTrimActivity extends BaseActivity implements MovieControllerOverlay.OnClipListener
		, TMediaKit.TTranscoder.TTranscoderCallback {

	private static final String TAG = VideoTrimActivity.class.getSimpleName();

	/**
	 * Defaults for the max_width and max_height extras; the resolution helpers below cap the
	 * shorter side with mMaxHeight.
	 */
	private static final int MAX_WIDTH = 640;
	private static final int MAX_HEIGHT = 480;

	/**
	 * Default video bitrates in bits per second for the two encoder branches of startVideoTrimSW;
	 * the out_bitrate and out_bitrate_soft extras override them.
	 */
	private static final int OUT_BITRATE = 1280000;
	private static final int OUT_BITRATE_SOFT = 3000000; // 3M

	/**
	 * Trim length limit in milliseconds passed to MoviePlayer; also used when max_duration is
	 * missing, zero or negative.
	 */
	private static final int MAX_DURATION = 60000; // 1 min
	/**
	 * getOutputResolution divides the shorter side by this, so the longer side becomes 4/3 of it,
	 * e.g. 480 gives 640.
	 */
	private static final float RATIO3_4 = 0.75f;

	private static final int PICK_VIDEO = 100;
	private static final int REQUEST_CODE_MV = 1;

	/**
	 * Set to false in onCreate; the hardware branch in onClip also needs API level 18 or higher.
	 */
	private boolean mHWCodec;
	private int mMaxWidth;
	private int mMaxHeight;
	private int mOutBitrate;
	private int mOutBitrateSoft;
	private int mMaxDuration;

	/**
	 * Input video path: the input_file extra, or for launch type 2 the first local path or the
	 * downloaded file.
	 */
	private String mFilename;
	private Uri mUri;
	private MoviePlayer mPlayer;
	private ProgressDialog mWaitingDialog;
	/**
	 * Set by onClip to a fresh .mp4 path in mOutputPath, or to mFilename in fast mode; launchMV
	 * sends it as the only list entry.
	 */
	private String mOutputFile;
	private String mOutputPath;
	/**
	 * Length of the requested trim in milliseconds; onNotifyCallback divides by it to get percent.
	 */
	private int mDuration;
	private TMediaKit.TTranscoder mTranscoder = null;
	private long mTrimBeginTime = 0;

	public static final String VIDEO_DIR = Config.BCAMERA_CACHE_DIR;

	/**
	 * Kept so that a player created later, after a download finishes, can still restore saved
	 * state.
	 */
	private Bundle mSavedInstanceState;

	/**
	 * When true, onClip skips transcoding and hands trim start, duration and rect to the editor
	 * instead.
	 */
	private boolean mFastTrim = true;
	private int mTrimStart;
	private int mTrimDuraiton;
	private Rect mTrimRect;

    /**
     * True only when the input file exists and its media info reports non-zero video width and
     * height.
     */
    private boolean isVideoLocal;
    private View mProgress;
    private ImageView mProgressIv;
    private TextView mProgressTv;
    private Animation mLoadingAnim;
    private DownloadFileThread mDownloadThread;
    /**
     * -1 when the intent has no launch_type extra; any other value makes back press and the MV
     * reply return extras to the caller.
     */
    private int launchType;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSavedInstanceState = savedInstanceState;

		// Keep screen on when start
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Sets the reference screen that ScaleUtils.scale uses later, for example for the title
		// bar height.
		ScaleUtils.scaleInit(this, 1280, 720, 320);

		setContentView(R.layout.activity_videotrim);
        initTitleBar();

        mProgress=findViewById(R.id.loadAnimView);
        mProgressIv = (ImageView) findViewById(R.id.progressIv);
        mProgressTv = (TextView) findViewById(R.id.progress_text);
        mLoadingAnim = AnimationUtils.loadAnimation(this, R.anim.photo_edit_load_anim);

		Intent intent = getIntent();
		if (intent != null) {
			launchType = intent.getIntExtra("launch_type", -1);
			// Launch type 2 takes its inputs from string list extras instead of
			// input_file/output_path.
			if (launchType == 2){//获取QubaobeiApp传过来的数据
				// Clears the shared lists first so entries from an earlier launch do not leak into
				// this one; each list is replaced below only when the intent's list is non-empty.
				if (QbbMgr.getInstance().mLocalPathList != null) {
					QbbMgr.getInstance().mLocalPathList.clear();
				}
				if (QbbMgr.getInstance().mSavedPathList != null) {
					QbbMgr.getInstance().mSavedPathList.clear();
				}
				if (QbbMgr.getInstance().mUrlList != null) {
					QbbMgr.getInstance().mUrlList.clear();
				}
				ArrayList<String> localPathList = intent.getStringArrayListExtra("local_path_list");
				if (localPathList != null && !localPathList.isEmpty()) {
					QbbMgr.getInstance().mLocalPathList = localPathList;
				}
				// Uses the first local path as input; if there is none, mFilename stays null and
				// the download branch below runs.
				if (QbbMgr.getInstance().mLocalPathList != null && !QbbMgr.getInstance().mLocalPathList.isEmpty()) {
					mFilename = QbbMgr.getInstance().mLocalPathList.get(0);
				}
				ArrayList<String> urlList = intent.getStringArrayListExtra("url_list");
				if(urlList != null && !urlList.isEmpty()){
					QbbMgr.getInstance().mUrlList = urlList;
				}
				String extInfo = intent.getStringExtra("ext_info");
				if (extInfo != null) {
					QbbMgr.getInstance().extraInfo = extInfo;
				}
			}else{
				// Other launch types need both an input file and an output directory; output falls
				// back to the capture temp path, and the activity closes if either is still null.
				if (mFilename == null) {
					mFilename = intent.getStringExtra("input_file");
				}
				mOutputPath = intent.getStringExtra("output_path");
				if (mOutputPath == null) mOutputPath = Config.getCaptureTempPath();
				if (mFilename == null || mOutputPath == null) {
					finish();
					return;
				}
			}
		}

		// A zero or negative max_duration falls back to 60000 ms; the other limits take the
		// extra's value as given.
		mMaxDuration = intent.getIntExtra("max_duration", MAX_DURATION);
		if (mMaxDuration <= 0 ) mMaxDuration = MAX_DURATION;
		mMaxWidth = intent.getIntExtra("max_width", MAX_WIDTH);
		mMaxHeight = intent.getIntExtra("max_height", MAX_HEIGHT);

		mOutBitrate = intent.getIntExtra("out_bitrate", OUT_BITRATE);
		mOutBitrateSoft = intent.getIntExtra("out_bitrate_soft", OUT_BITRATE_SOFT);
		mHWCodec = false;

		BTLog.e("onCreate", "mediaWidth: " + mMaxWidth + ", mediaHeight: " + mMaxHeight
			+ ", duration: " + mMaxDuration + ", bitrate: " + mOutBitrate);

        // An audio-only file, a file whose media info cannot be read, or a missing path all count
        // as not local.
        if (!TextUtils.isEmpty(mFilename) && Utils.isFileExist(mFilename)) {
            TMediaKit.TMediaInfo media_info = TMediaKit.getMediaInfo(mFilename);
            if (media_info != null) {
                if (media_info.mVideoWidth == 0 || media_info.mVideoHeight == 0) {
                    isVideoLocal = false;
                } else {
                    isVideoLocal = true;
                }
            } else {
                isVideoLocal = false;
            }
        } else {
            isVideoLocal = false;
        }
        // Non-local input is downloaded for launch type 2; for other launch types the activity
        // shows a toast and closes.
        if(!isVideoLocal){
            if (launchType == 2){
                showDownloadLoading(true);
                downloadVideo();
            }else{
                CommonUtils.showToastShort(VideoTrimActivity.this, R.string.str_file_not_exist);
                finish();
            }
        }else{
            mUri = Uri.fromFile(new File(mFilename));
            startPlayVideo(mUri, savedInstanceState);
            File dir = new File(VIDEO_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The instruction overlay shows until its first tap, which stores a flag in config so
            // it is not shown on later launches; downloadVideo repeats this block once a download
            // succeeds.
            if (!BTEngine.singleton().getConfig().isVideoTrimInstructionLoaded()) {
                final RelativeLayout instruction = (RelativeLayout) findViewById(R.id.instruction);
                if (instruction != null) {
                    instruction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            instruction.setVisibility(View.GONE);
                            BTEngine.singleton().getConfig().setVideoTrimInstructionLoaded(true);
                        }
                    });
                    instruction.setVisibility(View.VISIBLE);
                    instruction.bringToFront();
                }
            }
        }
	}

    @Override
    public void onBackPressed(){
        // Any launch with a launch_type extra returns RESULT_CANCELED together with the stored
        // ext_info.
        if(launchType!=-1){
            Intent it=new Intent();
            it.putExtra("ext_info",QbbMgr.getInstance().extraInfo);
            setResult(RESULT_CANCELED,it);
        }
        super.onBackPressed();
    }

	/**
	 * Opens a chooser for any video picker; the reply comes back to onActivityResult with
	 * PICK_VIDEO, and if no picker exists the exception is ignored.
	 */
	private void selectVideo() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_PICK);
		try {
			startActivityForResult(Intent.createChooser(intent, "Select a video"), PICK_VIDEO);
		} catch (ActivityNotFoundException ex) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

		// Reads the picked video's file path from MediaStore's DATA column; the cursor is closed
		// in finally on every path, including exceptions.
		if (requestCode == PICK_VIDEO) {
			if (resultCode == RESULT_OK) {
				Uri selectedVideoUri = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Video.Media.DATA };
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String picturePath = cursor.getString(columnIndex);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}else if (requestCode == REQUEST_CODE_MV){
            // When the editor returns OK for a launch with launch_type, this forwards the QbbMgr
            // result lists and ext_info, releases BVideoEngine's display context for that launch
            // type, and finishes. Any other reply leaves this screen open.
            if(launchType!=-1){
                Intent it=new Intent();
                if (resultCode == RESULT_OK) {
                    it.putExtra("saved_path",QbbMgr.getInstance().mSavedPathList);//其他的先不返回
                    it.putExtra("width",QbbMgr.getInstance().mWidthList);
                    it.putExtra("height",QbbMgr.getInstance().mHeightList);
                    it.putExtra("duration",QbbMgr.getInstance().mDurationList);
                    it.putExtra("create_time",QbbMgr.getInstance().mCreateTimeList);
                    it.putExtra("ext_info",QbbMgr.getInstance().extraInfo);
                    setResult(RESULT_OK,it);
                    BVideoEngine videoEngine = BVideoEngine.getInstance(launchType);
                    videoEngine.unInitDisplayContext();
                    finish();
                }
            }
        }

	}
	/**
	 * Builds MoviePlayer inside movie_view_root with this activity as clip listener and
	 * mMaxDuration as the limit; onCompletion is overridden to do nothing.
	 */
	private void startPlayVideo(Uri uri, Bundle savedInstance) {
		View rootView = findViewById(R.id.movie_view_root);
		mPlayer = new MoviePlayer(rootView, this, uri, savedInstance, true, mMaxDuration, this) {
			@Override
			public void onCompletion() {
			}
		};
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	/**
	 * One software trim request. start, duration and durationAll are in milliseconds and fileSize
	 * in bytes. x selects the filter: positive scales then crops, zero resizes and crops the clip
	 * rect, and negative scales then pads with black.
	 */
	private class TrimParams {
		public String input;
		public String output;
		public int start;
		public int duration;
		public int outWidth;
		public int outHeight;
		public int x;
		public Point clipPoint = new Point();
		public int clippedWidth;
		public int clippedHeight;
		public int videoFormat;
		public int oriWidth;
		public int oriHeight;
		public int audioFormat;
		public long fileSize;
		public float fps;
		public int durationAll;
		public boolean whChanged;
		public String creation_time;
	}

	private void startVideoTrimHW(TrimParams tp) {

	}

	/**
	 * Builds the argument list in a 128-slot array and later copies the used prefix into an
	 * exact-size array. Seek start goes before -i and duration after it, both converted from ms to
	 * seconds, e.g. 2500 becomes 2.5; a zero value leaves its flag out.
	 */
	private void startVideoTrimSW(TrimParams tp) {
		String cmds[] = new String[128];
		int i = 0;
		cmds[i++] = "ffmpeg";
		cmds[i++] = "-y";
		if (tp.start != 0) {
			cmds[i++] = "-ss";
			cmds[i++] = String.valueOf(tp.start / 1000.0f);
		}
		cmds[i++] = "-i";
		cmds[i++] = tp.input;

		if (tp.duration != 0) {
			cmds[i++] = "-t";
			cmds[i++] = String.valueOf(tp.duration / 1000.0f);
		}

        // Locale.US symbols keep the decimal separator a dot on every device locale, so 29.97
        // formats as 29.97 and 30 as 30.00.
        DecimalFormat decimal  = new DecimalFormat("", new DecimalFormatSymbols(Locale.US));  
        decimal.applyPattern("00.00");
        
		// Re-encoding is needed if any of these holds: fps outside (0, 30], an output size is set,
		// the codec id is neither 28 nor 13, or the byte rate is high. Otherwise the video stream
		// is copied unchanged.
		boolean needConvert = false;
		float fps = tp.fps;
		if (fps > 30 || fps <= 0)
			fps = 30;
		if (fps != tp.fps) {
			needConvert = true;
		}

		if (needConvert == false) {
			if (tp.outWidth != 0 && tp.outHeight != 0)
				needConvert = true;
		}

		if (needConvert == false) {
			if (tp.videoFormat != 28 && tp.videoFormat != 13)
				needConvert = true;
		}

		// re-encode when the source bitrate reaches 200KB per second
		if (needConvert == false) {
			// durationAll/1000 is whole seconds, e.g. 10500 ms gives 10, so a 3,000,000-byte file
			// gives 300,000 bytes/s, which is at least 204,800 and triggers re-encoding. Clips of
			// 1000 ms or less always re-encode, which also keeps the divisor above zero.
			if (tp.durationAll > 1000) {
				if ((tp.fileSize / (tp.durationAll / 1000)) >= (200 * 1024)) needConvert = true;
			} else
				needConvert = true;
		}

		if (needConvert) {
			tp.videoFormat = 13;
			// h264
			if (tp.videoFormat == 28) {
				cmds[i++] = "-vcodec"; //alternative is "-c:v"
				cmds[i++] = "libx264";
				cmds[i++] = "-profile:v";
				cmds[i++] = "baseline";
				cmds[i++] = "-b:v";
				cmds[i++] = String.valueOf(mOutBitrate);
			}
			// mpeg4
			else {
				cmds[i++] = "-c:v";
				cmds[i++] = "mpeg4";
				cmds[i++] = "-b:v";
				cmds[i++] = String.valueOf(mOutBitrateSoft);
			}
			// -g 30 sets a keyframe interval of 30 frames.
			cmds[i++] = "-g";
			cmds[i++] = "30";

			if (tp.outWidth > 0 && tp.outHeight > 0) {
				// Fixes one side by scaling, then crops at offset x along the other axis.
				// whChanged picks which side is fixed. Example: whChanged false, 640x480 output
				// and x 40 give scale=-1:480,crop=640:480:40:0.
				if (tp.x > 0) {
					if (tp.whChanged) {
						cmds[i++] = "-vf";
						cmds[i++] = "scale=" + tp.outWidth + ":-1" + ",crop=" + tp.outWidth + ":" + tp.outHeight + ":" + "0:" + tp.x;
					} else {
						cmds[i++] = "-vf";
						cmds[i++] = "scale=-1:" + tp.outHeight + ",crop=" + tp.outWidth + ":" + tp.outHeight + ":" + tp.x + ":0";
					}
				} else if (tp.x == 0) {
					cmds[i++] = "-s";
					cmds[i++] = String.format("%dx%d", tp.outWidth, tp.outHeight);
					cmds[i++] = "-vf";
					cmds[i++] = String.format("crop=%d:%d:%d:%d", tp.clippedWidth, tp.clippedHeight, tp.clipPoint.x, tp.clipPoint.y);
				} else if (tp.x < 0) {
					// scale and pad the rest with black borders
					if (tp.whChanged) {
						cmds[i++] = "-vf";
						cmds[i++] = "scale=" + tp.outWidth + ":-1" + ",pad=" + tp.outWidth + ":" + tp.outHeight + ":0:" + Math.abs(tp.x) + ":black";
					} else {
						cmds[i++] = "-vf";
						cmds[i++] = "scale=-1:" + tp.outHeight + ",pad=" + tp.outWidth + ":" + tp.outHeight + ":" + Math.abs(tp.x) + ":0:black";
					}
				}
			}
			// Output frame rate is tp.fps formatted with two decimals, e.g. 25 becomes 25.00.
			cmds[i++] = "-r";
			cmds[i++] = decimal.format(tp.fps);
		} else {
			cmds[i++] = "-c:v";
			cmds[i++] = "copy";
		}

		// Audio is always re-encoded to AAC at 24 kbit/s. +faststart moves the MP4 index to the
		// file start, and neighbor selects nearest-neighbour scaling.
		cmds[i++] = "-c:a";
		cmds[i++] = "libfdk_aac"; //alternative is "-acodec" for audio
		cmds[i++] = "-b:a";
		cmds[i++] = "24k";
		cmds[i++] = "-movflags";
		cmds[i++] = "+faststart";
		cmds[i++] = "-sws_flags";
		cmds[i++] = "neighbor";

		// Copies the source creation time into the output when media info provides one.
		if (!TextUtils.isEmpty(tp.creation_time)) {
			cmds[i++] = "-metadata";
			cmds[i++] = "creation_time=" + tp.creation_time;
		}

		cmds[i++] = tp.output;

		String params[] = new String[i];
		for (int j = 0; j < i; j++) {
			params[j] = cmds[j];
		}
		cmds = params;

		// Registers this activity for progress messages before the worker starts, so the first
		// notifications reach onNotifyCallback.
		TMediaKit.TTranscoder.setProgressCallback(this);
		final String[] args = cmds;
		Thread clipThread = new Thread("Video Clipper") {
			@Override
			public void run() {
				clipperRun(args);
			}
		};

		clipThread.start();
	}

	/**
	 * Runs on the clip thread and blocks in triming, then logs the return code and elapsed time.
	 * The outcome is posted to the main thread so dialog and activity work stay on the UI thread:
	 * non-zero leads to abortClip and zero to clipFinished.
	 */
	private void clipperRun(String cmds[]) {
		if (mTranscoder == null) mTranscoder = new TMediaKit.TTranscoder();
		long tickstart =System.currentTimeMillis();
		int ret = mTranscoder.triming(cmds);
		Log.i("Video Clip", "ret = " + ret +", time=" + (System.currentTimeMillis() - tickstart));
		System.gc(); // trigger java gc at once.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ret != 0) {
					abortClip();
				} else {
					clipFinished();
				}
			}
		});
	}

	/**
	 * Starts MVActivity_ with mOutputFile as its only video; in fast mode it adds trim start,
	 * duration and rect so the editor does the trimming. The reply arrives under REQUEST_CODE_MV,
	 * and an entrance event is logged after launch.
	 */
	private void launchMV(boolean fastMode) {
		Intent intent = new Intent(this, MVActivity_.class);
		ArrayList<String> videoList = new ArrayList<String>();
		videoList.add(mOutputFile);
		intent.putStringArrayListExtra("key_video_list", videoList);
        intent.putExtra("launch_type",launchType);
		if (fastMode) {
			intent.putExtra("key_trim_start", mTrimStart);
			intent.putExtra("key_trim_duration", mTrimDuraiton);
			intent.putExtra("key_trim_rect", mTrimRect);
		}

		startActivityForResult(intent, REQUEST_CODE_MV);

		Map<String, String> args = new HashMap<String, String>();
		args.put("Entrance_Type", "Entrance_MV");
		Flurry.logEvent("Entr_Event", args);
	}

	/**
	 * Runs on the main thread after a successful transcode. It closes the progress dialog, drops
	 * the transcoder so the next clip creates a new one, and opens the editor on the trimmed file
	 * without trim extras.
	 */
	private void clipFinished() {
		BTLog.i("BT", "trim video costs " + (System.currentTimeMillis() - mTrimBeginTime) + "ms");
		hideWaitingDialog();
		mTranscoder = null;
		launchMV(false);
	}

	@Override
	public void onStart() {
		// Takes transient music-stream audio focus while visible; onStop gives it back with the
		// same null listener.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		super.onStart();
	}

	@Override
	protected void onStop() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(null);
		super.onStop();
	}

	@Override
	public void onPause() {
		// mPlayer stays null until playback starts, which for downloads is only after the file
		// arrives, so each forward is null-guarded.
		if (mPlayer != null)
			mPlayer.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mPlayer != null)
			mPlayer.onResume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPlayer != null)
			mPlayer.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
        // Drops any queued progress update, releases the player, cancels a running download and
        // hides the loading view before the base class tears down.
        mHandler.removeCallbacks(mSetProgress);
		if (mPlayer != null)
			mPlayer.onDestroy();

        if(mDownloadThread!=null){
            mDownloadThread.cancel();
            mDownloadThread=null;
        }

        showDownloadLoading(false);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The player sees each key first; the base class runs only when the player returns false.
		if (mPlayer == null) {
			return super.onKeyDown(keyCode, event);
		} else {
			return mPlayer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mPlayer == null) {
			return super.onKeyUp(keyCode, event);
		} else {
			return mPlayer.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
		}

	}

	/**
	 * Set by abortClip; volatile so the write is visible to other threads.
	 */
	private volatile boolean mAbort = false;

	/**
	 * Reached on a transcoder failure or when the progress dialog is cancelled. It closes the
	 * dialog and schedules the output file for deletion at JVM exit rather than deleting it now.
	 */
	private void abortClip() {
		mAbort = true;
		hideWaitingDialog();
		File file = new File(mOutputFile);
		file.deleteOnExit();
		if (mTranscoder != null) {
			mTranscoder = null;
		}
	}

    /**
     * Written from the transcoder's callback thread and read on the main thread by mSetProgress.
     */
    private int mCurrentProgress;
    private final Handler mHandler = new Handler();
    private final Runnable mSetProgress = new Runnable() {
        public void run() {
            if (mWaitingDialog != null) {
                mWaitingDialog.setProgress(mCurrentProgress);
            }
        }
    };

    /**
     * Replaces any existing dialog with a fresh 0–100 horizontal progress dialog; cancelling it
     * with back calls abortClip. A null number format hides the "n/max" text, which the API allows
     * from Honeycomb on.
     */
    @SuppressLint("NewApi")
	private void showWaitingDialog() {
		if (mWaitingDialog != null) {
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
		mWaitingDialog.setCancelable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mWaitingDialog.setProgressNumberFormat(null);
		mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				abortClip();
			}
		});

		mWaitingDialog.show();

		return;
	}

	private void hideWaitingDialog() {
		if (mWaitingDialog != null) {
			mWaitingDialog.cancel();
			mWaitingDialog = null;
		}
	}

	/**
	 * Caps the shorter side at mMaxHeight, scales the other side to keep the aspect ratio, and
	 * rounds both down to even. Example: 1920x1080 with mMaxHeight 480 gives y 480 and x
	 * 480*1920/1080 = 853, rounded down to 852.
	 */
	private Point calculateResolution(int w, int h) {
		Point pt = new Point(0, 0);
		if (w <= h) {
			pt.x = (w <= mMaxHeight) ? w : mMaxHeight;
			pt.y = pt.x * h / w;
		} else {
			pt.y = (h <= mMaxHeight) ? h : mMaxHeight;
			pt.x = pt.y * w / h;
		}
		// width and height must be even numbers.
		pt.x = (pt.x >> 1) << 1;
		pt.y = (pt.y >> 1) << 1;

		return pt;
	}

	/**
	 * Null info is invalid. A file that has audio with codec id 0 is rejected, and otherwise the
	 * file must have video with codec id 28, 13 or 5.
	 */
	private boolean checkValid(TMediaKit.TMediaInfo info) {
		boolean valid = false;

		if (info != null) {
			int audioFormat = info.mAudioCodec;
			
			if (info.mHasAudio && (audioFormat == 0)) {
				return false;
			}
			
			if (info.mHasVideo) {
				int videoFormat = info.mVideoCodec;
				if (videoFormat == 28 || videoFormat == 13 || videoFormat == 5) {
					valid = true;
				}
			}
		}

		return valid;
	}

	/**
	 * Source dimensions stored by onClip from the media info.
	 */
	int videoWidth;
	int videoHeight;

	/**
	 * Receives trim bounds in ms from the overlay. It first picks an unused output name in
	 * mOutputPath: the base name gets a qbb6_ prefix and .mp4, and a taken name gains a two-digit
	 * suffix, e.g. clip.mov gives qbb6_clip.mp4, then qbb6_clip_01.mp4, and so on to
	 * qbb6_clip_10.mp4.
	 */
	@Override
	public void onClip(final int start, final int end) {

		File file = new File(mFilename);
		String plainName = file.getName();
		int pos = plainName.lastIndexOf(".");
		if (pos >= 0) {
			plainName = plainName.substring(0, pos);
		}
		long fileSize = file.length();
		// A name that already starts with the prefix keeps a single prefix, and an empty base name
		// gets none.
		if (!TextUtils.isEmpty(plainName) && !plainName.startsWith("qbb6_")) {
			plainName = "qbb6_" + plainName;
		}
		String duplicateFile = new File(mOutputPath, plainName).getAbsolutePath();

		String destinationPath = duplicateFile + ".mp4";
		file = new File(destinationPath);
		int rename = 1;
		while (file.exists()) {
			if (rename < 10) {
				destinationPath = duplicateFile + "_0" + rename;
			} else {
				destinationPath = duplicateFile + "_" + rename;
			}
			destinationPath = destinationPath + ".mp4";
			file = new File(destinationPath);
			rename++;
		}
		mOutputFile = destinationPath;

		mDuration = end - start;
		if (mTranscoder == null) mTranscoder = new TMediaKit.TTranscoder();


		TMediaKit.TMediaInfo info = TMediaKit.getMediaInfo(mFilename);
		// Unreadable media returns without feedback; the transcoder created above is kept for
		// later use.
		if (info == null) return;
		// durationAll comes from the player and is used for the bitrate check, while totalDuration
		// from media info bounds the fast-mode range.
		int durationAll = mPlayer.getDuration();

		int videoFormat = info.mVideoCodec;
		int audioFormat = info.mAudioCodec;
		int totalDuration = info.mDuration;
		videoWidth = info.mVideoWidth;
		videoHeight = info.mVideoHeight;
		// Frame rate from the rational pair, e.g. 30000/1001 gives about 29.97.
		float fps = (float) info.mVideoFPSNum / info.mVideoFPSDen;

		int outWidth = 0;
		int outHeight = 0;
		boolean whchaned = false;
		
		// x and whchaned keep these values in this method, so the software path takes the
		// resize-and-crop branch with the player's clip rect.
		int x = 0;
		
		final boolean valid = checkValid(info);
		if (valid) {
			Point pt = getOutputResolution(videoWidth, videoHeight);
			outWidth = pt.x;
			outHeight = pt.y;

			mTrimBeginTime = System.currentTimeMillis();

			Rect rt = mPlayer.getImageClipRect();
			// Clamps the range to [0, totalDuration]. If it is shorter than
			// TrimView.mTrimMinDuration, the shortfall is added by moving start back, or else by
			// moving end forward; if neither fits, the range stays short. Example: start 500, end
			// 1500 and a 2000 shortfall cannot move start below 0, so end becomes 3500 if that is
			// within totalDuration.
			if (mFastTrim) {
				int myStart = start;
				int myEnd = end;
				if (myStart < 0) myStart = 0;
				if (myEnd > totalDuration) myEnd = totalDuration;
				int myDuration = myEnd - myStart;
				if (myDuration < TrimView.mTrimMinDuration){
					int left = TrimView.mTrimMinDuration - myDuration;
					if (myStart - left >= 0) {
						myStart -= left;
						myDuration += left;
					} else if (myEnd + left <= totalDuration) {
						myEnd += left;
						myDuration += left;
					}
				}				
				mTrimStart = myStart;
				mTrimDuraiton = myDuration;
				mTrimRect = rt;

				// The editor receives the original file, and the trimming is carried by the
				// extras.
				mOutputFile = mFilename;
				launchMV(true);
			} else {
				TrimParams tp = new TrimParams();
				tp.input = mFilename;
				tp.output = destinationPath;
				tp.start = start;
				tp.duration = mDuration;
				tp.outWidth = outWidth;
				tp.outHeight = outHeight;
				tp.x = x;
				tp.clipPoint.x = rt.left;
				tp.clipPoint.y = rt.top;
				tp.clippedWidth = rt.width();
				tp.clippedHeight = rt.height();
				tp.videoFormat = videoFormat;
				tp.audioFormat = audioFormat;
				tp.fileSize = fileSize;
				tp.fps = fps;
				tp.durationAll = durationAll;
				tp.whChanged = whchaned;
				tp.creation_time = info.mCreationTime;

				// The hardware path needs both mHWCodec and API level 18 or higher; otherwise the
				// software path runs.
				boolean useHWCodec = (mHWCodec && Build.VERSION.SDK_INT >= 18);

				if (useHWCodec)
					startVideoTrimHW(tp);
				else
					startVideoTrimSW(tp);
			}

		} else {
			// Unsupported codecs end with a toast and leave the activity open for another choice.
			hideWaitingDialog();
			Toast.makeText(VideoTrimActivity.this, R.string.str_video_unsupport, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Caps the shorter side at mMaxHeight and sets the longer side to shorter/0.75, forcing a 4:3
	 * or 3:4 frame for any source aspect, then rounds both down to even. Examples: 1920x1080 with
	 * limit 480 gives 640x480, and 360x640 gives 360x480.
	 */
	private Point getOutputResolution(int w, int h) {

		Point pt = new Point();

		if (w <= h) {
			pt.x = (w > mMaxHeight) ? mMaxHeight : w;
			pt.y = (int) (pt.x * 1.0f / RATIO3_4);
		} else {
			pt.y = (h > mMaxHeight) ? mMaxHeight : h;
			pt.x = (int) (pt.y * 1.0f / RATIO3_4);
		}

		pt.x = (pt.x >> 1) << 1;
		pt.y = (pt.y >> 1) << 1;

		return pt;
	}

	/**
	 * The overlay's cancel ends the activity with RESULT_CANCELED and no extras.
	 */
	@Override
	public void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Runs on the transcoder's thread. For message 1, lParam is read as milliseconds done and
	 * converted to rounded percent of mDuration, e.g. 4500 of 10000 gives 4500/100 + 0.5 = 45.5,
	 * truncated to 45. The result is capped at 100 and posted only when it changes.
	 */
	@Override
	public int onNotifyCallback(int message, int lParam, int wParam) {
		switch (message) {
			case 1:
				int progress = (int) (lParam / (mDuration / 100.0f) + 0.5);
				if (progress > 100) progress = 100;
				if (progress != mCurrentProgress) {
                    mCurrentProgress = progress;
                    mHandler.post(mSetProgress);
                }
				break;
		}

		return 0;
	}

    private void showDownloadLoading(final boolean toShow) {
        if(mProgress!=null){
            // Starts the text and spinning animation only when the view is not already visible, so
            // repeated show calls do not restart the animation.
            if (toShow) {
                if (mProgress.getVisibility() == View.GONE || mProgress.getVisibility() == View.INVISIBLE) {
                    mProgress.setVisibility(View.VISIBLE);
                    if (mProgressTv != null) {
                        mProgressTv.setText(R.string.str_video_is_downloading);
                    }
                    if (mLoadingAnim != null && mProgressIv != null) {
                        mProgressIv.startAnimation(mLoadingAnim);
                    }
                }
            } else {
                if (mProgressIv != null) {
                    mProgressIv.clearAnimation();
                }
                if (mProgress.getVisibility() == View.VISIBLE) {
                    mProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Downloads the first QbbMgr URL into VIDEO_EDIT_DIR, then makes it the input. On success the
     * path becomes the first local path, and the UI work is posted with runOnUiThread: hide
     * loading, start playback, show the instruction as onCreate does. On failure, an error for the
     * result code is shown.
     */
    private void downloadVideo(){
        if(QbbMgr.getInstance().mUrlList==null || QbbMgr.getInstance().mUrlList.isEmpty())
            return;
        String videoUrl= QbbMgr.getInstance().mUrlList.get(0);
        if(!TextUtils.isEmpty(videoUrl)){
            File videoCacheDir = new File(Config.VIDEO_EDIT_DIR);
            if(!videoCacheDir.exists())
                videoCacheDir.mkdirs();
            // The substring keeps the leading slash, so a URL ending in /v/a.mp4 maps to
            // VIDEO_EDIT_DIR followed by /a.mp4.
            String videoCachePath=Config.VIDEO_EDIT_DIR+videoUrl.substring(videoUrl.lastIndexOf("/"));

            DownloadFileThread.OnDownloadListener listener=new DownloadFileThread.OnDownloadListener() {
                @Override
                public void onProgress(String targetUrl, String localPath, int sizeDownloaded, int sizeTotal) {

                }

                @Override
                public void onDownload(int result, Bitmap bmp, String targetUrl, String localPath) {
                    if(result==0){
                        if(!TextUtils.isEmpty(localPath)){
                            mFilename=localPath;
                            mUri = Uri.fromFile(new File(mFilename));
                            if(QbbMgr.getInstance().mLocalPathList==null)
                                QbbMgr.getInstance().mLocalPathList=new ArrayList<String>();
                            if(QbbMgr.getInstance().mLocalPathList.size()==0)
                                QbbMgr.getInstance().mLocalPathList.add(mFilename);
                            else
                                QbbMgr.getInstance().mLocalPathList.set(0,mFilename);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDownloadLoading(false);
                                    startPlayVideo(mUri, mSavedInstanceState);
                                    File dir = new File(VIDEO_DIR);
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    if (!BTEngine.singleton().getConfig().isVideoTrimInstructionLoaded()) {
                                        final RelativeLayout instruction = (RelativeLayout) findViewById(R.id.instruction);
                                        if (instruction != null) {
                                            instruction.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    instruction.setVisibility(View.GONE);
                                                    BTEngine.singleton().getConfig().setVideoTrimInstructionLoaded(true);
                                                }
                                            });
                                            instruction.setVisibility(View.VISIBLE);
                                            instruction.bringToFront();
                                        }
                                    }
                                }
                            });
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDownloadLoading(false);
                                CommonUI.showError(VideoTrimActivity.this, result);
                            }
                        });
                    }
                }
            };

            mDownloadThread = new DownloadFileThread(videoUrl, videoCachePath, false, listener);
            mDownloadThread.start();
        }
    }

    /**
     * Sets the title and a bar height scaled from 88 reference units. The back tool calls
     * onBackPressed, so it returns the same cancel result as the system back key.
     */
    private void initTitleBar(){
        TitleBar titleBar=(TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.video_clip);
        RelativeLayout.LayoutParams lpTitle=(RelativeLayout.LayoutParams)titleBar.getLayoutParams();
        lpTitle.height=ScaleUtils.scale(88);
        titleBar.setLeftTool(101);
        titleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
            @Override
            public void onBackBao(View v) {
                onBackPressed();
            }
        });
    }
}
