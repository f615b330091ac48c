/*
 * Drives a native photo editor through a Java facade. init passes a source bitmap and optional
 * crop rectangles to native code, and after that call mNativeHandle must be nonzero; every other
 * public editor method except unInit throws until it is. Setting calls (tools, rotation, flip,
 * focus, paint, enhance and skin parameters) and the draw calls startDraw, drawTo and endDraw
 * forward to native code. Processing renders from the stored source bitmap or from a caller-given
 * one into a destination bitmap. In the editor, every nonzero native status becomes a TException
 * carrying that code, while the nested TPointMapping keeps its own native handle.
 */
package com.dw.bcap.photoengine;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TPoint;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TSize;

import java.util.ArrayList;

public final class TPhotoEditor {
	/**
	 * FLIP_VH's value 3 equals FLIP_HORI | FLIP_VERT (1 | 2). setFlip forwards any int without
	 * checking it against these constants.
	 */
	public static final int FLIP_NONE = 0;
	public static final int FLIP_HORI = 1;
	public static final int FLIP_VERT = 2;
	public static final int FLIP_VH = 3;

	/**
	 * Angles in degrees for setRotation, which forwards the angle unchecked, so values such as 45
	 * reach native code as given.
	 */
	public static final int ROTATION_0 = 0;
	public static final int ROTATION_90 = 90;
	public static final int ROTATION_180 = 180;
	public static final int ROTATION_270 = 270;

	/**
	 * Base for the tool ids. The public ids are offsets 1 to 3 from it, so selectTools rejects
	 * TOOLS itself.
	 */
	private static final int TOOLS = 0x02000001;
	public static final int TOOLS_BASE = TOOLS + 1;
	public static final int TOOLS_EFFECT_DRAW = TOOLS + 2;
	public static final int TOOLS_FOCUS = TOOLS + 3;

	/**
	 * Kept from a successful init so process2Bitmap can render from it. unInit sets it to null.
	 */
	private TBitmap mSrcBitmap;
	/**
	 * Java code never assigns this field, yet init reads it after nativeInit, so it is written
	 * from the native side. Every public editor method tests it first.
	 */
	private long mNativeHandle;
	// Handle maintained by the native layer.
	private long mNativeTPCM;

	public void apply() throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		int result = nativeApply();
		if (0 != result)
			throw TException.exception(result);
	}

	/**
	 * Native code fills a fresh TRect (its native parameter is named dirty) for pos. The rect is
	 * returned only when the status is zero.
	 */
	public TRect drawTo(TPoint pos) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		if (pos == null)
			throw TException.invalidParamException();

		TRect rect = new TRect();
		int result = nativeDrawTo(pos, rect);
		if (0 != result)
			throw TException.exception(result);

		return rect;
	}

	/**
	 * Same contract as drawTo: pos must not be null, and the filled TRect is returned on zero
	 * status.
	 */
	public TRect endDraw(TPoint pos) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		if (pos == null)
			throw TException.invalidParamException();

		TRect rect = new TRect();
		int result = nativeEndDraw(pos, rect);
		if (0 != result)
			throw TException.exception(result);

		return rect;
	}

	public TSize getOutSize() throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// The TSize is created empty here and filled by native code, so its values come from the
		// native editor's state.
		TSize size = new TSize();
		int result = nativeGetOutSize(size);
		if (0 != result)
			throw TException.exception(result);

		return size;
	}

	/**
	 * Each call returns a new TPhotoFixParam filled by native code. Changes take effect by passing
	 * it to setPhotoEnhanceParam.
	 */
	public TPhotoFixParam getPhotoEnhanceParam() throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		TPhotoFixParam param = new TPhotoFixParam();
		int result = nativeGetPhotoEnhanceParam(param);
		if (0 != result)
			throw TException.exception(result);

		return param;
	}

	/**
	 * Each call returns a new TSkinBrightParam filled by native code, the counterpart of
	 * setSkinBrightParam.
	 */
	public TSkinBrightParam getSkinBrightParam() throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		TSkinBrightParam param = new TSkinBrightParam();
		int result = nativeGetSkinBrightParam(param);
		if (0 != result)
			throw TException.exception(result);

		return param;
	}

	public void init(TBitmap bitmap, ArrayList<TRect> cropRects) throws TException {
		// A nonzero handle means an earlier init succeeded, so a second init throws.
		if (0L != mNativeHandle)
			throw TException.reInitException();

		if (bitmap == null || !bitmap.isValid())
			throw TException.invalidParamException();

		// nativeInit returns void, so the only success signal is a nonzero mNativeHandle
		// afterwards. cropRects is passed through unchecked and may be null.
		nativeInit(bitmap, cropRects);
		if (0L == mNativeHandle)
			throw TException.initException();

		// Stored only after success, so a failed init leaves mSrcBitmap unchanged.
		mSrcBitmap = bitmap;
	}

	public void initParam() throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		int result = nativeInitParam();
		if (0 != result)
			throw TException.exception(result);
	}

	native int nativeApply();

	native int nativeDrawTo(TPoint pos, TRect dirty);

	native int nativeEndDraw(TPoint pos, TRect dirty);

	native int nativeGetOutSize(TSize size);

	native int nativeGetPhotoEnhanceParam(TPhotoFixParam param);

	native int nativeGetSkinBrightParam(TSkinBrightParam param);

	native void nativeInit(TBitmap srcBitmap, ArrayList<TRect> cropRets);

	native int nativeInitParam();

	native int nativeProcess(TBitmap srcBitmap, TBitmap dstBitmap);

	native int nativeProcessForSave(TBitmap srcBitmap, TBitmap dstBitmap);

	native int nativeSelectTools(int tool);

	native int nativeSetCropRect(TRect rect);

	native int nativeSetFlip(int dir);

	native int nativeSetFocusAlpha(int alpha);

	native int nativeSetFocusBlurSize(int blurSize);

	native int nativeSetFocusParam(int focusType, int focusSize, TPoint pos);

	native int nativeSetPaintColorAndThickness(int color, int thickness);

	native int nativeSetPaintMosaicSize(int mosaicSize);

	native int nativeSetPhotoEnhanceParam(TPhotoFixParam param);

	native int nativeSetRotation(int angle);

	native int nativeSetSkinBrightParam(TSkinBrightParam param);

	native int nativeStartDraw(TPoint pos, TRect dirty);

	native void nativeUninit();

	/**
	 * Renders from the bitmap saved by init into the caller's bitmap, which must already be valid.
	 */
	public void process2Bitmap(TBitmap bitmap) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		if (bitmap == null || !bitmap.isValid())
			throw TException.invalidParamException();

		int result = nativeProcess(mSrcBitmap, bitmap);
		if (0 != result)
			throw TException.exception(result);
	}

	/**
	 * Takes its source from the caller instead of mSrcBitmap. Both bitmaps must be valid.
	 */
	public void process2Bitmpa4Save(TBitmap srcBitmap, TBitmap dstBitmap)
			throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		if (srcBitmap == null || !srcBitmap.isValid())
			throw TException.invalidParamException();

		if (dstBitmap == null || !dstBitmap.isValid())
			throw TException.invalidParamException();

		int result = nativeProcessForSave(srcBitmap, dstBitmap);
		if (0 != result)
			throw TException.exception(result);
	}

	public void selectTools(int tool) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// Only the three public ids pass. For example, TOOLS_EFFECT_DRAW is 0x02000003 (0x02000001
		// + 2), while a raw 2 is rejected before reaching native code.
		if (tool != TOOLS_BASE && tool != TOOLS_EFFECT_DRAW
				&& tool != TOOLS_FOCUS)
			throw TException.invalidParamException();

		int result = nativeSelectTools(tool);
		if (0 != result)
			throw TException.exception(result);

	}

	public void setCropRect(TRect rect) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// Only null is rejected here. The rectangle's bounds are left to native code, whose
		// nonzero status becomes a TException.
		if (rect == null)
			throw TException.invalidParamException();

		int result = nativeSetCropRect(rect);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setFlip(int dir) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// No range check on dir happens in Java; the native status alone decides whether the value
		// is accepted.
		int result = nativeSetFlip(dir);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setFocusAlpha(int alpha) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// alpha is forwarded unchecked, so a value is accepted or refused only by native status.
		int result = nativeSetFocusAlpha(alpha);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setFocusBlurSize(int blurSize) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// blurSize is forwarded unchecked, so a value is accepted or refused only by native
		// status.
		int result = nativeSetFocusBlurSize(blurSize);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setFocusParam(int focusType, int focusSize, TPoint pos)
			throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// Only pos is required. focusType and focusSize are forwarded unchecked.
		if (pos == null)
			throw TException.invalidParamException();

		int result = nativeSetFocusParam(focusType, focusSize, pos);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setPaintColorAndThickness(int color, int thickness)
			throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// color and thickness are forwarded unchecked, and the native status decides acceptance.
		int result = nativeSetPaintColorAndThickness(color, thickness);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setPaintMosaicSize(int mosaicSize) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		int result = nativeSetPaintMosaicSize(mosaicSize);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setPhotoEnhanceParam(TPhotoFixParam param) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// Fields are not clamped to the TPhotoFixParam MIN/MAX constants here. A brightness of 500
		// reaches native code as is.
		if (param == null)
			throw TException.invalidParamException();

		int result = nativeSetPhotoEnhanceParam(param);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setRotation(int angle) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// Any int angle is forwarded. ROTATION_* values are not enforced.
		int result = nativeSetRotation(angle);
		if (0 != result)
			throw TException.exception(result);
	}

	public void setSkinBrightParam(TSkinBrightParam param) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		// Only null is rejected. The field values pass through unchanged.
		if (param == null)
			throw TException.invalidParamException();

		int result = nativeSetSkinBrightParam(param);
		if (0 != result)
			throw TException.exception(result);
	}

	public TRect startDraw(TPoint pos) throws TException {
		if (0L == mNativeHandle)
			throw TException.notInitException();

		if (pos == null)
			throw TException.invalidParamException();

		// Same pattern as drawTo and endDraw: a fresh TRect is filled natively and returned on
		// zero status.
		TRect rect = new TRect();
		int result = nativeStartDraw(pos, rect);
		if (0 != result)
			throw TException.exception(result);

		return rect;
	}

	/**
	 * May be called in any state. Native teardown runs only when a handle exists, and the source
	 * bitmap reference is dropped either way.
	 */
	public void unInit() {
		if (0L != mNativeHandle) {
			nativeUninit();
		}

		mSrcBitmap = null;
	}

	/**
	 * Plain holder for enhancement values exchanged with native code. Nothing in this class
	 * enforces the MIN/MAX constants.
	 */
	public static final class TPhotoFixParam {
		public int mColorBalanceRed;
		public int mColorBalanceGreen;
		public int mColorBalanceBlue;
		public int mSaturation;
		public int mBrightness;
		public int mContrastMax;
		public int mContrastMin;
		public int mSharpness;
		public int mShadows;
		public int mHighlights;
		public int mDenoiseParam;

		/**
		 * Each field has a MIN/MAX pair. The two contrast ranges each span 512 values (0..511 and
		 * -256..255), and highlights run from -100 up to 0 while shadows run from 0 to 100.
		 */
		public static final int BRIGHTNESS_MIN = -100;
		public static final int BRIGHTNESS_MAX = 100;
		public static final int SATURATION_MIN = -100;
		public static final int SATURATION_MAX = 100;
		public static final int COLORBALANCE_MIN = -100;
		public static final int COLORBALANCE_MAX = 100;
		public static final int CONTRASTMAX_MIN = 0;
		public static final int CONTRASTMAX_MAX = 511;
		public static final int CONTRASTMIN_MIN = -256;
		public static final int CONTRASTMIN_MAX = 255;
		public static final int SHARPNESS_MIN = 0;
		public static final int SHARPNESS_MAX = 100;
		public static final int SHADOWS_MIN = 0;
		public static final int SHADOWS_MAX = 100;
		public static final int HIGHLIGHTS_MIN = -100;
		public static final int HIGHLIGHTS_MAX = 0;
		public static final int DENOISE_MIN = 0;
		public static final int DENOISE_MAX = 100;

		public TPhotoFixParam() {
		}

		/**
		 * Copies all eleven fields. A null argument leaves every field at 0 instead of throwing.
		 */
		public TPhotoFixParam(TPhotoFixParam param) {
			if (param != null) {
				mColorBalanceRed = param.mColorBalanceRed;
				mColorBalanceGreen = param.mColorBalanceGreen;
				mColorBalanceBlue = param.mColorBalanceBlue;
				mSaturation = param.mSaturation;
				mBrightness = param.mBrightness;
				mContrastMax = param.mContrastMax;
				mContrastMin = param.mContrastMin;
				mSharpness = param.mSharpness;
				mShadows = param.mShadows;
				mHighlights = param.mHighlights;
				mDenoiseParam = param.mDenoiseParam;
			}
		}
	}

	/**
	 * Skin parameter holder with no range constants. Values move between Java and native code
	 * unchanged by this class.
	 */
	public static final class TSkinBrightParam {
		public int mSigmaR;
		public int mSigmaD;
		public int mSigmaSD;
		public int mSigmaSR;
		public int mAlp;
		public int mRad;
		public int mHColor;
		public int mLColor;
		public int mRemoveHYellow;
		public int mRemoveLYellow;

		public TSkinBrightParam() {
		}

		/**
		 * Copies all ten fields. A null argument leaves them all at 0.
		 */
		public TSkinBrightParam(TSkinBrightParam param) {
			if (param != null) {
				mSigmaR = param.mSigmaR;
				mSigmaD = param.mSigmaD;
				mSigmaSD = param.mSigmaSD;
				mSigmaSR = param.mSigmaSR;
				mAlp = param.mAlp;
				mRad = param.mRad;
				mHColor = param.mHColor;
				mLColor = param.mLColor;
				mRemoveHYellow = param.mRemoveHYellow;
				mRemoveLYellow = param.mRemoveLYellow;
			}
		}
	}

	/**
	 * A separate native object with its own handle and init/unInit lifecycle, independent of the
	 * editor instance. It maps points using the image size, a crop rect and the output size.
	 */
	public static final class TPointMapping {
		private long mNativeHandle;

		public void init(int imgW, int imgH, TRect cropRect, int outW, int outH)
				throws TException {
			if (0L != mNativeHandle)
				throw TException.reInitException();

			if (cropRect == null) {
				// A null crop defaults to the output size, not imgW by imgH. With outW 800 and
				// outH 600 it becomes new TRect(0, 0, 800, 600).
				cropRect = new TRect(0, 0, outW, outH);
			}

			// As in the editor's init, success is detected only by the handle becoming nonzero
			// after this void call.
			nativeInit(imgW, imgH, cropRect, outW, outH);
			if (0L == mNativeHandle)
				throw TException.initException();
		}

		/**
		 * Unlike the editor methods, a failed mapping returns null rather than throwing, so
		 * callers must check for null. pos itself is passed on without a null check.
		 */
		public TPoint mappping(TPoint pos) throws TException {
			if (0L == mNativeHandle)
				throw TException.notInitException();

			TPoint outPos = new TPoint();
			if (0 != nativeMapping(pos, outPos))
				outPos = null;

			return outPos;
		}

		native void nativeInit(int imgW, int imgH, TRect cropRect, int outW,
				int outH);

		native int nativeMapping(TPoint srcPos, TPoint dstPos);

		native void nativeUninit();

		/**
		 * Native teardown runs only when a handle exists. Otherwise the call does nothing.
		 */
		public void unInit() {
			if (0L != mNativeHandle) {
				nativeUninit();
			}
		}
	}
}
