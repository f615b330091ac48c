/*
 * Lets the user type text for a vertical text view and offers preset texts to pick from. onCreate
 * reads the starting text, the line limit and the per-line width limit from the intent, and initUI
 * then sizes the views and wires the pager, tabs and listeners. While the user types, a
 * TextWatcher warns when there are too many lines and breaks any line that is too wide using
 * getNewStr. The pager shows an "all" page, a "mine" page and one page per text directory from the
 * database. The current tab and each list's scroll position are kept in the BTEngine config, so
 * they carry over between visits.
 */
package com.dw.bcamera.photoeffect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.dao.ResDirDao;
import com.dw.bcamera.engine.dao.TextResDao;
import com.dw.bcamera.template.ResDirData;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.TabPageIndicator;
import com.dw.bcamera.widget.TextContentListView;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcamera.widget.VerticalTextView;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

/**
 * 文字编辑Activity, 填写文字, 竖版view显示
 */

@EActivity(R.layout.layout_heart_lib)
public class TextEditActivity extends Activity implements ViewPager.OnPageChangeListener{
	@ViewById(R.id.title_bar_heart)
	TitleBar titleBarHeart;
	@ViewById(R.id.tv_title_heart)
	TextView mHeartTitleTv;
	@ViewById(R.id.layout_edit)
	RelativeLayout mEditLayout;
	@ViewById(R.id.tv_limit)
	TextView mLimitTv;
	@ViewById(R.id.et_heart)
	EditText mHeartEt;
	@ViewById(R.id.iv_clear)
	ImageView mClearIv;
	@ViewById(R.id.iv_divider_line)
	ImageView mDivideLine;
	@ViewById(R.id.indicator)
	TabPageIndicator mIndicator;
	@ViewById(R.id.viewpager)
	ViewPager mViewPager;
	@AnimationRes(R.anim.heart_tips_show)
	Animation mAnimation;

	private int mMaxLineCount;
	private int max_count_per_column;
	private boolean tipAnimShow;
	private String mInputHeartStr;
	private int tab_each_width;
	private Adapter mAdapter;
	private List<ResDirData> textDirectories;
	
	private int screenWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hardware acceleration is requested on the window before super.onCreate, while the window
		// is still being set up.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		super.onCreate(savedInstanceState);
		
		// Every ScaleUtils.scale call in this class depends on this setup having run first.
		ScaleUtils.scaleInit(this, 1280, 720, 320);
		
		WindowManager wm = this.getWindowManager();
		Display dsp = wm.getDefaultDisplay();
		// Screen width in pixels, used later to size the tabs.
		screenWidth = dsp.getWidth();
		
		Intent intent = getIntent();
		// If an extra is absent, the defaults apply: a limit of 1 line and 20 wide characters per
		// line.
		if (intent != null) {
			mInputHeartStr = intent.getStringExtra("heart_text");
			mMaxLineCount = intent.getIntExtra("max_line", 1);
			max_count_per_column = intent.getIntExtra("max_count", 20);
		}
	}

	/**
	 * Reads mMaxLineCount, mInputHeartStr and screenWidth, so it must run after onCreate has
	 * filled them in.
	 */
	@AfterViews
	protected void initUI(){
		initTitleBar();
		
		// Each tab is a fraction of the screen width, so about four and a half tabs fit at once.
		// For example, a 720 px screen gives 720 / 4.5 = 160 px per tab.
		tab_each_width = (int) (screenWidth/4.5);
		
		/**
		 * 设置顶部提示语行显示
		 */
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHeartTitleTv.getLayoutParams();
		params.height = ScaleUtils.scale(62);
		mHeartTitleTv.setLayoutParams(params);
		mHeartTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(24));
		mHeartTitleTv.setText(String.format(getResources().getString(R.string.str_text_count_limit_heart), mMaxLineCount));
		// Text is put in the box only when some was passed in; otherwise the box stays empty.
		if(!TextUtils.isEmpty(mInputHeartStr))
			updateEditTextContent(mInputHeartStr);
		
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mLimitTv.getLayoutParams();
		params1.height = ScaleUtils.scale(62);
		mLimitTv.setLayoutParams(params1);
		mLimitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(24));
		
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mEditLayout.getLayoutParams();
		params2.leftMargin = ScaleUtils.scale(30);
		params2.rightMargin = ScaleUtils.scale(30);
		mEditLayout.setLayoutParams(params2);
		
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) mHeartEt.getLayoutParams();
		params3.height = ScaleUtils.scale(210);
		mHeartEt.setLayoutParams(params3);
		mHeartEt.setPadding(ScaleUtils.scale(40), ScaleUtils.scale(40), ScaleUtils.scale(40), ScaleUtils.scale(40));
		mHeartEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(26));
		// Sizes the box to at most one line more than the allowed count.
		mHeartEt.setMaxLines(mMaxLineCount + 1);
		
		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) mClearIv.getLayoutParams();
		params4.width = ScaleUtils.scale(60);
		params4.height = ScaleUtils.scale(60);
		params4.rightMargin = ScaleUtils.scale(20);
		mClearIv.setLayoutParams(params4);
		
		// These directories back pages 2 onward. Pages 0 and 1 are fixed.
		textDirectories = ResDirDao.Instance().queryTextDirList();
		mAdapter = new Adapter(this);
		mViewPager.setAdapter(mAdapter);
		RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams)mIndicator.getLayoutParams();
		params5.topMargin = ScaleUtils.scale(40);
		params5.height = ScaleUtils.scale(60);
		mIndicator.setLayoutParams(params5);
		// The tab saved in the config is selected before the pager is attached, so the last tab
		// used comes back.
		mIndicator.setSelectedTabIndex(BTEngine.singleton().getConfig().getCurTextTab());
		mIndicator.setTabWidth(tab_each_width);
		mIndicator.setViewPager(mViewPager);
		// Page changes reach onPageSelected through the indicator, which passes them on from the
		// pager.
		mIndicator.setOnPageChangeListener(this);
		
		mAnimation.setAnimationListener(new Animation.AnimationListener(){
			
			@Override
			public void onAnimationStart(Animation a) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation a) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation a) {
				// Hiding the warning and clearing the flag when the animation ends lets the next
				// overflow play the tip again.
				mLimitTv.setVisibility(View.GONE);
				tipAnimShow = false;
			}
		});
		
		mHeartEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			        int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// While there are too many lines, every edit refreshes the warning text. The
				// animation starts only if one is not already playing.
				if (mHeartEt.getLineCount() > mMaxLineCount) {
					mLimitTv.setVisibility(View.VISIBLE);
					mLimitTv.setText(String.format(getResources().getString(R.string.str_text_count_limit_heart1), mMaxLineCount));
					if (!tipAnimShow) {
						tipAnimShow = true;
						mLimitTv.startAnimation(mAnimation);
					}
				}
				
				String input = s.toString();
				if(TextUtils.isEmpty(input))
					return;	
				
				// Each line between newlines is checked on its own. If getNewStr changes a line,
				// the whole text is set again. That setText runs this watcher again on the new
				// text, so a remainder that is still too wide gets broken again until every line
				// fits.
				String[] strArray = s.toString().split("\n");
				for (int i = 0; i < strArray.length; i ++) {
					String str = strArray[i];
					String newStr = getNewStr(str);
					if (!str.equals(newStr)) {
						input = input.replace(str, newStr);
						mHeartEt.setText(input);
						// setText resets the cursor, so it is moved back to the end of the text.
						mHeartEt.setSelection(mHeartEt.getText().length());
					}
				}				
			}

		});
		
		mHeartEt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Returning false below lets the EditText still handle the touch itself, for
				// example placing the cursor, after the keyboard is requested.
				if (action == MotionEvent.ACTION_DOWN) {
					showSoftKeyBoard(mHeartEt);
				}
				return false;
			}
		});
	}
	
	@Click(R.id.iv_clear)
	void clearClick(){
		// Clearing the text also runs the watcher, which stops early on empty input.
		mHeartEt.setText("");
		mHeartEt.setSelection(0);
	}
	
	private void initTitleBar(){
		titleBarHeart.setTitle(R.string.str_photo_edit_heart);
		RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams)titleBarHeart.getLayoutParams();
		lpTitle.height = ScaleUtils.scale(88);
		titleBarHeart.setLayoutParams(lpTitle);
		// The left tool cancels: it hides the keyboard and goes back with no result.
		titleBarHeart.setLeftTool(102);
		titleBarHeart.setOnLeftCancelListener(new TitleBar.OnLeftCancelListener() {
			
			@Override
			public void onLeftCancel(View v) {
				hideSoftKeyBoard(mHeartEt);
				onBackPressed();
			}
		});
		// The right tool confirms and hands the text back through doHeartConfirm.
		titleBarHeart.setRightTool(104);
		titleBarHeart.setOnConfirmBaoListener(new TitleBar.OnConfirmBaoListener() {
			@Override
			public void onConfirmBao(View v) {
				hideSoftKeyBoard(mHeartEt);
				doHeartConfirm();
			}
		});
	}
	
	private void  doHeartConfirm() {
		// Whatever is in the box goes back to the caller under "text_edit_result" with RESULT_OK,
		// even if it is empty or over the line limit.
		mInputHeartStr = mHeartEt.getText().toString();
		Intent it = new Intent();
		it.putExtra("text_edit_result", mInputHeartStr);
		setResult(RESULT_OK, it);
		finish();		
	}
	
	/**
	 * Runs on the UI thread so that list item clicks can also call it. Null or empty content
	 * clears the box.
	 */
	@UiThread
	void updateEditTextContent(String content) {
		if(!TextUtils.isEmpty(content)){
			mHeartEt.setText(content);
			mHeartEt.setSelection(content.length());
		}else{
			mHeartEt.setText("");
			mHeartEt.setSelection(0);
		}			
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Uses the same page count as the adapter: the directories plus the two fixed pages. If
		// there are no directories, it does nothing at all.
		if (textDirectories == null || textDirectories.isEmpty() || position < 0 || position >= textDirectories.size() + 2) {
			return;
		}
		
		if (mViewPager != null) {
			mViewPager.setTag(position);
		}
		
		/**
		 * 记录当前的Tab
		 */
		BTEngine.singleton().getConfig().setCurTextTab(position);
		List<String> textAdapterData = null;
		// The "mine" page reloads its list from the config each time it is selected, so entries
		// added elsewhere show up. It only changes the view when the list is not empty.
		if (position == 1) {
			textAdapterData = BTEngine.singleton().getConfig().getMyHeart();
			TextContentListView view = getCurrentView(position);
			if (view != null && textAdapterData != null && !textAdapterData.isEmpty()) {
				view.showMineEmptyView(false);
				view.setAdapterData(textAdapterData);
				view.updateListView();
			}
			
		}
		
		/**
		 * 恢复当前的列表的position和top
		 */
		TextContentListView curView = getCurrentView(position);
		if (curView != null) {
			// The scroll position and top offset are restored only when both were saved for this
			// page. Otherwise the list starts at the top.
			if (BTEngine.singleton().getConfig().getPositionMap().containsKey(position) 
					&& BTEngine.singleton().getConfig().getListTopMap().containsKey(position)) {
				curView.initPosition(BTEngine.singleton().getConfig().getPositionMap().get(position), 
						BTEngine.singleton().getConfig().getListTopMap().get(position));
			} else {
				curView.initPosition(0, 0);
			}
		}
	}
	
	/**
	 * The pager holds only the pages it has created so far, so this finds the page whose tab index
	 * matches. It returns null if that page is not currently attached.
	 */
	private TextContentListView getCurrentView(int position) {
		if (mViewPager != null) {
			int count = mViewPager.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = mViewPager.getChildAt(i);
				if (view != null && view instanceof TextContentListView) {
					int tab = ((TextContentListView) view).getCurTab();
					if (tab == position) {
						return (TextContentListView) view;
					}
				}
			}
		} else {
			return null;
		}
		return null;
	}
	
	public void hideSoftKeyBoard(EditText edit) {
		if (edit != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public void showSoftKeyBoard(EditText edit) {
		if (edit != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(edit, 0);
		}
	}
	
	/**
	 * Page 0 is "all", page 1 is "mine", and page p ≥ 2 shows textDirectories[p - 2]. For example,
	 * with 3 directories the count is 5 and page 4 shows directory index 2.
	 */
	private class Adapter extends PagerAdapter{
		private Context mContext;
		public Adapter(Context context){
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return textDirectories == null ? 0 : textDirectories.size() + 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getResources().getString(R.string.str_heart_lib_all);
			} else if (position == 1) {
				return getResources().getString(R.string.str_heart_lib_mine);
			}
			
			// Titles outside the directory range, or for a directory with no name, come back as
			// null.
			if (textDirectories == null || textDirectories.isEmpty() || position < 2 || position >= textDirectories.size() + 2) {
				return null;
			}
			ResDirData dir = textDirectories.get(position - 2);
			if (dir == null || TextUtils.isEmpty(dir.name)) {
				return null;
			}
			return dir.name;
		}
		
		@Override
        public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		
		@Override
        public Object instantiateItem(View container, int position) {
			
			TextContentListView contentView = null;
			List<String> textAdapterData = null;
			List<V2ResData> resList = null;
			
			if (position == 0) {
				resList = getAllV2ResFromDB();
				textAdapterData = getStringListFromResList(resList);
			} else if (position == 1) {
				textAdapterData = BTEngine.singleton().getConfig().getMyHeart();
				//我的爱心
			} else {
				// textDirectories is not null here, because getCount returns 0 when it is null and
				// no page is created.
				ResDirData curTextDir = textDirectories.get(position - 2);
				resList = TextResDao.Instance().queryTextResList(curTextDir.dirId);
				textAdapterData = getStringListFromResList(resList);
			}
			
			contentView = new TextContentListView(mContext);
			contentView.setCurTab(position);
			if (textAdapterData != null && !textAdapterData.isEmpty()) {
				contentView.showMineEmptyView(false);
				contentView.setAdapterData(textAdapterData);
				contentView.showListView(true);
			} else {
				// If a list is empty, the "mine" page shows its own empty view and the other pages
				// show the no-network view.
				if (position == 1) {
					contentView.showMineEmptyView(true);
					contentView.showListView(false);
				} else {
					contentView.showMineEmptyView(false);
					contentView.showNoNetworkView(true);
					contentView.showListView(false);
				}
			}
			
			if (contentView != null) {
				// Tapping a preset replaces the whole text in the box and puts the cursor at the
				// end.
				contentView.setOnListItemClickListener(new TextContentListView.OnListItemClickListener() {
					
					@Override
					public void onItemClick(String str) {
						if (str != null) {
							updateEditTextContent(str);
						}
					}
				});
				
				((ViewPager)container).addView(contentView, 0);
			}
			
			return contentView;
		}  
		
		@Override
        public void destroyItem(View container, int position, Object object) {
			if (object != null) {
				((ViewPager)container).removeView((View)object);	
			}
		}  
	}
	
	/**
	 * Collects each entry's userDataText, dropping duplicates and keeping the order of first
	 * appearance. For example, texts "a", "b", "a" give ["a", "b"]. Null entries are skipped.
	 */
	private List<String> getStringListFromResList(List<V2ResData> resDataList) {
		List<String> strList = new ArrayList<String>();
		if (resDataList == null || resDataList.isEmpty()) {
			return strList;
		}
		
		for (V2ResData data : resDataList) {
			if (data != null && !strList.contains(data.userDataText)) {
				strList.add(data.userDataText);
			}
		}
		
		return strList;
	}
	
	/**
	 * Queries the directory list again instead of using textDirectories, then joins each
	 * directory's texts in directory order for the "all" page.
	 */
	private List<V2ResData> getAllV2ResFromDB() {
		List<V2ResData> resList = new ArrayList<V2ResData>();
		List<ResDirData> dirList = ResDirDao.Instance().queryTextDirList();
		if (dirList == null || dirList.isEmpty()) {
			return resList;
		}
		
		List<V2ResData> listTemp = null;
		for (ResDirData dir : dirList) {
			if (dir != null) {
				listTemp = TextResDao.Instance().queryTextResList(dir.dirId);
				if (listTemp != null && !listTemp.isEmpty()) {
					resList.addAll(listTemp);
				}
			}
		}
		
		return resList;
	}
	
	/**
	 * Measures width in units: characters accepted by Utils.isSpecLetter count 1, other characters
	 * count 2, and an emoji pair counts 2. The limit is max_count_per_column * 2 units. At the
	 * first character that goes past the limit, a newline is inserted and the rest of the line is
	 * copied unchanged. For example, with a limit of 20, twenty-one wide characters reach 42 > 40
	 * at the last one, so that character moves to a new line. Empty input gives "".
	 */
	private String getNewStr(String str) {
		String newStr = "";
		int length = 0;
		if (!TextUtils.isEmpty(str)) {
			for (int i = 0; i < str.length(); i ++) {
				String c = str.substring(i, i + 1);
				if (VerticalTextView.isEmojiCharacter(str.charAt(i))) {
					// An emoji takes two chars, so both are copied together, and the i++ below
					// skips the second one.
					c = str.substring(i, i + 2);
					length += 2;
					if (length > max_count_per_column * 2) {
						newStr += "\n";
						newStr += str.substring(i, str.length());
						break;
					} else {
						newStr += c;
					}
					
					i ++ ;
				} else {
					if (Utils.isSpecLetter(c)) {
						length += 1;
					} else {
						length += 2;
					}
					
					if (length > max_count_per_column * 2) {
						newStr += "\n";
						newStr += str.substring(i, str.length());
						break;
					} else {
						newStr += c;
					}
				}
			}
		}
		
		return newStr;
	}
}
