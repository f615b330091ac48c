/*
 * Caches decoded images per file path and runs all image loading, filtering, rendering and saving
 * on one background HandlerThread. The public request methods only pack their arguments into
 * Messages. MyHandler unpacks each one on the worker thread, calls the matching underscore method,
 * and reports through the callback with the event code, a result code and the echoed tags. Images
 * live in two reference-counted maps, one for plain and one for beautified versions. Entries are
 * registered by initBitmapPits or replaceBitmapPit and filled lazily when a load asks for them.
 * createRender has to be processed before any filtered load or save, because both draw through the
 * stream it builds.
 */
package com.dw.bcamera.photopuzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.base.TSize;
import com.dw.bcap.photoengine.TImageInfo;
import com.dw.bcap.photoengine.TImageUtils;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.dw.bcap.videoengine.TAssembler;
import com.dw.bcap.videoengine.TDisplayContext;
import com.dw.bcap.videoengine.TFilter;
import com.dw.bcap.videoengine.TFrame;
import com.dw.bcap.videoengine.TRunTimeStream;
import com.dw.bcap.videoengine.TRunTimeStream.TRunTimeData;
import com.dw.bcap.videoengine.TRunTimeTarget;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.BTLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Single shared instance. Its worker thread starts in the constructor and nothing in this class
 * stops it. Every private underscore method runs only from MyHandler, so mRTS and mTmpBmp are
 * touched only on that thread.
 */
class PuzzleBitmapMgr {
	/**
	 * Result codes passed as the result argument of the callback. RES_ENG_EXCE is reported when a
	 * handler step throws TException.
	 */
	public static final int RES_OK = 0;
	public static final int RES_ENG_EXCE = 1;
	public static final int RES_UNKNOWN = 2;

	private static final String TAG = PuzzleBitmapMgr.class.getSimpleName();
	private static final String TASK = TAG + "_task";

	/**
	 * Event codes used both as Message.what and as the event argument of the callback.
	 */
	public static final int MSG_LOAD_BMP = 1;
	public static final int MSG_LOAD_MASK_BMP = 2;
	public static final int MSG_CREATE_RENDER = 3;
	public static final int MSG_DESTROY_RENDER = 4;
	public static final int MSG_UPADTE_FILTER = 5;
	public static final int MSG_SAVE_PUZZLE = 6;

	/**
	 * Called on the worker thread, not the caller's thread, once for every message handled,
	 * including failed ones.
	 */
	public interface PuzzleBitmapMgrCallback {
		void onBmpMgrCallback(int event, int result, Object tag1, Object tag2, Object tag3, Object data);
	}

	/**
	 * Describes one layer of a save. Which fields are read depends on mTrack: track 6 reads the
	 * image fields, track 5 reads the frame geometry, and track 3 reads mIndex and mBitmap.
	 */
	public static class SaveInfo {
		public int mIndex;
		public int mTrack;
		public int mRotation;
		public TRectF mBindRect;
		public ThemeDataNew mEffect;

		/**
		 * When true, a track 6 image is taken from the beautified cache instead of the plain one.
		 */
		public boolean mBeautified;
		public TBitmap mBitmap;
		public String mImgFile;
		/**
		 * If set, _savePuzzle frees mBitmap and nulls it in its finally block, whether or not the
		 * save succeeded.
		 */
		public boolean mNeedFree;

		/**
		 * mRect is placed relative to the base size mBase on the decoration frame of a track 5
		 * layer.
		 */
		public TRect mRect;
		public TSize mBase;
	}

	/**
	 * Created lazily by getInstance with no locking.
	 */
	private static PuzzleBitmapMgr mInstance = null;

	private HandlerThread mHandlerThread = null;
	private MyHandler mHandler;
	private PuzzleBitmapMgrCallback mCallback;

	/**
	 * Both maps are keyed by file path but looked up case-insensitively through getKey. A key
	 * keeps the spelling it was first stored with.
	 */
	private Map<String, BitmapPit> mOriginalBmps = new HashMap<String, BitmapPit>();
	private Map<String, BitmapPit> mBeautiedBmps = new HashMap<String, BitmapPit>();

	/**
	 * Upper bounds for photo-engine loads. They stay 0 until setMaxSize is called.
	 */
	private int mMaxWidth;
	private int mMaxHeight;

	/**
	 * Render stream and its surface size, set by _createRender. _savePuzzle sizes its output
	 * bitmap from mRtsWidth and mRtsHeight, so they must be nonzero when a save runs.
	 */
	private TRunTimeStream mRTS;
	private int mRtsWidth;
	private int mRtsHeight;

	/**
	 * Reused render target for _updateFilter. It is reallocated only when the input size changes.
	 */
	private TBitmap mTmpBmp;

	/**
	 * The handler is bound to the new thread's looper, so every posted message runs there in the
	 * order it was sent.
	 */
	private PuzzleBitmapMgr() {
		mHandlerThread = new HandlerThread(TASK);
		mHandlerThread.start();
		mHandler = new MyHandler(mHandlerThread.getLooper(), this);
	}

	public static PuzzleBitmapMgr getInstance() {
		if (mInstance == null) {
			mInstance = new PuzzleBitmapMgr();
		}

		return mInstance;
	}

	/**
	 * Frees the cached bitmaps and empties both maps. The worker thread and the render stream are
	 * left running.
	 */
	public void release() {
		releaseBitmap();
	}

	public void setMaxSize(int maxWidth, int maxHeight) {
		this.mMaxWidth = maxWidth;
		this.mMaxHeight = maxHeight;
	}

	public void setCallback(PuzzleBitmapMgrCallback callback) {
		mCallback = callback;
	}

	/**
	 * Takes one reference on each file in imgList, creating a pit with count 1 for files not yet
	 * known. A file listed twice gets two references. After that, pits left at 0 are dropped and
	 * their bitmaps freed. Paired with uninitBitmapPits, this keeps only the new list. For
	 * example, with a and c cached, uninit gives both 0, then init([a, b]) gives a=1 and b=1, and
	 * c is removed.
	 */
	public synchronized void initBitmapPits(List<String> imgList) {
		if (imgList == null) {
			imgList = new ArrayList<String>();
		}

		for (String file : imgList) {
			String oriKey = getKey(file, mOriginalBmps.keySet());
			if (oriKey != null) {
				BitmapPit pit = mOriginalBmps.get(oriKey);
				pit.mRefCount++;
			} else {
				BitmapPit pit = new BitmapPit();
				mOriginalBmps.put(file, pit);
			}

			String beaKey = getKey(file, mBeautiedBmps.keySet());
			if (beaKey != null) {
				BitmapPit pit = mBeautiedBmps.get(beaKey);
				pit.mRefCount++;
			} else {
				BitmapPit pit = new BitmapPit();
				mBeautiedBmps.put(file, pit);
			}
		}

		// close the unnecessary images
		Iterator<Entry<String, BitmapPit>> iter;
		// Only counts of exactly 0 are removed here, so pits that were never reset by
		// uninitBitmapPits survive with their old counts plus the new ones.
		iter = mOriginalBmps.entrySet().iterator();
		while (iter != null && iter.hasNext()) {
			Entry<String, BitmapPit> entry = iter.next();
			BitmapPit pit = entry.getValue();
			if (pit == null) {
				iter.remove();
				continue;
			}

			if (pit.mRefCount == 0) {
				iter.remove();
				if (pit.mBitmap != null) {
					pit.mBitmap.free();
				}
			}
		}

		iter = mBeautiedBmps.entrySet().iterator();
		while (iter != null && iter.hasNext()) {
			Entry<String, BitmapPit> entry = iter.next();
			BitmapPit pit = entry.getValue();
			if (pit == null) {
				iter.remove();
				continue;
			}

			if (pit.mRefCount == 0) {
				iter.remove();
				if (pit.mBitmap != null) {
					pit.mBitmap.free();
				}
			}
		}
	}

	/**
	 * Resets every count to 0 without freeing anything. The next initBitmapPits call decides which
	 * images survive.
	 */
	public synchronized void uninitBitmapPits() {
		Set<String> keys;
		Iterator<String> iter;

		keys = mOriginalBmps.keySet();
		if (keys != null) {
			iter = keys.iterator();
			while (iter != null && iter.hasNext()) {
				String key = iter.next();
				BitmapPit pit = mOriginalBmps.get(key);
				pit.mRefCount = 0;
			}
		}

		keys = mBeautiedBmps.keySet();
		if (keys != null) {
			iter = keys.iterator();
			while (iter != null && iter.hasNext()) {
				String key = iter.next();
				BitmapPit pit = mBeautiedBmps.get(key);
				pit.mRefCount = 0;
			}
		}
	}

	/**
	 * Moves one reference from oldFile to newFile in both maps. Nothing happens if either path is
	 * empty or the two are equal ignoring case. The new file is counted before the old one is
	 * released. The old pit is removed and its bitmap freed only when its count reaches exactly 0.
	 * For example, a count of 2 drops to 1 and stays cached.
	 */
	public synchronized void replaceBitmapPit(String oldFile, String newFile) {
		if (!TextUtils.isEmpty(oldFile)
				&& !TextUtils.isEmpty(newFile)
				&& !oldFile.equalsIgnoreCase(newFile)) {

			String oldOriKey = getKey(oldFile, mOriginalBmps.keySet());
			String newOriKey = getKey(newFile, mOriginalBmps.keySet());
			if (newOriKey != null) {
				BitmapPit pit = mOriginalBmps.get(newOriKey);
				pit.mRefCount++;
			} else {
				BitmapPit pit = new BitmapPit();
				mOriginalBmps.put(newFile, pit);
			}

			if (oldOriKey != null) {
				BitmapPit pit = mOriginalBmps.get(oldOriKey);
				pit.mRefCount--;
				if (pit.mRefCount == 0) {
					pit = mOriginalBmps.remove(oldOriKey);
					if (pit.mBitmap != null) {
						pit.mBitmap.free();
					}
				}
			}

			String oldBeaKey = getKey(oldFile, mBeautiedBmps.keySet());
			String newBeaKey = getKey(newFile, mBeautiedBmps.keySet());
			if (newBeaKey != null) {
				BitmapPit pit = mBeautiedBmps.get(newBeaKey);
				pit.mRefCount++;
			} else {
				BitmapPit pit = new BitmapPit();
				mBeautiedBmps.put(newFile, pit);
			}

			if (oldBeaKey != null) {
				BitmapPit pit = mBeautiedBmps.get(oldBeaKey);
				pit.mRefCount--;
				if (pit.mRefCount == 0) {
					pit = mBeautiedBmps.remove(oldBeaKey);
					if (pit.mBitmap != null) {
						pit.mBitmap.free();
					}
				}
			}
		}
	}

	/**
	 * Queues an asynchronous load. The callback receives file as tag1, imageId as tag2, reload as
	 * tag3 and the Android Bitmap as data.
	 */
	public void loadBitmap(String file, String imageId, boolean beautified, boolean reload, ThemeDataNew filter) {
		Message msg = mHandler.obtainMessage(MSG_LOAD_BMP);
		ObjectHolder ObjectHolder = new ObjectHolder(file, imageId, beautified,
				reload, filter);
		msg.obj = ObjectHolder;
		mHandler.sendMessage(msg);
	}

	/**
	 * Any pending filter update that has not started yet is dropped, so only the most recent
	 * request in the queue runs.
	 */
	public void updateFilter(String file, String imageId, boolean beautified, boolean reload, ThemeDataNew filter) {
		mHandler.removeMessages(MSG_UPADTE_FILTER);
		Message msg = mHandler.obtainMessage(MSG_UPADTE_FILTER);
		ObjectHolder ObjectHolder = new ObjectHolder(file, imageId, beautified, reload, filter);
		msg.obj = ObjectHolder;
		mHandler.sendMessage(msg);
	}

	/**
	 * Width and height travel in arg1 and arg2. The callback gets file as tag1 and imageId as
	 * tag2.
	 */
	public void loadMaskBitmap(String file, String imageId, int width, int height) {
		Message msg = mHandler.obtainMessage(MSG_LOAD_MASK_BMP);
		ObjectHolder ObjectHolder = new ObjectHolder(file, imageId);
		msg.obj = ObjectHolder;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}

	/**
	 * The holder is passed on as the display target of the render stream and echoed back as tag1.
	 */
	public void createRender(SurfaceHolder holder, int width, int height) {
		Message msg = mHandler.obtainMessage(MSG_CREATE_RENDER);
		msg.obj = holder;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}

	public void destroyRender() {
		Message msg = mHandler.obtainMessage(MSG_DESTROY_RENDER);
		mHandler.sendMessage(msg);
	}

	/**
	 * The callback receives the output path as tag1.
	 */
	public void savePuzzle(String theme, List<SaveInfo> infos, String out) {
		Message msg = mHandler.obtainMessage(MSG_SAVE_PUZZLE);
		ObjectHolder ObjectHolder = new ObjectHolder(theme, infos, out);
		msg.obj = ObjectHolder;
		mHandler.sendMessage(msg);
	}

	private static class MyHandler extends Handler {
		/**
		 * Weak, so a queued message does not keep the manager alive. Messages that arrive after it
		 * has been collected are ignored.
		 */
		private WeakReference<PuzzleBitmapMgr> mContext;

		MyHandler(Looper looper, PuzzleBitmapMgr mgr) {
			super(looper);

			mContext = new WeakReference<PuzzleBitmapMgr>(mgr);
		}

		@Override
		public void handleMessage(Message msg) {
			PuzzleBitmapMgr mgr = mContext.get();
			if (mgr == null) {
				return;
			}

			int event = msg.what;

			int result = RES_OK;
			Object tag1 = null;
			Object tag2 = null;
			Object tag3 = null;
			Object data = null;

			// Only TException is caught and turned into RES_ENG_EXCE. The callback still runs,
			// with whatever tags were filled in before the failure.
			try {
				switch (event) {
				case MSG_LOAD_BMP:
				case MSG_UPADTE_FILTER: {
					ObjectHolder ObjectHolder = (ObjectHolder) msg.obj;
					tag1 = ObjectHolder.first;
					tag2 = ObjectHolder.second;
					// The fourth holder slot is the reload flag. It is only echoed back as tag3.
					tag3 = ObjectHolder.fourth;

					boolean beautified = (Boolean) ObjectHolder.third;
					ThemeDataNew filter = (ThemeDataNew) ObjectHolder.fifth;
					data = mgr._loadBitmap((String) tag1, beautified, filter);
					break;
				}

				case MSG_LOAD_MASK_BMP: {
					ObjectHolder ObjectHolder = (ObjectHolder) msg.obj;
					tag1 = ObjectHolder.first;
					tag2 = ObjectHolder.second;
					int width = msg.arg1;
					int height = msg.arg2;

					data = mgr._loadMaskBitmap((String) tag1, width, height);
					break;
				}

				case MSG_CREATE_RENDER: {
					Object target = msg.obj;
					tag1 = target;

					int width = msg.arg1;
					int height = msg.arg2;
					mgr._createRender(target, width, height);
					break;
				}

				case MSG_DESTROY_RENDER: {
					mgr._destroyRender();
					break;
				}

				case MSG_SAVE_PUZZLE: {
					ObjectHolder ObjectHolder = (ObjectHolder) msg.obj;
					String theme = (String) ObjectHolder.first;
					@SuppressWarnings("unchecked")
					List<SaveInfo> infos = (List<SaveInfo>) ObjectHolder.second;
					tag1 = ObjectHolder.third;
					mgr._savePuzzle(theme, infos, (String) tag1);
					break;
				}
				default:
					break;
				}
			} catch (TException e) {
				result = PuzzleBitmapMgr.RES_ENG_EXCE;
				e.printStackTrace();
			}

			if (mgr.mCallback != null) {
				mgr.mCallback.onBmpMgrCallback(event, result, tag1, tag2, tag3, data);
			}
		}
	}

	/**
	 * Resolves the bitmap from the chosen cache, loading it when the pit is missing or empty. It
	 * then returns either a plain conversion or a filtered render. Synchronized with the
	 * pit-management methods, which run on caller threads.
	 */
	private synchronized Bitmap _loadBitmap(String file, boolean beautified, ThemeDataNew filter) throws TException {
		if (TextUtils.isEmpty(file)) {
			return null;
		}

		Map<String, BitmapPit> bmpMap = null;
		if (beautified) {
			bmpMap = mBeautiedBmps;
		} else {
			bmpMap = mOriginalBmps;
		}

		boolean needLoad = false;
		BitmapPit pit = null;
		TBitmap bitmap = null;

		// On a miss a new pit with count 1 is created here. For the beautified path that pit is
		// stored after beautifying.
		String key = getKey(file, bmpMap.keySet());
		if (key == null) {
			key = file;
			needLoad = true;
			pit = new BitmapPit();
		} else {
			pit = bmpMap.get(key);
			bitmap = pit.mBitmap;
			if (bitmap == null) {
				needLoad = true;
			}
		}

		if (needLoad) {
			// A beautified image is built from the plain cached original, which also gets loaded
			// and kept. If the original cannot be loaded, beautyBitmap returns null and the pit
			// stays empty.
			if (beautified) {
				TBitmap oriBitmap = _loadOriginalTBitmap(file);
				bitmap = beautyBitmap(oriBitmap);
				pit.mBitmap = bitmap;
				mBeautiedBmps.put(key, pit);
			} else {
				bitmap = _loadOriginalTBitmap(file);
			}
		}

		// A non-null filter sends the bitmap through the render stream, which requires
		// _createRender to have run.
		Bitmap dstBitmap = null;
		if (bitmap != null) {
			if (filter == null) {
				dstBitmap = bitmap.toAndroidBitmap();
			} else {
				dstBitmap = _updateFilter(bitmap, filter);
			}
		}

		return dstBitmap;
	}

	/**
	 * Reads through the plain cache, decoding and storing the file on a miss.
	 */
	private TBitmap _loadOriginalTBitmap(String file) throws TException {
		return _loadTBitmap(file, mOriginalBmps);
	}

	/**
	 * Reads through the beautified cache. On a miss it decodes the file into that map just as
	 * _loadTBitmap does.
	 */
	private TBitmap _loadBeatiedTBitmap(String file) throws TException {
		return _loadTBitmap(file, mBeautiedBmps);
	}

	/**
	 * Returns the cached bitmap of the pit that matches file. Otherwise it decodes the file within
	 * mMaxWidth by mMaxHeight and stores the result, storing nothing when decoding fails.
	 */
	private TBitmap _loadTBitmap(String file, Map<String, BitmapPit> maps) throws TException {
		// An empty map returns null without decoding. A pit has to be registered first through
		// initBitmapPits or replaceBitmapPit.
		if (TextUtils.isEmpty(file) || maps == null || maps.isEmpty()) {
			return null;
		}

		TBitmap bitmap = null;
		String key = getKey(file, maps.keySet());
		BitmapPit pit = null;
		if (key == null) {
			key = file;
			pit = new BitmapPit();
		} else {
			pit = maps.get(key);
			if (pit.mBitmap != null) {
				bitmap = pit.mBitmap;
				return bitmap;
			}
		}

		bitmap = loadImageByPhotoEngine(file, mMaxWidth, mMaxHeight);
		if (bitmap != null) {
			pit.mBitmap = bitmap;
			maps.put(key, pit);
		}

		return bitmap;
	}

	/**
	 * Renders a skin-smoothed copy into a new bitmap with the same size and color space. The
	 * source stays owned by its cache entry. On failure the copy is freed and the exception
	 * rethrown, and the editor is always uninitialized.
	 */
	private TBitmap beautyBitmap(TBitmap bitmap) throws TException {
		TBitmap dstBitmap = null;
		if (bitmap != null) {
			int dw = bitmap.getDimension().width;
			int dh = bitmap.getDimension().height;
			int cs = bitmap.getColorSpace();
			dstBitmap = new TBitmap();
			try {
				dstBitmap.alloc(dw, dh, cs);
			} catch (TException e) {
				throw e;
			}

			TPhotoEditor editor = new TPhotoEditor();
			try {
				editor.init(bitmap, null);
				// The parameters computed in init are captured before initParam and set again
				// after it, so those captured values are the ones in effect when process2Bitmap
				// runs.
				TPhotoEditor.TSkinBrightParam autoBeautyParam = editor.getSkinBrightParam();
				editor.initParam();
				editor.setSkinBrightParam(autoBeautyParam);
				editor.process2Bitmap(dstBitmap);
			} catch (TException e) {
				dstBitmap.free();
				throw e;
			} finally {
				editor.unInit();
			}
		}

		return dstBitmap;
	}

	/**
	 * Loads a mask chosen by file extension. svg goes through the photo engine at exactly width by
	 * height, png is downsampled through BitmapFactory, and any other extension yields null.
	 */
	private Bitmap _loadMaskBitmap(String file, int width, int height) throws TException {
		if (TextUtils.isEmpty(file)) {
			return null;
		}

		// With no dot, lastIndexOf gives -1, so the whole path is compared as the suffix.
		String suffix = file.substring(file.lastIndexOf('.') + 1);
		Bitmap bitmap = null;
		// A failed conversion from an SVG is logged and returns null instead of throwing. The
		// engine bitmap is freed on both paths.
		if ("svg".equalsIgnoreCase(suffix)) {
			TBitmap tBitmap = loadSVG(file, width, height);
			if (tBitmap == null) {
				bitmap = null;
			} else {
				try {
					bitmap = tBitmap.toAndroidBitmap();
					tBitmap.free();
				} catch (TException e) {
					tBitmap.free();
					bitmap = null;
					e.printStackTrace();
				}
			}
		} else if ("png".equalsIgnoreCase(suffix)) {
			bitmap = loadImageByAndroidAPI(file, width, height);
		}

		return bitmap;
	}

	/**
	 * The output of a save is sized from the width and height stored here.
	 */
	private void _createRender(Object target, int width, int height) throws TException {
		TRect rect = new TRect(0, 0, width, height);
		TDisplayContext dct = TDisplayContext.newInstance(rect, (Object) target);
		TRunTimeStream rts = new TRunTimeStream();
		rts.init(dct);
		mRTS = rts;
		mRtsWidth = width;
		mRtsHeight = height;
	}

	/**
	 * Frees the scratch target, detaches and uninitializes any attached assembler while ignoring
	 * its errors, and then shuts down the stream. Zeroing the size means a later save allocates a
	 * 0 by 0 bitmap until _createRender runs again.
	 */
	private void _destroyRender() {
		if (mTmpBmp != null) {
			mTmpBmp.free();
			mTmpBmp = null;
		}

		mRtsWidth = mRtsHeight = 0;

		if (mRTS != null) {
			try {
				TAssembler oldAss = mRTS.setAssembler(null);
				if (oldAss != null) {
					oldAss.unInit();
				}
			} catch (TException e) {
			}
			mRTS.unInit();
			mRTS = null;
		}
	}

	/**
	 * Renders inBitmap alone on track 0 into mTmpBmp and converts that to an Android Bitmap. An
	 * invalid or null input returns null.
	 */
	private Bitmap _updateFilter(TBitmap inBitmap, ThemeDataNew filterData) throws TException {
		Bitmap dstBitmap = null;
		if (inBitmap != null && inBitmap.isValid()) {
			List<TRunTimeData> datas = null;
			TFilter filter = null;
			TRunTimeTarget target = null;

			int width = inBitmap.getDimension().width;
			int height = inBitmap.getDimension().height;
			// For example, two 1000x800 inputs in a row reuse one buffer. A following 800x600
			// input frees it and allocates a new one.
			if (mTmpBmp != null) {
				int tmpW = mTmpBmp.getDimension().width;
				int tmpH = mTmpBmp.getDimension().height;
				if (width != tmpW || height != tmpH) {
					mTmpBmp.free();
					mTmpBmp = null;
				}
			}
			if (mTmpBmp == null) {
				TBitmap tmp = new TBitmap();
				tmp.alloc(width, height, TColorSpace.TPAF_RGB32_B8G8R8A8);
				mTmpBmp = tmp;
			}

			// Only a local, non-empty filter is applied. Otherwise the image is rendered with no
			// filter.
			if (filterData == null || !filterData.isLocal
					|| filterData.isEmpty) {
				filter = null;
			} else {
				filter = new TFilter();
				filter.init(filterData.filter, 0);
				filter.setFilterIntensity(filterData.filterIntensity);
			}

			TRunTimeData runData = new TRunTimeData();
			runData.bindRect = new TRectF();
			runData.bitmap = inBitmap;
			runData.filter = filter;
			runData.track = 0;

			datas = new ArrayList<TRunTimeData>();
			datas.add(runData);

			// The target and the filter are released even when rendering throws. mTmpBmp is kept
			// for the next call.
			try {
				target = new TRunTimeTarget();
				target.initBitmapTarget(mTmpBmp);

				mRTS.process(datas);
				mRTS.render2Target(target);

			} catch (TException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (target != null) {
					target.unInit();
				}
				if (filter != null) {
					filter.unInit();
				}
			}

			dstBitmap = mTmpBmp.toAndroidBitmap();
		}

		return dstBitmap;
	}

	/**
	 * Composes one output image. A theme, when given, supplies an assembler whose frames 5 and 3
	 * carry the decoration and the text. One run-time entry is built per SaveInfo after a leading
	 * track 0 entry. Everything is rendered at the stream size and written to out.
	 */
	private synchronized void _savePuzzle(String theme, List<SaveInfo> infos, String out) throws TException {
		long start = System.currentTimeMillis();

		List<TRunTimeData> saveList = new ArrayList<TRunTimeData>();
		List<TFilter> filters = new ArrayList<TFilter>();
		TRunTimeTarget target = null;
		TBitmap bitmap = null;
		TAssembler assembler = null;
		TFrame decorFrame = null;
		TFrame txtFrame = null;
		try {
			boolean removeDecorFrame = true;
			// With an empty theme there is no assembler and no frames, so track 5 and track 3
			// infos are skipped and the stream renders without an assembler.
			if (!TextUtils.isEmpty(theme)) {
				TTheme tTheme = TTheme.createTheme(theme);
				assembler = new TAssembler();
				assembler.init();
				assembler.applyTheme(tTheme, 0);
				decorFrame = assembler.getFrame(5);
				txtFrame = assembler.getFrame(3);
			}

			TRunTimeData mainData = new TRunTimeData();
			mainData.index = 0;
			mainData.track = 0;
			saveList.add(mainData);

			// Every info that is not skipped by a continue adds an entry to saveList. For tracks
			// 5, 3 and any other track, that entry is a default TRunTimeData.
			for (SaveInfo info : infos) {
				TRunTimeData data = new TRunTimeData();
				// Track 6 images go to stream track 4 and are read through the caches. These
				// cached bitmaps are not freed in the finally block because the pits own them.
				if (info.mTrack == 6) {
					data.track = 4;
					data.index = info.mIndex;
					data.rotation = info.mRotation;
					data.bindRect = info.mBindRect;
					if (info.mBeautified) {
						data.bitmap = _loadBeatiedTBitmap(info.mImgFile);
					} else {
						data.bitmap = _loadOriginalTBitmap(info.mImgFile);
					}

					if (info.mEffect != null) {
						TFilter filter = new TFilter();
						filter.init(info.mEffect.filter, 0);
						filter.setFilterIntensity(info.mEffect.filterIntensity);
						data.filter = filter;
						filters.add(filter);
					}
				} else if (info.mTrack == 5) {
					if (decorFrame == null) {
						continue;
					}

					removeDecorFrame = false;

					decorFrame.setFrameRect(info.mRect, info.mBase, 0);
					// Rotation is flipped for the frame. For example, 90 becomes 270, and 0
					// becomes 360.
					decorFrame.setFrameRotation(360 - info.mRotation);
				} else if (info.mTrack == 3) {
					if (txtFrame == null || info.mBitmap == null) {
						continue;
					}

					txtFrame.setBitmap(info.mIndex, info.mBitmap);
				}

				saveList.add(data);
			}

			// When no track 5 info used the theme's decoration frame, that frame is removed so it
			// does not appear in the output.
			if (removeDecorFrame && decorFrame != null) {
				assembler.removeFrame(decorFrame);
			}

			bitmap = new TBitmap();
			bitmap.alloc(mRtsWidth, mRtsHeight, TColorSpace.TPAF_RGB32_B8G8R8A8);

			target = new TRunTimeTarget();
			target.initBitmapTarget(bitmap);
			// The assembler is attached only for this render and detached afterwards, before the
			// finally block uninitializes it.
			mRTS.setAssembler(assembler);

			mRTS.process(saveList);
			mRTS.render2Target(target);
			mRTS.setAssembler(null);

			TImageUtils.saveTBitmap2File(bitmap, out);
		} catch (TException e) {
			BTLog.e(TAG, e.toString());
			throw e;
		} finally {
			// Cleanup runs on success and failure alike. The caller's mNeedFree bitmaps, the
			// filters, the target, the output bitmap and the assembler are all released.
			for (SaveInfo info : infos) {
				if (info.mBitmap != null && info.mNeedFree) {
					info.mBitmap.free();
					info.mBitmap = null;
				}
			}

			for (TFilter filter : filters) {
				filter.unInit();
			}

			filters.clear();

			if (target != null) {
				target.unInit();
			}

			if (bitmap != null) {
				bitmap.free();
			}

			if (assembler != null) {
				assembler.unInit();
			}
		}

		long end = System.currentTimeMillis();
		BTLog.e(TAG, "save puzzle cost: " + (end - start) + "ms");
	}

	/**
	 * Untyped positional slots for message arguments. Each message type defines its own layout,
	 * which MyHandler casts back in the same order.
	 */
	private static class ObjectHolder {
		public Object first;
		public Object second;
		public Object third;
		public Object fourth;
		public Object fifth;

		public ObjectHolder(Object first, Object second) {
			this.first = first;
			this.second = second;
		}

		public ObjectHolder(Object first, Object second, Object third) {
			this(first, second);
			this.third = third;
		}

		public ObjectHolder(Object first, Object second, Object third,
				Object fourth) {
			this(first, second, third);
			this.fourth = fourth;
		}

		public ObjectHolder(Object first, Object second, Object third,
				Object fourth, Object fifth) {
			this(first, second, third, fourth);
			this.fifth = fifth;
		}
	}

	private static class BitmapPit {
		/**
		 * Starts at 1 because the code that creates a pit is its first reference.
		 */
		public int mRefCount = 1;
		public TBitmap mBitmap;
	}

	private static TBitmap loadSVG(String file, int width, int height) throws TException {
		return loadFile2TBitmap(file, width, height);
	}

	/**
	 * The first decode reads only the bounds. The second decodes with inSampleSize set to the
	 * integer ratio of the source width to the fitted width. For example, 3000 to 1000 gives 3,
	 * which BitmapFactory rounds down to a power of two, so the decode uses 2.
	 */
	private static Bitmap loadImageByAndroidAPI(String imgFile, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFile, options);
		int bw = options.outWidth;
		int bh = options.outHeight;
		int[] targetSize = Utils.getFitInSize(bw, bh, width, height);
		int sampleSize = bw / targetSize[0];
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(imgFile, options);
	}

	/**
	 * Decodes at native size when the image fits inside width by height, and otherwise at the size
	 * Utils.getFitInSize returns. It then applies the file's orientation, freeing the unrotated
	 * bitmap.
	 */
	private static TBitmap loadImageByPhotoEngine(String file, int width,
			int height) throws TException {
		TBitmap bitmap = null;
		TImageInfo info = TImageUtils.getImageInfo(file);
		if (info == null) {
			return null;
		}

		int w = width;
		int h = height;
		int imgW = info.getImageWidth();
		int imgH = info.getImageHeight();

		// For example, a 1200x900 image with limits 2000x2000 is decoded at 1200x900 without
		// scaling.
		if (imgW <= w && imgH <= h) {
			w = imgW;
			h = imgH;
		} else {
			int[] size = Utils.getFitInSize(imgW, imgH, w, h);
			w = size[0];
			h = size[1];
		}

		bitmap = loadFile2TBitmap(file, w, h);
		if (bitmap == null) {
			return null;
		}

		int ori = TImageUtils.getImageOrientation(file);
		if (ori != 0) {
			try {
				TBitmap tmp = bitmap.rotate(ori);
				bitmap.free();
				bitmap = tmp;
			} catch (TException e) {
				bitmap.free();
				BTLog.e(TAG, "rotate bitmap failed!!!");
				e.printStackTrace();
				throw e;
			}
		}

		return bitmap;
	}

	/**
	 * Allocation failure is logged and rethrown. A failed decode frees the buffer and returns
	 * null.
	 */
	private static TBitmap loadFile2TBitmap(String file, int width, int height)
			throws TException {
		TBitmap tBitmap = new TBitmap();
		try {
			tBitmap.alloc(width, height, TColorSpace.TPAF_RGB32_B8G8R8A8);
		} catch (TException e) {
			BTLog.e(TAG, "Alloc bitmap " + width + " x " + height + " failed!!!");
			e.printStackTrace();
			throw e;
		}

		if (!TImageUtils.loadFile2TBitmap(file, tBitmap)) {
			BTLog.e(TAG, "LoadFile2TBitmap failed!!!");
			tBitmap.free();
			tBitmap = null;
		}

		return tBitmap;
	}

	/**
	 * Case-insensitive linear search over the map keys that returns the stored spelling, or null
	 * when nothing matches, including when key is null.
	 */
	private static String getKey(String key, Set<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return null;
		}

		Iterator<String> iter = keys.iterator();
		while (iter != null && iter.hasNext()) {
			String item = iter.next();
			if (item.equalsIgnoreCase(key)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Frees every cached bitmap and clears both maps, so all counts are lost. A later load needs
	 * the pits registered again.
	 */
	private synchronized void releaseBitmap() {
		Set<String> keys;
		Iterator<String> iter;

		keys = mOriginalBmps.keySet();
		if (keys != null) {
			iter = keys.iterator();
			while (iter != null && iter.hasNext()) {
				String key = iter.next();
				BitmapPit pit = mOriginalBmps.get(key);
				if (pit.mBitmap != null) {
					pit.mBitmap.free();
					pit.mBitmap = null;
				}
			}

			mOriginalBmps.clear();
		}

		keys = mBeautiedBmps.keySet();
		if (keys != null) {
			iter = keys.iterator();
			while (iter != null && iter.hasNext()) {
				String key = iter.next();
				BitmapPit pit = mBeautiedBmps.get(key);
				if (pit.mBitmap != null) {
					pit.mBitmap.free();
					pit.mBitmap = null;
				}
			}

			mBeautiedBmps.clear();
		}
	}

	/**
	 * Logs each pit's count, size and estimated memory at 4 bytes per pixel.
	 */
	public void printBitmapPit() {
		Set<String> keys;
		Iterator<String> iter;

		TSize dimension;
		int width, height;
		float size;
		keys = mOriginalBmps.keySet();
		if (keys != null) {
			iter = keys.iterator();
			while (iter != null && iter.hasNext()) {
				String key = iter.next();
				BitmapPit pit = mOriginalBmps.get(key);

				dimension = pit.mBitmap.getDimension();
				width = dimension.width;
				height = dimension.height;
				// For example, 1000x1000 gives 4,000,000 bytes, about 3.81 MB.
				size = width * height * 4 / 1024.f / 1024.f;
				Log.d(TAG, "oribmp : ref = " + pit.mRefCount + ", width x height = (" + width + " x " + height + ")"
						+ ", size = " + size + "MB");
			}
		}

		keys = mBeautiedBmps.keySet();
		if (keys != null) {
			iter = keys.iterator();
			while (iter != null && iter.hasNext()) {
				String key = iter.next();
				BitmapPit pit = mBeautiedBmps.get(key);

				dimension = pit.mBitmap.getDimension();
				width = dimension.width;
				height = dimension.height;
				size = width * height * 4 / 1024.f / 1024.f;
				Log.d(TAG, "beabmp : ref = " + pit.mRefCount + ", width x height = (" + width + " x " + height + ")"
						+ ", size = " + size + "MB");
			}
		}
	}
}
