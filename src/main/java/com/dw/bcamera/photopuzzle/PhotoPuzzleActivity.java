/*
 * Runs the photo-collage editor: it lays out the picked images in a template, lets the user edit
 * each window's photo, filter and beautify state, and saves the result to a file. initData reads
 * the intent and screen size, and init then wires views and listeners, builds the PuzzleContext
 * and bitmap manager, and starts loading filters in the background. Templates load through
 * updatePuzzleContext and updatePuzzleView, while PuzzleBitmapMgr reports bitmaps, render state
 * and save completion back through onBmpMgrCallback. mFocusedWinIdx, the volatile loading, saving
 * and render flags, and the per-window filter-bar offsets are state that almost every handler
 * reads or resets.
 */
package com.dw.bcamera.photopuzzle;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.CommonUI;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.SaveResultActivity_;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.dao.FilterResDao;
import com.dw.bcamera.mediapicker.MediaPicker;
import com.dw.bcamera.photoeffect.HoriListItem;
import com.dw.bcamera.photoeffect.HorizontalListViewAdapter;
import com.dw.bcamera.photoeffect.ImageLoader;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.BTDatePickerDialog;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcamera.widget.TextContainerLayout;
import com.dw.bcamera.widget.TextLayout;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TRectF;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SeekBarTouchStart;
import org.androidannotations.annotations.SeekBarTouchStop;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.androidannotations.annotations.res.ColorRes;

/**
 * Implements the surface, touch, image-loader, bitmap-manager, decor, puzzle-view and text
 * callbacks, so events from every editing widget are handled in this one class.
 */
@EActivity(R.layout.activity_photo_puzzle)
public class PhotoPuzzleActivity extends BaseActivity implements SurfaceHolder.Callback, 
										View.OnTouchListener,
										ImageLoader.ImageLoadListener,
										PuzzleBitmapMgr.PuzzleBitmapMgrCallback,
										PuzzleDecorLayout.OnDecorFocusListener,
										PuzzleView.PuzzleFetchBitmapListener,
										PuzzleView.PuzzleUpdateListener,
										PuzzleView.PuzzleWindowListener,
										TextContainerLayout.OnTextClickListener{
	
	private static final String TAG = PhotoPuzzleActivity.class.getSimpleName() ;
	private static final int SELECT_PHOTO_FROM_GALLERY = 1 ;
	
	/**
	 * Marks "no window focused" for mFocusedWinIdx and "nothing pending" for mNeedApplyIndex.
	 */
	private static final int INVALID_INDEX = -1 ;
	
	/**
	 * 1280 * 720 = 921600 pixels; displays at or under this area get the smaller save and preview
	 * caps in initData.
	 */
	private static final int DPY_720P = 1280 * 720 ;
	private static final int MSG_HIDE_BLING_EFFECT = 1 ;
	
	/**
	 * Not final, because initData lowers these save caps on small displays; savePuzzle uses only
	 * the width and derives the height from the template aspect.
	 */
	private static int SAVE_MAX_WIDTH = 1200 ;
	private static int SAVE_MAX_HEIGHT = 1600 ;
	
	/**
	 * Computed once, when the class is initialised: 1200 * 3 / 4 = 900 and 1600 * 3 / 4 = 1200.
	 * Later changes to the save caps do not reach these values, so initData sets them explicitly.
	 */
	private static int PREVIEW_MAX_WIDTH = SAVE_MAX_WIDTH * 3 / 4 ;
	private static int PREVIEW_MAX_HEIGHT = SAVE_MAX_HEIGHT * 3 / 4 ;
	
	private static final int HIDE_BLING_DELAY = 1 * 1000 ;
	
	/**
	 * Bounds of the filter-intensity seek bar. They are also shown as its min and max labels and
	 * used as the scale in updateProgressTip.
	 */
	private static final int EFFECT_MIN = 0 ;					// 滤镜强度
	private static final int EFFECT_MAX = 100 ;
	
	@ViewById(R.id.bottom_bar)
    ViewGroup mBottomBar;
	@ViewById(R.id.puzzle_classic)
	TextView mPuzzleClassicTv ;
	@ViewById(R.id.puzzle_pithily)
	TextView mPuzzlePithilyTv ;
	@ViewById(R.id.puzzle_poster)
	TextView mPuzzlePosterTv ;
	
	@ViewById(R.id.title_bar)
	TitleBar mTitleBar ;
	
	@ViewById(R.id.puzzle_view)
	PuzzleView mPuzzleView ;
	@ViewById(R.id.puzzle_text)
	TextContainerLayout mPuzzleTxtLayout ;
	@ViewById(R.id.puzzle_decorator)
	PuzzleDecorLayout mPuzzleDecorLayout ;
	@ViewById(R.id.puzzle_bling_cover)
	ImageView mPuzzleBlingIv ;
	@ViewById(R.id.puzzle_shadow)
	ImageView mPuzzleShadowIv ;
	@ViewById(R.id.puzzle_render_view)
	SurfaceView mRenderView ;
	
	@ViewById(R.id.puzzle_tool_bar)
	RelativeLayout mPuzzleToolBar ;
	@ViewById(R.id.puzzle_effect_bar)
	LinearLayout mPuzzleEffectBar ;
	
	@ViewById(R.id.puzzle_edit_area)
	RelativeLayout mPuzzleEditArea ;
	@ViewById(R.id.puzzle_tool_area)
	RelativeLayout mPuzzleToolArea ;
	
	@ViewById(R.id.puzzle_effect_list)
	HorizontalListView mEffectListView ;
	
	@ViewById(R.id.rl_progress_value)
	RelativeLayout mEffectProgressRl ;
	@ViewById(R.id.progress_value_tv)
	TextView mEffectProgressTv ;
	
	@ViewById(R.id.effect_progress_bar)
	SeekBar mEffectSeekBar ;
	@ViewById(R.id.loadAnimView)
	View mSavingProgress ;
	@ViewById(R.id.progress_text)
	TextView mProgressTv ;
	@ViewById(R.id.progressIv)
	ImageView mProgressIv ;

	@AnimationRes(R.anim.video_save_load_anim)
	Animation mSavingAnim ;
	@ColorRes(R.color.text_puzzle_template_selected)
	int mTemplateTxtSelColor ;
	@ColorRes(R.color.text_puzzle_template_unselected)
	int mTemplateTexUnSelColor ;
	
	private int mDpyWidth ;
	private int mDpyHeight ;
	private int mTitleBarHeight ;
	private int mBottomBarHeight ;
	private int mToolBarHeight ;
	private int mTextSize ;
	
	private ArrayList<String> mImages = null ;						// 传入的图片文件列表
	private ThemeDataNew mPuzzleTemplate = null ;					// 拼图模板

	private ImageLoader mImageLoader ;								// 滤镜异步加载器
	
	private List<ThemeDataNew> mEffectDataList ;					// 滤镜条中数据
	private HorizontalListViewAdapter mEffectListAdapter ;			// 滤镜条中适配器
	private List<ThemeDataNew> mBackEffectDataList ;				// 滤镜对象后台数据表
	private ThemeDataNew mCurrEffectData ;							// 当前选种的滤镜对象

	private AnimationSet mWindowClickAnim ;
	private Animation mTitleBarUpAnim ;
	private Animation mTitleBarDownAnim ;
	private Animation mEffectBarShowAnim ;
	private Animation mEffectBarHiddenAnim ;
	
	/**
	 * Window whose tool bar is showing. Filter, rotate, beautify and change-photo actions all act
	 * on this window, and most UI resets set it back to INVALID_INDEX.
	 */
	private int mFocusedWinIdx = INVALID_INDEX ;					// 用于存储当前拼图中选中的窗口
	/**
	 * Keyed by window index, so each window reopens the filter bar where it was last scrolled.
	 * Cleared whenever the template changes, because window indexes then refer to different
	 * windows.
	 */
	private Map<Integer, Integer> mListOffsetMap = new HashMap<Integer, Integer>() ;	// 存储滤镜条的滑动偏移值
	/**
	 * List position whose download, when it finishes, should also be applied to the focused
	 * window. It is written by the UI thread and read from the download callback, hence volatile.
	 */
	private volatile int mNeedApplyIndex = INVALID_INDEX ;
	
	private BTDatePickerDialog mBTDatePickerDialog ;
	
	/**
	 * Screen area the collage may occupy: inset by the margin on the left and right, and between
	 * the title bar and the bottom edge.
	 */
	private Rect mPuzzleAvailbleRect ;								// 用于存储相对于当前手机分辨率下，拼图编辑区域可用的矩阵
	
	/**
	 * Category code 1, 2 or 4, matching the three category tabs; puzzleType2DBType converts it for
	 * template queries.
	 */
	private int mPuzzleType = 0 ;									// 用于存储拼图大类别
	
	private PuzzleBitmapMgr mPuzzleBmpMgr ;							// 拼图所需的位图管理器
	private PuzzleContext mPuzzleContext ;							// 拼图所需的上下文
	/**
	 * These flags are read and set from callbacks that may run off the UI thread, hence volatile.
	 * mLoading blocks category switching and saving until the first template is fully drawn.
	 */
	private volatile boolean mDownloading ;							// 滤镜正在下载
	private volatile boolean mLoading ;								// 模板正在载入
	private volatile boolean mSaving ;								// 拼图正在保存
	private volatile boolean mRenderValid ;							// 拼图渲染是否可用
	
	@Override
	protected void handleMessage(Message msg) {
		
		switch(msg.what){
		case MSG_HIDE_BLING_EFFECT:				// 隐藏美化效果.
			hiddenBlingCover() ;
			break ;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData() ;
     }
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if(mPuzzleBmpMgr != null){				// Step1: 释放拼图管理器中管理的位图
			mPuzzleBmpMgr.uninitBitmapPits();
		}
		
		if(mImageLoader != null){				// Step2: 释放异步滤镜加载器
			mImageLoader.release() ;
			mImageLoader = null ;
		}
		
		if(mImages != null){					// Step3: 释放拼图资源列表
			mImages.clear() ;
			mImages = null ;
		}
		
		if(mEffectDataList != null){			// Step4: 释放滤镜数据列表
			mEffectDataList.clear() ;
			mEffectDataList = null ;
			mNeedApplyIndex = INVALID_INDEX ;
		}
		
		if(mBackEffectDataList != null){		// Step5: 释放后台滤镜数据列表
			mBackEffectDataList.clear() ;
			mBackEffectDataList = null ;
		}
		
		clearListOffset();
		mListOffsetMap = null ;
		
		mPuzzleContext = null ;					// Step6: 释放拼图上下文
	}
	
	/**
	 * 清除存储的滤镜条偏移数据
	 */
	private void clearListOffset(){
		if(mListOffsetMap != null){
			mListOffsetMap.clear() ;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		if(mPuzzleEffectBar.getVisibility() == View.VISIBLE){
			
			hiddenEffectBar();
			showTitleBar();
			moveDownPuzzleEditArea() ;
		}
		else{
			
			Intent data = new Intent() ;
			data.putExtra("puzzle_type", mPuzzleType) ;
			data.putExtra("puzzle_template_resid", mPuzzleTemplate.resId) ;
			data.putExtra("puzzle_file_list", mImages) ;
			setResult(RESULT_CANCELED, data) ;
			
			super.onBackPressed();
		}
	}
	
	/**
	 * 初使化数据
	 */
	private void initData(){
		
		Intent intent = getIntent();				// Step0: 获取传入的图片信息
		mImages = intent.getStringArrayListExtra("puzzle_file_list");
		mPuzzleType = intent.getIntExtra("puzzle_type", 0) ;
		
		int dbType = puzzleType2DBType(mPuzzleType) ;				// Step1: 获取当前指定分类中的拼图模板
		mPuzzleTemplate = PuzzleTemplateMgr.getInstance().getCurrData(dbType, true);

		if(mPuzzleTemplate == null){
			finish();
			return ;
		}
		
		// Scaled sizes below assume a 1280x720 reference layout at density 320; text gets slightly
		// larger at DPI level 2.
		ScaleUtils.scaleInit(this, 1280, 720, 320);
		
		mTitleBarHeight = ScaleUtils.scale(88);
		mBottomBarHeight = ScaleUtils.scale(110) ;
		mToolBarHeight = ScaleUtils.scale(84) ;
		
		if(ScaleUtils.deviceDPILevel == 2){
			mTextSize = ScaleUtils.scale(28);
		}
		else{
			mTextSize = ScaleUtils.scale(26);
		}
		
		Point winSize = new Point() ;
		WindowManager winMgr = getWindowManager() ;
		winMgr.getDefaultDisplay().getSize(winSize) ;
		
		mDpyWidth = winSize.x ;
		mDpyHeight = winSize.y ;
		
		// Example: a 720x1280 screen gives exactly 921600, so saving is capped at 900x1200 and
		// previews at 600x800.
		if(mDpyWidth *  mDpyHeight <= DPY_720P){
			
			SAVE_MAX_WIDTH = 900 ;
			SAVE_MAX_HEIGHT = 1200 ;
			
			PREVIEW_MAX_WIDTH = 600 ;
			PREVIEW_MAX_HEIGHT = 800 ;
		}
		
		// Example: a 1280-pixel-high screen with an 88-pixel title and a 10-pixel margin gives top
		// 98 and bottom 1280 - 98 - 10 = 1172, an available height of 1074.
		int margin = (int)getResources().getDimension(R.dimen.puzzle_mini_margin) ;				// 创建可用区域
		mPuzzleAvailbleRect = new Rect() ;
		mPuzzleAvailbleRect.left = margin ;
		mPuzzleAvailbleRect.right = mDpyWidth - mPuzzleAvailbleRect.left ;
		mPuzzleAvailbleRect.top = mTitleBarHeight + margin;
		mPuzzleAvailbleRect.bottom = mDpyHeight - mPuzzleAvailbleRect.top - margin ;
		
		// Shows the loading overlay and sets mLoading; updatePuzzleBitmap clears it once every
		// window of the first template is drawn.
		showLoadingView(true) ;
	}
	
	@AfterViews
	protected void init(){
		
		if(mPuzzleTemplate == null){				// 没有拼图模板时界面已结束
			return ;
		}
		
		initTitleBar();
		initBottomBar();
		initToolBar();
		initRenderView();
		initEffectBar();
		
		initViewLayout() ;
		initAnimation();
		
		mPuzzleContext = new PuzzleContext(mImages) ;
		mPuzzleBmpMgr = PuzzleBitmapMgr.getInstance() ;
		// Source bitmaps are decoded no larger than the preview caps. Only savePuzzle re-renders
		// at the save size.
		mPuzzleBmpMgr.setMaxSize(PREVIEW_MAX_WIDTH, PREVIEW_MAX_HEIGHT);
		mPuzzleBmpMgr.setCallback(this);
		mPuzzleBmpMgr.initBitmapPits(mImages);
		selectPuzzleCategory(mPuzzleType) ;
		
		updatePuzzleContext(mPuzzleType, mPuzzleTemplate.theme.path) ;
		updatePuzzleView() ;
		
		int dbType = puzzleType2DBType(mPuzzleType) ;
		// Marks this template as the selected one for its category in the template manager.
		PuzzleTemplateMgr.getInstance().selectData(dbType);		// 在拼图中确立当前拼图模板
		
		loadEffect() ;
	}
	
	@Click({R.id.puzzle_classic, R.id.puzzle_pithily, R.id.puzzle_poster})
	void onClickTempleCategory(View view){
		
		if(mLoading){								// 模板正在加载，不允许执行任何操作
			return ;
		}
		
		int type = viewId2PuzzleType(view.getId()) ;
		
		// If the category has no template, nothing changes and the old tab stays highlighted.
		if(type != mPuzzleType){
			
			int dbType = puzzleType2DBType(type) ;
			PuzzleTemplateMgr.getInstance().selectData(dbType);
			
			ThemeDataNew data = PuzzleTemplateMgr.getInstance().getCurrData(dbType, true);
			
			if(data != null){
				mPuzzleType = type ;
				mPuzzleTemplate = data ;
				clearListOffset();
				hiddenToolBar(true);
				showShadowView();			// 显示当前拼图的快照
				selectPuzzleCategory(mPuzzleType) ;

				updatePuzzleContext(mPuzzleType, mPuzzleTemplate.theme.path) ;
				updatePuzzleView() ;
			}
		}
	}

	@Click({R.id.puzzle_left, R.id.puzzle_right})
	void onClickTempleDirectory(View view){

		int id = view.getId();
		
		int dbType = puzzleType2DBType(mPuzzleType) ;
		ThemeDataNew data = null ;
		PuzzleTemplateMgr mgr = PuzzleTemplateMgr.getInstance() ;
		
		if(id == R.id.puzzle_left){
			data = mgr.getPreData(dbType, true, true);
		}
		else if(id == R.id.puzzle_right){
			data = mgr.getNextData(dbType, true, true);
		}
		
		if(data != null){
			
			mPuzzleTemplate = data ;
			hiddenToolBar(true);
			clearListOffset();
			hiddenEffectBar() ;
			
			showShadowView() ;
			updatePuzzleContext(mPuzzleType, mPuzzleTemplate.theme.path) ;
			updatePuzzleView() ;
			moveDownPuzzleEditArea();
			showTitleBar();
		}
	}
	
	@Click({R.id.puzzle_auto_beauty})
	void onClickAutoBeauty(View view){
		
		String[] tagImage = getPuzzleWindowTagAndImage() ;
		
		if(TextUtils.isEmpty(tagImage[0]) || TextUtils.isEmpty(tagImage[1])){
			return ;										// 按下自动美化按钮,没有窗口选中
		}
		
		boolean beautified = mPuzzleContext.beautified(mFocusedWinIdx) ;
		ThemeDataNew filter = mPuzzleContext.getEffect(mFocusedWinIdx) ;
		
		// The render pipeline is created only when a real filter must be drawn and no render is
		// currently valid.
		if(!mRenderValid && filter != null && !filter.isEmpty){
			createRender(); 
		}
		
		mPuzzleBmpMgr.loadBitmap(tagImage[1], tagImage[0], !beautified, false, filter);
		mPuzzleContext.updateBeautified(mFocusedWinIdx, !beautified) ;
		
		// The sparkle overlay plays only when beautify is being switched on, over that window's
		// bounds.
		if(!beautified){				// 用户点击美化时，仅当当前美化按钮没有按下时，显示特效
			
			Rect bound = mPuzzleView.getWindowBoundByIndex(mFocusedWinIdx);
			
			if(bound != null){
				showBlingCover(bound) ;
			}
		}
	}
	
	@Click({R.id.puzzle_effect})
	void onClickEffect(View view){
		
		if(mPuzzleEffectBar.getVisibility() == View.VISIBLE){
			
			hiddenEffectBar() ;
			showTitleBar() ;
			moveDownPuzzleEditArea();
		}
		else {
			
			String[] tagImage = getPuzzleWindowTagAndImage() ;
			
			if(TextUtils.isEmpty(tagImage[0]) || TextUtils.isEmpty(tagImage[1])){
				return ;										// 按下滤镜按钮,没有窗口选中
			}
			
			hiddenToolBar(false);
			int offset = getListOffset(mFocusedWinIdx);			// 恢复滤镜条的偏移
			mEffectListView.scrollTo(offset);
			
			showEffectBar() ;				// 显示滤镜条
			
			mCurrEffectData = null;
			// The scratch copies made by applyEffect are per session of the bar, so each opening
			// starts with none.
			mBackEffectDataList.clear();	// 清除后台表格
			
			// The title bar is hidden only if the collage actually had to slide up to stay clear
			// of the filter bar.
			if(moveUpPuzzleEditArea()){
				hiddenTitleBar();
			}
			
			// Position 0 is the "none" entry, because loadEffect guarantees that entry is first.
			// If no entry's filter matches, the bar shows "none" with the strength bar disabled at
			// 100.
			int index = 0 ;					// "无"滤镜位置
			boolean enable = false ;		// 滤镜强度条是否可用
			int progress = EFFECT_MAX ;		// 影子滑块比例
			
			ThemeDataNew effect = mPuzzleContext.getEffect(mFocusedWinIdx) ;
			
			if(effect != null){
				
				for(ThemeDataNew data : mEffectDataList){
					if(isSampleEffect(data, effect)){
						index = mEffectDataList.indexOf(data) ;
						mCurrEffectData = effect ;
						enable = true ;
						progress = effect.filterIntensity ;
						break ;
					}
				}
			}
			
			mEffectListAdapter.setSelectIndex(index);
			mEffectListAdapter.notifyDataSetChanged();
			
			mEffectSeekBar.setEnabled(enable);
			mEffectSeekBar.setProgress(progress);
		}
	}
	
	@Click({R.id.puzzle_rotate})
	void onClickRotate(View view){
		
		String[] tagImage = getPuzzleWindowTagAndImage() ;
		
		if(TextUtils.isEmpty(tagImage[0]) || TextUtils.isEmpty(tagImage[1])){
			return ;										// 按下旋转按钮,没有窗口选中
		}
		
		mPuzzleView.rotateWindow(tagImage[0], 90);
	}
	
	@Click({R.id.puzzle_change_photo})
	void onClickChangePhoto(View view){
		
		try{
			
			Intent intent = new Intent(this, MediaPicker.class) ;
			
			intent.putExtra("multi_sel", false) ;
			intent.putExtra("max_photos", 1) ;
			intent.putExtra("min_photos", 1) ;
			intent.putExtra("is_puzzle_change_image", true) ;
			startActivityForResult(intent, SELECT_PHOTO_FROM_GALLERY) ;
			
			hiddenToolBar(false);
		}
		catch(ActivityNotFoundException e){
			CommonUI.showTipInfo(this, getString(R.string.no_app));
		}
	}
	
	@Click({R.id.puzzle_effect_bar_down})
	void onClickEffectBarDown(View view){
		
		hiddenEffectBar() ;
		showTitleBar();
		
		moveDownPuzzleEditArea() ;
		mFocusedWinIdx = INVALID_INDEX ;
	}
	
	@SeekBarTouchStart(R.id.effect_progress_bar)
	void onEffectSeekBarTouchStart(SeekBar bar){}
	
	@SeekBarTouchStop(R.id.effect_progress_bar)
	void onEffectSeekBarTouchStop(SeekBar bar){}
	
	@SeekBarProgressChange(2131230960)
	void onEffectSeekBarProgressChanged(SeekBar bar, int progress){}
	
	@OnActivityResult(SELECT_PHOTO_FROM_GALLERY)
	void onReturnFromSelectPhoto(int resultCode, Intent data){

		if(resultCode != RESULT_OK){
			mFocusedWinIdx = INVALID_INDEX ;
			return ;										// 没有选择新图片
		}
		
		String newFile = data.getStringExtra("filename") ;
		
		if(TextUtils.isEmpty(newFile) || mFocusedWinIdx == INVALID_INDEX){
			return ;										// 没有新图片或没有窗口选中
		}
	
		String older = mPuzzleContext.getImage(mFocusedWinIdx) ;
		mPuzzleContext.updateImage(mFocusedWinIdx, newFile) ;
		mPuzzleBmpMgr.replaceBitmapPit(older, newFile);
		
		// The entry replaced is the one that is the same String instance as the context returned;
		// it keeps its position in the list.
		for(String str : mImages) {		// 用户执行更换图片时需要同时更新相应的资源
			if(str == older){
				int index = mImages.indexOf(str);
				mImages.remove(index) ;
				mImages.add(index, newFile) ;
				break ;
			}
		}
		
		String[] tagImage = getPuzzleWindowTagAndImage() ;
		
		if(TextUtils.isEmpty(tagImage[0]) || TextUtils.isEmpty(tagImage[1])){
			return ;										// 更换图片时,没有窗口选中
		}
		
		fetchOriginalBitmap(mPuzzleView, tagImage[1], tagImage[0]);
		mFocusedWinIdx = INVALID_INDEX ;
	}

	/**
	 * 选中当前的拼图模板类
	 */
	private void selectPuzzleCategory(int type)
	{
		selectClassic(type == 1) ;
		selectPithily(type == 2) ;
		selectPoster(type == 4) ;
	}
	
	/**
	 * 选中或反选经典模板
	 * @param selected		true 选中, false 反选
	 */
	private void selectClassic(boolean selected){
		
		Resources res = getResources() ;
		int txtColor = selected ? mTemplateTxtSelColor : mTemplateTexUnSelColor ;
		// Bounds must be set before setCompoundDrawables, or the top icon would draw with zero
		// size.
		Drawable drawable = selected ? res.getDrawable(R.drawable.ic_puzzle_classic_p)
						: res.getDrawable(R.drawable.ic_puzzle_classic_n);
						
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mPuzzleClassicTv.setCompoundDrawables(null, drawable, null, null);
		mPuzzleClassicTv.setTextColor(txtColor) ;
	}
	
	/**
	 * 选中或反选精简模板
	 * @param selected		true 选中, false 反选
	 */
	private void selectPithily(boolean selected)
	{
		
		Resources res = getResources() ;
		int txtColor = selected ? mTemplateTxtSelColor : mTemplateTexUnSelColor ;
		Drawable drawable = selected ? res.getDrawable(R.drawable.ic_puzzle_pithily_p)
						: res.getDrawable(R.drawable.ic_puzzle_pithily_n);
						
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mPuzzlePithilyTv.setCompoundDrawables(null, drawable, null, null);
		mPuzzlePithilyTv.setTextColor(txtColor) ;
	}

	/**
	 * 选中或反选海报模板
	 * @param selected		true 选中, false 反选
	 */
	private void selectPoster(boolean selected){
		
		Resources res = getResources() ;
		int txtColor = selected ? mTemplateTxtSelColor : mTemplateTexUnSelColor ;
		Drawable drawable = selected ? res.getDrawable(R.drawable.ic_puzzle_poster_p)
						: res.getDrawable(R.drawable.ic_puzzle_poster_n);
						
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mPuzzlePosterTv.setCompoundDrawables(null, drawable, null, null);
		mPuzzlePosterTv.setTextColor(txtColor) ;
	}
	
	private int viewId2PuzzleType(int id){
		
		return id == R.id.puzzle_classic ? 1 :
					id == R.id.puzzle_pithily ? 2 :
						id == R.id.puzzle_poster ? 4 :
							0 ;
	}
	
	private int puzzleType2DBType(int type){

		return type == 1 ? 1 :
					type == 2 ? 2 :
							3 ;
	}
	
	/**
	 * 初始化拼图标题栏
	 */
	private void initTitleBar(){
		
		RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) mTitleBar.getLayoutParams();
		
		lpTitle.height = mTitleBarHeight;
		// 标题栏保存以及返回键设置
		mTitleBar.setTitle(R.string.str_photo_puzzle);

		mTitleBar.setRightTool(3, getString(R.string.save));
		mTitleBar.setOnSaveListener(new TitleBar.OnSaveListener() {

			@Override
			public void onSave(View v) {
				
				// Saving is refused while a template is still loading. Decor handles are hidden
				// first and the edit area is returned to its resting position before savePuzzle
				// runs.
				if(!mLoading){				// 触发该按钮时,拼图模板必须完全载入
					mPuzzleDecorLayout.hiddenControl() ;
					showSavingView(true) ;
					
					hiddenEffectBar();	
					hiddenToolBar(true);
					moveDownPuzzleEditArea();
					savePuzzle();
				}
			}
		});

		mTitleBar.setLeftTool(101);
		((TextView) mTitleBar.findViewById(R.id.btn_back)).setText(R.string.str_all_puzzle);
		mTitleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {

			@Override
			public void onBackBao(View v) {
				onBackPressed() ;
			}
		});
	}
	
	private void initBottomBar(){
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomBar.getLayoutParams() ;
		lp.height = mBottomBarHeight ;
		
		mPuzzleClassicTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize) ;
		mPuzzlePithilyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize) ;
		mPuzzlePosterTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize) ;
	}
	
	private void initToolBar(){
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPuzzleToolBar.getLayoutParams() ;
		lp.height = mToolBarHeight ;
	}
	
   /**
    * 初使化渲染管线
    */
	private void initRenderView(){
    	
    	// The surface only hosts the filter render pipeline; surfaceDestroyed tears that pipeline
    	// down.
    	mRenderView.getHolder().addCallback(this) ;
    }
	
	@SuppressLint("ClickableViewAccessibility")
	private void initViewLayout(){
		   	
		mPuzzleView.setUpdateListener(this);
		mPuzzleView.setFetchBitmapListener(this);
		mPuzzleView.setWindowListener(this);
		mPuzzleView.setOnTouchListener(this) ;
		
		mPuzzleTxtLayout.setOnTextClickListener(this) ;
		mPuzzleDecorLayout.setDecorFocusListener(this);
		
		int avaiW = mPuzzleAvailbleRect.width();
		int avaiH = mPuzzleAvailbleRect.height();	
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPuzzleShadowIv.getLayoutParams();
		
		params.leftMargin = (mDpyWidth - avaiW) / 2;
		params.topMargin = mPuzzleAvailbleRect.top;
		params.width = avaiW;
		params.height = avaiH;

		mPuzzleShadowIv.setLayoutParams(params);
		
		// Swallows every touch while the snapshot is showing, so the half-loaded collage
		// underneath cannot be edited.
		mPuzzleShadowIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mEffectProgressTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(24));
	}
	
	private void initEffectBar(){
		
		((TextView) findViewById(R.id.effect_progress_min)).setText(String.valueOf(EFFECT_MIN));
		((TextView) findViewById(R.id.effect_progress_max)).setText(String.valueOf(EFFECT_MAX));
		
		// The strength range is 0 to 100, starting full and disabled until a non-empty filter is
		// applied.
		mEffectSeekBar.setMax(EFFECT_MAX);
		mEffectSeekBar.setProgress(EFFECT_MAX);
		mEffectSeekBar.setEnabled(false);
	}
	
	/**
	 * 更新当前模板的拼图上下文.
	 */
	private void updatePuzzleContext(int type, String template){
		mPuzzleContext.selectPuzzle(type);
		mPuzzleContext.setPuzzlePath(template);
	}
	
	/**
	 * 更新拼图视图
	 */
	private void updatePuzzleView(){
		
		PuzzleContext.PuzzleInfo info = mPuzzleContext.currPuzzle() ;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPuzzleEditArea.getLayoutParams();
		
		int[] size = new int[2] ;
		
		if(info != null){
			int[] aspect = info.aspect() ;
			int dstW = mPuzzleAvailbleRect.width();
			int dstH = mPuzzleAvailbleRect.height();
			size = Utils.getFitInSize(aspect[0], aspect[1], dstW, dstH) ;
			// Adding 1 and then clearing the lowest bit rounds up to an even number: 721 becomes
			// 722, and 720 stays 720.
			size[0] = (size[0] + 1) >> 1 << 1;
			size[1] = (size[1] + 1) >> 1 << 1;
		}

		params.height = size[1] ;
		// Centres the area in the space between the bars. Example: (1280 + 88 - 110 - 900) / 2 =
		// 179 pixels from the top for a 900-pixel-high area.
		params.topMargin = (mDpyHeight + mTitleBarHeight - mBottomBarHeight - size[1]) / 2 ;
		mPuzzleEditArea.setLayoutParams(params) ;
		
		int width = size[0] ;
		int height = size[1] ;
		int left = (mDpyWidth - width) / 2 ;
		
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mPuzzleView.getLayoutParams();
		params1.width = width;
		params1.height = height;
		params1.leftMargin = left;
		mPuzzleView.setLayoutParams(params1);

        // Must follow the size change, because the view lays out its windows from these bounds and
        // then requests their bitmaps through the fetch callbacks.
        mPuzzleView.updatePuzzleInfo(info);
        
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mPuzzleTxtLayout.getLayoutParams();
        params2.width = width;
        params2.height = height;
        params2.leftMargin = left;
        mPuzzleTxtLayout.setLayoutParams(params2);
        
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)mPuzzleDecorLayout.getLayoutParams();
		params3.width = width;
		params3.height = height;
		params3.leftMargin = left;
		mPuzzleDecorLayout.setLayoutParams(params3);
		
		// Without puzzle info, the layers are only sized to 0x0; no text or decor is built.
		if(info == null){
			return ;
		}
        
        PuzzleContext.PuzzleText pt = info.text();
        
        if(pt != null)
        {
        	mPuzzleTxtLayout.setVisibility(View.VISIBLE);
	        // Text boxes are rebuilt with the template's font, and the text layer is hidden when
	        // the template has no text.
	        mPuzzleTxtLayout.initTextView(this, null, pt.windows(), mPuzzleTemplate.fontId, info.path(), 0, null, 0, false);
        }
        else 
        {
        	mPuzzleTxtLayout.setVisibility(View.GONE);
        	
        }

        List<PuzzleContext.PuzzleDecorator> decorators = info.decorators();
        
        // Old decor views are always removed before the new template's decorators are added.
        mPuzzleDecorLayout.removeAllViews();
        
        if(decorators.isEmpty())
        {
        	mPuzzleDecorLayout.setVisibility(View.GONE);
        	
        }
        else
        {
        	mPuzzleDecorLayout.setVisibility(View.VISIBLE);
        	
			for(PuzzleContext.PuzzleDecorator decorator: decorators){
				mPuzzleDecorLayout.addDecor(decorator);
			}
        }
	}
	
	private void initAnimation(){
		
		initTitleBarToggleAnimation() ;
		initWindowClikAnimation();
		initEffectBarToggleAnimation() ;
	}
	
	/**
	 * 初使化顶部标题栏的显示与隐藏动画
	 */
	private void initTitleBarToggleAnimation(){
		
		// Slides the title bar up by its own height in 150 ms and makes it invisible at the end.
		// The matching down animation makes it visible as soon as it starts.
		mTitleBarUpAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1);
				
		mTitleBarUpAnim.setDuration(150);
		mTitleBarUpAnim.setFillAfter(true);
		mTitleBarUpAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mTitleBar.setVisibility(View.INVISIBLE);
			}
		});
        
		mTitleBarDownAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0);
				
		mTitleBarDownAnim.setDuration(150);
		mTitleBarDownAnim.setFillAfter(true);
		mTitleBarDownAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mTitleBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
	}
	
	private void initWindowClikAnimation(){
		
		mWindowClickAnim = new AnimationSet(true);
		mWindowClickAnim.setInterpolator(new DecelerateInterpolator());
		mWindowClickAnim.setFillAfter(false);
		
		float from1 = 1.0f;
		float to1 = 0.98f;
		float from2 = 0.98f;
		float to2 = 1.0f;
		
		Animation anim = new ScaleAnimation(from1, to1, from1, to1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				
		anim.setDuration(200);
		
		Animation anim1 = new ScaleAnimation(from2, to2, from2, to2,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				
		anim1.setDuration(100);
		anim1.setStartOffset(200);
		
		mWindowClickAnim.addAnimation(anim);
		mWindowClickAnim.addAnimation(anim1);
	}
	
	/**
	 * 滤镜条的显示与隐藏动画.
	 */
	private void initEffectBarToggleAnimation(){
		
		// Slides the bar up from one own-height below its place. The hide animation sets it GONE
		// only when it ends, so it still counts as visible while sliding out.
		mEffectBarShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
				
		mEffectBarShowAnim.setDuration(200);
		mEffectBarShowAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});

		mEffectBarHiddenAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
				
		mEffectBarHiddenAnim.setDuration(200);
		mEffectBarHiddenAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mPuzzleEffectBar.setVisibility(View.GONE);
			}
		});
	}
	
	//////////////////////////////Animation End////////////////////////////////////
	
	/**
	 * 隐藏美化效果.
	 */
	private void hiddenBlingCover(){
		mPuzzleBlingIv.setVisibility(View.GONE);
	}

	/**
	 * 开始显示美化效果
	 */
	private void showBlingCover(Rect bound){
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPuzzleBlingIv.getLayoutParams();
	
		params.leftMargin = bound.left;
		params.topMargin = bound.top;
		params.width = bound.width();
		params.height = bound.height();
		mPuzzleBlingIv.setLayoutParams(params);
		
		mPuzzleBlingIv.setVisibility(View.VISIBLE);
		mPuzzleBlingIv.setImageResource(R.drawable.photo_effect_bling);
		
		AnimationDrawable animationDrawable = (AnimationDrawable) mPuzzleBlingIv.getDrawable() ;
		animationDrawable.start();
		
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_BLING_EFFECT, HIDE_BLING_DELAY) ;
	}
	
	/**
	 * 加载滤镜.
	 */
	@Background
	void loadEffect(){
		
		// 读取滤镜数据：手工控制添加<无>数据
		mEffectDataList = FilterResDao.Instance().queryFilterImageResList();
		if(mEffectDataList == null){
			mEffectDataList = new ArrayList<ThemeDataNew>() ;
		}
		
		mBackEffectDataList = new ArrayList<ThemeDataNew>();
		
		// A "none" entry (empty, local, type 5) is inserted at position 0 unless the first entry
		// is already empty. onClickEffect relies on "none" being at index 0.
		if(!existNoneFilter(mEffectDataList)){				// 手工添加<无>的滤镜效果.
			
			ThemeDataNew data = new ThemeDataNew() ;
			data.type = 5 ;
			data.isLocal = true ;
			data.isEmpty = true ;
			data.title = getResources().getString(R.string.no_mh) ;
			data.thumbId = R.drawable.ic_filter_none ;
			mEffectDataList.add(0, data);
		}
		
		updateEffectListView();
	}
	
	private boolean existNoneFilter(List<ThemeDataNew> datas){
		
		boolean exists = false ;
		
		if(datas != null && !datas.isEmpty()){
			
			ThemeDataNew first = datas.get(0) ;
			exists = first.isEmpty ;
		}
		
		return exists;
	}
	
	/**
	 * 更新滤镜条的显示
	 */
	@UiThread
	void updateEffectListView(){
		
		// A new thumbnail loader is created here and released in onDestroy. Its loads are reported
		// back through onImageLoaded.
		mImageLoader = new ImageLoader(64);
		mImageLoader.setImageLoadListener(this);
		mEffectListAdapter = new HorizontalListViewAdapter(this, mEffectDataList, 0) ;
		mEffectListAdapter.setImageLoader(mImageLoader);
		mEffectListAdapter.setShowCoverWhenSelected(false);
		
		mEffectListView.setDividerWidth(0) ;
		mEffectListView.setAdapter(mEffectListAdapter);
		
		mEffectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				clickEffectItem(position) ;
			}
		});
	}
	
	@Override
	public void onImageLoaded(V2ResData data, Bitmap bm, int index) {
		
		if(data instanceof ThemeDataNew){
			updateThumb((ThemeDataNew) data, bm, index);
		}
	}
	
	@UiThread
	void updateThumb(ThemeDataNew data, Bitmap bm, int index){
		
		int first = mEffectListView.getFirstVisiblePosition() ;
		int last = mEffectListView.getLastVisiblePosition() ;
		
		if(index >= first && index <= last){
			
			HoriListItem view = (HoriListItem) mEffectListView.getChildAt(index - first) ;
		
			if(view != null){
				view.image.setImageBitmap(bm);
			}
		}
	}
	
	@Override
	public void onBmpMgrCallback(int msg, int result,
				Object objFile, Object objTag, Object objReset, Object objBitmap) {
	
		switch(msg){
		case 1:
		case 2:
		case 5:
		{
			boolean mask = (msg == 2) ;			// 消息2为掩码图
			boolean reset = false ;
			// A missing reset flag is treated as false.
			if(objReset != null){
				reset = (Boolean)objReset ;
			}
			updatePuzzleBitmap((String)objFile, (String)objTag, mask, reset, (Bitmap)objBitmap);
			break ;
		}
		case 3:
			mRenderValid = (result == 0);
			break ;
		case 4:
			mRenderValid = false;
			break ;
		case 6:
			
			showSavingView(false) ;
			if(result == 0){
				launchSaveResult((String)objFile) ;
			}
			else{
				
			    CommonUtils.showToastLong(this, R.string.str_saving_failed);
			}
			
			break ;
		}
	}

	
	@UiThread
	void updatePuzzleBitmap(String file, String tag, boolean mask,
					boolean reset, Bitmap bitmap) {
		
		if(mask){
			mPuzzleView.updateMaskBitmap(tag, bitmap);
		}
		else{
			mPuzzleView.updateSrcBitmap(tag, bitmap, reset);
		}
		
		if(mPuzzleView.ready())					// 拼图视图中的子窗口均加载成功后， 隐藏快照
		{
			
			hiddenShadowView();
			
			if(mLoading){
				
				showLoadingView(false) ;
				showTemplateDirectory() ;
			}
		}
	}

	
	@Override
	public void fetchOriginalBitmap(final PuzzleView view, String image, String tag) {
		
		mPuzzleBmpMgr.loadBitmap(image, tag, false, true, null);	
	}

	@Override
	public void fetchMaskBitmap(PuzzleView view, String mask, String tag, int width, int height) {
		
		mPuzzleBmpMgr.loadMaskBitmap(mask, tag, width, height);
	}

	@Override
	public void onExchangeImage(PuzzleView view, int index1, int index2) {
		
		mPuzzleContext.exchangeInfo(index1, index2);
	}

	@Override
	public void onWindowClick(PuzzleView pview, int index, View window) {
		
		// hiddenEffectBar runs first, so the scroll offset is stored under the previously focused
		// window before the index changes.
		hiddenEffectBar() ;
		showTitleBar() ;
		
		moveDownPuzzleEditArea();

		if(mFocusedWinIdx == INVALID_INDEX) {
			
			mFocusedWinIdx = index ;
			window.startAnimation(mWindowClickAnim);
			showToolBar(index, window);
			
			destroyRender() ;		// 在切换拼图中美化窗口时，存在渲染管线的切换 
			createRender() ;
		}
		else{
			hiddenToolBar(true) ;
		}
	}

	@Override
	public void onWindowStartMove(PuzzleView pview, int index, View window) {
		
		hiddenEffectBar();
		hiddenToolBar(true);
		showTitleBar() ;
		
		moveDownPuzzleEditArea();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		BTLog.e(TAG, "life-circle surfaceCreated") ;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		BTLog.e(TAG, "life-circle surfaceChanged") ;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		BTLog.e(TAG, "life-circle surfaceDestroyed") ;
		destroyRender();
	}
	
	@Override
	public void onTextClick(TextContainer container) {
		
		int type = container.getType();
		
		if(type == 0){
			
			String content = container.getContent();
            int maxLine = container.getMaxLineCount();
            int maxCol = container.getMaxCountPerCol();

            showTextEditDlg(content, maxLine, maxCol);
		}
		else if(type == 1 || 
        		type == 2){
			
			showBirthChooseDlg(type, container.getDateFormat());
		}
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event){
		
		hiddenEffectBar();
		hiddenToolBar(true);
		showTitleBar();
		
		moveDownPuzzleEditArea();
		return true;
	}
	
	@Override
	public void onDecorFocus(PuzzleDecor decor) {
		
		if(mFocusedWinIdx != INVALID_INDEX){			// 有窗口选中时，取消窗口的选中状态
			
			hiddenEffectBar();
			hiddenToolBar(true);
			showTitleBar();
			
			moveDownPuzzleEditArea();
		}
	}
	
	/**
	 * 显示标题栏
	 */
	private void showTitleBar(){
		
		if(mTitleBar.getVisibility() != View.VISIBLE){
			mTitleBar.startAnimation(mTitleBarDownAnim);
		}
	}
	
	/**
	 * 隐藏标题栏
	 */
	private void hiddenTitleBar(){
		
		if(mTitleBar.getVisibility() == View.VISIBLE){
			mTitleBar.startAnimation(mTitleBarUpAnim);
		}
	}
	
	/**
	 * 在拼图的指定窗口中显式拼图的工具栏
	 * @param index				指定的拼图窗口索引
	 * @param window			指定的拼图窗口实例
	 */
	private void showToolBar(int index, View window) {
		
		int puzzleLeft = mPuzzleView.getLeft();
		int puzzleRight = mPuzzleView.getRight();
		
		int bottom = window.getBottom();
		int toolWidth = mPuzzleToolBar.getWidth();
		int toolHeight = mPuzzleToolBar.getHeight();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPuzzleToolBar.getLayoutParams();

		int gap = (int) getResources().getDimension(R.dimen.puzzle_tool_gap);
		int centerX = window.getLeft() + window.getWidth() / 2;
		
		// This bound test uses the window centre relative to the puzzle, while the margins below
		// are screen positions, hence the added puzzleLeft.
		if (centerX - toolWidth / 2 < 0) // 左边界越界
		{
			params.leftMargin = puzzleLeft	+ gap;
		} 
		else if ((centerX + puzzleLeft + toolWidth / 2 - puzzleRight) > 0) // 右边界越界
		{
			params.leftMargin = puzzleRight - toolWidth - gap;
		} 
		else {
			params.leftMargin = centerX - toolWidth / 2 + puzzleLeft;
		}

		if (gap + toolHeight + bottom >= mPuzzleView.getBottom()) {
			params.topMargin = mPuzzleView.getBottom() - gap - toolHeight;
		}else{
			params.topMargin = bottom + gap;
		}
		
		mPuzzleToolBar.setLayoutParams(params) ;
		mPuzzleToolBar.setVisibility(View.VISIBLE) ;
	}
	
	/**
	 * 隐藏拼图工具栏
	 * @param invalidIdx 		true; 同时将窗口索引标注为非法
	 */
	private void hiddenToolBar(boolean invalidIdx){
		
		mPuzzleToolBar.setVisibility(View.GONE) ;
		
		if(invalidIdx)
		{
			mFocusedWinIdx = INVALID_INDEX ;
		}
	}
	
	/**
	 * 显示滤镜条
	 */
	private void showEffectBar(){
		mPuzzleEffectBar.startAnimation(mEffectBarShowAnim);
		mPuzzleEffectBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏滤镜条
	 */
	private void hiddenEffectBar()
	{
		if(mPuzzleEffectBar.getVisibility() == View.VISIBLE){
			
			mPuzzleEffectBar.startAnimation(mEffectBarHiddenAnim);
			
			if(mFocusedWinIdx != INVALID_INDEX){			// 隐藏滤镜条的同时,保存当前在滤镜条中的偏移量
			
				int offset = effectListOffset();
				storeListOffset(mFocusedWinIdx, offset) ;
			}
		}
	}

	/**
	 * 向上移动拼图编辑区域(显示滤镜条时使用)
	 * @return true 移动成功; false 移动失败.
	 */
	private boolean moveUpPuzzleEditArea()
	{
		boolean moved = false;
		int height = mPuzzleEffectBar.getHeight();
		int bottom = mPuzzleEditArea.getBottom();
		
		int deltaY = height - mDpyHeight + bottom;
		
		if(deltaY > 0)
		{
			deltaY += mPuzzleToolBar.getHeight() / 2;
			
			// Skips the animation when already at that offset, and returns false then, so callers
			// can tell whether the layout moved.
			if (mPuzzleEditArea.getTranslationY() != -deltaY)
			{
				ObjectAnimator.ofFloat(mPuzzleEditArea, "translationY", 0, -deltaY).start();
				ObjectAnimator.ofFloat(mPuzzleToolArea, "translationY", 0, -deltaY).start();
				moved = true;
			}
		}
		
		return moved;
	}
	
	/**
	 * 向下移动拼图编辑区域(隐藏滤镜条时使用)
	 */
	private void moveDownPuzzleEditArea(){
		int height = mPuzzleEffectBar.getHeight();
		int bottom = mPuzzleEditArea.getBottom();
		
		int deltaY = height - mDpyHeight + bottom;
		
		if(deltaY > 0 && mPuzzleEditArea.getTranslationY() != 0)
		{
			deltaY += mPuzzleToolBar.getHeight() / 2;
			ObjectAnimator.ofFloat(mPuzzleEditArea, "translationY", -deltaY, 0).start();
			ObjectAnimator.ofFloat(mPuzzleToolArea, "translationY", -deltaY, 0).start();
		}
	}
	
	private void showShadowView(){
		
		mPuzzleView.setDrawingCacheEnabled(false);
		mPuzzleView.setDrawingCacheEnabled(true);
		
		Bitmap bitmap = mPuzzleView.getDrawingCache();
		
		mPuzzleShadowIv.setImageBitmap(bitmap);
		mPuzzleShadowIv.setVisibility(View.VISIBLE);
		mPuzzleView.setVisibility(View.INVISIBLE);
	}
	
	private void hiddenShadowView(){
		
		mPuzzleShadowIv.setVisibility(View.GONE);
		mPuzzleView.setVisibility(View.VISIBLE);
	}

	/**
     * 点击滤镜条中的某一项
     * @param position    滤镜数据列表中的某一项
     */
	private void clickEffectItem(int position){
		
		ThemeDataNew data = mEffectDataList.get(position);

		if (!data.isLocal )
		{
			downloadEffect(data, position) ;
		}
		else 
		{
			applyEffect(data, position);
		}
	}
	
	/**
	 * 下载指定位置的滤镜效果.
	 * @param effect			当前的滤镜模板对象
	 * @param index				当前模板列表中的索引
	 */
	private void downloadEffect(final ThemeDataNew effect, final int index){
		
		if(mDownloading)
		{
			showToastShort(R.string.download_not_finished);
		}
		else 
		{
			mDownloading = true;
			mNeedApplyIndex = index ;
			
			mCurrEffectData = null ;
			mEffectListAdapter.setSelectIndex(index);
			mEffectListAdapter.notifyDataSetChanged();
			
			mEffectSeekBar.setEnabled(false);
			mEffectSeekBar.setProgress(EFFECT_MAX);
			
			DownloadFileThread.OnDownloadListener listener = new DownloadFileThread.OnDownloadListener() 
			{
				
				@Override
				public void onProgress(String url, String localPath, int downloadedSize, int totalSize) {
					
					// A total size of 0 is treated as 1 to avoid dividing by zero. Example: 512 of
					// 2048 bytes gives 25.
					float fprogress = (float)downloadedSize / (totalSize == 0 ? 1 : totalSize);
					int progress = (int)(100 * fprogress);
					updateProgess(effect, index, progress);
				}
				
				@Override
				public void onDownload(int result, Bitmap bitmap, String url, String localPath) {
				
					File downloaded = new File(localPath);
					
					if(result == 0)
					{
						// Unzips into the puzzle directory. The archive is deleted whether or not
						// unzipping succeeds, and an unzip error is only logged before the entry
						// is updated.
						try
						{
							Utils.unZipFile(downloaded, Config.PUZZLE_DIR + "/");
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						finally
						{
							downloaded.delete();
						}
						
						updateThemeData(effect, true, localPath) ;
						
						if(mNeedApplyIndex == index){
							applyEffect(effect, index);
							mNeedApplyIndex = INVALID_INDEX ;
						}
					}
					else
					{
						downloaded.delete();
						CommonUI.showError(PhotoPuzzleActivity.this, result);
					}
					
					// Runs on success and failure alike, so the list redraws and another download
					// can start.
					refeshList();
					mDownloading = false;
				}
			};

			String fileName = getDownloadFileName(effect) ;
			DownloadFileThread downloader = new DownloadFileThread(effect.url, fileName, false, listener);
			downloader.start();
		}
	}
	
	/**
     * 应用滤镜的效果.
     * @param effect			当前加载的滤镜模板对象
     * @param index				当前模板列表中的索引
     */
	@UiThread
	void applyEffect(ThemeDataNew effect, int index){
		
		mCurrEffectData = null;
		mEffectListAdapter.setSelectIndex(index);
		mEffectListAdapter.notifyDataSetChanged();
		
		if(!effect.isEmpty){		
			
			for(ThemeDataNew backData : mBackEffectDataList){
				if(isSampleEffect(backData, effect)){
					mCurrEffectData = backData ;
					break ;
				}
			}
			
			if(mCurrEffectData == null){
				mCurrEffectData = new ThemeDataNew() ;
				mCurrEffectData.isLocal = effect.isLocal ;
				mCurrEffectData.filter = effect.filter ;
				mCurrEffectData.filterIntensity = effect.filterIntensity;
				mBackEffectDataList.add(mCurrEffectData) ;
			}
			
			mEffectSeekBar.setEnabled(true) ;
			mEffectSeekBar.setProgress(mCurrEffectData.filterIntensity);
		}
		else{
			// For the "none" entry, mCurrEffectData stays null, so null is what keepEffect stores
			// and what updateFilter draws with.
			mEffectSeekBar.setEnabled(false);
			mEffectSeekBar.setProgress(EFFECT_MAX);
		}
		
		
		String[] tagImage = getPuzzleWindowTagAndImage() ;
		
		if(TextUtils.isEmpty(tagImage[0]) || TextUtils.isEmpty(tagImage[1])){
			return ;								
		}
		
		mPuzzleContext.keepEffect(mFocusedWinIdx, mCurrEffectData) ;
		boolean beautified = mPuzzleContext.beautified(mFocusedWinIdx) ;	
		
		updateFilter(tagImage[1], tagImage[0], beautified) ;
	}

	/**
	 * 获取下载文件的本地路径
	 * @param data			滤镜模板对象
	 * @return				本地文件路径
	 */
	private String getDownloadFileName(ThemeDataNew data) {
		
		String name = data.url.substring(data.url.lastIndexOf("/"));
		return Config.PUZZLE_DIR + name;
	}
	
	/**
	 * 向数据库及滤镜列表中更新当前模板的属性
	 * @param data				当前的滤镜模板对象
	 * @param isLocal			是否已经本地存储
	 * @param localPath			模板所在本地存储的名称
	 */
	private void updateThemeData(ThemeDataNew data, boolean isLocal, String localPath){
	
		String path = localPath ;
		
		if(path.contains("-")){
			path = path.substring(0, path.lastIndexOf("-")) ;
		}
		else{
			path = path.substring(0, path.lastIndexOf(".")) ;
		}
		
		if(!path.endsWith("/")){
			path += "/" ;
		}
		
		File file = new File(path) ;
	
		if(file.exists()){			// step1: 存在对应的文件夹
			
			String filterTemp = null;
			
			if(file.isDirectory()){		// step2: 查找指定子项中的滤镜模板路径
				
				File[] subFiles = file.listFiles();
				
				for(File subfile : subFiles){
					if(subfile.getName().endsWith("filter")){
						filterTemp = subfile.getAbsolutePath() ;
						break ;
					}
				}
			}
			
			// Without a filter entry in the folder, neither the database nor the list changes, so
			// the item stays non-local.
			if(!TextUtils.isEmpty(filterTemp)){			// step3: 更新指定的数据库滤镜模板
				
				ThemeDataNew dbTheme = FilterResDao.Instance().queryFilterData(data.resId);
				
				if(dbTheme != null)
				{
					dbTheme.filter = filterTemp ;
					dbTheme.isLocal = true ;
					FilterResDao.Instance().update(dbTheme);
				}
				
				List<ThemeDataNew> effects = mEffectDataList ;
				
				if(effects != null){
					// List entries are matched by resId; only the first match is updated.
					for(ThemeDataNew themeData : effects){
						if(themeData.resId == data.resId){
							themeData.filter = filterTemp ;
							themeData.isLocal = true ;
							break ;
						}
					}
				}
			}
		}
	}
	
	/**
	 * 更新模板下载的进度
	 * @param index			滤镜模板列表中的索引
	 * @param progress		当前模板的下载进度
	 */
	@UiThread
	void updateProgess(ThemeDataNew data, int index, int progress){
		
		int first = mEffectListView.getFirstVisiblePosition() ;
		int last = mEffectListView.getLastVisiblePosition() ;
		
		if((first <= index) && (last >= index)){
			
			View item = mEffectListView.getChildAt(index - first) ;
		
			if(item != null){
				
				HoriListItem listItem = ((HoriListItem)item);
				listItem.setDownloaded(true) ;
				listItem.showProgress(true);
				listItem.setProgress(progress);
			}
		}
	}
	
	/**
	 * 更新滤镜条中的列表数据.
	 */
	@UiThread
	void refeshList(){
		mEffectListAdapter.notifyDataSetChanged() ;
	}
	
	/**
	 * 创建美化渲染管线
	 */
	private void createRender(){
	
		if(!mRenderView.getHolder().getSurface().isValid()){
			BTLog.e(TAG, "create render holder is invalid!!!") ;
			return ;
		}
		
		Point size = mPuzzleView.getWindowSrcBitmapSizeByIndex(mFocusedWinIdx) ;
		
		if(size == null){
			BTLog.e(TAG, "create render focus index invalid!!!") ;
			return ;
		}
		
		mPuzzleBmpMgr.createRender(mRenderView.getHolder(), size.x, size.y);
	}
	
	/**
	 * 销毁美化渲染管线
	 */
	private void destroyRender(){
		
		if(mPuzzleBmpMgr != null){
			mPuzzleBmpMgr.destroyRender();
		}
	}
	
	/**
	 * 更新当前位图的滤镜效果
	 * @param image				源图
	 * @param tag				图像的标签
	 * @param beautified		是否需要主动美化
	 */
	private void updateFilter(String image, String tag, boolean beautified){
		
		if(!mRenderValid && mCurrEffectData != null && !mCurrEffectData.isEmpty){
		
			createRender();
		}

		mPuzzleBmpMgr.updateFilter(image, tag, beautified, false, mCurrEffectData);
	}
	
	/**
	 * 开始拖动滤镜条
	 */
	@SeekBarTouchStart(R.id.effect_progress_bar)
	void onStartTrackingTouch(SeekBar seekBar) {
		mEffectProgressTv.setVisibility(View.VISIBLE);
        updateProgressTip(seekBar.getProgress());
	}
	
	@SeekBarTouchStop(R.id.effect_progress_bar)
	void onStopTrackingTouch(SeekBar seekBar){
		mEffectProgressTv.setVisibility(View.GONE);
	}
	
	/**
	 * Each step writes the new intensity into the current effect copy and redraws the focused
	 * window. It does nothing while no effect is selected or no window is focused.
	 */
	@SeekBarProgressChange(R.id.effect_progress_bar)
	void onProgressChangeOnSeekBar(SeekBar seekBar, int progress){
		
		if(mCurrEffectData != null){
			
			mCurrEffectData.filterIntensity = progress ;
			
			String[] tagImage = getPuzzleWindowTagAndImage() ;
			
			if(TextUtils.isEmpty(tagImage[0]) || TextUtils.isEmpty(tagImage[1])){
				return ;								
			}
			
			boolean beautified = mPuzzleContext.beautified(mFocusedWinIdx) ;	
			updateFilter(tagImage[1], tagImage[0], beautified);			
			updateProgressTip(progress) ;
		}
	}

	 /**
     * 更新影子滑块提示窗
     */
    private void updateProgressTip(int progress)
    {
    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEffectProgressTv.getLayoutParams();
    	
    	int padding = (int)getResources().getDimension(R.dimen.puzzle_effect_bar_padding);
        // Places the tip over the thumb. Example: width 600, padding 20, progress 50 gives offset
        // 280; with seek-bar left 40 and tip width 60, the left margin is 40 + 280 - 30 + 20 =
        // 310.
        int offset = (mEffectSeekBar.getWidth() - (padding << 1)) * progress / EFFECT_MAX;
    
        int leftMargin = mEffectSeekBar.getLeft() + offset - (mEffectProgressTv.getWidth()  >> 1) + padding ;
    
        params.leftMargin = leftMargin;
        mEffectProgressTv.setLayoutParams(params);
        mEffectProgressTv.setText(String.valueOf(progress));
    }
   
	/**
	 * 获取当前选择的窗口的投放窗口标签及图片.
	 * @return			String[0]为图像标签， String[1]为图像路径.
	 */
	private String[] getPuzzleWindowTagAndImage(){
    	
    	String tag = mPuzzleView.getWindowTagByIndex(mFocusedWinIdx) ;
    	String image = mPuzzleContext.getImage(mFocusedWinIdx) ;
    	
    	return new String[]{tag, image} ;
	}
	
	/**
	 * 显示拼图正在保存的提示信息.
	 * @param visible			控制该界面的可见性
	 */
	@UiThread
	void showSavingView(boolean visible){
		
		if(visible != mSaving){
			
			mSaving = visible ;
			
			if(visible){
				
				if(mSavingProgress.getVisibility() == View.GONE){
					
					mSavingProgress.setVisibility(View.VISIBLE) ;
					mProgressTv.setText(R.string.str_is_saving) ;
					mProgressIv.startAnimation(mSavingAnim) ;					
				}
			}
			else{
				
				mProgressIv.clearAnimation();	
				mSavingProgress.setVisibility(View.GONE) ;
			}
		}
	}
	
	/**
	 * 显示拼图正在加载拼图模板的提示信息.
	 * @param visible			控制该界面的可见性
	 */
	@UiThread
	void showLoadingView(boolean visible){
		
		if(mLoading != visible){
			
			mLoading = visible ;
			
			if(visible){
				
				if(mSavingProgress.getVisibility() == View.GONE){
					
					mSavingProgress.setVisibility(View.VISIBLE) ;
					mProgressTv.setText(R.string.loadinfo) ;
					mProgressIv.startAnimation(mSavingAnim) ;
				}
			}
			else{
				
				mProgressIv.clearAnimation();	
				mSavingProgress.setVisibility(View.GONE) ;
			}
		}
	}
	
	/**
	 * 显式模板目录
	 */
	@UiThread
	void showTemplateDirectory(){
		
		findViewById(R.id.puzzle_left).setVisibility(View.VISIBLE);
		findViewById(R.id.puzzle_right).setVisibility(View.VISIBLE);
	}
	
	/**
	 * 保存拼图.
	 */
	private void savePuzzle(){
		
		int[] aspect = mPuzzleContext.currPuzzle().aspect();
		
		int ow = SAVE_MAX_WIDTH ;
		// The height follows the template aspect: aspect 3:4 with width 1200 gives 4 * 1200 / 3 =
		// 1600.
		int oh = aspect[1] * ow / aspect[0];
		
		File outFile = CommonUtils.makeOutputFile();
		String outFileStr = outFile.getAbsolutePath();
		List<PuzzleBitmapMgr.SaveInfo> infos = new ArrayList<PuzzleBitmapMgr.SaveInfo>();
		List<PuzzleContext.PuzzleWindow> windows = mPuzzleContext.currPuzzle().windows();
		
		for(PuzzleContext.PuzzleWindow window : windows){
			
			PuzzleBitmapMgr.SaveInfo info = new PuzzleBitmapMgr.SaveInfo();
			
			info.mTrack = 6;
			info.mIndex = window.index() ;
			info.mImgFile = window.imageFile();
			info.mBeautified = window.beautified();
			info.mEffect = window.effect();
			info.mRotation = mPuzzleView.getWindowRotationByIndex(info.mIndex);
			
			RectF bindRect = mPuzzleView.getWindowBindBmpRectByIndex(info.mIndex);
			
			info.mBindRect = new TRectF();
			
			info.mBindRect.left = bindRect.left;
			info.mBindRect.top = bindRect.top;
			info.mBindRect.right = bindRect.right;
			info.mBindRect.bottom = bindRect.bottom;
			
			infos.add(info);
		}
		
		if(mPuzzleDecorLayout.getVisibility() == View.VISIBLE){
			infos.addAll(mPuzzleDecorLayout.getSaveInfos());
		}
		
		if(mPuzzleTxtLayout.getVisibility() == View.VISIBLE){
			
			// Text box backgrounds are removed before their bitmaps are taken for the output.
			mPuzzleTxtLayout.removeTextBg();
			
			Map<Integer, TBitmap> txtBmps = mPuzzleTxtLayout.getTextBmps() ;
			
			if(txtBmps != null && !txtBmps.isEmpty()){
				
				Set<Integer> keys = txtBmps.keySet();
				
				for(Integer key : keys){
					PuzzleBitmapMgr.SaveInfo info = new PuzzleBitmapMgr.SaveInfo();
					info.mTrack = 3 ;
					info.mIndex = key ;
					info.mBitmap = txtBmps.get(key);
					// These text bitmaps are marked for the manager to free after the save.
					info.mNeedFree = true ;
					infos.add(info);
				}
			}
		}
		
		String currPuzzlePath = mPuzzleContext.currPuzzlePath();
		
		// The render is rebuilt at the output size for this save and torn down afterwards, so a
		// later filter edit has to create it again.
		mPuzzleBmpMgr.destroyRender();
		mPuzzleBmpMgr.createRender(mRenderView.getHolder(), ow, oh);
		mPuzzleBmpMgr.savePuzzle(currPuzzlePath, infos, outFileStr);
		mPuzzleBmpMgr.destroyRender();
		
		// Logs an analytics event carrying the chosen template's title.
		Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Puzzle_select", mPuzzleTemplate.title);
        
        Flurry.logEvent("Puzzle_Event", parameters);
	}
	
	/**
	 * 拼图编辑导向保存结果界面.
	 * @param outFile		输出文件命名全称.
	 */
	private void launchSaveResult(String outFile){
		
		CommonUtils.scanFileAsync(this, outFile);
		sendSavedBroadcast();
		
		Intent intent = new Intent(this, SaveResultActivity_.class);
		
		Uri uri = Uri.fromFile(new File(outFile));
		
        intent.putExtra("filename", outFile);
        intent.putExtra("uri", uri.toString());
        startActivity(intent);
	}
	
	private void sendSavedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("action_photo_saved");
        sendBroadcast(intent);
    }
	
	private static boolean isSampleEffect(ThemeDataNew effect1, ThemeDataNew effect2){
		
		boolean result = false ;
		
		if(effect1 != null && effect2 != null){
			
			String filter1 = effect1.filter ;
			String filter2 = effect2.filter ;
			
			if(!TextUtils.isEmpty(filter1) && !TextUtils.isEmpty(filter2)){
				
				result = filter1.equalsIgnoreCase(filter2);
			}
		}
		
		return result ;
	}
	
	/**
	 * 计算滤镜条的偏移量
	 * @return 返回滤镜条的偏移值
	 */
	private int effectListOffset(){
		
		View firstView = mEffectListView.getChildAt(0);
		int first = mEffectListView.getFirstVisiblePosition() ;
		int left = firstView.getLeft() ;
		int width = firstView.getWidth() ;
		
		return width * first - left ;
	}
	
	/**
	 * 存储指定窗口的滤镜条偏移量
	 * @param index				窗口的索引位置
	 * @param offset			当前滤镜条在该窗口中的偏移值
	 */
	private void storeListOffset(int index, int offset){
		
		if(index != INVALID_INDEX){
			
			Integer key = null ;
			Set<Integer> keys= mListOffsetMap.keySet();
		
			if(keys != null){
				
				for(Integer integer : keys){
					if(integer == index){
						key = integer ;
						break ;
					}
				}
			} 
			
			if(key == null){
				key = index ;
			}
			
			mListOffsetMap.put(key, offset) ;
		}
	}
	
	/**
	 * 获取当前窗口的滤镜条对应的偏移量
	 * @param index				窗口的索引位置
	 * @return					返回当前窗口的偏移量.
	 */
	private int getListOffset(int index){
		
		Integer key = null ;
		Set<Integer> keys= mListOffsetMap.keySet();
		
		if(keys != null){
			
			for(Integer integer : keys){
				if(integer == index){
					key = integer ;
					break ;
				}
			}
		} 
		
		return key == null ? 0 : mListOffsetMap.get(key) ;
	}
	
	/**
	 * 显示日期选择框
	 * @param type          日期选择的类型---日期和年龄
	 * @param dateFormat    日期格式
	 */
	private void showBirthChooseDlg(final int type, final SimpleDateFormat dateFormat)
    {
        Calendar calendar = Calendar.getInstance();
        long time = 0;
        if (type == 2)
        {
            time = BTEngine.singleton().getConfig().getBirthday();
        }
        else if(type == 1)
        {
            time = BTEngine.singleton().getConfig().getPickDate();
        }

        if (time > 0)
        {
            calendar.setTime(new Date(time));
        }
        else
        {
            calendar.setTime(new Date());
        }

        if(mBTDatePickerDialog == null)
        {
            mBTDatePickerDialog = new BTDatePickerDialog(this, true, 0, System.currentTimeMillis());
        }

        mBTDatePickerDialog.updateTitle(type);
        mBTDatePickerDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        mBTDatePickerDialog.setOnBTDateSetListener(new BTDatePickerDialog.OnBTDateSetListener() {

            @Override
            public void onBTDateSet(int year, int monthOfYear, int dayOfMonth) {

                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date d = c.getTime();

                // For an age, the text is the span from the chosen date to now; for a date, it is
                // the chosen date in the field's own format. The chosen date is saved to config
                // either way.
                if(type == 2)
                {
                    Date endDate = new Date();
                    String text = Utils.formatInfo(PhotoPuzzleActivity.this, d, endDate);
                    if(!TextUtils.isEmpty(text))
                    {
                        mPuzzleTxtLayout.updateTextContent(text);
                    }

                    BTEngine.singleton().getConfig().setBirthday(d.getTime());
                }
                else if(type == 1)
                {
                    if(dateFormat != null)
                    {
                        String newStr = dateFormat.format(d);
                        if(!TextUtils.isEmpty(newStr))
                        {
                            mPuzzleTxtLayout.updateTextContent(newStr);
                        }
                    }

                    BTEngine.singleton().getConfig().setPickDate(d.getTime());
                }



            }

            @Override
            public void onBTDateCancel() {

                for(int i = 0; i < mPuzzleTxtLayout.getChildCount(); i ++)
                {
                    TextLayout layout = (TextLayout)mPuzzleTxtLayout.getChildAt(i);
                    if(layout.getChildCount() > 0)
                    {
                        for(int j = 0; j < layout.getChildCount(); j ++)
                        {
                            View view = layout.getChildAt(j);
                            if(view instanceof TextContainer)
                            {
                                if(((TextContainer) view).getType() == type)
                                {
                                    layout.removeAllViews();
                                    break;
                                }
                            }
                        }

                    }
                }

                if(type == 2)
                {
                     BTEngine.singleton().getConfig().setBirthday(0);
                     mPuzzleTxtLayout.setAgeDeleted(true);
                }
                else if(type == 1)
                {
                    BTEngine.singleton().getConfig().setPickDate(0);
                    mPuzzleTxtLayout.setDateDeleted(true);
                }
            }
        });  // 设置事件监听
        mBTDatePickerDialog.show();
	}
	
	  /**
    * 点击文字时,弹出文字编辑对话框.
    * @param content       文字内容
    * @param maxLine       文字最大行数
    * @param maxCol        文字每行最大字数
    */
   private void showTextEditDlg(String content, final int maxLine, final int maxCol){
       final MessageDialog textDlg = new MessageDialog(this, 2);
       textDlg.setPositive(getResources().getString(R.string.str_ok));
       textDlg.setNegative(getResources().getString(R.string.str_cancel));
       textDlg.setOnBtnListener(new MessageDialog.MessageListener() {

           @Override
           public void onNegative() {}

           @Override
           public void onCancel() {}

           @Override
           public void onPositive(String info) {
        	   mPuzzleTxtLayout.updateTextContent(info);
           }
       });
       
       textDlg.setLineListener(new MessageDialog.TextLineListener() {

           @Override
           public void onLineChange(int line, boolean delete) {

               if (line > maxLine && !delete)
               {
                   CommonUI.showTipInfo(PhotoPuzzleActivity.this, R.string.str_text_count_out_of_limit, 0);
               }
           }
       });
       textDlg.setMessage(content);
       textDlg.show();
   }
}
