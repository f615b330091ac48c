package com.dw.bcamera.photoeffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.util.Utils;
import com.dw.bcap.base.TRect;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.sydetor.videoclipper.lmcxm.R;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_photo_effect)
public class BaoPhotoEffectActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
		BPhotoEngine.PhotoEngineListener{
	@ViewById(R.id.renderView)
	TextureView renderView;
	@ViewById(R.id.crop_image)
	ImageView mCropImageView;
	@ViewById(R.id.crop_view)
	CropView mCropView;
	HighlightView mCrop;
	
    private int mCurBeautyType = -1;

	private float mRatio = 1.0f;// 裁切框尺寸与原图片尺寸比
	private int mFocusAlphaTemp=50;
    float mScaleFactor = 1.0f;
	private int surfaceContainerHeight;
	private int surfaceContainerWidth;
	private Rect mOriRect;
	private RectF mRectF;
	private int mCurRotateDegree = 0;//顺时针
	private int mCurFlipType = 0;// 0 none, 1 mirrors left-right, 2 mirrors top-bottom, 3 both
	
	TPhotoEditor.TSkinBrightParam currentBeautyParam;
	TPhotoEditor.TPhotoFixParam currentPhotoFixParam;
	TPhotoEditor.TSkinBrightParam tempBeautyParam = new TPhotoEditor.TSkinBrightParam();
	TPhotoEditor.TPhotoFixParam tempPhotofixParam = new TPhotoEditor.TPhotoFixParam();
	
	
	private int filterCurrIntensity = -1;
	private Rect mWindowRect;
	
	
    @SeekBarProgressChange(R.id.BeautySeekbar)
    void onProgressChangeOnSeekBar(SeekBar seekBar, int progress){
    	if (mCurBeautyType == 0) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mRad = TransforPro2Param(progress, 0);
    		tempBeautyParam.mAlp = tempBeautyParam.mRad / 2;
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	} else if (mCurBeautyType == 1) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mSigmaSR = TransforPro2Param(progress, 1);
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	} else if (mCurBeautyType == 11) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mHColor = TransforPro2Param(progress, 11);
    		tempBeautyParam.mLColor = tempBeautyParam.mHColor / 2;
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	} else if (mCurBeautyType == 14) {
    		tempBeautyParam = new TPhotoEditor.TSkinBrightParam(this.currentBeautyParam);
    		tempBeautyParam.mRemoveHYellow = TransforPro2Param(progress, 14);
    		tempBeautyParam.mRemoveLYellow = tempBeautyParam.mRemoveHYellow;
    		if(!beautyParamsEqual(tempBeautyParam, this.currentBeautyParam)){
    			BPhotoEngine.getInstance(curLaunchType).applyBeautyParam(tempBeautyParam);
    		}
    	}else if (mCurBeautyType == 8) {
    		filterCurrIntensity = progress;
    		BPhotoEngine.getInstance(curLaunchType).changeFilterIntensity(progress);
    	}else if (mCurBeautyType == 13) {
    		mFocusAlphaTemp=progress;
			BPhotoEngine.getInstance(curLaunchType).focusSetAlpha(mFocusAlphaTemp);
			BPhotoEngine.getInstance(curLaunchType).drawFocus();
    	}else {
    		tempPhotofixParam = new TPhotoEditor.TPhotoFixParam(this.currentPhotoFixParam);
    		switch (mCurBeautyType) {
    		case 4: {
                // 亮度
                tempPhotofixParam.mBrightness = progress - 50;
                break;
            }
            case 5: {
                //对比度
                tempPhotofixParam.mContrastMin = progress * 1 - 64;
                tempPhotofixParam.mContrastMax = 320 - (int) (progress * 1.27f);
            	break;
            }
            case 6: {
                // 色温
                tempPhotofixParam.mColorBalanceBlue = 25 - (int) (progress * 0.5f);
                break;
            }
            case 7: {
                // 饱和度
                tempPhotofixParam.mSaturation = progress - 50;
                break;
            }
            default:
            	break;
            }
    		BPhotoEngine.getInstance(curLaunchType).applyEditParam(tempPhotofixParam);
    	}
    	setEffectCompareEnable(true);
        updateProValueTxt(progress);
    }
	
	
    private int tempImageWidth;
	private int tempImageHeight;
	float mLastRatio = 1.0f;
	private ThemeDataNew curFilterData;
	private ThemeDataNew curFrameData;
	private int curLaunchType;
	private boolean needHideCropBg;
    private boolean needEngineProcess;
    private boolean mIsCroping;

    private TRect mEngineCropRect;

    private void map2OriRect(Rect tempCrop) {
		ViewGroup.LayoutParams layoutParams = mCropView.getLayoutParams();
		int width = layoutParams.width;
		int height = layoutParams.height;
		if (mCurFlipType == 0) {
			if (mCurRotateDegree == 90) {
				mOriRect.left = (int) (tempCrop.top / mRatio);
				mOriRect.right = (int) (tempCrop.bottom / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.left = width - tempCrop.right;
				mOriRect.right = width - tempCrop.left;
				mOriRect.top = height - tempCrop.bottom;
				mOriRect.bottom = height - tempCrop.top;
			} else if (mCurRotateDegree == 270) {
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
				mOriRect.left = (int) ((height - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) ((height - tempCrop.top) / mRatio);
			}

		} else if (mCurFlipType == 1) {
			if (mCurRotateDegree == 0) {
				mOriRect.top = tempCrop.top;
				mOriRect.bottom = tempCrop.bottom;
				mOriRect.left = width - tempCrop.right;
				mOriRect.right = width - tempCrop.left;
			} else if (mCurRotateDegree == 90) {
				mOriRect.left = (int) (tempCrop.top / mRatio);
				mOriRect.right = (int) (tempCrop.bottom / mRatio);
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.top = height - tempCrop.bottom;
				mOriRect.bottom = height - tempCrop.top;
				mOriRect.left = tempCrop.left;
				mOriRect.right = tempCrop.right;
			} else if (mCurRotateDegree == 270) {
				mOriRect.left = (int) ((height - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) ((height - tempCrop.top) / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			}
		} else if (mCurFlipType == 2) {
			if (mCurRotateDegree == 0) {
				mOriRect.top = (int) ((height) - tempCrop.bottom);
				mOriRect.bottom = (int) ((height) - tempCrop.top);
				mOriRect.left = (int) (tempCrop.left);
				mOriRect.right = (int) (tempCrop.right);
			} else if (mCurRotateDegree == 90) {
				mOriRect.left = (int) (((height) - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) (((height) - tempCrop.top) / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.top = (int) (tempCrop.top);
				mOriRect.bottom = (int) (tempCrop.bottom);
				mOriRect.left = (int) (width - tempCrop.right);
				mOriRect.right = (int) (width - tempCrop.left);
			} else if (mCurRotateDegree == 270) {
				mOriRect.left = (int) ((tempCrop.top) / mRatio);
				mOriRect.right = (int) ((tempCrop.bottom) / mRatio);
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
			}
		} else if (mCurFlipType == 3) {
			if (mCurRotateDegree == 0) {
				mOriRect.left = (int) (width - tempCrop.right);
				mOriRect.right = (int) (width - tempCrop.left);
				mOriRect.top = (int) (height - tempCrop.bottom);
				mOriRect.bottom = (int) (height - tempCrop.top);
			} else if (mCurRotateDegree == 90) {
				mOriRect.top = (int) (tempCrop.left / mRatio);
				mOriRect.bottom = (int) (tempCrop.right / mRatio);
				mOriRect.left = (int) (((height) - tempCrop.bottom) / mRatio);
				mOriRect.right = (int) (((height) - tempCrop.top) / mRatio);
			} else if (mCurRotateDegree == 180) {
				mOriRect.left = (int) (tempCrop.left);
				mOriRect.right = (int) (tempCrop.right);
				mOriRect.top = (int) (tempCrop.top);
				mOriRect.bottom = (int) (tempCrop.bottom);
			} else if (mCurRotateDegree == 270) {
				mOriRect.left = (int) ((tempCrop.top) / mRatio);
				mOriRect.right = (int) ((tempCrop.bottom) / mRatio);
				mOriRect.top = (int) ((width - tempCrop.right) / mRatio);
				mOriRect.bottom = (int) ((width - tempCrop.left) / mRatio);
			}
		}
	}
    
    private void crop() {
    	rememberTextState();
		ViewGroup.LayoutParams layoutParams = mCropView.getLayoutParams();
		tempImageWidth=layoutParams.width;
		tempImageHeight=layoutParams.height;
		if(mOriRect==null){
			mOriRect = new Rect();
		}
		Rect tempCrop = mCrop.getCropRect();
		if (mCurRotateDegree == 0 && mCurFlipType == 0) {
			mRectF = new RectF(tempCrop);
			mOriRect = new Rect(tempCrop);
		} else {
			mRectF = new RectF(tempCrop);
			map2OriRect(tempCrop);
		}
		BPhotoEngine.getInstance(curLaunchType).setMosiacRect(mOriRect);
		int cropWidth = tempCrop.right - tempCrop.left;
		int cropHeight = tempCrop.bottom - tempCrop.top;
		if (cropWidth < 10 || cropHeight < 10) {
			// crop area too small
			Message msg = mHandler.obtainMessage();
			msg.what = 257;
			mHandler.sendMessage(msg);
		} else {
			int[] new_self_size_filter = Utils.getFitInSize(cropWidth, cropHeight,
					surfaceContainerWidth, surfaceContainerHeight);
			if (new_self_size_filter[0] > 0 && new_self_size_filter[1] > 0) {
				// set rotate
				BPhotoEngine.getInstance(curLaunchType)
						.setRotateFlip(mCurRotateDegree, mCurFlipType);

				// 将Rect转换成引擎的TRect
				mEngineCropRect = getNewOriRect(mOriRect);
				BPhotoEngine.getInstance(curLaunchType).setIsCroped(true);

				if (curFilterData != null && !curFilterData.isEmpty) { // set
																		// filter
					BPhotoEngine.getInstance(curLaunchType).setFilter(curFilterData);
				}

				if (curFrameData != null && !curFrameData.isEmpty
						&& (curFrameData.type == 1
							|| curFrameData.type == 15)) {
					int[] aspect_size = getCropThemeAspect(mEngineCropRect);
					BPhotoEngine.getInstance(curLaunchType).setFrameRectF(mWindowRect);
					new_self_size_filter = Utils.getFitInSize(aspect_size[0],
							aspect_size[1], surfaceContainerWidth,
							surfaceContainerHeight);
					getNewScale(new_self_size_filter[0]);
					BPhotoEngine.getInstance(curLaunchType)
							.setScaleFactor(mScaleFactor);
				} else {
					Rect mFrameRetRect = new Rect(mEngineCropRect.left,
							mEngineCropRect.top, mEngineCropRect.right,
							mEngineCropRect.bottom);
					BPhotoEngine.getInstance(curLaunchType).setFrameRectF(
							mFrameRetRect);
				}
				mIsCroping = true;
				ViewGroup.LayoutParams params = renderView
						.getLayoutParams();
				if (params.width == new_self_size_filter[0]
						&& params.height == new_self_size_filter[1]) {
					BPhotoEngine.getInstance(curLaunchType).applyEffect(curFrameData);
				} else {
					needEngineProcess = true;
					updateRenderViewSize(new_self_size_filter[0],
							new_self_size_filter[1]);
				}
			}
		}
	}
	
    private TRect getNewOriRect(Rect rect) {
    	int output_size[] = BPhotoEngine.getInstance(curLaunchType).getCurOutputSize();
    	TRect tmp_rect = new TRect();
		if (mCurRotateDegree == 0) {
			if (mCurFlipType == 0) {
				tmp_rect.left = rect.left;
				tmp_rect.right = rect.right;
				tmp_rect.top = rect.top;
				tmp_rect.bottom = rect.bottom;
			} else if (mCurFlipType == 1) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = rect.top;
				tmp_rect.bottom = rect.bottom;
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (rect.left);
				tmp_rect.right = (rect.right);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			}
		} else if (mCurRotateDegree == 90) {
			if (mCurFlipType == 0) {
				tmp_rect.left = (output_size[1] - rect.bottom);
				tmp_rect.right = (output_size[1] - rect.top);
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			} else if (mCurFlipType == 1) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (output_size[1] - rect.bottom);
				tmp_rect.right = (output_size[1] - rect.top);
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			}
		} else if (mCurRotateDegree == 180) {
			if (mCurFlipType == 0) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			} else if (mCurFlipType == 1) {
				tmp_rect.left = (rect.left);
				tmp_rect.right = (rect.right);
				tmp_rect.top = (output_size[1] - rect.bottom);
				tmp_rect.bottom = (output_size[1] - rect.top);
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (output_size[0] - rect.right);
				tmp_rect.right = (output_size[0] - rect.left);
				tmp_rect.top = (rect.top);
				tmp_rect.bottom = (rect.bottom);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = (rect.left);
				tmp_rect.right = (rect.right);
				tmp_rect.top = (rect.top);
				tmp_rect.bottom = (rect.bottom);
			}
		} else if (mCurRotateDegree == 270) {
			if (mCurFlipType == 0) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			} else if (mCurFlipType == 1) {
				tmp_rect.left = output_size[1] - rect.bottom;
				tmp_rect.right = output_size[1] - rect.top;
				tmp_rect.top = (output_size[0] - rect.right);
				tmp_rect.bottom = (output_size[0] - rect.left);
			} else if (mCurFlipType == 2) {
				tmp_rect.left = (rect.top);
				tmp_rect.right = (rect.bottom);
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			} else if (mCurFlipType == 3) {
				tmp_rect.left = output_size[1] - rect.bottom;
				tmp_rect.right = output_size[1] - rect.top;
				tmp_rect.top = (rect.left);
				tmp_rect.bottom = (rect.right);
			}
		}
    	return tmp_rect;
	}

    @UiThread
    protected void rotateAndScaleCropImageView(int duration, float fromDegree, float toDegree, float fromScale, float toScale) {
    	AnimationSet animationset = new AnimationSet(true);
		animationset.setDuration(duration);
		animationset.setFillAfter(true);
		animationset.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isRotating = false;
				if (needHideCropBg) {
					showCropViewBg(false);
				}
			}
		});
		Animation scaleAnimation = new ScaleAnimation(
		        fromScale, toScale, fromScale, toScale,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		RotateAnimation rotateAnimation = new RotateAnimation(
		        fromDegree, toDegree,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animationset.addAnimation(rotateAnimation);
		animationset.addAnimation(scaleAnimation);
		mCropImageView.startAnimation(animationset);
    }

    private boolean isRotating;
    private boolean isFliping;
	private void rotate() {
        if(isRotating)return;
        isRotating = true;
		rememberTextState();
		ViewGroup.LayoutParams layoutParams = mCropView.getLayoutParams();
		int surWidth = layoutParams.width;
		int surHeight = layoutParams.height;
		//旋转90度可能超出容器范围，需要再适应大小
		int[] new_self_size_filter = Utils.getFitInSize(surHeight, surWidth, surfaceContainerWidth,
				surfaceContainerHeight);
		if (new_self_size_filter[0] > 0 && new_self_size_filter[1] > 0) {
			surWidth = new_self_size_filter[0];
			surHeight = new_self_size_filter[1];
		}

		mRatio = (float) surWidth / layoutParams.height;
		float fromScaleFactor = mLastRatio;
		float toScaleFactor = mRatio;
		if (mCurRotateDegree == 90 || mCurRotateDegree == 270) {
			toScaleFactor = 1;
		}
		
		int mDegreefrom = mCurRotateDegree;
		int mDegreeTo;
		if(mCurFlipType == 1 || mCurFlipType == 2) {
			mDegreeTo = mDegreefrom - 90;
			mCurRotateDegree = mDegreeTo < 0 ? mDegreeTo + 360 : mDegreeTo;
		} else {
			mDegreeTo = mDegreefrom + 90;
			mCurRotateDegree = mDegreeTo;
		}
		needHideCropBg = false;
        rotateAndScaleCropImageView(200, mDegreefrom, mDegreeTo, fromScaleFactor, toScaleFactor);
		resetCropViewSize(surWidth, surHeight);
        updateCropHighLightView(3);
		mCurRotateDegree = mCurRotateDegree % 360; // control mCurRotateDegree < 360
		mLastRatio = toScaleFactor;
	}
	
	@UiThread
	protected void resetCropViewSize(int surWidth, int surHeight) {
		if (surWidth > 0 && surHeight > 0) {
			ViewGroup.LayoutParams layoutParams = mCropView
					.getLayoutParams();
			if (layoutParams.width != surWidth
					|| layoutParams.height != surHeight) {
				layoutParams.width = surWidth;
				layoutParams.height = surHeight;
				mCropView.setLayoutParams(layoutParams);
			}
		}
	}
	
	@UiThread
	protected void updateCropHighLightView(int reSizeType) {
		ViewGroup.LayoutParams lp = mCropView.getLayoutParams();
		calcHightLightView(lp.width, lp.height, reSizeType);
		if (mRectF != null) {
			mCrop.mCropRect = new RectF(mRectF);
		}
		mCrop.setFocus(true);
        isRotating = false;
        isFliping = false;
	}

}
