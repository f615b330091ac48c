package com.dw.bcamera.widget;

import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * The degree a RotateImageView or RotateTextView draws at: turned to the device orientation (0/90/180/270),
 * directly or step by step over a short time.
 */
class RotateDegree {
	private static final int ANIMATION_SPEED = 270; // degrees per second

	private int mCurrentDegree;
	private int mStartDegree;
	private int mTargetDegree;
	private boolean mClockwise;
	private long mAnimationStartTime;
	private long mAnimationEndTime;

	/** @return false when the view already turns to that degree */
	boolean setOrientation(int degree, boolean animation) {
		degree = degree >= 0 ? degree % 360 : degree % 360 + 360;
		if (degree == mTargetDegree) {
			return false;
		}
		mTargetDegree = degree;
		if (animation) {
			mStartDegree = mCurrentDegree;
			mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
			int diff = mTargetDegree - mCurrentDegree;
			diff = diff >= 0 ? diff : 360 + diff;
			diff = diff > 180 ? diff - 360 : diff;
			mClockwise = diff >= 0;
			mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;
		} else {
			mCurrentDegree = mTargetDegree;
		}
		return true;
	}

	/** the degree to draw at now; while turning, the view is asked to draw again */
	int current(View view) {
		if (mCurrentDegree != mTargetDegree) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (time < mAnimationEndTime) {
				int deltaTime = (int) (time - mAnimationStartTime);
				int degree = mStartDegree + ANIMATION_SPEED * (mClockwise ? deltaTime : -deltaTime) / 1000;
				mCurrentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
				view.invalidate();
			} else {
				mCurrentDegree = mTargetDegree;
			}
		}
		return mCurrentDegree;
	}
}
