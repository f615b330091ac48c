/*
 * A bar with a centred title and at most one button on each side, built in code rather than from a
 * layout. setLeftTool and setRightTool build a button through makeTool, which labels it by tool
 * type, stores the type in its tag and makes the bar its click handler. onClick reads that tag
 * back and calls the one listener registered for that type, if any. mTools maps each type to its
 * latest button so showTool can hide or show it, and replacing a side's tool removes the old
 * button from both the layout and that map.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

/**
 * The title bar of the screens: a title in the middle, one tool on the left and one on the right.
 * Each tool is a button that calls the listener of its kind.
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {
	/**
	 * Tool types taken by setLeftTool, setRightTool and showTool; each one picks a label in
	 * makeTool and a listener in onClick.
	 */
	private static final int TOOL_BACK = 1;
	private static final int TOOL_SAVE = 3;
	private static final int TOOL_SEND = 4;
	private static final int TOOL_HOME = 5;
	private static final int TOOL_NEXT_BAO = 100;
	private static final int TOOL_BACK_BAO = 101;
	private static final int TOOL_LEFT_CANCEL = 102;
	private static final int TOOL_CANCEL_BAO = 103;
	private static final int TOOL_CONFIRM_BAO = 104;

	public interface OnBackListener {
		void onBack(View v);
	}

	public interface OnBackBaoListener {
		void onBackBao(View v);
	}

	public interface OnLeftCancelListener {
		void onLeftCancel(View v);
	}

	public interface OnCancelBaoListener {
		void onCancelBao(View v);
	}

	public interface OnSaveListener {
		void onSave(View v);
	}

	public interface OnSendListener {
		void onSend(View v);
	}

	public interface OnHomeListener {
		void onHome(View v);
	}

	public interface OnNextBaoListener {
		void onNextBao(View v);
	}

	public interface OnConfirmBaoListener {
		void onConfirmBao(View v);
	}

	private TextView mTitleTv;
	private View mLeftTool;
	private View mRightTool;
	/**
	 * Latest button per tool type. If both sides hold the same type, the entry points at whichever
	 * was made last, and replacing either side removes that shared entry.
	 */
	private SparseArray<View> mTools = new SparseArray<View>();

	private OnBackListener mOnBackListener;
	private OnBackBaoListener mOnBackBaoListener;
	private OnLeftCancelListener mOnLeftCancelListener;
	private OnCancelBaoListener mOnCancelBaoListener;
	private OnSaveListener mOnSaveListener;
	private OnSendListener mOnSendListener;
	private OnHomeListener mOnHomeListener;
	private OnNextBaoListener mOnNextBaoListener;
	private OnConfirmBaoListener mOnConfirmBaoListener;

	public TitleBar(Context context) {
		super(context);
		init(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Shared by all three constructors: sets the bar colour and adds the title, centred both ways,
	 * with its text size scaled by ScaleUtils from 34 and given in pixels.
	 */
	private void init(Context context) {
		setBackgroundColor(getResources().getColor(R.color.titlebar_bg_color));
		mTitleTv = new TextView(context);
		mTitleTv.setId(R.id.titlebar_title);
		mTitleTv.setGravity(Gravity.CENTER);
		mTitleTv.setMaxLines(1);
		mTitleTv.setTextColor(Color.WHITE);
		mTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(mTitleTv, lp);
	}

	public void setTitle(int resId) {
		mTitleTv.setText(resId);
	}

	public void setTitle(String title) {
		mTitleTv.setText(title);
	}

	public void setTitleColor(int color) {
		mTitleTv.setTextColor(color);
	}

	/**
	 * The old button's tag holds its type, which is the key dropped from mTools. The left tool
	 * always gets its default label, since no text is passed, and the new button is returned so
	 * callers can adjust it.
	 */
	public View setLeftTool(int type) {
		if (mLeftTool != null) {
			removeView(mLeftTool);
			mTools.remove((Integer) mLeftTool.getTag());
		}
		mLeftTool = makeTool(type, null);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(mLeftTool, lp);
		return mLeftTool;
	}

	public View setRightTool(int type) {
		return setRightTool(type, null);
	}

	/**
	 * Same as setLeftTool but pinned to the right edge. A non-null text overrides the label picked
	 * by type, e.g. a save tool with text "OK" shows OK but still calls the save listener.
	 */
	public View setRightTool(int type, String text) {
		if (mRightTool != null) {
			removeView(mRightTool);
			mTools.remove((Integer) mRightTool.getTag());
		}
		mRightTool = makeTool(type, text);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		addView(mRightTool, lp);
		return mRightTool;
	}

	/**
	 * Types with no button on the bar are ignored; hiding uses GONE, so the button gives up its
	 * space.
	 */
	public void showTool(int type, boolean show) {
		View tool = mTools.get(type);
		if (tool != null) {
			tool.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Makes a borderless button with white text. Types sharing a label also share a view id (back
	 * with back-bao, the two cancel types), but the tag keeps them apart for onClick. A type
	 * outside the switch gets no id and no label unless text is given.
	 */
	private View makeTool(int type, String text) {
		Button btn = new Button(getContext());
		btn.setBackgroundDrawable(null);
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(30));
		btn.setPadding(ScaleUtils.scale(24), 0, ScaleUtils.scale(24), 0);
		btn.setGravity(Gravity.CENTER);
		switch (type) {
		case TOOL_BACK:
		case TOOL_BACK_BAO:
			btn.setId(R.id.btn_back);
			btn.setText(R.string.str_title_bar_back);
			break;
		case TOOL_LEFT_CANCEL:
		case TOOL_CANCEL_BAO:
			btn.setId(R.id.btn_cancel);
			btn.setText(R.string.str_title_bar_cancel);
			break;
		case TOOL_SAVE:
			btn.setId(R.id.btn_save);
			btn.setText(R.string.str_title_bar_save);
			break;
		case TOOL_SEND:
			btn.setId(R.id.btn_send);
			btn.setText(R.string.str_title_bar_send);
			break;
		case TOOL_HOME:
			btn.setId(R.id.btn_home);
			btn.setText(R.string.str_title_bar_home);
			break;
		case TOOL_NEXT_BAO:
			btn.setId(R.id.btn_next);
			btn.setText(R.string.str_title_bar_next);
			break;
		case TOOL_CONFIRM_BAO:
			btn.setId(R.id.btn_confirm);
			btn.setText(R.string.str_title_bar_confirm);
			break;
		default:
			break;
		}
		if (text != null) {
			btn.setText(text);
		}
		// The tag must hold the type before clicks arrive, since onClick casts it to Integer to
		// pick the listener.
		btn.setTag(type);
		btn.setOnClickListener(this);
		mTools.put(type, btn);
		return btn;
	}

	@Override
	public void onClick(View v) {
		// Every view wired here by makeTool carries its type as an Integer tag. A type whose
		// listener is unset does nothing when clicked.
		int type = (Integer) v.getTag();
		switch (type) {
		case TOOL_BACK:
			if (mOnBackListener != null) {
				mOnBackListener.onBack(v);
			}
			break;
		case TOOL_BACK_BAO:
			if (mOnBackBaoListener != null) {
				mOnBackBaoListener.onBackBao(v);
			}
			break;
		case TOOL_LEFT_CANCEL:
			if (mOnLeftCancelListener != null) {
				mOnLeftCancelListener.onLeftCancel(v);
			}
			break;
		case TOOL_CANCEL_BAO:
			if (mOnCancelBaoListener != null) {
				mOnCancelBaoListener.onCancelBao(v);
			}
			break;
		case TOOL_SAVE:
			if (mOnSaveListener != null) {
				mOnSaveListener.onSave(v);
			}
			break;
		case TOOL_SEND:
			if (mOnSendListener != null) {
				mOnSendListener.onSend(v);
			}
			break;
		case TOOL_HOME:
			if (mOnHomeListener != null) {
				mOnHomeListener.onHome(v);
			}
			break;
		case TOOL_NEXT_BAO:
			if (mOnNextBaoListener != null) {
				mOnNextBaoListener.onNextBao(v);
			}
			break;
		case TOOL_CONFIRM_BAO:
			if (mOnConfirmBaoListener != null) {
				mOnConfirmBaoListener.onConfirmBao(v);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * One listener per tool type; passing null makes that tool's clicks do nothing.
	 */
	public void setOnBackListener(OnBackListener l) {
		mOnBackListener = l;
	}

	public void setOnBackBaoListener(OnBackBaoListener l) {
		mOnBackBaoListener = l;
	}

	public void setOnLeftCancelListener(OnLeftCancelListener l) {
		mOnLeftCancelListener = l;
	}

	public void setOnCancelBaoListener(OnCancelBaoListener l) {
		mOnCancelBaoListener = l;
	}

	public void setOnSaveListener(OnSaveListener l) {
		mOnSaveListener = l;
	}

	public void setOnSendListener(OnSendListener l) {
		mOnSendListener = l;
	}

	public void setOnHomeListener(OnHomeListener l) {
		mOnHomeListener = l;
	}

	public void setOnNextBaoListener(OnNextBaoListener l) {
		mOnNextBaoListener = l;
	}

	public void setOnConfirmBaoListener(OnConfirmBaoListener l) {
		mOnConfirmBaoListener = l;
	}
}
