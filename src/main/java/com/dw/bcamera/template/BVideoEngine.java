/*
 * Wraps a native video engine (assembler, player, producer) behind a single background thread:
 * every public request except setDisplaySize and setDataSource is posted as a Message to
 * EngineHandler and runs serially there. The usual order is setDisplaySize, setDataSource,
 * initDisplayContext, then play, effect, seek or save requests; the player is created lazily from
 * the current display context, assembler and surface. Applying effects and saving stop and discard
 * the player first, so playback restarts from the beginning afterwards. Results, progress and
 * analytics-backed save completion go back through one VideoEngineListener whose status argument
 * carries either a message code or a player/producer status.
 */
package com.dw.bcamera.template;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.dao.MusicTemplateDao;
import com.dw.bcamera.util.Utils;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRange;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.videoengine.TAssembler;
import com.dw.bcap.videoengine.TDisplayContext;
import com.dw.bcap.videoengine.TFilter;
import com.dw.bcap.videoengine.TFrame;
import com.dw.bcap.videoengine.TMediaKit;
import com.dw.bcap.videoengine.TPlayer;
import com.dw.bcap.videoengine.TProducer;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BVideoEngine {
	private static final String TAG = BVideoEngine.class.getSimpleName();
	
	/**
	 * Engine lifecycle codes; each is also passed back as the status argument of listener
	 * callbacks that acknowledge the request.
	 */
	public static final int MSG_INIT = 49;
	public static final int MSG_UINIT = 50;
	public static final int MSG_AUDIO_TRACK = 51;
	public static final int MSG_VIDEO_SAVE_QUIT = 52;
	public static final int MSG_VIDEO_PRODUCER_UNINIT = 53;

	/**
	 * Playback and editing codes handled by EngineHandler; several handlers echo msg.what to the
	 * listener when they finish.
	 */
	public static final int MSG_PLAYER_PLAY = 32;
	public static final int MSG_PLAYER_PAUSE = 33;
	public static final int MSG_PLAYER_SEEK = 34;
	public static final int MSG_PLAYER_STOP = 35;
	public static final int MSG_PLAYER_RESUME = 36;
	public static final int MSG_VIDEO_EFFECT = 37;
	public static final int MSG_VIDEO_SAVE = 38;
	public static final int MSG_SUSPEND_VIDEO_ENGINE = 39;
	public static final int MSG_RESUME_VIDEO_ENGINE = 40;
	
	/**
	 * launchType -1 selects engine and any other value selects engine2, so the two instances keep
	 * separate assemblers, players and threads.
	 */
	private static BVideoEngine engine;
	private static BVideoEngine engine2;

	private TAssembler mVideoAssembler;
	private static final boolean USE_HW_CODEC = true;
	private SurfaceHolder mHolder;
	private TDisplayContext mDisplayContext;
	private TPlayer mPlayer;

	private int displayWidth;
	private int displayHeight;
	private VideoEngineListener listener;
	/**
	 * Counts successful suspends; MSG_RESUME_VIDEO_ENGINE acts only while it is above zero and
	 * decrements it after resumeContext succeeds.
	 */
	private int suspendCnter;
	private static final int BACK_FROM_SAVE = 1;
	private static final String TASK_NAME = TAG + "Task";
	/**
	 * Saved video size in landscape; _videoSave swaps the two when the display is taller than
	 * wide.
	 */
	public static final int VIDEO_OUTPUT_WIDTH = 640;
	public static final int VIDEO_OUTPUT_HEIGHT = 480;
	/**
	 * Length in milliseconds of the audio fade placed at the end of the assembled video.
	 */
	private static final int AUDIO_FADE_LENGTH = 2000;
	/**
	 * Set just before the engine itself stops the player so that the resulting status 6 callback
	 * clears the flag instead of restarting playback at 0.
	 */
	boolean isForceStop = false;
	private int playerCurProgress = 0;
	
	/**
	 * Last value given to setDataSource; _videoSave reads its first video and its fast, rt and
	 * duration fields.
	 */
	PlayerParam mPlayerParam;
	TProducer mVideoProducer;
	/**
	 * Path of the file currently being produced, deleted by _quitVideoSave when a save is
	 * abandoned.
	 */
	String outputVideoPath;

	/**
	 * status is either an engine message code or a status reported by the player or producer; obj
	 * depends on it (progress Integer, OutputVideoParams, VideoProducerParams, a TException or
	 * null).
	 */
	public interface VideoEngineListener {
		public void callback(int status, Object obj);
	}

	/**
	 * launchType becomes msg.arg1 of the save request; originAudioTrackVolume is the main audio
	 * track mix percent used while producing.
	 */
	public static class SaveVideoParams {
		public int launchType;
		public int originAudioTrackVolume;
	}
	
	/**
	 * Handed to the listener with producer status 6; width and height are the output size,
	 * duration is the producer's totalProgress and createTime is in epoch milliseconds.
	 */
	public static class OutputVideoParams {
		public int width;
		public int height;
		public int duration;
		public long createTime;
		public String path;
	}
	
	/**
	 * Snapshot of a producer progress callback for every status other than 6.
	 */
	public static class VideoProducerParams {
		public int status;
		public int currProgress;
		public int totalProgress;
		public int errorCode;
	}
	
	public void setVideoEngineListener(VideoEngineListener l) {
		listener = l;
	}
	
	/**
	 * Lazily creates the instance for the given launch type; each new instance starts its own
	 * engine thread.
	 */
	public static BVideoEngine getInstance(int launchType) {
		if (launchType == -1) {
			if (engine == null) {
				engine = new BVideoEngine();
			}
			return engine;
		} else {
			if (engine2 == null) {
				engine2 = new BVideoEngine();
			}
			return engine2;
		}
	}

	public void release() {
	}

	private HandlerThread mEngineThread;
	/**
	 * Reused across producer callbacks, so each callback overwrites the values the previous one
	 * reported.
	 */
	public VideoProducerParams vpp;
	/**
	 * Theme data of the most recent effect request that carried one; later requests without a
	 * theme keep it.
	 */
	private ThemeDataNew curThemeData;

	/**
	 * The handler is bound to the new thread's looper, so every handler method below runs on that
	 * thread one message at a time.
	 */
	private BVideoEngine() {
		mEngineThread = new HandlerThread(TASK_NAME);
		mEngineThread.start();

		mEngineHandler = new EngineHandler(mEngineThread.getLooper());
	}
	
	/**
	 * Must be called before initDisplayContext, which builds the display context with these
	 * values.
	 */
	public void setDisplaySize(int displayWidth, int displayHeight) {
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
	}

	/**
	 * Pending init requests are dropped so only the newest one runs.
	 */
	public void initDisplayContext(SurfaceHolder holder) {
		if (mHolder == null || !mHolder.equals(holder)) {
			mHolder = holder;
		}
		mEngineHandler.removeMessages(MSG_INIT);
		mEngineHandler.sendEmptyMessage(MSG_INIT);
	}

	/**
	 * Recreates the context only when the stored display size differs from the existing context's
	 * size; a TException is swallowed and can leave mDisplayContext null.
	 */
	private void _initDisplay(Message msg) {
		if (null != msg) {
			try {
				if (mDisplayContext != null) {
					if (mDisplayContext.getWidth() != displayWidth
							|| mDisplayContext.getHeight() != displayHeight) {
						mDisplayContext = null;
					}
				}
				if (null == mDisplayContext) {
					mDisplayContext = TDisplayContext.newInstance(new TRect(0,
							0, displayWidth, displayHeight), mHolder);
				}
			} catch (TException e) {
			}
		}
	}

	public void unInitDisplayContext() {
		mEngineHandler.removeMessages(MSG_UINIT);
		mEngineHandler.sendEmptyMessage(MSG_UINIT);
	}

	/**
	 * Stops and releases the player before the assembler it was built from, then drops the display
	 * context.
	 */
	private void _unInitDisplay(Message msg) {
		try {
			if (null != mPlayer) {
				mPlayer.stop();
				mPlayer.unInit();
				mPlayer = null;
			}
			
			// Zeroing the size forces the next _initDisplay to build a context of the size set
			// afterwards.
			displayWidth = 0;
			displayHeight = 0;
			
			if (null != mVideoAssembler) {
				mVideoAssembler.unInit();
				mVideoAssembler = null;
			}
			if (null != mDisplayContext) {
				mDisplayContext = null;
			}
			
		} catch (TException e) {
		}
	}

	/**
	 * Returns the existing player or builds one from the current display context and assembler,
	 * but only when a holder with a valid surface exists; otherwise the result is null and callers
	 * skip player work.
	 */
	private TPlayer checkTPlayer(Message msg) {
		TPlayer ret = null;
		if (null == mPlayer) {
			if (null != mHolder) {
				Surface surface = mHolder.getSurface();
				if (surface != null && surface.isValid()) {
					try {
						mPlayer = new TPlayer();
						mPlayer.init(mDisplayContext, mVideoAssembler,
								new TPlayer.IPlayerProgressListener() {
									@Override
									public void onPlayerChanged(int status,
											int currProgress,
											int totalProgress, int errorCode) {
										// Status 6 either consumes isForceStop or, when playback
										// ended on its own, posts a seek to 0 with play, which
										// loops the preview.
										if (status == 6) {
											if (isForceStop) {
												isForceStop = false;
											} else {
												seekVideo(0, true);
											}
										} else if (status == 2) {
											// Status 2 carries a progress value that is stored and
											// forwarded to the listener.
											playerCurProgress = currProgress;
											if (BVideoEngine.this.listener != null) {
												BVideoEngine.this.listener.callback(
														status, currProgress);
											}
										}
									}
								});
					} catch (TException e) {
						e.printStackTrace();
					}
				}
			}
		}
		ret = mPlayer;
		return ret;
	}

	/**
	 * Always discards the current player and builds a new one, so the assembler's latest frames
	 * and theme are picked up; msg.obj must hold a non-null Boolean.
	 */
	private void _videoPlay(Message msg) {
		try {
			if (null != mPlayer) {
				mPlayer.stop();
				mPlayer.unInit();
				mPlayer = null;
			}
			checkTPlayer(msg);
			if (null != mPlayer) {
				// Mode 4 is the same seek mode used everywhere in this engine.
				mPlayer.seek(0, 4);
				boolean play = (Boolean) msg.obj;
				if (play) {
					mPlayer.play();
				} else {
					mPlayer.pause();
				}
				// arg1 equal to 1 marks arg2 as a mix percent supplied by the two-argument
				// playVideo.
				if (msg.arg1 == 1) {
					mPlayer.setMainAudioTrackMixPercent((msg.arg2));
				}
			}
		} catch (TException e) {
			e.printStackTrace();
		}
	}

	/**
	 * msg.arg1 is applied as the main audio track mix percent; the listener is notified even when
	 * there is no player.
	 */
	private void _audioTrack(Message msg) {
		int ori = (msg.arg1);
		try {
			if (null != mPlayer) {
				mPlayer.setMainAudioTrackMixPercent(ori);
			}
		} catch (TException e) {
			e.printStackTrace();
		}
		if (null != listener) {
			listener.callback(msg.what, null);
		}
	}

	/**
	 * Shared with the producer callback, which uses it to pick the music title for analytics.
	 */
	String musicPath = null;

	// type 0: 清除音乐和滤镜并应用主题; type 1: 应用主题和滤镜; type 2: 替换音乐
	private void _videoEffect(Message msg) {
		// Defaults apply only without a Bundle; applyVideoEffect always attaches one, so type -1
		// then leaves frames and theme untouched but still resets fades and restarts the player.
		Bundle data = msg.getData();
		int ori = 50;
		int type = -1;
		if (data != null) {
			ori = (data.getInt("ori"));
			// Bundle returns null for the missing key, so an empty path from applyVideoEffect
			// resets musicPath to null.
			musicPath = (data.getString("musicPath"));
			type = (data.getInt("type"));
		}
		TTheme theme = null;
		if (null != msg.obj) {
			ThemeDataNew tData = (ThemeDataNew) (msg.obj);
			theme = (tData.theme);
			curThemeData = tData;
		}
		try {
			if (null != mPlayer) {
				// Marks the stop as engine-initiated so the player callback does not post a loop
				// seek.
				isForceStop = true;
				mPlayer.stop();
				mPlayer.unInit();
				mPlayer = null;
			}
			if (null != mVideoAssembler) {
				if (type == 0) {
					TFrame oldMusic = mVideoAssembler.getMusicFrame();
					if (null != oldMusic) {
						mVideoAssembler.removeFrame(oldMusic);
					}
					TFilter oldFilter = mVideoAssembler.getFilter(0);
					if (null != oldFilter) {
						mVideoAssembler.removeFilter(oldFilter);
					}
					mVideoAssembler.applyTheme(
							theme, CommonUtils.isNeedMultiRender(Build.MODEL) ? 1 : 0);
				} else if (type == 1) {
					// Without a new theme, type 1 falls back to the fixed theme folder under
					// Config.COMMON_DIR, only when current theme data is non-empty and the folder
					// exists.
					if (theme == null) {
						if (curThemeData != null && !curThemeData.isEmpty) {
							String themePath = Config.COMMON_DIR
									+ File.separator + "pianwei";
							if (Utils.isFileExist(themePath)) {
								theme = TTheme.createTheme(themePath);
							}
						}
					}
					mVideoAssembler.applyTheme(theme, CommonUtils.isNeedMultiRender(Build.MODEL) ? 1 : 0);
					if (curThemeData != null) {
						//清空当前Filter
						TFilter oldFilter = mVideoAssembler.getFilter(0);
						if (null != oldFilter) {
							mVideoAssembler.removeFilter(oldFilter);
						}
						//应用Filter
						if (!TextUtils.isEmpty(curThemeData.filter)) {
							TFilter tfilter = new TFilter();
							tfilter.init(curThemeData.filter, CommonUtils.isNeedMultiRender(Build.MODEL) ? 1 : 0);
							mVideoAssembler.insertFilter(tfilter);
						}
					}
				} else if (type == 2) {
					TFrame oldMusic = mVideoAssembler.getMusicFrame();
					if (null != oldMusic) {
						mVideoAssembler.removeFrame(oldMusic);
					}
					TFrame musicFrame = new TFrame();
					musicFrame.initAudioFrame();
					musicFrame.insertMediaFile(musicPath);
					mVideoAssembler.insertFrame(musicFrame, 0);
				}
				// Fades are rebuilt after every change because the duration may differ; for 15000
				// ms the range starts at 13000 with length 2000, and a video shorter than 2000 ms
				// yields a negative start.
				mVideoAssembler.removeAllAudioFades();
				int duration = mVideoAssembler.getDuration();
				TRange range = new TRange(duration - AUDIO_FADE_LENGTH,
						AUDIO_FADE_LENGTH);
				mVideoAssembler.insertAudioFade(range, 100, 0);
			}
			checkTPlayer(msg);
			if (null != mPlayer) {
				mPlayer.seek(0, 4);
				mPlayer.play();
				// Only type 1 applies the ori mix percent; other types keep the new player's
				// default mix.
				if (type == 1) {
					mPlayer.setMainAudioTrackMixPercent((ori));
				}
			}
		} catch (TException e) {
			e.printStackTrace();
		}
		// Acknowledged with msg.what whether or not the steps above threw.
		if (null != listener) {
			listener.callback(msg.what, null);
		}
	}

	/**
	 * Stops and releases a running producer and deletes its partial output; without a producer
	 * nothing happens and the listener is not called.
	 */
	private void _quitVideoSave(Message msg) {
		if (null != mVideoProducer) {
			try {
				mVideoProducer.stop();
				mVideoProducer.unInit();
				mVideoProducer = null;
				if (outputVideoPath != null) {
					File f = new File(outputVideoPath);
					if (f.exists()) {
						f.delete();
					}
				}
			} catch (TException e) {
				e.printStackTrace();
			}
			if (null != listener) {
				listener.callback(msg.what, null);
			}
		}
	}
	
	/**
	 * Hardware encoding is chosen for API level 18 and above.
	 */
	private boolean isHWCodecSupported() {
		boolean hwCodecSupported = (Build.VERSION.SDK_INT >= 18);
		return hwCodecSupported;
	}

	/**
	 * Discards the player, then builds a producer that encodes the assembler into a new file;
	 * completion and progress arrive later through the producer listener.
	 */
	private void _videoSave(Message msg) {
		try {
			if (mPlayer != null) {
				isForceStop = true;
				mPlayer.stop();
				mPlayer.unInit();
				mPlayer = null;
			}
			// The path is recorded before production so a later quit can delete the file.
			final File file = CommonUtils.makeOutputVideoFile();
			final String output = file.getAbsolutePath();
			outputVideoPath = output;
			long createTimeM = 0;
			int launchType = msg.arg1;
			// Nothing is produced without a first video path and its media info, yet the listener
			// still receives msg.what with null at the end.
			if (mPlayerParam != null && mPlayerParam.videoList != null && !mPlayerParam.videoList.isEmpty()) {
				String path = mPlayerParam.videoList.get(0);
				TMediaKit.TMediaInfo tinfo = TMediaKit.getMediaInfo(path);
				String creationTime = null;
				if (tinfo != null) {
					creationTime = tinfo.mCreationTime;
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					// For launchType 2 the source's creation time is kept and parsed in the
					// default time zone; otherwise now is formatted in GMT and used both as
					// metadata and createTime.
					if (creationTime != null && launchType == 2) {
						try {
							Date da = sdf.parse(creationTime);
							if (da != null) {
								createTimeM = da.getTime();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						Date da = new Date();
						sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
						creationTime = sdf.format(da);
						createTimeM = da.getTime();
					}
					int w = tinfo.mVideoWidth;
					int h = tinfo.mVideoHeight;
					if (tinfo.mVideoRotation == 90
							|| tinfo.mVideoRotation == 270) {
						int tmp = w;
						w = h;
						h = tmp;
					}
					if (mPlayerParam.fast) {
						if (mPlayerParam.rt != null) {
							w = ((int) (w * mPlayerParam.rt.width() + 0.5));
							h = ((int) (h * mPlayerParam.rt.height() + 0.5));
						}
					}
					int ow = VIDEO_OUTPUT_WIDTH;
					int oh = VIDEO_OUTPUT_HEIGHT;
					// Example: a 1080x1920 display is portrait, giving ow 480 and oh 640; a
					// 1920x1080 display gives 640x480.
					if (displayWidth < displayHeight) {
						oh = VIDEO_OUTPUT_WIDTH;
						ow = VIDEO_OUTPUT_HEIGHT;
					}
					final int savedWidth = ow;
					final int savedHeight = oh;
					final long createTimeFinal = createTimeM;
					int ori = 100;
					// Without params the main audio track stays at 100 percent.
					SaveVideoParams svp = (SaveVideoParams) msg.obj;
					if (svp != null) {
						ori = svp.originAudioTrackVolume;
					}
					mVideoAssembler.setMainAudioTrackMixPercent(ori);
					boolean useHWEncode = isHWCodecSupported();
					// With hardware encoding the context gets no surface holder; the software path
					// renders through mHolder.
					TDisplayContext videoDisplay = TDisplayContext
							.newInstance(new TRect(0, 0, ow, oh),
									useHWEncode ? null : mHolder);
					mVideoProducer = new TProducer();
					mVideoProducer.init(videoDisplay, mVideoAssembler, output,
							creationTime, useHWEncode,
							new TProducer.IProducerProgressListener() {
								@Override
								public void onProducerChanged(int status,
										int currProgress, int totalProgress,
										int errorCode) {
									if (BVideoEngine.this.listener != null) {
										// Status 6 produces OutputVideoParams, logs theme, music
										// and duration analytics events, then reports it to the
										// listener.
										if (status == 6) {
											if (BVideoEngine.this.listener != null) {
												OutputVideoParams ovp = new OutputVideoParams();
												ovp.path = output;
												ovp.width = savedWidth;
												ovp.height = savedHeight;
												ovp.duration = totalProgress;
												ovp.createTime = createTimeFinal;

												// 保存成功后统计

												if (curThemeData != null) {
													if (curThemeData.isVideoFilter == 1) {
														Map<String, String> map = new HashMap<String, String>();
														map.put("Filter_select",
																curThemeData.title);
														Flurry.logEvent(
																"Filter_Event",
																map);
													} else {
														Map<String, String> map = new HashMap<String, String>();
														map.put("MV_select",
																curThemeData.title);
														Flurry.logEvent(
																"MV_Event", map);
													}
												}

												// 音乐名 Music
												String muName = null;
												// A music path chosen through an effect request
												// wins; otherwise the title is looked up by the
												// theme's musicId.
												if (musicPath != null) {
													MusicTemplateDao mtd = MusicTemplateDao
															.Instance();
													muName = mtd
															.getTitle(musicPath);
												} else {
													if (curThemeData != null) {
														long mId = curThemeData.musicId;
														MusicTemplateDao mtd = MusicTemplateDao
																.Instance();
														muName = mtd
																.getTitle(mId);
													}
												}
												if (!TextUtils
														.isEmpty(muName)) {
													Map<String, String> map = new HashMap<String, String>();
													map.put("Music_select",
															muName);
													Flurry.logEvent(
															"Music_Event", map);
												}
												//Trim and Capture
												if (mPlayerParam != null) {
													int mPlayerDuration = mPlayerParam.duration;
													// Durations are bucketed in 10-second steps from 5 s
													// to 60 s, e.g. 25000 ms maps to the 20-30 key;
													// values below 5000 or above 60000 log nothing, and
													// fast mode logs it as a trim event.
													if (mPlayerDuration >= 5000) {
														String key = null;
														Map<String, String> map = new HashMap<String, String>();
														if (mPlayerDuration <= 10000) {
															key = "Capture-DurationIn05-10";
														} else if (mPlayerDuration <= 20000) {
															key = "Capture-DurationIn10-20";
														} else if (mPlayerDuration <= 30000) {
															key = "Capture-DurationIn20-30";
														} else if (mPlayerDuration <= 40000) {
															key = "Capture-DurationIn30-40";
														} else if (mPlayerDuration <= 50000) {
															key = "Capture-DurationIn40-50";
														} else if (mPlayerDuration <= 60000) {
															key = "Capture-DurationIn50-60";
														}
														if (key != null) {
															if (mPlayerParam.fast) {
																map.put("Video Duration", key);
																Flurry.logEvent(
																		"Trim_Event", map);
															} else {
																map.put("Video Duration", key);
																Flurry.logEvent(
																		"Capture_Event", map);
															}
														}
													}
												}
												BVideoEngine.this.listener
														.callback(status, ovp);
											}
										} else {
											// Every non-6 status is logged and forwarded with the
											// shared vpp object.
											if (vpp == null) {
												vpp = new VideoProducerParams();
											}
											vpp.status = status;
											vpp.currProgress = currProgress;
											vpp.totalProgress = totalProgress;
											vpp.errorCode = errorCode;
											BTLog.e(TAG, "onProducerChanged status = " + vpp.status
													 + ", currPro = " + vpp.currProgress 
													 + ", totalPro = " + vpp.totalProgress 
													 + ", errorCode = " + vpp.errorCode);
											BVideoEngine.this.listener
													.callback(vpp.status, vpp);
										}
									}

								}
							});
					// The immediate callback after this only means production was started.
					mVideoProducer.start();
				}
			}
		} catch (TException e) {
			e.printStackTrace();
			// Failure is reported with the exception as obj and skips the normal acknowledgement
			// below.
			if (null != listener) {
				listener.callback(msg.what, e);
			}
			return;
		}
		if (null != listener) {
			listener.callback(msg.what, null);
		}
	}

	/**
	 * arg1 is the target time and arg2 equal to 1 resumes playback after the seek; without a
	 * player the request is ignored.
	 */
	private void _videoSeek(Message msg) {
		int seek = msg.arg1;
		boolean play = msg.arg2 == 1;
		try {
			if (mPlayer != null) {
				mPlayer.seek(seek, 4);
				if (play) {
					mPlayer.play();
				}
			}
		} catch (TException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the caller's thread rather than the engine thread and replaces the assembler, so the
	 * player must be rebuilt by a later play or effect request to use it.
	 */
	public void setDataSource(PlayerParam pp) {
		if (pp == null) {
			return;
		}
		// Stored even when the video list is empty, in which case the old assembler is kept.
		mPlayerParam = pp;
		List<String> paths = pp.videoList;
		if (paths == null || paths.isEmpty()) {
			return;
		}
		List<Integer> oris = pp.orientationList;
		List<Integer> isFronts = pp.frontCameraList;
		try {
			// The previous assembler is released before a new one is initialised.
			if (null != mVideoAssembler) {
				mVideoAssembler.unInit();
				mVideoAssembler = null;
			}
			mVideoAssembler = new TAssembler();
			mVideoAssembler.init();
			// Normal mode joins every path, in list order, into one story frame.
			if (!pp.fast) {
				TFrame storyFrame = new TFrame();
				storyFrame.initStoryFrame();
				int size = paths.size();
				for (int i = 0; i < size; i++) {
					String path = paths.get(i);
					storyFrame.insertMediaFile(path);
				}
				mVideoAssembler.insertFrame(storyFrame, -1);
			} else {
				// Fast mode uses only the first path, cropped to pp.rt, which must be non-null,
				// and trimmed to pp.start with length pp.duration.
				TFrame storyFrame = new TFrame();
				storyFrame.initStoryFrame();
				String path = paths.get(0);
				storyFrame.insertMediaFile(
						path,
						null,
						new TRectF(pp.rt.left, pp.rt.top, pp.rt.right,
								pp.rt.bottom));
				storyFrame.trimMediaFile(new TRange(pp.start, pp.duration));
				mVideoAssembler.insertFrame(storyFrame, -1);
			}
		} catch (TException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any pending play request; the handler seeks to 0 and plays or pauses.
	 */
	public void playVideo(boolean play) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_PLAYER_PLAY);
			Message msg = mEngineHandler.obtainMessage(MSG_PLAYER_PLAY);
			msg.obj = play;
			mEngineHandler.sendMessage(msg);
		}
	}

	/**
	 * arg1 set to 1 tells the handler to apply ori as the main audio track mix percent.
	 */
	public void playVideo(boolean play, int ori) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_PLAYER_PLAY);
			Message msg = mEngineHandler.obtainMessage(MSG_PLAYER_PLAY);
			msg.obj = play;
			msg.arg1 = 1;
			msg.arg2 = ori;
			mEngineHandler.sendMessage(msg);
		}
	}

	public void pauseVideo() {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_PLAYER_PAUSE);
			Message msg = mEngineHandler.obtainMessage(MSG_PLAYER_PAUSE);
			mEngineHandler.sendMessage(msg);
		}
	}

	/**
	 * With needKeepVol false arg1 stays 0, so the handler resumes without touching the mix.
	 */
	public void resumeVideo(boolean needKeepVol, int ori) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_PLAYER_RESUME);
			Message msg = mEngineHandler.obtainMessage(MSG_PLAYER_RESUME);
			if (needKeepVol) {
				msg.arg1 = 1;
				msg.arg2 = ori;
			}
			mEngineHandler.sendMessage(msg);
		}
	}

	/**
	 * The handler pauses and suspends the player context only when a player exists.
	 */
	public void suspendVideoEngine() {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_SUSPEND_VIDEO_ENGINE);
			Message msg = mEngineHandler.obtainMessage(MSG_SUSPEND_VIDEO_ENGINE);
			mEngineHandler.sendMessage(msg);
		}
	}
	
	/**
	 * holder is passed to resumeContext; arg1 1 restarts playback after resuming.
	 */
	public void resumeVideoEngine(boolean play, SurfaceHolder holder) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_RESUME_VIDEO_ENGINE);
			Message msg = mEngineHandler.obtainMessage(MSG_RESUME_VIDEO_ENGINE);
			msg.arg1 = play ? 1 : 0;
			msg.obj = holder;
			mEngineHandler.sendMessage(msg);
		}
	}	

	/**
	 * theme is attached only when non-null and path only when non-empty; type selects the handling
	 * in _videoEffect.
	 */
	public void applyVideoEffect(ThemeDataNew theme, String path, int ori, int type) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_VIDEO_EFFECT);
			Message msg = mEngineHandler.obtainMessage(MSG_VIDEO_EFFECT);
			if (null != theme) {
				msg.obj = theme;
			}
			Bundle data = new Bundle();
			data.putInt("ori", ori);
			data.putInt("type", type);
			if (!TextUtils.isEmpty(path)) {
				data.putString("musicPath", path);
			}
			msg.setData(data);
			mEngineHandler.sendMessage(msg);
		}
	}

	/**
	 * pp must be non-null because its launchType is read here.
	 */
	public void saveVideo(SaveVideoParams pp) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_VIDEO_SAVE);
			Message msg = mEngineHandler.obtainMessage(MSG_VIDEO_SAVE);
			msg.obj = pp;
			msg.arg1 = pp.launchType;
			mEngineHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Pending quit requests collapse into one.
	 */
	public void quitSaveVideo() {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_VIDEO_SAVE_QUIT);
			Message msg = mEngineHandler.obtainMessage(MSG_VIDEO_SAVE_QUIT);
			mEngineHandler.sendMessage(msg);
		}
	}

	/**
	 * Example: progress 30 sends arg1 30 and arg2 70; _audioTrack applies only arg1 as the mix
	 * percent.
	 */
	public void applyAudioTrack(int progress) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(BVideoEngine.MSG_AUDIO_TRACK);
			Message msg = mEngineHandler
					.obtainMessage(BVideoEngine.MSG_AUDIO_TRACK);
			msg.arg1 = (progress);
			msg.arg2 = (100 - progress);
			mEngineHandler.sendMessage(msg);
		}
	}

	/**
	 * Also posted by the player callback to loop playback from 0.
	 */
	public void seekVideo(int time, boolean play) {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_PLAYER_SEEK);
			Message msg = mEngineHandler.obtainMessage(MSG_PLAYER_SEEK);
			msg.arg1 = time;
			msg.arg2 = play ? 1 : 0;
			mEngineHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Releases the producer on the engine thread without stopping it or notifying the listener.
	 */
	public void unInitVideoProducer() {
		if (mEngineHandler != null) {
			mEngineHandler.removeMessages(MSG_VIDEO_PRODUCER_UNINIT);
			Message msg = mEngineHandler.obtainMessage(MSG_VIDEO_PRODUCER_UNINIT);
			mEngineHandler.sendMessage(msg);
		}
	}

	private EngineHandler mEngineHandler;

	/**
	 * Dispatches each message code to its handler method on the engine thread.
	 */
	private class EngineHandler extends Handler {

		public EngineHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (null != msg) {
				switch (msg.what) {
				case MSG_INIT: {
					_initDisplay(msg);
					break;
				}
				case MSG_UINIT: {
					_unInitDisplay(msg);
					break;
				}
				case MSG_PLAYER_PLAY: {
					// _videoPlay discards whatever player checkTPlayer left and builds a fresh
					// one.
					checkTPlayer(msg);
					_videoPlay(msg);
					break;
				}
				case MSG_PLAYER_PAUSE: {
					if (null != mPlayer) {
						try {
							mPlayer.pause();
						} catch (TException e) {
							e.printStackTrace();
						}
					}
					if (null != listener) {
						listener.callback(msg.what, null);
					}
					break;
				}
				case MSG_PLAYER_STOP: {
					if (null != mPlayer) {
						try {
							mPlayer.stop();
						} catch (TException e) {
							e.printStackTrace();
						}
					}
					if (null != listener) {
						listener.callback(msg.what, null);
					}
					break;
				}
				// Creates a player if needed, plays it and applies arg2 as the mix percent when
				// arg1 is 1.
				case MSG_PLAYER_RESUME: {
					checkTPlayer(msg);
					try {
						if (null != mPlayer) {
							mPlayer.play();
							if (msg.arg1 == 1) {
								mPlayer.setMainAudioTrackMixPercent((msg.arg2));
							}
						}
					} catch (TException e) {
						e.printStackTrace();
					}
					if (null != listener) {
						listener.callback(msg.what, null);
					}
					break;
				}
				case MSG_PLAYER_SEEK: {
					_videoSeek(msg);
					break;
				}
				case MSG_VIDEO_EFFECT: {
					_videoEffect(msg);
					break;
				}
				case MSG_VIDEO_SAVE: {
					_videoSave(msg);
					break;
				}
				case MSG_VIDEO_SAVE_QUIT: {
					_quitVideoSave(msg);
					break;
				}
				case MSG_AUDIO_TRACK: {
					_audioTrack(msg);
					break;
				}
				case MSG_VIDEO_PRODUCER_UNINIT: {
					// Clears the reference so a later save starts a new producer.
					if (null != mVideoProducer) {
						mVideoProducer.unInit();
						mVideoProducer = null;
					}
					break;
				}
				// The counter rises only when pause and suspendContext both succeed.
				case MSG_SUSPEND_VIDEO_ENGINE: {
					if (null != mPlayer) {
						try {
							mPlayer.pause();
							mPlayer.suspendContext();
							suspendCnter++;
						} catch (TException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case MSG_RESUME_VIDEO_ENGINE: {
					// Skipped unless an earlier suspend succeeded, so unmatched resume requests do
					// nothing.
					if (0 < suspendCnter) {
						checkTPlayer(msg);
						if (null != mPlayer) {
							try {
								int play = msg.arg1 == 1 ? 1 : 0;
								//重置预览界面
								SurfaceHolder display = (SurfaceHolder)msg.obj;
								mPlayer.resumeContext(display);
								suspendCnter--;
								if (play == 1) {
									mPlayer.play();
								}
							} catch (TException e) {
								e.printStackTrace();
							}
						}
					}
				}
				}
				super.handleMessage(msg);
			}
		}
	}

}
