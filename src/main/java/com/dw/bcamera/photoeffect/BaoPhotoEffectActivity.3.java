package com.dw.bcamera.photoeffect;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.widget.RadialGradientView;
import com.dw.bcamera.widget.multitouch.MoveGestureDetector;
import com.dw.bcap.base.TRect;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener, BPhotoEngine.PhotoEngineListener{

	private SharedPreferences mPreferences;



	@ViewById(R.id.renderView)
	TextureView renderView;
	
	
	
	@ViewById(R.id.effect_compare)
	ImageView effectCompare;
	
	
	@ViewById(R.id.focusView)
	RadialGradientView mFocusView;

	
	private MoveGestureDetector mMoveDetector;
	private ScaleGestureDetector mScaleDetector;
	private boolean singleTouch;

	private int mOrigWidth, mOrigHeight; // 原始图像的宽和高
	private int mOrientation; // 图像方向

	private int curLaunchType;
	
	private TRect mEngineCropRect;

	
	// -------------------------------------------------
	// 顶部状态栏
	private int titleBarHeight;
	
	private int editBarHeight;

	private int bottomButtonHeight;
	// 间距
	private int displayAreaMargin;

	private int surfaceContainerHeight;
	private int surfaceContainerWidth;


	// 是否正在使用编辑器
	private boolean isPhotoEditorUsing;

	// 屏幕宽高
	private int screenWidth, screenHeight;


	// 原始图像
	private Bitmap originBitmap;

	// 对比图
	@ViewById(R.id.compare_image)
	ImageView mImageViewCompare;

	/** 特效类型 */
	private int mCurEffectType = 0;

	/** 当前边框类型（非边框为0） */
	private int mCurFrameIndex = 0;
	/** 当前爱心类型（非爱心为0） */
	private int mCurHeartIndex = 0;
	/** 当前美容类型（未选择为-1） */
	private int mCurBeautyType = -1;

	/** 模糊半径 */
	private int mBlurSize = 20;
	/** 当前焦点半径 */
	private float mCurFocusRadius;

	/** 焦点显示范围 */
	private int mFocusRadiusMin, mFocusRadiusMax;

	/** 模糊透明度 */
	private int mFocusAlphaTemp = 50;

	/** 焦点坐标x y */
	private float mFocusEngineX, mFocusEngineY;
	private float mFocusCoverCircleX, mFocusCoverCircleY;

	// 触摸状态
	private float oldDist;
	private float mLastTouchX;
	private float mLastTouchY;
	private boolean mIsSingleFingerAction;
	private int mode;

	float mScaleFactor = 1.0f;

	private float mScaleChanged = 1.0f;

	private boolean isBeautifiedImagePrepared = false;
	private boolean mFromCamera;

	// 当前显示图像的旋转角度（分为：0、90、180、270 四个角度）
	private int mCurRotateDegree = 0;

	// 当前用于翻转的图像类型（0为默认、1为水平翻转、2为垂直翻转、3为水平垂直镜像）
	private int mCurFlipType = 0;



	@AfterViews
	protected void init() {
		loadAndShowImage();
		
		if (originBitmap != null) {

				mImageViewCompare.setImageBitmap(originBitmap);
		}
		
		initTitleBar();
		initViewLayout();
		renderView.setSurfaceTextureListener(this);

		// init the TextureView
		int w = mOrigWidth;
		int h = mOrigHeight;
		if (mOrientation == 90 || mOrientation == 270) {
			int tt = w;
			w = h;
			h = tt;
		}
		// 等比例缩放
		surfaceContainerWidth = screenWidth - displayAreaMargin * 2;
		surfaceContainerHeight = screenHeight - titleBarHeight - editBarHeight - bottomButtonHeight - displayAreaMargin * 2;
		resetDisplaySize(w, h);
		initAnimation();
		
		initProgressView();

		effectCompare.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					
					effectCompare.setImageResource(R.drawable.ic_photo_compare_p);
					showCompareImageViewCover(true);
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					
					effectCompare.setImageResource(R.drawable.ic_photo_compare_n);
					showCompareImageViewCover(false);
				}
				return true;
			}
		});

	
		// 准备引擎
		if (w != 0 && h != 0) {
			prepareBeautifiedImage();
		}

		mPreferences = getSharedPreferences("baopai", MODE_PRIVATE);

		// 加载模板
		loadLocalTemplate();
		
		// 触摸事件
		renderView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				if (mCurFrameIndex > 0 || mCurHeartIndex > 0) {
					if ((mCurEffectType == 2) || (mCurEffectType == 4) || (mCurEffectType == 0 && mCurBeautyType == -1) || (mCurEffectType == 1 && mCurBeautyType == -1) || (mCurEffectType == 3 && mCurBeautyType == -1)) {
						// 移动和缩放显示区域
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							singleTouch = true;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							singleTouch = false;
							break;
						case MotionEvent.ACTION_UP:
							if (mScaleChanged < 1.0f) {
								BPhotoEngine.getInstance(curLaunchType).scaleDisplayArea((1.0f / mScaleChanged), null);
								mScaleFactor = (mScaleFactor * 1.0f) / mScaleChanged;
								mScaleChanged = 1.0f;
							}

							break;
						}
						mMoveDetector.onTouchEvent(event);
						mScaleDetector.onTouchEvent(event);
						return true;
					}
				}
				if (mCurEffectType == 3) {
					int x = (int) (event.getX()+0.5f);
					int y = (int) (event.getY()+0.5f);
					switch (mCurBeautyType) {
					case 12:
						setEffectCompareEnable(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							BPhotoEngine.getInstance(curLaunchType).mosaicStartDraw(x, y);

							break;
						case MotionEvent.ACTION_UP:
							BPhotoEngine.getInstance(curLaunchType).mosaicEndDraw(x, y);
							break;

						case MotionEvent.ACTION_MOVE:
							BPhotoEngine.getInstance(curLaunchType).mosaicDrawTo(x, y);
							break;
						}
						ret = true;
						break;
					case 13:
						setEffectCompareEnable(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// 开启焦点
							mIsSingleFingerAction = true;
							mode = 1;

							mLastTouchX = x;
							mLastTouchY = y;
							BaoPhotoEffectActivity.this.showFocusCover(true);

							BPhotoEngine.getInstance(curLaunchType).focusSetAlpha(0);
							BPhotoEngine.getInstance(curLaunchType).drawFocus();
							break;
						case MotionEvent.ACTION_UP:
							mode = 0;
							// 关闭焦点
							BaoPhotoEffectActivity.this.showFocusCover(false);
							doFocusEffect();
							break;
						case MotionEvent.ACTION_POINTER_UP:
							mIsSingleFingerAction = false;
							mode -= 1;
							break;

						case MotionEvent.ACTION_POINTER_DOWN:
							mIsSingleFingerAction = false;

							// 放大缩小则调整焦点范围
                        	float newDist = spacing(event);
                        	oldDist = newDist;

							mode += 1;
							break;

						case MotionEvent.ACTION_MOVE:
							if (mode >= 2) {
								// 放大缩小则调整焦点范围
                            	newDist = spacing(event);
                            	if (newDist > oldDist + 1.0f || newDist < oldDist - 1.0f) {

                            		float radius_temp = mCurFocusRadius * newDist / oldDist;
                            		if (radius_temp <= mFocusRadiusMin) {
										mCurFocusRadius = mFocusRadiusMin;
										mFocusView.setRadius(mCurFocusRadius);
                            		}
                            		else if (radius_temp >= mFocusRadiusMax) {
										mCurFocusRadius = mFocusRadiusMax;
										mFocusView.setRadius(mCurFocusRadius);
                            		}
                            		else {
										mCurFocusRadius = radius_temp;
										mFocusView.setRadius(mCurFocusRadius);
                            		}
                            		oldDist = newDist;

                            		mFocusView.invalidate();
								}
							} else {
								if (mIsSingleFingerAction) {
									ViewGroup.LayoutParams params = renderView.getLayoutParams();
									float dx = x - mLastTouchX;
									float dy = y - mLastTouchY;

									float coverXTemp = mFocusCoverCircleX + dx;
									float coverYTemp = mFocusCoverCircleY + dy;
									if (coverXTemp < 0) {
										coverXTemp = 0;
										dx = coverXTemp - mFocusCoverCircleX;
									}
									else if (coverXTemp > params.width) {
										coverXTemp = params.width;
										dx = coverXTemp - mFocusCoverCircleX;
									}
									mFocusCoverCircleX = coverXTemp;

									if (coverYTemp < 0) {
										coverYTemp = 0;
										dy = coverYTemp - mFocusCoverCircleY;
									}
									else if (coverYTemp > params.height) {
										coverYTemp = params.height;
										dy = coverYTemp - mFocusCoverCircleY;
									}
									mFocusCoverCircleY = coverYTemp;

									mFocusView.setCircleCenter(mFocusCoverCircleX, mFocusCoverCircleY);
									mLastTouchX = x;
									mLastTouchY = y;

									mFocusView.invalidate();

									float ratio = params.width / (float)(mEngineCropRect.getWidth());

									// 改变焦点中心点位置
									if (mCurRotateDegree == 0) {
										if (mCurFlipType == 0) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY += dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY += dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
									}
									else if (mCurRotateDegree == 90) {
										if (mCurFlipType == 0) {
											mFocusEngineY -= dx / ratio;
											mFocusEngineX += dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineY += dx / ratio;
											mFocusEngineX += dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineY -= dx / ratio;
											mFocusEngineX -= dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
									}
									else if (mCurRotateDegree == 180) {
										if (mCurFlipType == 0) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY -= dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY += dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX += dx / ratio;
											mFocusEngineY += dy / ratio;
										}
									}
									else if (mCurRotateDegree == 270) {
										if (mCurFlipType == 0) {
											mFocusEngineY += dx / ratio;
											mFocusEngineX -= dy / ratio;
										}
										else if (mCurFlipType == 1) {
											mFocusEngineY -= dx / ratio;
											mFocusEngineX -= dy / ratio;
										}
										else if (mCurFlipType == 2) {
											mFocusEngineY += dx / ratio;
											mFocusEngineX += dy / ratio;
										}
										else if (mCurFlipType == 3) {
											mFocusEngineX -= dx / ratio;
											mFocusEngineY += dy / ratio;
										}
									}
								}
							}
							break;

						}
						ret = true;
						break;
					}
				}
				return ret;
			}
		});
		
		
		// init the effect item layout
		 initEditItem();
		
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	private void doFocusEffect() {
		BPhotoEngine.getInstance(curLaunchType).setPhotoEditTools(33554436);
		BPhotoEngine.getInstance(curLaunchType).focusSetAlpha(mFocusAlphaTemp);
		BPhotoEngine.getInstance(curLaunchType).focusSetBlurSize(mBlurSize);
		BPhotoEngine.getInstance(curLaunchType).setFocusParam((int) mCurFocusRadius, (int) mCurFocusRadius + ScaleUtils.scale(40), (int) mFocusEngineX, (int) mFocusEngineY);
		BPhotoEngine.getInstance(curLaunchType).drawFocus();
	}

	@Background
	void prepareBeautifiedImage(){
		if (!isBeautifiedImagePrepared) {
			isPhotoEditorUsing = true;
			BPhotoEngine.getInstance(curLaunchType).prepareBeautifiedImage(mFromCamera);
			mHandler.sendEmptyMessage(2);
		}
	}


}
