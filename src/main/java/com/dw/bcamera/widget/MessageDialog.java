/*
 * Builds a dialog whose layout is chosen by the style given to the constructor: a horizontal or
 * vertical two-button message dialog, or a text-input dialog. Callers store the title, message and
 * button texts through the setters before the dialog is created, and onCreate copies them into the
 * views at that point. Setter calls made after creation do not reach the views. Both buttons are
 * handled in onClick, which notifies MessageListener and then dismisses the dialog. In the input
 * style, a TextWatcher reports line count and whether an edit removed text to TextLineListener.
 * The dialog also places the cursor at the end and asks for the soft keyboard when it shows.
 */
package com.dw.bcamera.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

/**
 * 自定义对话框
 * 
 */
public class MessageDialog extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * Style values are compared against mStyle in onCreate and onClick; any other value creates no
	 * content view.
	 */
	public static final int STYLE_DIALOG_HOR = 0;
	
	public static final int STYLE_DIALOG_VER = 1;
	
	public static final int STYLE_STICKER_INPUT = 2;
	
	private RelativeLayout.LayoutParams params;
	private LinearLayout.LayoutParams params1;
	private int margin_title;

	/**
	 * 布局选择
	 */
	private int mStyle;

	
	private Context mContext;
	
	private Button mPositiveBtn;
	private Button mNegativeBtn;
	
	// 根布局
	private RelativeLayout mRootRl;
	private TextView mTitle;
	private TextView mDes;
	private LinearLayout mBtnLl;

	// 输入文本控件
	private EditText mEditText;
	
	private String mStrPositive;
	private String mStrNegative;
	private String mStrTitle;
	private String mStrMessage;
	
	/**
	 * Text handed to onPositive; it is filled only in the input style, so other styles pass null.
	 */
	private String mStickerInputStr;
	
	private MessageListener mListener;
	private TextLineListener mLineListener;

	/**
	 * Starts true so the title view is GONE unless one of the setTitle overloads has been called.
	 */
	private boolean isTitleHided = true;
	
	public interface MessageListener{
		void onPositive(String content);
		void onNegative();
		void onCancel();
	}
	
	public interface TextLineListener {
		void onLineChange(int count,boolean isDelete);
	}
	
	/**
	 * This constructor leaves mStyle at 0, margin_title at 0 and mStrTitle null.
	 */
	public MessageDialog(Context context){
		super(context, R.style.updateDialogTheme);
		mContext = context;
	}

	/**
	 * Chains to the theme constructor, then sets the style, an empty title and the scaled title
	 * margin used by every layout in onCreate.
	 */
	public MessageDialog(Context context, int style) {
		this(context);
		mContext = context;
		mStyle = style;
		mStrTitle = "";
		mStickerInputStr = null;
		margin_title = ScaleUtils.scale(48);
	}
	
	public void setOnBtnListener(MessageListener listener){
		mListener = listener;
	}
	
	public void setLineListener(TextLineListener listener){
		mLineListener = listener;
	}
	
	public void setPositive(String positive) {
		mStrPositive = positive;
	}
	
	public void setPositive(int positveId) {
		mStrPositive = mContext.getString(positveId);
	}
	
	public void setNegative(String negative) {
		mStrNegative = negative;
	}
	
	/**
	 * Setting any title, even an empty one, makes the title view visible.
	 */
	public void setTitle(String title) {
		isTitleHided = false;
		mStrTitle = title;
	}
	
	@Override
	public void setTitle(int titleId) {
		isTitleHided = false;
		mStrTitle = mContext.getString(titleId);
	}
	
	public void setMessage(String message) {
		mStrMessage = message;
	}
	
	public void setMessage(int messageId) {
		mStrMessage = mContext.getString(messageId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Supplies the screen width; each style makes the root 90% of it, for example 972 px on a
		// 1080 px wide screen.
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		if(mStyle == STYLE_DIALOG_HOR){
			setContentView(R.layout.dialog_common_hori);
			
			mRootRl = (RelativeLayout) findViewById(R.id.dialog_root);
			mTitle = (TextView) findViewById(R.id.tv_title);
			mDes = (TextView) findViewById(R.id.tv_des);
			mBtnLl = (LinearLayout) findViewById(R.id.ll_btn);
			mPositiveBtn = (Button) findViewById(R.id.btn_ok);
			mNegativeBtn = (Button) findViewById(R.id.btn_cancel);
		
			ViewGroup.LayoutParams param = mRootRl.getLayoutParams();
			param.width = (int) (metrics.widthPixels * 0.9f);
			// Padding, margins and text sizes are all given in design units and passed through
			// ScaleUtils.scale; text sizes use COMPLEX_UNIT_PX, so the scaled values are used as
			// raw pixels.
			mRootRl.setPadding(ScaleUtils.scale(25), ScaleUtils.scale(11), ScaleUtils.scale(25), ScaleUtils.scale(39));
			mRootRl.setLayoutParams(param);
			
			params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			params.setMargins(margin_title, margin_title, margin_title, 0);
			mTitle.setLayoutParams(params);
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(32));
			
			params = (RelativeLayout.LayoutParams) mDes.getLayoutParams();
			params.setMargins(margin_title, margin_title, margin_title, 0);
			mDes.setLayoutParams(params);
			mDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			params = (RelativeLayout.LayoutParams) mBtnLl.getLayoutParams();
			// The horizontal style puts both buttons in one 72-unit row and fixes each button's
			// width at 96.
			params.height = ScaleUtils.scale(72);
			params.setMargins(0, margin_title, ScaleUtils.scale(24), ScaleUtils.scale(32));
			mBtnLl.setLayoutParams(params);
			
			params1 = (LinearLayout.LayoutParams) mPositiveBtn.getLayoutParams();
			params1.width = ScaleUtils.scale(96);
			mPositiveBtn.setLayoutParams(params1);
			mPositiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			params1 = (LinearLayout.LayoutParams) mNegativeBtn.getLayoutParams();
			params1.width = ScaleUtils.scale(96);
			mNegativeBtn.setLayoutParams(params1);
			mNegativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			// The title text is always applied, but its visibility depends on isTitleHided. The
			// other texts are applied only when they are non-empty, so the layout's own text stays
			// otherwise.
			mTitle.setText(mStrTitle);
			mTitle.setVisibility(isTitleHided ? View.GONE : View.VISIBLE);
			
			if (!TextUtils.isEmpty(mStrMessage)) {
				mDes.setText(mStrMessage);
			}
			
			if (!TextUtils.isEmpty(mStrPositive)) {
				mPositiveBtn.setText(mStrPositive);
			}
			
			if (!TextUtils.isEmpty(mStrNegative)) {
				mNegativeBtn.setText(mStrNegative);
			}
			
			mPositiveBtn.setOnClickListener(this);
			mNegativeBtn.setOnClickListener(this);
		}
		else if(mStyle == STYLE_DIALOG_VER){
			setContentView(R.layout.dialog_common_vert);
			
			mRootRl = (RelativeLayout) findViewById(R.id.dialog_root);
			mTitle = (TextView) findViewById(R.id.tv_title);
			mDes = (TextView) findViewById(R.id.tv_des);
			mBtnLl = (LinearLayout) findViewById(R.id.ll_btn);
			mPositiveBtn = (Button) findViewById(R.id.btn_ok);
			mNegativeBtn = (Button) findViewById(R.id.btn_cancel);
			
			ViewGroup.LayoutParams param = mRootRl.getLayoutParams();
			param.width = (int) (metrics.widthPixels * 0.9f);
			mRootRl.setPadding(ScaleUtils.scale(25), ScaleUtils.scale(11), ScaleUtils.scale(25), ScaleUtils.scale(39));
			mRootRl.setLayoutParams(param);
			
			params = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			params.setMargins(margin_title, margin_title, margin_title, 0);
			mTitle.setLayoutParams(params);
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(32));
			
			params = (RelativeLayout.LayoutParams) mDes.getLayoutParams();
			params.setMargins(margin_title, margin_title, margin_title, 0);
			mDes.setLayoutParams(params);
			mDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			params = (RelativeLayout.LayoutParams) mBtnLl.getLayoutParams();
			// The vertical style doubles the button row to 144 units and sets each button's height
			// to 72, which fits two stacked buttons.
			params.height = ScaleUtils.scale(144);
			params.setMargins(0, margin_title, ScaleUtils.scale(24), ScaleUtils.scale(32));
			mBtnLl.setLayoutParams(params);
			
			params1 = (LinearLayout.LayoutParams) mPositiveBtn.getLayoutParams();
			params1.height = ScaleUtils.scale(72);
			mPositiveBtn.setLayoutParams(params1);
			mPositiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			params1 = (LinearLayout.LayoutParams) mNegativeBtn.getLayoutParams();
			params1.height = ScaleUtils.scale(72);
			mNegativeBtn.setLayoutParams(params1);
			mNegativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			mTitle.setText(mStrTitle);
			mTitle.setVisibility(isTitleHided ? View.GONE : View.VISIBLE);
			
			if (!TextUtils.isEmpty(mStrMessage)) {
				mDes.setText(mStrMessage);
			}
			
			if (!TextUtils.isEmpty(mStrPositive)) {
				mPositiveBtn.setText(mStrPositive);
			}
			
			if (!TextUtils.isEmpty(mStrNegative)) {
				mNegativeBtn.setText(mStrNegative);
			}
			
			mPositiveBtn.setOnClickListener(this);
			mNegativeBtn.setOnClickListener(this);
		}
		else if(mStyle == STYLE_STICKER_INPUT){
			setContentView(R.layout.sticker_input_dialog);
			
			mRootRl = (RelativeLayout) findViewById(R.id.dialog_root);
			mEditText = (EditText) findViewById(R.id.et_input);
			mBtnLl = (LinearLayout) findViewById(R.id.ll_btn);
			mPositiveBtn = (Button) findViewById(R.id.btn_ok);
			mNegativeBtn = (Button) findViewById(R.id.btn_cancel);

			ViewGroup.LayoutParams param = mRootRl.getLayoutParams();
			param.width = (int) (metrics.widthPixels * 0.9f);
			mRootRl.setPadding(ScaleUtils.scale(25), ScaleUtils.scale(11), ScaleUtils.scale(25), ScaleUtils.scale(39));
			mRootRl.setLayoutParams(param);
			
			params = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
			params.setMargins(margin_title, margin_title, margin_title, 0);
			mEditText.setLayoutParams(params);
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(34));
			// beforeTextChanged records how many characters are about to be replaced, and
			// onTextChanged records how many replace them. A backspace gives 1 then 0, so isDelete
			// is true; typing one letter gives 0 then 1, so it is false.
			mEditText.addTextChangedListener(new TextWatcher() {
				int mEndCount;
				int mStartCount;
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {	
					mEndCount = count;
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					mStartCount = count;
					mEndCount = count;
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(mLineListener != null){
						// Line count is read after the edit, so the listener sees the new wrapped
						// line total.
						mLineListener.onLineChange(mEditText.getLineCount(), mEndCount < mStartCount);
					}
				}
			});
			
			params = (RelativeLayout.LayoutParams) mBtnLl.getLayoutParams();
			params.height = ScaleUtils.scale(72);
			params.setMargins(0, margin_title, ScaleUtils.scale(24), ScaleUtils.scale(32));
			mBtnLl.setLayoutParams(params);
			
			params1 = (LinearLayout.LayoutParams) mPositiveBtn.getLayoutParams();
			// The input style uses wider buttons (128) and no title view; mStrMessage becomes the
			// prefilled editable text.
			params1.width = ScaleUtils.scale(128);
			mPositiveBtn.setLayoutParams(params1);
			mPositiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			params1 = (LinearLayout.LayoutParams) mNegativeBtn.getLayoutParams();
			params1.width = ScaleUtils.scale(128);
			mNegativeBtn.setLayoutParams(params1);
			mNegativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
			
			if (!TextUtils.isEmpty(mStrMessage)) {
				mEditText.setText(mStrMessage);
			}
			
			if (!TextUtils.isEmpty(mStrPositive)) {
				mPositiveBtn.setText(mStrPositive);
			}
			
			if (!TextUtils.isEmpty(mStrNegative)) {
				mNegativeBtn.setText(mStrNegative);
			}
			
			mPositiveBtn.setOnClickListener(this);
			mNegativeBtn.setOnClickListener(this);
			
			// Cursor placement and the keyboard request wait until the dialog is shown, when the
			// EditText is on screen and can take input.
			setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					final Editable et = mEditText.getText();
					if (et != null) {
						mEditText.setSelection(et.length());
					}

					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);	
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			if (mListener != null) {
				// The input text is read at click time, so it reflects the user's final edits.
				if(mStyle == STYLE_STICKER_INPUT){
					final Editable et = mEditText.getText();
					if(et != null)
						mStickerInputStr = et.toString();
				}			
				// The listener is called before dismiss. With no listener set, the button still
				// closes the dialog.
				mListener.onPositive(mStickerInputStr);
			}
			dismiss();
			break;
		case R.id.btn_cancel:
			if(mListener != null){
				mListener.onNegative();
			}
			dismiss();
			break;
		default:
			break;
		}		
	}

}
