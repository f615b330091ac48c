/*
 * Slides and fades a bar view in or out from one edge, chosen with the POS_ constants, and tracks
 * four states: hidden, showing, shown and hiding. show and hide build both animation sets on first
 * use. They ignore calls while an animation is running or when the bar is already in the target
 * state, and they can skip the animation to switch visibility at once. When an animation ends,
 * onAnimationEnd settles the state and tells the optional listener whether the bar is now shown.
 */
package com.dw.bcamera.widget;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 *
 * 工具条的进入退出动画效果
 *
 */
public class BarAnimation implements Animation.AnimationListener {

	// 时间
	public final static int ANIMATION_DURATION = 450;

	public final static int POS_TOP = 0;
	public final static int POS_BOTTOM = 1;
	public final static int POS_LEFT = 2;
	public final static int POS_RIGHT = 3;

	private final static int STATE_SHOWING = 1;
	private final static int STATE_SHOWED = 2;
	private final static int STATE_HIDING = 3;
	private final static int STATE_HID = 4;

	private int mState = STATE_HID;

	private AnimationSet mInAnimation;
	private AnimationSet mOutAnimation;

	private final int mPos;
	private final View mOwner;
	private OnAnimationListener mOnAnimationListener;

	public interface OnAnimationListener {
		void onAnimationEnd(boolean isShow);
	}

	/**
	 * visible should match the owner's actual visibility, because show and hide decide whether to
	 * act from this state alone.
	 */
	public BarAnimation(View owner, int pos, boolean visible) {
		this.mPos = pos;
		this.mOwner = owner;
		if (visible) {
			mState = STATE_SHOWED;
		} else {
			mState = STATE_HID;
		}
	}

	/**
	 * Each set is built once and reused; the edge cannot change because mPos is final.
	 */
	private void createAnimation() {

		AnimationSet set;

		if (mInAnimation == null) {
			// 创建进入动画
			mInAnimation = set = new FastAnimationSet();
			set.setInterpolator(new AccelerateInterpolator());
			set.addAnimation(new AlphaAnimation(0.0f, 1.0f));

			// RELATIVE_TO_SELF values are fractions of the view's own size, so -1.0 on Y starts
			// the bar one full height above its place and it slides down. Any unrecognised
			// position falls back to sliding up from one height below.
			if (mPos == POS_TOP) {
				set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
			} else if (mPos == POS_LEFT) {
				set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f));
			} else if (mPos == POS_RIGHT) {
				set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f));
			} else {
				set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
			}

			set.setDuration(ANIMATION_DURATION);
			set.setAnimationListener(this);
		}

		if (mOutAnimation == null) {
			// 创建退出动画
			mOutAnimation = set = new FastAnimationSet();
			set.setInterpolator(new AccelerateInterpolator());
			set.addAnimation(new AlphaAnimation(1.0f, 0.0f));

			// The exit reverses the entry and ends one full size past the same edge; only the top
			// case uses FastTranslateAnimation.
			if (mPos == POS_TOP) {
				set.addAnimation(new FastTranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f));
			} else if (mPos == POS_LEFT) {
				set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f));
			} else if (mPos == POS_RIGHT) {
				set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f));
			} else {
				set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f));
			}

			mOutAnimation.setDuration(ANIMATION_DURATION);
			mOutAnimation.setAnimationListener(this);
		}
	}

	public void setOnAnimationListener(OnAnimationListener l) {
		this.mOnAnimationListener = l;
	}

	public void show() {
		show(true);
	}

	public void show(boolean animation) {
		// Calls made while an animation runs are dropped, not queued.
		if (!canHandleEvent() || (mState == STATE_SHOWED)) {
			return;
		}
		createAnimation();
		mOwner.clearAnimation();
		if (animation) {
			mInAnimation.reset();
			// The view is made visible before the animation starts so the entry is drawn.
			mOwner.setVisibility(View.VISIBLE);
			mOwner.startAnimation(mInAnimation);
			mState = STATE_SHOWING;
		} else {
			mOwner.setVisibility(View.VISIBLE);
			mState = STATE_SHOWED;
		}
	}

	public void hide() {
		hide(true);
	}

	public void hide(boolean animation) {
		if (!canHandleEvent() || (mState == STATE_HID)) {
			return;
		}
		createAnimation();
		mOwner.clearAnimation();
		if (animation) {
			mOutAnimation.reset();
			mOwner.startAnimation(mOutAnimation);
			// The view is set to GONE right after the exit animation starts, while the state stays
			// HIDING until onAnimationEnd.
			mOwner.setVisibility(View.GONE);
			mState = STATE_HIDING;
		} else {
			mOwner.setVisibility(View.GONE);
			mState = STATE_HID;
		}
	}

	/**
	 * False only while an animation is running.
	 */
	public boolean canHandleEvent() {
		return (mState != STATE_SHOWING) && (mState != STATE_HIDING);
	}

	public boolean isShow() {
		return (mState == STATE_SHOWING) || (mState == STATE_SHOWED);
	}

	/**
	 * Changes only the state, not visibility or animations.
	 */
	public void setShow(boolean show) {
		if (show) {
			mState = STATE_SHOWED;
		} else {
			mState = STATE_HID;
		}
	}

	@Override
	public void onAnimationStart(Animation anim) {
		if (anim.equals(mInAnimation)) {
		}
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		// Any end that is not from SHOWING is treated as hidden.
		if (STATE_SHOWING == mState) {
			mState = STATE_SHOWED;
			mOwner.requestLayout();
		} else {
			mState = STATE_HID;
		}
		if (mOnAnimationListener != null) {
			mOnAnimationListener.onAnimationEnd(mState == STATE_SHOWED);
		}
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
	}

	/**
	 * Reports that only the transformation matrix changes and never the bounds; super(false) means
	 * the child animations do not share the set's interpolator.
	 */
	public static class FastAnimationSet extends AnimationSet {

		FastAnimationSet() {
			super(false);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}

	/**
	 * The same two overrides, applied to a single translation.
	 */
	public static class FastTranslateAnimation extends TranslateAnimation {

		public FastTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue) {
			super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}
}
