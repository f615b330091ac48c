package com.dw.bcamera.photoeffect;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.BTDatePickerDialog;
import com.dw.bcamera.widget.RadialGradientView;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TextLayout;
import com.dw.bcamera.widget.multitouch.MoveGestureDetector;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRect;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.dw.bcap.videoengine.TFrame;
import com.dw.bcap.videoengine.TMediaWindow;
import com.dw.common.BTLog;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener {
	private static final String TAG = BaoPhotoEffectActivity.class.getSimpleName();
	
	private Rect mWindowRect;
	private boolean isFliping;
	private boolean isRotating;

	private BTDatePickerDialog mBTDatePickerDialog;
	private boolean mHasWindow;
	float mScaleFactor = 1.0f;			//缩放系数
	private int mOriWindowWidth;
	private boolean effectIsDoing;
	private float mScaleChanged = 1.0f;
	private TRect mEngineCropRect;

	private int surfaceContainerWidth;
	private int surfaceContainerHeight;
	private long mPhotoTime;
	private String rememberTextContent;

	private int screenWidth;
	
	TPhotoEditor.TSkinBrightParam currentBeautyParam;
	private ThemeDataNew curFrameData;
	private ThemeDataNew curFilterData;
	private boolean singleTouch;
	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			photoSaved = true;
			resetPosition();
		}
	}

	@Click({R.id.iv_circle1, R.id.iv_circle2, R.id.iv_circle3})
	void mosaicIvClick(View v) {
		switch (v.getId()) {
			case R.id.iv_circle1:
				mMosaicCircle1Iv.setSelected(true);
				mMosaicCircle2Iv.setSelected(false);
				mMosaicCircle3Iv.setSelected(false);
				mCurMosaicSize = 20;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
			case R.id.iv_circle2:
				mMosaicCircle1Iv.setSelected(false);
				mMosaicCircle2Iv.setSelected(true);
				mMosaicCircle3Iv.setSelected(false);
				mCurMosaicSize = 60;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
			case R.id.iv_circle3:
				mMosaicCircle1Iv.setSelected(false);
				mMosaicCircle2Iv.setSelected(false);
				mMosaicCircle3Iv.setSelected(true);
				mCurMosaicSize = 100;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
		}
	}

	@Click({R.id.tv_pen, R.id.tv_eraser})
	void mosaicTvClick(View v) {
		switch (v.getId()) {
			case R.id.tv_pen:
				mMosaicEraserTv.setSelected(false);
				mMosaicPenTv.setSelected(true);
				mCurMosaicType = 255;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
			case R.id.tv_eraser:
				mMosaicEraserTv.setSelected(true);
				mMosaicPenTv.setSelected(false);
				mCurMosaicType = 0;
				BPhotoEngine.getInstance(curLaunchType).mosaicSetPaintColorAndThickness(mCurMosaicType, mCurMosaicSize);
				break;
		}
	}

	private void cancelThemeEffect() {
		showFrameText(false);
		rememberTextState();
		Rect rect = new Rect(mEngineCropRect.left, mEngineCropRect.top, mEngineCropRect.right, mEngineCropRect.bottom);
		BPhotoEngine.getInstance(curLaunchType).setFrameRectF(rect);
		int[] size_fitin = Utils.getFitInSize(mEngineCropRect.getWidth(), mEngineCropRect.getHeight(), surfaceContainerWidth, surfaceContainerHeight);
		getNewScale(size_fitin[0]);
		BPhotoEngine.getInstance(curLaunchType).setScaleFactor(mScaleFactor);
		ViewGroup.LayoutParams params = renderView.getLayoutParams();
		if (params.width == size_fitin[0] && params.height == size_fitin[1]) {
			BPhotoEngine.getInstance(curLaunchType).cancelTheme(mCurBeautyType);
			if(mCurBeautyType == 13){
				initFocusCover();
			}
		} else {
			removeThemeEffect = true;
			updateRenderViewSize(size_fitin[0], size_fitin[1]);
		}
		BPhotoEngine.getInstance(curLaunchType).setRenderViewSize(size_fitin[0], size_fitin[1]);

	}

	private boolean removeThemeEffect;
	private float mWindowRatioWidth = 1.0f;
	private float mWindowRatioHeight = 1.0f;

	/**
	 * 美容，滤镜，都不应用，只修改相框的绘制
	 * 不使用动画代码逻辑
	 */
	private void checkFrameDisplaySize() {
		showFrameText(false);
		effectIsDoing = true;

		int[] size_fitin;

		if (curFrameData.isEmpty) {
			Rect rect = new Rect(mEngineCropRect.left, mEngineCropRect.top, mEngineCropRect.right, mEngineCropRect.bottom);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(rect);
			mWindowRatioWidth = 1.0f;
			mWindowRatioHeight = 1.0f;
			size_fitin = Utils.getFitInSize(mEngineCropRect.right - mEngineCropRect.left,
					mEngineCropRect.bottom - mEngineCropRect.top,
					surfaceContainerWidth, surfaceContainerHeight);
		} else {
			int[] aspectSize = getCropThemeAspect(mEngineCropRect);
			BPhotoEngine.getInstance(curLaunchType).setFrameRectF(mWindowRect);
			size_fitin = Utils.getFitInSize(aspectSize[0], aspectSize[1], surfaceContainerWidth, surfaceContainerHeight);
		}
		getNewScale(size_fitin[0]);
		BPhotoEngine.getInstance(curLaunchType).setScaleFactor(mScaleFactor);
		ViewGroup.LayoutParams params = renderView.getLayoutParams();
		if (params.width == size_fitin[0] && params.height == size_fitin[1]) {
			BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
		} else {
			needEngineProcess = true;
			updateRenderViewSize(size_fitin[0], size_fitin[1]);
		}
	}

	private void getNewScale(int rendViewWidth) {
		if (mHasWindow && mCurWindow != null) {
			mScaleFactor = rendViewWidth * (mCurWindow.rect.right - mCurWindow.rect.left) / mOriWindowWidth;
		} else {
			mScaleFactor = (float) rendViewWidth / (float) mOriWindowWidth;
		}
	}

	/**
	 * 美容时，需将效果取消，再重新选择
	 */
	private void cancelMosaicFocusEffect() {
		BPhotoEngine.getInstance(curLaunchType).selectPhotoEditTools(33554434);
		BPhotoEngine.getInstance(curLaunchType).setCurBeautyParam(currentBeautyParam);
		BPhotoEngine.getInstance(curLaunchType).setCurFixParam(currentPhotoFixParam);
		if (curFilterData != null && !curFilterData.isEmpty) {
			BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
		}
		if (curFrameData != null && !curFrameData.isEmpty) {
			BPhotoEngine.getInstance(curLaunchType).setIfNeedBeautyEditParam(true);
			checkFrameDisplaySize();
		} else {
			BPhotoEngine.getInstance(curLaunchType).applyEditBeauty();
		}
		mCurBeautyType = -1;
	}

	private int mCurMosaicSize = 60;
	private int mCurMosaicType = 255;

	private static class CROP_RATIO {
		public static final int FREE = 0;
		public static final int V11 = 1;
		public static final int V34 = 2;
		public static final int V43 = 3;
		public static final int V23 = 4;
		public static final int V32 = 5;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = mScaleChanged * detector.getScaleFactor();
			float detectorFactor = detector.getScaleFactor();
			if  (factor > 3.0f) {
				factor = 3.0f;
				detectorFactor =  factor / mScaleChanged;
				mScaleFactor *= detectorFactor;
				mScaleChanged = 3.0f;
			} else {
				mScaleFactor *= detector.getScaleFactor();
				mScaleChanged *= detector.getScaleFactor();
			}
			BTLog.e(TAG, "onScale factor = " + mScaleFactor);
			Point ptFocus = new Point((int)(mFocusX + 0.5f), (int)(mFocusY + 0.5f));
			BPhotoEngine.getInstance(curLaunchType).scaleDisplayArea(detectorFactor, ptFocus);
			return true;
		}

	}

	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			if (singleTouch) {
				PointF d = detector.getFocusDelta();
				mFocusX += d.x;
				mFocusY += d.y;
				BTLog.e(TAG, "onMove focusDeltaX = " + d.x + ", focusDeltaY = " + d.y);
				BPhotoEngine.getInstance(curLaunchType).moveDisplayArea(d.x, d.y);
			}
			return true;
		}
	}

	float mFocusX;
	float mFocusY;
	private class EditSyncTask extends AsyncTask<Object, Object, Integer> {

		private int type;

		public EditSyncTask(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// 3: rotate, 2: crop, 9/10: flip
			if(type == 3){
				if(!isRotating && !isFliping){
					rotate();
				}
			}else if(type == 2){
				crop();
			}else if(type == 9 || type == 10){
				if(!isRotating && !isFliping){
					flip(type);
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

		}
	}

	////////////////////////////////////////////////////编辑心形框///////////////////////////////////////////////////////////////////////////
	@ViewById(R.id.layout_text_frame)
	TextContainerLayout mFrameLayout;
	private boolean textBackHide;
	private int curLaunchType;

	@UiThread
	protected void addTextFrame(TFrame tFrame) {
		try {
			mFrameLayout.removeAllViews();
			if (tFrame == null) {
				return;
			}
			if (tFrame.getFrameType() != 3) {
				return;
			}
		} catch (TException e) {
			e.printStackTrace();
		}

		initTextLayout();
		int heartTextSize = Utils.getFitTextSize(screenWidth);

		mFrameLayout.initTextView(this, tFrame, null, curFrameData.fontId, curFrameData.thumbPath, mPhotoTime, rememberTextContent, heartTextSize, textBackHide);
		mFrameLayout.setOnTextClickListener(new TextContainerLayout.OnTextClickListener() {
			@Override
			public void onTextClick(TextContainer container) {
				if (mCurBeautyType != -1) {
					return;
				}
				mFrameLayout.removeTextBg();
				// 0: user text, 2: age, 1: date
				if (container.getType() == 0) {
					launchTextEdit(container.getContent(), container.getMaxLineCount(), container.getMaxCountPerCol());
				} else if (container.getType() == 2 || container.getType() == 1) {
					showBirthChooseDlg(container.getType(), container.getDateFormat());
				}
			}
		});


	}

	@UiThread
	protected void showFrameText(boolean show) {
		if (show) {
			if(mFrameLayout.getVisibility() != View.VISIBLE){
				mFrameLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if(mFrameLayout.getVisibility() == View.VISIBLE){
				mFrameLayout.setVisibility(View.GONE);
			}
		}
	}


	private void showBirthChooseDlg(final int type, final SimpleDateFormat dateFormat) {
		Calendar calendar = Calendar.getInstance();
		if (type == 2) {
			long birthTimeMiles = BTEngine.singleton().getConfig().getBirthday();
			if (birthTimeMiles > 0) {
				calendar.setTime(new Date(birthTimeMiles));
			} else {
				calendar.setTime(new Date());
			}
		} else if (type == 1) {
			long dateTimeMilis = BTEngine.singleton().getConfig().getPickDate();
			if (dateTimeMilis > 0) {
				calendar.setTime(new Date(dateTimeMilis));
			} else {
				calendar.setTime(new Date());
			}
		}

		if (mBTDatePickerDialog == null) {
			mBTDatePickerDialog = new BTDatePickerDialog(this, true, 0L, System.currentTimeMillis());
		}
		mBTDatePickerDialog.updateTitle(type);
		mBTDatePickerDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		mBTDatePickerDialog.setOnBTDateSetListener(new BTDatePickerDialog.OnBTDateSetListener() {
			@Override
			public void onBTDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				Date newDate = calendar.getTime();
				if (type == 2) {
					Date nowDate = new Date();
					String ageStr = Utils.formatInfo(BaoPhotoEffectActivity.this, newDate, nowDate);
					if (!TextUtils.isEmpty(ageStr)) {
						mFrameLayout.updateTextContent(ageStr);
					}
					BTEngine.singleton().getConfig().setBirthday(newDate.getTime());
				} else if (type == 1) {
					if (dateFormat != null) {
						String modifyDateStr = dateFormat.format(newDate);
						if (!TextUtils.isEmpty(modifyDateStr)) {
							mFrameLayout.updateTextContent(modifyDateStr);
						}
					}
					BTEngine.singleton().getConfig().setPickDate(newDate.getTime());
				}
			}

			@Override
			public void onBTDateCancel() {
				for (int i = 0; i < mFrameLayout.getChildCount(); i++) {
					TextLayout textLayout = (TextLayout) mFrameLayout.getChildAt(i);
					if (textLayout.getChildCount() > 0) {
						for (int j = 0; j < textLayout.getChildCount(); j++) {
							View view = textLayout.getChildAt(j);
							if (view instanceof TextContainer){
								if(((TextContainer)view).getType() == type){
									textLayout.removeAllViews();
									break;
								}
							}
						}
					}
				}
				if (type == 2) {
					BTEngine.singleton().getConfig().setBirthday(0L);
					mFrameLayout.setAgeDeleted(true);
				} else if (type == 1) {
					BTEngine.singleton().getConfig().setPickDate(0L);
					mFrameLayout.setDateDeleted(true);
				}
			}
		});
		mBTDatePickerDialog.show();
	}


	@ViewById(R.id.renderView)
	TextureView renderView;
	@ViewById(R.id.focusView)
	RadialGradientView mFocusView;
	@ViewById(R.id.iv_circle1)
	ImageView mMosaicCircle1Iv;
	@ViewById(R.id.iv_circle2)
	ImageView mMosaicCircle2Iv;
	@ViewById(R.id.iv_circle3)
	ImageView mMosaicCircle3Iv;
	@ViewById(R.id.iv_divider_line)
	ImageView mDivideLine;
	@ViewById(R.id.tv_pen)
	TextView mMosaicPenTv;
	@ViewById(R.id.tv_eraser)
	TextView mMosaicEraserTv;
	TMediaWindow mCurWindow = null;
	private boolean needEngineProcess;

	@UiThread
	void showNoNetworkView(boolean showNoNetwork){
		if(showNoNetwork){
			if(mDivideLine.getVisibility() == View.VISIBLE){
				mDivideLine.setVisibility(View.GONE);
			}
		}else {
			if(mDivideLine.getVisibility() != View.VISIBLE){
				mDivideLine.setVisibility(View.VISIBLE);
			}
		}
	}

	private void rememberTextState() {
		textBackHide = true;
		if (mFrameLayout != null) {
			int textFrameCount = mFrameLayout.getChildCount();
			for (int i = 0; i < textFrameCount; i++) {
				TextLayout container =  (TextLayout) mFrameLayout.getChildAt(i);
				if (container.getChildCount() > 0) {
					for (int j = 0; j < container.getChildCount(); j++) {
						View child = container.getChildAt(j);
						if (child instanceof TextContainer) {
							if (((TextContainer) child).getType() == 0) {
								rememberTextContent = ((TextContainer) child).getContent();
								break;
							}
						}
					}
				}
			}
		}
	}

	private void resetTextFrameState() {
		rememberTextContent = null;
		mFrameLayout.setAgeDeleted(false);
		mFrameLayout.setDateDeleted(false);
		textBackHide = false;
	}

	private static boolean beautyParamsEqual(TPhotoEditor.TSkinBrightParam param1, TPhotoEditor.TSkinBrightParam param2){
		boolean eq = true;
		do {
			if(param1 == param2){
				break;
			}

			if(param1 == null || param2 == null){
				eq = false;
				break;
			}

			if(param1.mAlp != param2.mAlp){
				eq = false;
				break;
			}

			if(param1.mHColor != param2.mHColor){
				eq = false;
				break;
			}

			if(param1.mLColor != param2.mLColor){
				eq = false;
				break;
			}

			if(param1.mRad != param2.mRad){
				eq = false;
				break;
			}

			if(param1.mRemoveHYellow != param2.mRemoveHYellow){
				eq = false;
				break;
			}

			if(param1.mRemoveLYellow != param2.mRemoveLYellow){
				eq = false;
				break;
			}

			if(param1.mSigmaD != param2.mSigmaD){
				eq = false;
				break;
			}

			if(param1.mSigmaR != param2.mSigmaR){
				eq = false;
				break;
			}

			if(param1.mSigmaSD != param2.mSigmaSD){
				eq = false;
				break;
			}

			if(param1.mSigmaSR != param2.mSigmaSR){
				eq = false;
				break;
			}
		}while (false);

		return eq;

	}

	private void launchTextEdit(String textContent, int maxLineCount, int maxCharCountPerLine) {
		Intent intent = new Intent(this, TextEditActivity_.class);
		intent.putExtra("heart_text", textContent);
		intent.putExtra("max_line", maxLineCount);
		intent.putExtra("max_count", maxCharCountPerLine);
		startActivityForResult(intent, 1);
	}

	private void initTextLayout() {
		ViewGroup.LayoutParams surfaceViewParams = renderView.getLayoutParams();
		RelativeLayout.LayoutParams textFrameParams = (RelativeLayout.LayoutParams) mFrameLayout.getLayoutParams();
		textFrameParams.width = surfaceViewParams.width;
		textFrameParams.height = surfaceViewParams.height;
		mFrameLayout.setLayoutParams(textFrameParams);
	}

	private void initFocusCover() {
		ViewGroup.LayoutParams params = renderView.getLayoutParams();
		mFocusCoverCircleX = params.width / 2;
		mFocusCoverCircleY = params.height / 2;
		mCurFocusRadius = ScaleUtils.scale(80);
		mFocusRadiusMax = params.width > params.height ? (params.height / 2) + 20 : (params.width / 2) + 20;
		mFocusView.setScreenSize(params.width, params.height);
		mFocusView.setRadius(ScaleUtils.scale(80));
		mFocusView.setCircleCenter(params.width / 2, params.height / 2);
		mFocusView.invalidate();
	}

	private float mFocusCoverCircleX;
	private float mFocusCoverCircleY;
	private float mCurFocusRadius;
	private int mFocusRadiusMax;

	private int mCurBeautyType = -1;

	private boolean photoSaved = true;

	TPhotoEditor.TPhotoFixParam currentPhotoFixParam;


}
