/*
 * Runs the screen where stickers are added on top of a photo and the result is saved. onCreate
 * reads the photo bitmap and any earlier stickers from the shared BPhotoEngine instance for the
 * launch type, then initUI sizes the preview and builds the category tabs. onResume loads that
 * tab's stickers on a background thread and fills the horizontal strip, and the "more" layout
 * shows the same category as a grid or as a sectioned list. Picking a sticker goes through
 * doStickerItemClicked and addStickerUI; remote stickers are downloaded, unzipped and swapped in
 * when ready. Saving hands itemList and the TextureView's SurfaceTexture to
 * BPhotoEngine.generateResult and reacts in its callback.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.SaveResultActivity_;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.DownloadFileThread;
import com.dw.bcamera.engine.QbbMgr;
import com.dw.bcamera.engine.dao.ResDirDao;
import com.dw.bcamera.engine.dao.SpResDao;
import com.dw.bcamera.mediapicker.IImage;
import com.dw.bcamera.mediapicker.IImageList;
import com.dw.bcamera.mediapicker.ImageManager;
import com.dw.bcamera.photoeffect.ImageLoader;
import com.dw.bcamera.template.BPhotoEngine;
import com.dw.bcamera.template.ResDirData;
import com.dw.bcamera.template.ThemeDataNew;
import com.dw.bcamera.template.V2ResData;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.BTDatePickerDialog;
import com.dw.bcamera.widget.HorizontalListView;
import com.dw.bcamera.widget.MessageDialog;
import com.dw.bcamera.widget.TextLayout;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.base.TSize;
import com.dw.bcap.photoengine.TImageUtils;
import com.dw.bcap.videoengine.TSticker;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.androidannotations.annotations.res.DimensionRes;

/**
 * Holds the editing state: itemList with the stickers on screen, per-tab sticker lists, cached
 * scroll offsets and several busy flags (isLoading, isDownloading, isSaving, isAnimRunning,
 * showTipsCover). These flags gate most click handlers.
 */
@EActivity(R.layout.activity_sticker)
public class StickerAddActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
        ImageLoader.ImageLoadListener {
    private final static String TAG = StickerAddActivity.class.getSimpleName();
    /**
     * Two-step delay for a sticker that is still downloading: its frame is shown after
     * SHOW_STICKER_FRAME_DELAY, and its loading spinner SHOW_STICKER_LOADING_DELAY after that, as
     * long as the data is still not local.
     */
    private static final long SHOW_STICKER_FRAME_DELAY = 500;
    private static final long SHOW_STICKER_LOADING_DELAY = 500;
    private static final int MSG_SHOW_STICKER_FRAME = 1;
    private static final int MSG_SHOW_STICKER_LOADING = 2;
    /**
     * Upper bound on stickers in itemList. Both the strip/grid click path and the sub-directory
     * grid path show a toast and add nothing once the size reaches this value.
     */
    private static final int MAX_STICKER_COUNT = 30;
    private static final int IMG_CACHE_CAP = 128;
    @ViewById
    TextureView renderView;
    @ViewById(R.id.loadAnimView)
    View mProgress;
    @ViewById(R.id.progressIv)
    ImageView mProgressIv;
    @ViewById(R.id.progress_text)
    TextView mProgressTv;
    @ViewById(R.id.rl_bottom)
    RelativeLayout mBottomLayout;
    @ViewById(R.id.ll_bottom_btn)
    LinearLayout bottomTabLayout;
    @ViewById(R.id.rl_top)
    RelativeLayout mBtmTopLayout;
    @ViewById(R.id.hlv_sticker)
    HorizontalListView stickerBottomListview;
    @ViewById(R.id.hlv_thumbs)
    HorizontalListView mThumbHlv;
    @ViewById(R.id.ll_sticker_library)
    RelativeLayout stickerMoreRl;
    @ViewById(R.id.tv_more)
    TextView moreTv;
    @ViewById(R.id.title_bar)
    TitleBar mTitleBar;
    @ViewById(R.id.hsv_bottom_tab)
    HorizontalScrollView bottomTabHsv;
    @ViewById
    ImageView imageView;
    private IImageList mImageList;
    private IImage mImage;
    private Bitmap originBitmap;
    /**
     * Starts true so the first save always renders. Any add, delete, reorder or edit sets it
     * again; launchSaveResult clears it so a second save tap reopens the last result instead.
     */
    private boolean fileChanged = true;
    private String mPhotoFile;
    private int mOrigWidth;
    private int mOrigHeight;
  @ViewById(R.id.grid_more_title_bar)
  TitleBar gridMoreTitleBar;
    private int mOrientation;
    @ViewById(R.id.sticker_add_page)
    StickerAddPage mStickerAddPage;
    @ViewById(R.id.displayContainer)
    RelativeLayout displayContainer;
    private int mImageDisplayWidth;
    private int mImageDisplayHeight;
    private int screenWidth;
    private int screenHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private Bitmap tempScreen;
    /**
     * Stickers currently placed on the photo, in stacking order (the touched one is moved to the
     * end). The list object comes from BPhotoEngine, so edits here are seen by the engine and by
     * generateResult.
     */
    private List<StickerItem> itemList;
    /**
     * Index into topDirectories, bottomTabs, mBtmStickerList and mPositionList for the active
     * category tab.
     */
    private int mCurrentSelected = 0;
    ResDirData curDirectoryData;
    List<ResDirData> topDirectories;
    private String savedPath;
    private Uri savedUri;
    private Uri mUri;
    private long mPhotoTime;
    private int displayAreaMargin;
    private int bottomButtonHeight;
    private int bottomHoriListViewHeight;
    int titleBarHeight;
  private int moreGridViewItemHoriSpace;
  private int moreGridViewItemVertSpace;
  private int moreGridViewHoriPadding;
  private int moreGridViewVertPadding;
  @ViewById(R.id.gridMore)
  GridView moreGridView;
  @ViewById(R.id.listMore)
  ListView moreListView;
  @ViewById(R.id.moreLayout)
  RelativeLayout moreLayout;

    /**
     * Text the user typed into a plain-text sticker that is being replaced by a newly picked
     * sticker. addStickerUI uses it as the new plain-text sticker's text, so edits survive a
     * sticker swap.
     */
    private String contentDelete;

    List<BottomTabItemLayout> bottomTabs = new ArrayList<BottomTabItemLayout>();
    /**
     * Set to false just before a programmatic scroll of the sticker strip, so the idle event that
     * follows does not overwrite the stored offset; the idle handler sets it back to true.
     */
    private boolean scrollChangedEnable = true;

    private int tab_each_width;

    /**
     * True from save() until the engine reports MSG_GENERATE_RESULT; it blocks further save taps
     * in the meantime.
     */
    private boolean isSaving;
    /**
     * Read from the launching intent, with -1 if absent. It selects the BPhotoEngine instance, and
     * -1 also means a finished save opens SaveResultActivity instead of returning a result.
     */
    private int curLaunchType;
    private List<TextLayout> frameTextList;
    private boolean isShowingStickerSelector = false;
    private BTDatePickerDialog mBTDatePickerDialog;

    @ViewById(R.id.layout_text_frame)
    RelativeLayout mFrameTextAddPage;
    private DownloadFileThread mDownloadThread;
    private boolean isMoreLayoutShow;
    @ViewById(R.id.iv_confirm)
    ImageView mConfirmIv;
    /**
     * True while the first-use tip overlay is shown over a text sticker. It hides sticker
     * controls, blocks downloads and sticker picks, and is cleared by showTipView(false).
     */
    private boolean showTipsCover;
    @ViewById(R.id.iv_text_tip)
    ImageView mTextTipIv;
    @ViewById(R.id.layout_sticker_cover)
    RelativeLayout mStickerCover;
    @ViewById(R.id.layout_text_tip_cover)
    RelativeLayout mTextTipLayout;
    @ViewById(R.id.sticker_container)
    RelativeLayout mStickerContainer;

    /**
     * Flattened rows for the sub-directory list: a title row followed by a content row for each
     * non-empty sub-directory.
     */
    private List<ListBaseItem> curMixedList = new ArrayList<ListBaseItem>();
  /**
   * Horizontal scroll offset of the sticker strip saved for each tab. loadDirData sizes it from
   * the directory count, and it is restored when the tab is selected again.
   */
  private int[] mPositionList;

  /**
   * Base row for MoreListAdapter; type holds TYPE_TITLE or TYPE_CONTENT so the adapter can pick
   * and cast the row view.
   */
  class ListBaseItem {
    public int type;
  }

  class ListItemTitle extends ListBaseItem {
    public String name;
    public ListItemTitle() {
      type = MoreListAdapter.TYPE_TITLE;
    }
  }

  class ListItemContent extends ListBaseItem {
    public ResDirData dir;
    public ListItemContent() {
      type = MoreListAdapter.TYPE_CONTENT;
    }
  }

	/**
	 * Sets up scaled sizes and the screen size, reads the photo path, time and launch type from
	 * the intent, and pulls previous stickers, text frames and the preview bitmap from
	 * BPhotoEngine. It also loads the top-level sticker directories and the thumbnail loader.
	 * Views are not bound yet; layout work happens later in initUI.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ScaleUtils.scaleInit(this, 1280, 720, 320);
        bottomHoriListViewHeight = ScaleUtils.scale(184);
        bottomButtonHeight = ScaleUtils.scale(98);
        titleBarHeight = ScaleUtils.scale(88);
        displayAreaMargin = ScaleUtils.scale(24);
        WindowManager wm = this.getWindowManager();
        Display dsp = wm.getDefaultDisplay();
        screenWidth = dsp.getWidth();
        screenHeight = dsp.getHeight();
        // Width of one tab when there are more than four: 4.5 tabs fit on screen, so a 720-pixel
        // screen gives 160 per tab.
        tab_each_width = (int) (screenWidth / 4.5);

        Intent intent = getIntent();
        if(intent != null) {
            mPhotoFile = intent.getStringExtra("filename");
            mPhotoTime = intent.getLongExtra("filedate", 0);
            mUri = Uri.fromFile(new File(mPhotoFile));
            // Without the extra, -1 is used, which is the value save() treats as opened without a
            // caller waiting for a result.
            curLaunchType = intent.getIntExtra("launch_type", -1);
        }
        itemList = BPhotoEngine.getInstance(curLaunchType).getStickerItems();
        frameTextList = BPhotoEngine.getInstance(curLaunchType).getTextFrameContainer();
        // Only local stickers are kept from the engine's list. After remove(i), i is decremented
        // so the element shifted into slot i is checked too; for [local, remote, remote, local]
        // both remote ones are removed and two items remain.
        if (itemList != null && !itemList.isEmpty()) {
            for (int i = 0; i < itemList.size(); i++) {
                StickerItem item = itemList.get(i);
                if (item != null && !item.data.isLocal) {
                    itemList.remove(i);
                    i--;
                }
            }
        }
      // The engine's bitmap for the sticker screen gives the original image size and, when
      // conversion succeeds, the preview shown in imageView.
      TBitmap tb = BPhotoEngine.getInstance(curLaunchType).getBitmap4Sticker();
      if(tb != null) {
    	mOrigWidth = tb.getDimension().width;
    	mOrigHeight = tb.getDimension().height;
        try {
      	  	tempScreen = tb.toAndroidBitmap();
      	} catch (TException e) {
      	  e.printStackTrace();
      	} catch (OutOfMemoryError e){
      	  System.gc();
      	}
      }

        // The test-server flag only chooses which directory query feeds the category tabs; the
        // same choice is repeated in loadDirData and getStickersFromDB.
        if (BTEngine.singleton().getConfig().isTestServer()) {
            topDirectories = ResDirDao.Instance().queryResDirList(7L, 6);
        } else {
            topDirectories = ResDirDao.Instance().queryResDirList(9L, 6);
        }
        // Thumbnail loader with a cache size of IMG_CACHE_CAP; loaded thumbnails come back through
        // onImageLoaded and are drawn by updateThumb.
        imageLoader = new ImageLoader(IMG_CACHE_CAP);
        imageLoader.setImageLoadListener(this);
    }

  /**
   * Rebuilds the image list for mUri and reads width, height and rotation of the matching image.
   * It returns true only when the size differs from mOrigWidth and mOrigHeight, which it then
   * overwrites.
   */
  private boolean loadImgInfo() {
    boolean changed = false;
    if(!TextUtils.isEmpty(mPhotoFile) && mUri != null) {
        if (mImageList != null) {
            mImageList.close();
            mImageList = null;
        }
        mImageList = ImageManager.makeImageList(getContentResolver(), mUri, 1, 0L, -1);
        mImage = mImageList.getImageForUri(mUri);
        if (mImage != null) {
        	int w = mImage.getWidth();
        	int h = mImage.getHeight();
        	mOrientation = mImage.getDegreesRotated();
        	if (w != mOrigWidth || h != mOrigHeight) {
           		changed = true;
           		mOrigWidth = w;
           		mOrigHeight = h;
        	}
        }
    }

    return changed;
  }

    /**
     * Shows the preview (the engine bitmap, or a decoded one) and puts text frames and local
     * stickers kept from an earlier visit back on the page. A sticker page whose stored size
     * differs from the current display size has its inner layout margins scaled to the new size.
     */
    private void loadPreDisplay() {
		if (tempScreen != null) {
			imageView.setImageBitmap(tempScreen);
		} else {
			loadAndShowImage();
		}
        if(frameTextList != null && !frameTextList.isEmpty()) {
          for(TextLayout container : frameTextList) {
            // A view can have only one parent, so each text frame is detached from whatever layout
            // held it before being added here.
            if(container.getParent() != null) {
              ViewGroup vg = (ViewGroup) container.getParent();
              vg.removeView(container);
            }
            mFrameTextAddPage.addView(container);
            mFrameTextAddPage.setVisibility(View.VISIBLE);
          }
        }
        if (itemList != null) {
      	  for (final StickerItem item : itemList) {
      		  if (item.data.isLocal) {
      			  StickerPage stickerPage = item.ui;
                  setStickerPageControlClickListener(stickerPage);
      			  stickerPage.showControl(false);
      			  if (stickerPage.getParent() != null) {
      				  ViewGroup vg = (ViewGroup) stickerPage.getParent();
      				  vg.removeView(stickerPage);
      			  }
      			  RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) stickerPage.getLayoutParams();
      			  if (lpp != null) {
      			   	int width = lpp.width, height = lpp.height;
      			   	// Layout params still carry the display size from the previous visit; when it
      			   	// differs, the sticker is repositioned by proportion rather than by pixels.
      			   	if (width != mImageDisplayWidth || height != mImageDisplayHeight) {
      					RelativeLayout display = stickerPage.displayLayout;
      					if (display != null) {
          					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) display.getLayoutParams();
          					if (lp != null) {
          						int leftMargin = lp.leftMargin;
        						int topMargin = lp.topMargin;
      							// Margins become fractions of the old size and are scaled with
      							// rounding. With old width 600, leftMargin 150 gives 0.25, and a
      							// new width of 480 gives 120.
      							float leftMarginf = 1.0f * lp.leftMargin/width;
      							float topMarginf = 1.0f * lp.topMargin /height;
      							lp.leftMargin = (int) (leftMarginf * mImageDisplayWidth + 0.5f);
      							lp.topMargin = (int) (topMarginf * mImageDisplayHeight + 0.5f);
         						int deltaX = lp.leftMargin - leftMargin;
        						int deltaY = lp.topMargin - topMargin;
        						display.setLayoutParams(lp);
          					}
      					}

      			   		// The page gets the new display size and is centered, matching the layout
      			   		// addStickerUI uses for new stickers.
      			   		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(mImageDisplayWidth, mImageDisplayHeight);
      			   		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      			   		mStickerAddPage.addView(stickerPage, centerParams);
      			   	} else {
      			   		mStickerAddPage.addView(stickerPage);
      			   }
      			  }
      		  }
      	  }
        }
	}

    /**
     * Runs once views are bound. The order matters: title bars and fixed heights are set first,
     * the container size is computed from those heights, then the preview is sized and stickers
     * are restored, and finally the "more" grid and the category tabs are built.
     */
    @AfterViews
    void initUI() {
        initTitleBar();
        initGridMoreTitleBar();
        initViewHeight();
        renderView.setSurfaceTextureListener(this);
        int w = mOrigWidth;
        int h = mOrigHeight;
        // For an image rotated by 90 or 270 degrees the displayed width and height are swapped
        // before fitting.
        if(mOrientation == 90 || mOrientation == 270) {
        	w = mOrigHeight;
        	h = mOrigWidth;
        }
        // Space left for the preview: the screen minus margins on both sides, and vertically minus
        // the title bar, sticker strip and bottom buttons. With a width of 720 and a margin of 24,
        // the width is 672.
        surfaceContainerWidth = screenWidth - displayAreaMargin * 2;
        surfaceContainerHeight = screenHeight - titleBarHeight - bottomHoriListViewHeight - bottomButtonHeight - displayAreaMargin * 2;
        resetDisplaySize(w, h);
        loadPreDisplay();
        initMoreGridView();
        moreListView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // Tracks whether the sub-directory list is flinging or being dragged; mIsScroll is false
        // only when idle.
        moreListView.setOnScrollListener(new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState)
            {
              case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mIsScroll = true;
                break;
              case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mIsScroll = false;
                break;
              case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mIsScroll = true;
                break;
            }
          }

          @Override
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // do nothing
          }
        });

        stickerBottomListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            doStickerItemClick(position, true);
          }
        });
        initBottomTabButtons();
    }

    /**
     * Builds one tab per top directory and marks the one whose focused flag is 1 as selected; with
     * several focused, the last one wins. mBtmStickerList gets one empty list per tab so later
     * code can index it by tab.
     */
    private void initBottomTabButtons() {
          if (topDirectories != null && !topDirectories.isEmpty()) {
            bottomTabs.clear();
            bottomTabLayout.setOrientation(LinearLayout.HORIZONTAL);
            mBtmStickerList = new ArrayList<List<ThemeDataNew>>();
            for (int i = 0; i < topDirectories.size(); i++) {
                mBtmStickerList.add(new ArrayList<ThemeDataNew>());
            }
            for (int i = 0; i < topDirectories.size(); i++) {
              final int curIndex = i;
              ResDirData dir = topDirectories.get(i);
              if (dir.focused == 1) {
                mCurrentSelected = curIndex;
              }

              BottomTabItemLayout tabItemLayout = BottomTabItemLayout_.build(this);
              tabItemLayout.setText(dir.name);
              tabItemLayout.setSelected(i == mCurrentSelected);
              tabItemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  // Tab taps are ignored while saving or when the tab is already active. The strip
                  // is then reloaded for the new tab and scrolled back to that tab's stored
                  // offset.
                  if (!isLoading && mCurrentSelected != curIndex) {
                    mCurrentSelected = curIndex;
                    setTabBtnState();
                    updateStickerList();
                    if (mPositionList != null && mPositionList.length > mCurrentSelected) {
                      scrollChangedEnable = false;
                      stickerBottomListview.scrollTo(mPositionList[mCurrentSelected]);
                    }
                  }
                }
              });

              LinearLayout.LayoutParams llp = null;
              Button btn = (Button)tabItemLayout.findViewById(R.id.item_btn);
              btn.setPadding(ScaleUtils.scale(36), 0, ScaleUtils.scale(36), 0);
              // Four or fewer tabs share the screen width equally with weight 1, so three tabs on
              // 720 pixels get 240 each; with more, each tab is tab_each_width and the row
              // scrolls.
              if (topDirectories.size() <= 4) {
                llp = new LinearLayout.LayoutParams(screenWidth/topDirectories.size(), ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
              } else {
                llp = new LinearLayout.LayoutParams(tab_each_width, ViewGroup.LayoutParams.MATCH_PARENT);
              }
              bottomTabLayout.addView(tabItemLayout, llp);
              bottomTabs.add(tabItemLayout);
            }
            // If the selected tab is past the fourth, the row is scrolled after layout so it comes
            // into view; with 160-pixel tabs and index 5, the offset is 160 × 4.5 = 720.
            if (mCurrentSelected > 3) {
              bottomTabHsv.post(new Runnable() {
                @Override
                public void run() {
                  bottomTabHsv.scrollTo((int)(tab_each_width * (mCurrentSelected - 0.5)), 0);
                }
              });
          }
          // Runs only when topDirectories is non-empty, so curDirectoryData stays null when there
          // are no directories.
          curDirectoryData = topDirectories.get(mCurrentSelected);
          }
    }

  /**
   * Lays out the grid used for categories without sub-directories: four columns with scaled
   * padding and spacing. A tap hides the grid, adds the sticker, and copies the whole grid list
   * into the bottom strip.
   */
  private void initMoreGridView() {
    moreGridViewHoriPadding = ScaleUtils.scale(24);
    moreGridViewVertPadding = ScaleUtils.scale(24);
    moreGridViewItemHoriSpace = ScaleUtils.scale(16);
    moreGridViewItemVertSpace = ScaleUtils.scale(24);

    moreGridView.setPadding(moreGridViewHoriPadding, moreGridViewVertPadding, moreGridViewHoriPadding, moreGridViewVertPadding);
    moreGridView.setHorizontalSpacing(moreGridViewItemHoriSpace);
    moreGridView.setVerticalSpacing(moreGridViewItemVertSpace);
    moreGridView.setNumColumns(4);
    moreGridView.setSelector(R.drawable.sticker_grid_item_selector);

    moreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid is hidden before the sticker is added, and that hide reloads the strip for the
        // current tab; the grid list is then copied over it so the strip shows the same stickers
        // as the grid.
        showMoreLayout(false, true);
        doStickerItemClick(position, false);
        if (mCurBtmStickerList == null) {
            mCurBtmStickerList = new ArrayList<ThemeDataNew>();
        } else {
            mCurBtmStickerList.clear();
        }
        mCurBtmStickerList.addAll(mGridStickerList);
        if (mStickerHoriListAdapter != null) {
          mStickerHoriListAdapter.setData(mCurBtmStickerList);
          mStickerHoriListAdapter.notifyDataSetChanged();
        }
        setStickerList();
        if (stickerBottomListview != null) {
          scrollChangedEnable = false;
          // Offset that shows the picked sticker in the strip; if scale(138) were 138 and
          // scale(49) were 49, position 3 gives 3 × 138 + 49 = 463. It is also stored as this
          // tab's offset.
          int pos = position * ScaleUtils.scale(138) + ScaleUtils.scale(49);
          stickerBottomListview.scrollTo(pos);
          mPositionList[mCurrentSelected] = pos;
        }
      }

    });
  }

  /**
   * Sizes the TextureView, preview image and sticker container to the size returned by
   * Utils.getFitInSize for the image within the container, and records it as the display size for
   * stickers and for the engine. It returns true when a new size was computed; zero or negative
   * image sizes leave everything unchanged.
   */
  private boolean resetDisplaySize(int imgW, int imgH) {
      boolean changed = false;
      if (imgW > 0 && imgH > 0 ) {
          // When the surface already has a size and the integer quotients of width by height are
          // equal, nothing is resized.
          if (mSurfaceWidth > 0 && mSurfaceHeight > 0 && imgW / imgH == mSurfaceWidth / mSurfaceHeight) {
              // do nothing
          } else {
              changed = true;
              int[] size = Utils.getFitInSize(imgW, imgH, surfaceContainerWidth,
                      surfaceContainerHeight);
              if (size[0] > 0 && size[1] > 0) {
                  mSurfaceWidth = size[0];
                  mSurfaceHeight = size[1];
                  ViewGroup.LayoutParams params = renderView.getLayoutParams();
                  if (params != null) {
                      params.width = mSurfaceWidth;
                      params.height = mSurfaceHeight;
                      renderView.setLayoutParams(params);
                  }
                  params = imageView.getLayoutParams();
                  if (params != null) {
                      params.width = mSurfaceWidth;
                      params.height = mSurfaceHeight;
                      imageView.setLayoutParams(params);
                  }
                // All sticker math (calcRealRect, page sizes, result generation) uses these
                // display dimensions, so they must stay equal to the surface size.
                mImageDisplayWidth = mSurfaceWidth;
                mImageDisplayHeight = mSurfaceHeight;
                  BPhotoEngine.getInstance(curLaunchType).setStickerDisplaySize(mSurfaceWidth, mSurfaceHeight);
                  RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mStickerContainer.getLayoutParams();
                  lp.width = mSurfaceWidth;
                  lp.height = mSurfaceHeight;
                  mStickerContainer.setLayoutParams(lp);
              }
          }
      }
      return changed;
  }

    /**
     * Applies scaled heights to the strip area and the button bar, keeps the "more" layout above
     * the buttons, and sizes the "more" tile, confirm button and text tip image.
     */
    private void initViewHeight() {
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) mBtmTopLayout.getLayoutParams();
        topParams.height = bottomHoriListViewHeight;
        mBtmTopLayout.setLayoutParams(topParams);
        LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) mBottomLayout.getLayoutParams();
        bottomParams.height = bottomButtonHeight;
        mBottomLayout.setLayoutParams(bottomParams);
      	RelativeLayout.LayoutParams moreLayoutLp = (RelativeLayout.LayoutParams) moreLayout.getLayoutParams();
      	// The "more" panel ends at the button bar, so the bottom tabs stay visible and usable
      	// while it is open.
      	moreLayoutLp.bottomMargin = bottomButtonHeight;
      	moreLayout.setLayoutParams(moreLayoutLp);

        RelativeLayout.LayoutParams tempLp = (RelativeLayout.LayoutParams) displayContainer.getLayoutParams();
        tempLp.leftMargin = displayAreaMargin;
        tempLp.topMargin = displayAreaMargin;
        tempLp.rightMargin = displayAreaMargin;
        tempLp.bottomMargin = displayAreaMargin;
        displayContainer.setLayoutParams(tempLp);

        tempLp = (RelativeLayout.LayoutParams) stickerMoreRl.getLayoutParams();
        if(tempLp != null) {
            tempLp.width = ScaleUtils.scale(136);
            tempLp.height = ScaleUtils.scale(184);
            stickerMoreRl.setLayoutParams(tempLp);
        }

        tempLp = (RelativeLayout.LayoutParams) moreTv.getLayoutParams();
        if(tempLp != null) {
            tempLp.setMargins(ScaleUtils.scale(24), 0, 0, 0);
            moreTv.setLayoutParams(tempLp);
        }
        //设置更多文字大小
        if(ScaleUtils.deviceDPILevel == 2) {
            moreTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(25));
        } else {
            moreTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(22));
        }

        tempLp = (RelativeLayout.LayoutParams) stickerBottomListview.getLayoutParams();
        tempLp.setMargins(ScaleUtils.scale(87), 0, 0, 0);
        stickerBottomListview.setLayoutParams(tempLp);

        tempLp = (RelativeLayout.LayoutParams) mConfirmIv.getLayoutParams();
        tempLp.width = ScaleUtils.scale(130);
        tempLp.height = ScaleUtils.scale(130);
        tempLp.bottomMargin = ScaleUtils.scale(20);
        mConfirmIv.setLayoutParams(tempLp);

        tempLp = (RelativeLayout.LayoutParams) mTextTipIv.getLayoutParams();
        tempLp.width = ScaleUtils.scale(311);
        tempLp.height = ScaleUtils.scale(118);
        tempLp.bottomMargin = ScaleUtils.scale(35);
        mTextTipIv.setLayoutParams(tempLp);
    }

    /**
     * Decodes the full image only once; later calls reuse originBitmap. The shorter screen side
     * and its square are the limits, so a 720 × 1280 screen passes 720 and 518400.
     */
    void loadAndShowImage() {
        if (originBitmap == null && mImage != null) {
            int minSideLength = Math.min(screenWidth, screenHeight);
            originBitmap = mImage.fullSizeBitmap(minSideLength,
                    minSideLength * minSideLength);
        }
        updateImageView(originBitmap);
    }

    @UiThread
    void showImageViewCover(boolean show) {
        if (imageView != null) {
            imageView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @UiThread
    void updateImageView(Bitmap bm) {
        if (imageView != null && bm != null) {
            imageView.setImageBitmap(bm);
            imageView.setVisibility(View.VISIBLE);
        }
    }

  @Click(R.id.gridMoreLayout)
  void moreLayoutClick() {
    if (!isLoading ) {
        showMoreLayout(true, false);
    }
  }

    /**
     * A tap on the empty sticker page hides every sticker's controls, unless a save is running.
     */
    @Click(R.id.sticker_add_page)
    void performClick(View view) {
        if (!isLoading) {
            switch (view.getId()) {
                case R.id.sticker_add_page:
                    if (itemList != null && itemList.size() > 0) {
                        for (StickerItem item : itemList) {
                            item.ui.showControl(false);
                        }
                    }
                    break;
            }
        }
    }


  /**
   * Back finishes the screen and Save starts a render, both ignored while loading. Save also waits
   * for downloads, the cover tip, a running save and an available surface texture, since
   * generateResult needs that texture.
   */
  private void initTitleBar() {
    RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) mTitleBar.getLayoutParams();
    lpTitle.height = titleBarHeight;

    mTitleBar.setTitle(R.string.sticker_add_top_title);
    mTitleBar.setLeftTool(101);
    mTitleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
      @Override
      public void onBackBao(View v) {
        if (!isLoading) {
          finish();
        }
      }
    });
    mTitleBar.setRightTool(3);
    mTitleBar.setOnSaveListener(new TitleBar.OnSaveListener() {
      @Override
      public void onSave(View v) {
        if (!isLoading && !isDownloading && !isAnimRunning && !showTipsCover && !isSaving && textureAvailable) {
          // If nothing changed since the last save, the existing file is shown again instead of
          // rendering a second copy.
          if (fileChanged) {
            save();
          } else {
            launchSaveResult(savedPath, savedUri);
          }
        }
      }
    });
  }

  /**
   * Title bar on the "more" panel. Cancel closes the panel, and the touch listener consumes all
   * touches so they do not reach the views underneath.
   */
  private void initGridMoreTitleBar() {
    RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) gridMoreTitleBar.getLayoutParams();
    lpTitle.height = titleBarHeight;

    gridMoreTitleBar.setTitle(R.string.sticker_add_top_title);
    gridMoreTitleBar.setLeftTool(102);
    gridMoreTitleBar.setOnLeftCancelListener(new TitleBar.OnLeftCancelListener() {

      @Override
      public void onLeftCancel(View v) {
        showMoreLayout(false, false);
      }
    });
    gridMoreTitleBar.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
  }

    /**
     * Highlights only the tab at mCurrentSelected.
     */
    private void setTabBtnState() {
        if (bottomTabs != null) {
            for (int i = 0; i < bottomTabs.size(); i++) {
                bottomTabs.get(i).setSelected(mCurrentSelected == i);
            }
        }
    }

    /**
     * Wires a sticker page's callbacks to this screen's state: delete removes it from itemList,
     * touch brings it to the top, text tap opens the editor that fits the text type, and hiding
     * the cover moves it from the tip container back to the page.
     */
    private void setStickerPageControlClickListener(final StickerPage stickerPage) {
        if (stickerPage != null) {
            stickerPage.setOnControlClickListener(new StickerPage.OnControlClickListener() {
                /* (non-Javadoc)
                 * @see com.dw.bcamera.sticker.StickerPage.OnControlClickListener#onDeleteClicked()
                 */
                @Override
                public void onDeleteClicked() {
                    // Finds the item whose page raised the event; the page is compared with equals
                    // against each item's ui.
                    for (StickerItem item : itemList) {
                        if (stickerPage.equals(item.ui)) {
                            mStickerAddPage.removeView(item.ui);
                            itemList.remove(item);
                            fileChanged = true;
                            // The loop ends right after removing from itemList, so the for-each
                            // iterator is not advanced over the changed list.
                            break;
                        }
                    }
                }

                /* (non-Javadoc)
                 * @see com.dw.bcamera.sticker.StickerPage.OnControlClickListener#onImgTouched()
                 */
                @Override
                public void onImgTouched() {
                    if (itemList == null || itemList.isEmpty()) {
                        return;
                    }
                    // Shows controls only on the touched page and brings it to the front. Moving
                    // its item to the end of itemList keeps the list order equal to the on-screen
                    // stacking order, with the last item on top.
                    int index = -1;
                    for (int i = 0; i < itemList.size(); i++) {
                        StickerItem item = itemList.get(i);
                        if (!stickerPage.equals(item.ui)) {
                            item.ui.showControl(false);
                        } else {
                            stickerPage.bringToFront();
                            item.ui.showControl(true);
                            index = i;
                        }
                    }
                    if (index != -1) {
                        StickerItem item = itemList.remove(index);
                        itemList.add(item);
                        fileChanged = true;
                    }
                }

                /* (non-Javadoc)
                 * @see com.dw.bcamera.sticker.StickerPage.OnControlClickListener#onImgClicked()
                 */
                @Override
                public void onImgClicked() {

                }

                /* (non-Javadoc)
                 * @see com.dw.bcamera.sticker.StickerPage.OnControlClickListener#onStickerChanged()
                 */
                @Override
                public void onStickerChanged() {
                    fileChanged = true;
                }

                /* (non-Javadoc)
                 * @see com.dw.bcamera.sticker.StickerPage.OnControlClickListener#onTextClicked()
                 */
                @Override
                public void onTextClicked() {
                    // Only the item owning this page is handled. A text sticker of mediaText type
                    // 0 gets a text dialog, type 2 the birthday picker, and type 1 the date picker
                    // after its date pattern is prepared.
                    for (final StickerItem item : itemList) {
                        if (!stickerPage.equals(item.ui)) {
                            continue;
                        }
                        TSticker sticker = item.sticker;
                        if (sticker != null && sticker.type == 3) {
                        	if (sticker.mediaText.type == 0) {
                                // 编辑普通文字
                                MessageDialog dialog = new MessageDialog(StickerAddActivity.this, 2);
                                String content = item.ui.getStickerText();
                                if (!TextUtils.isEmpty(content)) {
                                    dialog.setMessage(content);
                                }
                                dialog.setPositive(getResources().getString(R.string.str_ok));
                                dialog.setNegative(getResources().getString(R.string.str_cancel));
                                dialog.setOnBtnListener(new MessageDialog.MessageListener() {

                                    @Override
                                    public void onPositive(String info) {
                                        if (!TextUtils.isEmpty(info)) {
                                            item.ui.setStickerText(info);
                                            item.ui.invalidate();
                                        }
                                    }

                                    @Override
                                    public void onNegative() {
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                                dialog.show();
                        	} else if (sticker.mediaText.type == 2) {
                                //编辑宝宝年龄
                                showBirthChooseDlg(stickerPage, sticker.mediaText.type);
                            } else if (sticker.mediaText.type == 1) {
                            	if (!TextUtils.isEmpty(sticker.mediaText.text)) {
                        			String formatStr;
                        			// The sticker text can hold a backslash followed by n as two
                        			// characters; the regex turns each such pair into a real line
                        			// break, so "yyyy\nMM" with a literal backslash formats on two
                        			// lines.
                        			if (sticker.mediaText.text.contains("\\n")) {//format
                        				formatStr = sticker.mediaText.text.replaceAll("\\\\n", "\n");
                        			} else {
                        				formatStr = sticker.mediaText.text;
                        			}
                                	if (!TextUtils.isEmpty(formatStr)) {
                                        // The pattern is kept in sDateFormat so onBTDateSet
                                        // formats the picked date the same way as the sticker.
                                        sDateFormat = new SimpleDateFormat(formatStr);
                                	}
                                }
                                //编辑拍摄日期
                                showBirthChooseDlg(stickerPage, sticker.mediaText.type);
                            }
                        }
                        break;
                    }

                }

                @Override
                public void onCoverHide() {
                    // Turns the first-use tip off for good in the config, moves the cover page
                    // from the tip container back onto the sticker page and shows its controls.
                    BTEngine.singleton().getConfig().setStickerCoverShow(false);
                    if(mStickerContainer.getChildCount() > 0) {
                        StickerPage page = (StickerPage) mStickerContainer.getChildAt(0);
                        mStickerContainer.removeView(page);
                        mStickerAddPage.addView(page);
                        page.setIsCover(false);
                        page.showControl(true);
                    }
                    showTipView(false);
                }
            });
        }
    }

    /**
     * Adds a picked sticker. A currently selected sticker (controls shown) is replaced unless it
     * is the same resId, in which case nothing happens; other stickers just lose their controls.
     * Local stickers are built from their ttList at once, while remote ones get a hidden
     * placeholder, a download and a delayed frame message.
     */
    private void doStickerItemClicked(ThemeDataNew stickerData) {
      contentDelete = null;
      if (stickerData != null) {
        Iterator<StickerItem> iterator = itemList.iterator();
        StickerItem item = null;
        while(iterator.hasNext()){
          item = iterator.next();
          // Only the selected sticker is replaced; unselected ones stay and only have their
          // controls hidden.
          if (item.ui.getControlShown()) {
            if (item.data != null && item.data.resId == stickerData.resId) {
              // do nothing
              return;
            }
            // For a plain-text sticker, typed text that differs from the default (or when there is
            // no default) is saved in contentDelete so the new plain-text sticker starts with it.
            if (item.ui.getIsText() && item.sticker.mediaText.type == 0
                && !TextUtils.isEmpty(item.ui.getStickerText())) {
              if (TextUtils.isEmpty(item.sticker.mediaText.text)
                  || (!TextUtils.isEmpty(item.sticker.mediaText.text) && !item.sticker.mediaText.text.equals(item.ui.getStickerText()))) {
                contentDelete = item.ui.getStickerText();
              }
            }
          // Removal goes through the iterator, which is the only way to remove from itemList
          // during this loop.
          mStickerAddPage.removeView(item.ui);
          iterator.remove();
          } else {
            item.ui.showControl(false);
          }
        }
        final StickerPage stickerPage = StickerPage_.build(StickerAddActivity.this);
        boolean isLocal = stickerData.isLocal;
        stickerPage.setLocal(isLocal);
        setStickerPageControlClickListener(stickerPage);
        item = new StickerItem();
        item.data = stickerData;
        item.ui = stickerPage;
        // A local sticker has its TSticker parsed before addStickerUI so the real rectangle can be
        // computed. A remote one reaches addStickerUI with a null sticker, so its page is hidden
        // until the download replaces it.
        if (isLocal) {
            item.sticker = TSticker.createSticker(stickerData.ttList);
            stickerPage.setSVG(stickerData.svg);
            addStickerUI(item, stickerData.svg);
        } else {
            addStickerUI(item, stickerData.svg);
            downloadSticker(stickerData);
            // Shows the remote sticker's frame after SHOW_STICKER_FRAME_DELAY; handleMessage skips
            // it if the download has finished by then.
            Message msg = mHandler.obtainMessage(MSG_SHOW_STICKER_FRAME);
            msg.obj = stickerData;
            mHandler.sendMessageDelayed(msg, SHOW_STICKER_FRAME_DELAY);
        }
        itemList.add(item);
        isShowingStickerSelector = false;
        fileChanged = true;
      }

    }

  public void showSoftKeyBoard(EditText edit) {
    if(edit != null) {
      InputMethodManager imm = (InputMethodManager)
          getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(edit, 0);
    }
  }

  /**
   * Looks up the tapped sticker in the strip list (isHList true) or the grid list. Taps are
   * ignored while loading, downloading or showing the cover, and out-of-range positions do
   * nothing.
   */
  private void doStickerItemClick(int position, boolean isHList) {
      if(!isLoading && !isDownloading && !showTipsCover) {
        // At MAX_STICKER_COUNT stickers a toast is shown instead of adding another.
        if (itemList != null && !itemList.isEmpty() && itemList.size() >= MAX_STICKER_COUNT) {
          CommonUtils.showToastShort(this, R.string.max_sticker_tips);
        } else {
          ThemeDataNew stickerData = null;
          if (isHList) {
              if (mCurBtmStickerList != null && 0 <= position && position < mCurBtmStickerList.size()) {
                  stickerData = mCurBtmStickerList.get(position);
              }
          } else {
              if (mGridStickerList != null && 0 <= position && position < mGridStickerList.size()) {
                  stickerData = mGridStickerList.get(position);
              }
          }
          if (stickerData != null) {
            doStickerItemClicked(stickerData);
          }
        }
      }
  }

    @UiThread
    void refreshHlvAdapter() {
        if (mStickerHoriListAdapter != null) {
            mStickerHoriListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the UI thread after loadCurrentTabStickers. The strip adapter is rebuilt on first
     * use, or when the current list does not match, by Utils.equals, the one saved in onPause.
     */
    @UiThread
    void initHorizontalList() {
        setTabBtnState();
        if (mCurBtmStickerListBack == null || !Utils.equals(mCurBtmStickerListBack, mCurBtmStickerList)) {
            mStickerHoriListAdapter = new StickerListAdapter(this, mCurBtmStickerList);
            mStickerHoriListAdapter.setImageLoader(imageLoader);
            stickerBottomListview.setAdapter(mStickerHoriListAdapter);
            stickerBottomListview.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {

                @Override
                public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
                    if (scrollState == HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE) {
                      // When the strip comes to rest after a user scroll, the current tab's offset
                      // is recorded: 0 at the start, otherwise first visible index × scale(138) +
                      // scale(49), the same formula used when scrolling to a picked sticker.
                      if (scrollChangedEnable && mPositionList != null && mPositionList.length > 0) {
                        if (stickerBottomListview.getFirstVisiblePosition() == 0) {
                          mPositionList[mCurrentSelected] = 0;
                        } else {
                          mPositionList[mCurrentSelected] = ScaleUtils.scale(138) * stickerBottomListview.getFirstVisiblePosition() + ScaleUtils.scale(49);
                        }
                      }
                      scrollChangedEnable = true;
                    }
                }
            });
        }
    }

    private boolean isDownloading = false;

    /**
     * Downloads the zip for a remote sticker next to its thumbnail. On success it unzips, finds
     * the image and ttList files, marks the data local, stores it in the database, and replaces
     * the placeholder item with a real sticker page. Calls are dropped while anything else is
     * busy.
     */
    private void downloadSticker(final ThemeDataNew data) {
        // Only one download at a time; a second pick during a download returns here after the
        // placeholder has already been added.
        if (isAnimRunning || isLoading || isDownloading || showTipsCover)
            return;
        isDownloading = true;
        DownloadFileThread.OnDownloadListener l;
        l = new DownloadFileThread.OnDownloadListener() {
          @Override
          public void onDownload(int result, final Bitmap bitmap, final String url, final String localPath) {
            if (result == 0) {
                //下载完成,设置local,以便下次继续使用
                StickerAddActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(localPath)) {
                            File zipFile = new File(localPath);
                            // Unzips into the directory that holds the zip: "/x/y/b.zip" extracts
                            // into "/x/y/".
                            String folderPath = localPath.substring(0, localPath.lastIndexOf("/") + 1);
                            try {
                                Utils.unZipFile(zipFile, folderPath);
                                zipFile.delete();
                                // The extracted content is looked for in a folder named after the
                                // zip without its extension, "/x/y/b/" for "/x/y/b.zip".
                                String path = localPath.substring(0, localPath.lastIndexOf("."))+ File.separator;
                                File folder = new File(path);
                                if (folder != null && folder.exists()) {
                                    String[] files = folder.list();
                                    if (files != null) {
                                        for (String fileName : files) {
                                            // A file ending in "svg" or "tt.png" becomes the
                                            // sticker image and one ending in "ttlist" the layout
                                            // description; with several matches, the last one
                                            // listed wins.
                                            if (fileName.endsWith("svg") || fileName.endsWith("tt" + ".png")) {
                                                data.svg = path + fileName;
                                            } else if (fileName.endsWith("ttlist")) {
                                                data.ttList = path + fileName;
                                            }
                                        }
                                    }
                                    // The data is marked local here and in the database, so later
                                    // picks skip the download and delayed messages stop showing
                                    // the spinner.
                                    data.isLocal = true;
                                    //更新数据库
                                    SpResDao.Instance().update(data);
                                    Map<String, String> parameters = new HashMap<String, String>();
                                    parameters.put("STT_download", String.valueOf(data.resId));
                                    Flurry.logEvent("STT_Event", parameters);

                                    //替换页面上的item
                                    if (itemList != null && itemList.size() > 0) {
                                        StickerItem updateItem = null;
                                        int idx = -1;
                                        for (int i = 0; i < itemList.size(); i++) {
                                            // The placeholder is found by ThemeDataNew.equals
                                            // against the data object passed to the download.
                                            if (data.equals(itemList.get(i).data)) {
                                                updateItem = itemList.get(i);
                                                idx = i;
                                                break;
                                            }
                                        }
                                        if (idx >= 0 && updateItem != null) {
                                          mStickerAddPage.removeView(updateItem.ui);
                                          updateItem.sticker = TSticker.createSticker(data.ttList);
                                          if (updateItem.sticker != null) {
                                            // The 64-bit sticker id is split into high and low
                                            // 32-bit halves, each printed as eight hex digits; id
                                            // 0x0000000100000002 gives "0000000100000002".
                                            int h = (int) (updateItem.sticker.id >> 32);
                                            int l = (int) (updateItem.sticker.id & (-1));
                                            updateItem.data.identification = String.format("%08x", h) + String.format("%08x", l);
                                          }
                                          updateItem.ui = StickerPage_.build(StickerAddActivity.this);
                                          updateItem.ui.setLocal(true);
                                          setStickerPageControlClickListener(updateItem.ui);
                                          updateItem.ui.setSVG(data.svg);
                                          addStickerUI(updateItem, data.svg);
                                          updateItem.ui.showLoading(false);
                                          // The new page's controls are shown unless the cover tip
                                          // is up.
                                          updateItem.ui.showControl(!showTipsCover);
                                          itemList.set(idx, updateItem);
                                        }
                                    }
                                }
                            } catch (ZipException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            // Cleared on the download listener's thread right after the UI work is posted,
            // whatever the result, so a failed download also allows the next one.
            isDownloading = false;

          }

          @Override
          public void onProgress(String url, String localPath, int downloadedSize, int totalSize) {
            // do nothing
          }

        };
        //开始下载
        String name = data.url.substring(data.url.lastIndexOf("/"));
        // Destination is the thumbnail's directory plus the URL's file name; url ".../b.zip" with
        // thumbPath "/x/y/t.png" gives "/x/y/b.zip".
        String desZip = data.thumbPath.substring(0, data.thumbPath.lastIndexOf("/")) + name;
        mDownloadThread = new DownloadFileThread(data.url, desZip, false, l);
        mDownloadThread.start();
    }

  /**
   * Runs off the UI thread on each resume. It reloads the directory list, takes the cached strip
   * list for the current tab, and loads either only the grid data (cache present) or both grid and
   * strip data before building the strip on the UI thread.
   */
  @Background
  void loadCurrentTabStickers() {
    loadDirData();
    if (mBtmStickerList != null && 0 <= mCurrentSelected && mCurrentSelected < mBtmStickerList.size()) {

        mCurBtmStickerList = mBtmStickerList.get(mCurrentSelected);
    }
      // A non-empty cached strip list means the tab was loaded before, so only the grid data is
      // refreshed and the strip keeps its list.
      if (mCurBtmStickerList != null && !mCurBtmStickerList.isEmpty()) {
        getGridStickerFromDB(mCurrentSelected);
      } else {
        getStickersFromDB(mCurrentSelected);
        setStickerList();
      }
    initHorizontalList();
  }
    /**
     * Queries the directory list and sizes mPositionList from it the first time only, so stored
     * offsets survive later resumes.
     */
    private void loadDirData() {
        if (BTEngine.singleton().getConfig().isTestServer()) {
            mDirList = ResDirDao.Instance().queryResDirList(7L, 6);
        } else {
            mDirList = ResDirDao.Instance().queryResDirList(9L, 6);
        }
        if (mPositionList == null) {
          mPositionList = new int[mDirList.size()];
        }
    }

    /**
     * Same loading choice as loadCurrentTabStickers but on the UI thread, followed by a refresh of
     * whichever view is showing: the "more" panel if open, else the strip adapter, which gets null
     * when the tab has no stickers.
     */
    @UiThread
    void updateStickerList() {
        if (mBtmStickerList != null && 0 <= mCurrentSelected && mCurrentSelected < mBtmStickerList.size()) {
            mCurBtmStickerList = mBtmStickerList.get(mCurrentSelected);
        }
        if (mCurBtmStickerList != null && !mCurBtmStickerList.isEmpty()) {
          getGridStickerFromDB(mCurrentSelected);
        } else {
          getStickersFromDB(mCurrentSelected);
          setStickerList();
        }
        //刷新stickerlistview
        if (isMoreLayoutShow) {
          showMoreLayout(true, true);
        } else {
          if (mStickerHoriListAdapter != null ) {
            if (mCurBtmStickerList != null && !mCurBtmStickerList.isEmpty()) {
              mStickerHoriListAdapter.setData(mCurBtmStickerList);
              mStickerHoriListAdapter.notifyDataSetChanged();
            } else {
              mStickerHoriListAdapter.setData(null);
              mStickerHoriListAdapter.notifyDataSetChanged();
            }
          }
        }
    }
  /**
   * Fills mGridStickerList for tab idx without touching the strip list. A directory with
   * sub-directories has each sub-directory's stickers queried again and the sectioned rows
   * rebuilt; a plain directory reuses its sticker list once loaded.
   */
  private void getGridStickerFromDB(int idx) {
    if (topDirectories != null && 0 <= idx && idx < topDirectories.size()) {
      curDirectoryData = topDirectories.get(idx);
      if (mGridStickerList != null) {
        mGridStickerList.clear();
      } else {
        mGridStickerList = new ArrayList<ThemeDataNew>();
      }
      if (curDirectoryData.hasSubDir) {
        if (curDirectoryData.subDirectoryList == null) {
          curDirectoryData.subDirectoryList = ResDirDao.Instance().queryResDirList(curDirectoryData.dirId, 6);
        }
        List<ResDirData> subList = curDirectoryData.subDirectoryList;
        if (subList != null && !subList.isEmpty()) {
          for (int i = 0; i < subList.size(); i++) {
            ResDirData sdd = subList.get(i);
            if (sdd != null) {
                sdd.stickerDataList = SpResDao.Instance().querySpResList(sdd.dirId);
            }
          }
        }
        prepareCurMixedList();
      } else {
        if (curDirectoryData.stickerDataList == null){
          curDirectoryData.stickerDataList = SpResDao.Instance().querySpResList(curDirectoryData.dirId);
        }
        mGridStickerList.addAll(curDirectoryData.stickerDataList);
      }

    }

  }

    /**
     * Full reload for tab idx: re-queries the top directories, then clears and refills both the
     * grid and the strip list. With sub-directories, the strip takes the first sub-directory's
     * stickers and the grid list stays empty; a plain directory puts all its stickers in both.
     */
    private void getStickersFromDB(int idx) {
        if (BTEngine.singleton().getConfig().isTestServer()) {
            topDirectories = ResDirDao.Instance().queryResDirList(7L, 6);
        } else {
          topDirectories = ResDirDao.Instance().queryResDirList(9L, 6);
        }
    if (topDirectories != null && 0 <= idx && idx < topDirectories.size()) {
      curDirectoryData = topDirectories.get(idx);
      if (mGridStickerList != null) {
        mGridStickerList.clear();
		} else {
			mGridStickerList = new ArrayList<ThemeDataNew>();
		}
            if (mCurBtmStickerList != null) {
                mCurBtmStickerList.clear();
            } else {
                mCurBtmStickerList = new ArrayList<ThemeDataNew>();
            }
            if (curDirectoryData.hasSubDir) {
                if (curDirectoryData.subDirectoryList == null) {
                    String[] w = new String[1];
                    w[0] = String.valueOf(curDirectoryData.dirId);
                    curDirectoryData.subDirectoryList = ResDirDao.Instance().queryResDirList(curDirectoryData.dirId, 6);
				}
				List<ResDirData> subList = curDirectoryData.subDirectoryList;
				if (subList != null && !subList.isEmpty()) {
					for (int i = 0; i < subList.size(); i++) {
						ResDirData sdd = subList.get(i);
						if (sdd != null) {
                    sdd.stickerDataList = SpResDao.Instance().querySpResList(sdd.dirId);
							// the first sub directory fills the bottom list
							if (i == 0) {
                          if (sdd.stickerDataList.size() <= Integer.MAX_VALUE) {
                            mCurBtmStickerList.addAll(sdd.stickerDataList);
                          } else {
                            List<ThemeDataNew> strList = sdd.stickerDataList.subList(0, Integer.MAX_VALUE);
                            mCurBtmStickerList.addAll(strList);
                          }
                      }
                    }
                }
            }
            prepareCurMixedList();
            } else {
              // The sticker list is queried again when it is missing or empty, so an empty
              // directory is asked once per load.
              if (curDirectoryData.stickerDataList == null || curDirectoryData.stickerDataList.isEmpty()) {
                curDirectoryData.stickerDataList = SpResDao.Instance().querySpResList(curDirectoryData.dirId);
              }
                mGridStickerList.addAll(curDirectoryData.stickerDataList);
              if (curDirectoryData.stickerDataList.size() <= Integer.MAX_VALUE) {
                mCurBtmStickerList.addAll(curDirectoryData.stickerDataList);
              } else {
                List<ThemeDataNew> strList = curDirectoryData.stickerDataList.subList(0, Integer.MAX_VALUE);
                mCurBtmStickerList.addAll(strList);
              }
            }
    }
    }

    /**
     * Opens the save result screen with the saved file, its uri and the engine's watermarked
     * result. Remembering path and uri and clearing fileChanged lets a repeat save tap reopen it
     * without rendering again.
     */
    private void launchSaveResult(String path, Uri uri) {
        Intent intent = new Intent(this, SaveResultActivity_.class);
        savedPath = path;
        savedUri = uri;
        intent.putExtra("filename", savedPath);
        intent.putExtra("uri", savedUri.toString());
        intent.putExtra("launch_type", curLaunchType);
        intent.putExtra("file_with_water_mark", BPhotoEngine.getInstance(curLaunchType).getResultWithWaterMark());
        startActivity(intent);
        fileChanged = false;
    }

    /**
     * Returns the saved path to the caller through the shared QbbMgr list, which is cleared first
     * so it holds only this path; a null path gives RESULT_CANCELED. Sticker items and the display
     * context are released in the engine before finishing.
     */
    private void setDataAndFinish(String path) {
        Intent it = new Intent();
        if (path != null) {
            QbbMgr.getInstance().mSavedPathList.clear();
            QbbMgr.getInstance().mSavedPathList.add(path);
            it.putExtra("saved_path", QbbMgr.getInstance().mSavedPathList);
            it.putExtra("ext_info", QbbMgr.getInstance().extraInfo);
            setResult(RESULT_OK, it);
        } else {
            it.putExtra("ext_info", QbbMgr.getInstance().extraInfo);
            setResult(RESULT_CANCELED, it);
        }
        BPhotoEngine.getInstance(curLaunchType).clearStickerItems();
        BPhotoEngine.getInstance(curLaunchType).unInitDisplayContext();
        finish();
    }

    /**
     * Starts the render: the listener must be registered before generateResult so the result
     * message is caught. Stickers are drawn from itemList at the current display size onto the
     * TextureView's surface texture.
     */
    private String save() {
        isSaving = true;
        String path = null;
        showLoading(true);

        BPhotoEngine.getInstance(curLaunchType).setPhotoEngineListener(
                new BPhotoEngine.PhotoEngineListener() {

                    @Override
                    public void callback(int msg, Object data) {
                        switch (msg) {
                            case BPhotoEngine.MSG_GENERATE_RESULT:
                                BTLog.i(TAG, "StickerAddActivity callback msg = "
                                        + msg);
                                isSaving = false;
                                String path = (String) data;
                                if (path != null) {
                                    CommonUtils.scanFileAsync(
                                            StickerAddActivity.this, path);
                                    sendSavedBroadcast();
                                    // A launch type other than -1 means a caller is waiting, so
                                    // the path is returned and the screen closes; otherwise the
                                    // result screen opens.
                                    if (curLaunchType != -1) {
                                        setDataAndFinish(path);
                                    } else {
                                        launchSaveResult(
                                                path,
                                                Uri.fromFile(new File(path)));
                                    }
                                }
                                // The spinner is hidden even when the engine returns a null path.
                                showLoading(false);
                                break;

                            default:
                                break;
                        }
                    }

                });
        BPhotoEngine.ResultParams params = new BPhotoEngine.ResultParams();
        params.holder = renderView.getSurfaceTexture();
        params.list = itemList;
        params.width = mImageDisplayWidth;
        params.height = mImageDisplayHeight;
        BPhotoEngine.getInstance(curLaunchType).generateResult(params);

        return path;
    }

  /**
   * Builds and places a sticker page. For a local page with a parsed sticker, the real rectangle
   * is computed for the display size, the png or svg is decoded to that size, and text styling and
   * initial text are set. Otherwise a hidden placeholder rectangle is used. When the cover tip is
   * active, the page moves into the tip container.
   */
  private void addStickerUI(StickerItem item, String svgPath) {
	  try {
          StickerPage page = item.ui;
          TSticker sticker = item.sticker;
		  TRect rt;
		  if (page.isLocal() && sticker != null) {
              // The sticker's location rectangle is resolved against the current display size
              // using its fill mode and alignment; the result gives the image size and the page
              // margin.
              rt = TSticker.calcRealRect(sticker.locationRect, new TSize(mImageDisplayWidth, mImageDisplayHeight),
                      sticker.fillMode, sticker.alignment);
			  BTLog.e(TAG, "real rect = " + rt.toString());
			  int w = rt.getWidth();
			  int h = rt.getHeight();
              Bitmap bm = null;
			  // A png is decoded with native-allocation options; a failure or null options leave
			  // bm null, and the page then has no image.
			  if (svgPath.endsWith("png")) {
				  final BitmapFactory.Options opts = Utils.createNativeAllocOptions(true);
				  if (opts != null) {
				  	opts.outWidth = w;
				  	opts.outHeight = h;
                  	bm = BitmapFactory.decodeFile(svgPath, opts);
			   	  }
              } else if (svgPath.endsWith("svg")) {
                  // An svg is rendered into a newly allocated 32-bit TBitmap of the rectangle size
                  // and converted to an Android bitmap; the TBitmap is freed only when loading
                  // succeeded.
                  TBitmap bitmap = new TBitmap();
                  bitmap.alloc(w, h, TColorSpace.TPAF_RGB32_B8G8R8A8);
                  boolean succ = TImageUtils.loadFile2TBitmap(svgPath, bitmap);
                  BTLog.e(TAG, "load sticker svg bitmap ret = " + succ);
                  if (succ) {
                      bm = bitmap.toAndroidBitmap();
                      bitmap.free();
                  }
              }
              if (bm != null) {
                  page.setStickerImage(bm);
              } else {
                  System.gc();
              }
			  // Type 3 marks a text sticker; the text rectangle, colour, stroke and shadow come
			  // from its mediaText, and stroke and shadow are applied only when non-zero.
			  boolean isText = (sticker.type == 3);
			  page.setIsText(isText);
			  if (isText) {
              	int textStickerType = sticker.mediaText.type;
              	int strokeWidth = sticker.mediaText.font.strokeWidth;
                if (strokeWidth != 0) {
                    page.setTextStroke(strokeWidth, sticker.mediaText.font.strokeColor);
                }
                int shadowDx = sticker.mediaText.font.shadowDx;
                int shadowDy = sticker.mediaText.font.shadowDy;
                if (shadowDx != 0 || shadowDy != 0) {
                    int shadowColor = sticker.mediaText.font.shadowColor;
                    int shadowRadius = sticker.mediaText.font.shadowRadius;
                    page.setTextShadow(shadowDx, shadowDy, shadowColor, shadowRadius);
                }
                TRectF locationRect = sticker.locationRect;
                TRectF rect = sticker.mediaText.rtLocation;
                page.setTextRect(new RectF(rect.left, rect.top, rect.right, rect.bottom));
			  	page.setTextColor(sticker.mediaText.font.color);
                page.setTextGravity(textStickerType);
			  	// Text type 1 is a date. The stored pattern is prepared like in onTextClicked, and
			  	// the date is chosen in order: the date picked earlier, then the photo time, then
			  	// now.
			  	if (textStickerType == 1) {
			  		if (!TextUtils.isEmpty(sticker.mediaText.text)) {
                    		String formatStr;
                    		if (sticker.mediaText.text.contains("\\n")) {//format
                    			formatStr = sticker.mediaText.text.replaceAll("\\\\n", "\n");
                    		} else {
                    			formatStr = sticker.mediaText.text;
                    		}
                        	if (!TextUtils.isEmpty(formatStr)) {
               					sDateFormat = new SimpleDateFormat(formatStr);
								long pickDate = BTEngine.singleton().getConfig().getPickDate();
								String dateStr;
                            	if (pickDate > 0) {
									dateStr = sDateFormat.format(new Date(pickDate));
                            	} else if (mPhotoTime > 0) {
                            		dateStr = sDateFormat.format(new Date(mPhotoTime));
                            	} else {
                            		dateStr = sDateFormat.format(new Date());
                            	}
									page.setStickerText(dateStr);
                            }
                        }
			  		} else if (textStickerType == 2) {
            			// Text type 2 is the age since the stored birthday up to now; without a
            			// birthday it falls back to the sticker's own text, then to a sample
            			// string.
            			long birthTime = BTEngine.singleton().getConfig().getBirthday();
						if (birthTime > 0) {
							Date birthDate = new Date(birthTime);
							Date endDate = new Date();
							String text = Utils.formatInfo(StickerAddActivity.this, birthDate, endDate);
							if (!TextUtils.isEmpty(text)) {
							    page.setStickerText(text);
                            }
						} else if (!TextUtils.isEmpty(sticker.mediaText.text)) {
						    page.setStickerText(sticker.mediaText.text);
                        } else {
                            page.setStickerText(getString(R.string.str_baby_age_sample));
                        }
			  		} else if (textStickerType == 0) {
                        // Text type 0 is plain text; text carried over from a replaced sticker
                        // takes precedence over the sticker's default.
                        if (!TextUtils.isEmpty(contentDelete)) {
                            page.setStickerText(contentDelete);
                        } else if (!TextUtils.isEmpty(sticker.mediaText.text)) {
                            page.setStickerText(sticker.mediaText.text);
                        }
                    }

                    // Read only for text stickers, so the first-use tip can appear only when a
                    // text sticker is added.
                    showTipsCover = BTEngine.singleton().getConfig().getStickerCoverShow();
			   }
			} else {
		    	// Placeholder for a sticker that is not parsed yet: a square built from a quarter
		    	// of the screen width (180 on a 720-pixel screen), hidden until the download
		    	// replaces the page.
		    	int w = screenWidth/4;
		    	int h = w;
		    	rt = new TRect(w, h, w*2, h*2);
		    	page.setVisibility(View.GONE);
		    }
			// Every page covers the whole display area and is centered; the sticker's position
			// inside it comes from setMargin with the rectangle's left and top.
			RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(mImageDisplayWidth, mImageDisplayHeight);
			lpp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	mStickerAddPage.addView(page, lpp);
	    	page.setImageInitDimen(rt.getWidth(), rt.getHeight());
	    	page.setScreenDimen(screenWidth, screenHeight);
	    	page.setMargin(rt.left, rt.top);
	    	page.invalidate();
            page.showControl(!showTipsCover);
            // With the tip active, the page is shown above the cover in mStickerContainer until
            // confirmCover or onCoverHide moves it back.
            if (showTipsCover) {
                mStickerAddPage.removeView(page);
                mStickerContainer.addView(page);
                showTipView(true);
                page.setIsCover(true);
            }
		} catch (TException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e){
		}
  }

    /**
     * Releases views, the image list, the preview bitmap, the thumbnail loader and the date
     * dialog. The stickers in itemList stay in the engine unless setDataAndFinish cleared them.
     */
    @Override
    protected void onDestroy() {
        BTLog.e(TAG, "life-cycle onDestroy");
    	if (mStickerAddPage != null) {
    		mStickerAddPage.removeAllViews();
    	}
        if (mImageList != null) {
            mImageList.close();
            mImageList = null;
        }
        if (tempScreen != null && !tempScreen.isRecycled()) {
            tempScreen.recycle();
        }
        if (imageLoader != null) {
          imageLoader.release();
        }
        destoryBTDateDialog();
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureAvailable");
        textureAvailable = true;
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureSizeChanged");
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureDestroyed");
        // Returning false tells TextureView not to release the SurfaceTexture itself; with
        // textureAvailable false, Save stays disabled.
        textureAvailable = false;
        return false;
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        BTLog.e(TAG, "life-cycle onSurfaceTextureUpdated");
    }

    /**
     * Resets the spinner and reloads the current tab, except while the sticker selector flag is
     * set.
     */
    @Override
    protected void onResume() {
        BTLog.e(TAG, "life-cycle onResume");
        showLoading(false);
        if (!isShowingStickerSelector) {
          loadCurrentTabStickers();
        }
        super.onResume();
    }

    /**
     * Keeps a reference to the current strip list so initHorizontalList can skip rebuilding the
     * adapter when nothing changed.
     */
    @Override
    protected void onPause() {
        BTLog.e(TAG, "life-cycle onPause");
        mCurBtmStickerListBack = mCurBtmStickerList;
        super.onPause();
    }

    boolean isAnimRunning;

    /**
     * Back first clears the sticker selector flag, then closes the "more" panel, and only then
     * cancels a running download and leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (isShowingStickerSelector) {
            isAnimRunning = true;
            isShowingStickerSelector = false;
        } else if (isMoreLayoutShow) {
          showMoreLayout(false, true);
        } else {
          if (mDownloadThread != null) {
            mDownloadThread.cancel();
            mDownloadThread = null;
          }
          super.onBackPressed();
        }
  }

    /**
     * Shows or hides the saving spinner and disables the sticker strip and every sticker page
     * while visible. A call with the current state returns at once, so the animation is not
     * restarted.
     */
    @UiThread
  void showLoading(boolean visible) {
	  if (visible == isLoading) {
		return;
	  }

	  isLoading = visible;
	  if (mProgress != null) {
		  if (visible) {
			  if (mProgress.getVisibility() == View.GONE || mProgress.getVisibility() == View.INVISIBLE) {
				  mProgress.setVisibility(View.VISIBLE);
				  if (mProgressTv != null) {
					  mProgressTv.setText(R.string.str_is_saving);
				  }
				  if (mLoadingAnim != null && mProgressIv != null) {
					  mProgressIv.startAnimation(mLoadingAnim);
				  }
			  }
		  } else {
			  if (mProgressIv != null) {
				  mProgressIv.clearAnimation();
			  }
			  if (mProgress.getVisibility() == View.VISIBLE) {
				  mProgress.setVisibility(View.GONE);
			  }
		    }
		}
	  if(isLoading) {
      stickerBottomListview.setEnabled(false);
    } else {
      stickerBottomListview.setEnabled(true);
    }
    if (itemList != null && !itemList.isEmpty()) {
      for (int i = 0; i < itemList.size(); i++) {
        StickerItem item = itemList.get(i);
        if (item.ui != null) {
          item.ui.setIsLoading(isLoading);
        }
      }
    }
	}

    private void sendSavedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("action_photo_saved");
        sendBroadcast(intent);
    }

    /**
     * Handles the delayed messages from doStickerItemClicked. The frame message shows the
     * placeholder and queues the loading message; both do nothing once the data is local or the
     * item is no longer in itemList.
     */
    @Override
	protected void handleMessage(Message msg) {
	  switch (msg.what) {
        case MSG_SHOW_STICKER_FRAME:
          ThemeDataNew data = (ThemeDataNew) msg.obj;
          if(data != null && !data.isLocal && itemList != null) {
            for(int i=0; i<itemList.size(); i++) {
              if(data.equals(itemList.get(i).data)) {
                final StickerPage ui = itemList.get(i).ui;
                ui.setVisibility(View.VISIBLE);
                ui.showControl(true);
                Message m1 = mHandler.obtainMessage(MSG_SHOW_STICKER_LOADING);
                m1.obj = data;
                mHandler.sendMessageDelayed(m1, SHOW_STICKER_LOADING_DELAY);
                break;
              }
            }
          }
          break;
        case MSG_SHOW_STICKER_LOADING:
          ThemeDataNew data1 = (ThemeDataNew) msg.obj;
          if (data1 != null && !data1.isLocal && itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
              if (data1.equals(itemList.get(i).data)) {
                final StickerPage ui = itemList.get(i).ui;
                ui.setVisibility(View.VISIBLE);
                ui.showControl(true);
                ui.showLoading(true);
                break;
              }
            }
          }
          break;
        default:
            break;
      }
	}

  /**
   * Rebuilds curMixedList from the current sub-directories, skipping empty ones; sub-directories A
   * (3 stickers), B (0) and C (5) give title A, content A, title C, content C.
   */
  private void prepareCurMixedList() {
    if (curDirectoryData != null && curDirectoryData.subDirectoryList != null) {
      curMixedList.clear();
      for (ResDirData data : curDirectoryData.subDirectoryList) {
        if (data.stickerDataList != null && !data.stickerDataList.isEmpty()) {
          ListItemTitle title = new ListItemTitle();
          title.name = data.name;
          curMixedList.add(title);
          ListItemContent content = new ListItemContent();
          content.dir = data;
          curMixedList.add(content);
        }
      }
    }
  }

  private boolean mIsScroll;
  boolean isLoading;
  int surfaceContainerHeight;
  int surfaceContainerWidth;
  MoreListAdapter moreListAdapter;
  private List<ThemeDataNew> mCurBtmStickerList;
  private List<ThemeDataNew> mGridStickerList;
  private List<ThemeDataNew> mCurBtmStickerListBack;
  private List<List<ThemeDataNew>> mBtmStickerList;// 底部列表所有内容数据
  private List<ResDirData> mDirList;
  StickerListAdapter mStickerHoriListAdapter;// 底部Adapter
  private StickerGridAdapter moreGridAdapter;
  private SimpleDateFormat sDateFormat;
  private ImageLoader imageLoader;

    private boolean textureAvailable;

  /**
   * Called by ImageLoader when a thumbnail is ready; updateThumb moves the work to the UI thread.
   */
  @Override
  public void onImageLoaded(V2ResData data, Bitmap bitmap, int position) {
    updateThumb(data, bitmap, position);
  }

  /**
   * Puts a loaded thumbnail into the visible cell for its position, in the grid when the "more"
   * panel is open, otherwise in the strip if the sticker is in the strip list. Off-screen
   * positions are skipped; with first 5 and 4 children, position 7 maps to child 2 and position 10
   * to none.
   */
  @UiThread
  void updateThumb(V2ResData data, Bitmap bitmap, int position) {
    if (data instanceof ThemeDataNew) {
      ThemeDataNew stickerData = (ThemeDataNew) data;
      if (isMoreLayoutShow) {
        if (moreGridView != null) {
          View view = null;
          int first = moreGridView.getFirstVisiblePosition();
          int count = moreGridView.getChildCount();
          if (position >= first && position < first + count) {
            view = moreGridView.getChildAt(position - first);
          }
          if (view != null) {
            StickerMoreGridItemLayout item = (StickerMoreGridItemLayout) view;
            item.itemImage.setImageBitmap(bitmap);
          }
        }
      } else {
        if (mCurBtmStickerList != null && mCurBtmStickerList.contains(stickerData)) {
          if (stickerBottomListview != null) {
            View view = null;
            int first = stickerBottomListview.getFirstVisiblePosition();
            int count = stickerBottomListview.getChildCount();
            if (position >= first && position < first + count) {
              view = stickerBottomListview.getChildAt(position - first);
            }
            if (view != null) {
              StickerListItem item = (StickerListItem) view;
              item.image.setImageBitmap(bitmap);
            }
          }
        }
      }
    }
  }

  /**
   * Adapter for the sectioned sub-directory list with two view types: a title row and a content
   * row holding a grid of that sub-directory's stickers.
   */
  class MoreListAdapter extends BaseAdapter {

    public static final int TYPE_TITLE = 0;
    public static final int TYPE_CONTENT = 1;
    private Context mContext;
    private List<ListBaseItem> list;

    public MoreListAdapter(Context context, List<ListBaseItem> list) {
      mContext = context;
      this.list = list;
    }

    public void setDatas(List<ListBaseItem> list) {
      this.list = list;
    }
    @Override
    public int getItemViewType(int position) {
      // Positions outside the list report TYPE_TITLE, so the list never sees a type other than the
      // two it declares.
      if (list != null && position >= 0 && position < list.size()) {
        return list.get(position).type;
      }
      return TYPE_TITLE;
    }

    @Override
    public int getViewTypeCount() {
      return 2;
    }
    @Override
    public int getCount() {
      return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
      if (list != null && position >= 0 && position < list.size()) {
        return list.get(position);
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      ListBaseItem item = (ListBaseItem) getItem(position);
      if (item == null) {
        view = null;
      } else {
        // Recycled views are reused as they are; ListView reuses views only within the same view
        // type, so the casts below match the row.
        if (convertView == null) {
          if (item.type == TYPE_TITLE) {
            view = SubDirectoryTitleLayout_.build(StickerAddActivity.this);
          } else if (item.type == TYPE_CONTENT) {
            view = SubDirectoryContentLayout_.build(StickerAddActivity.this);
          }
        } else {
          view = convertView;
        }
          if (view != null) {
            if (item.type == TYPE_TITLE) {
              SubDirectoryTitleLayout  titleLayout = (SubDirectoryTitleLayout) view;
              ListItemTitle itemTitle = (ListItemTitle) item;
              titleLayout.setSubTitle(itemTitle.name);
            } else if (item.type == TYPE_CONTENT) {
              final ListItemContent lic = (ListItemContent) item;
              SubDirectoryContentLayout  contentLayout = (SubDirectoryContentLayout) view;
              contentLayout.setOnGridItemClickListener(new SubDirectoryContentLayout.OnGridItemClickListener() {

                @Override
                public void onGridItemClicked(ThemeDataNew data) {
                  // Same limit check as doStickerItemClick, done here because this path calls
                  // doStickerItemClicked directly.
                  if(itemList != null && !itemList.isEmpty() && itemList.size() >= MAX_STICKER_COUNT ) {
                    CommonUtils.showToastShort(StickerAddActivity.this, R.string.max_sticker_tips);
                    return ;
                  }
                  if (data != null) {
                    showMoreLayout(false, true);
                    doStickerItemClicked(data);
                    setStickerList();
                    // After adding, the strip is switched to this sub-directory's stickers and
                    // scrolled to the picked one.
                    refreshBtmListView(data, lic.dir.stickerDataList);
                  }
                }
              });
              contentLayout.setData(lic);
              RelativeLayout.LayoutParams containerLp;

              int spaceH = 0;
              int count = lic.dir.stickerDataList.size();
              int thumbH = ScaleUtils.scale(160);
              int thumbMax = 4;
              int vertSpace = ScaleUtils.scale(24);

              int marginIndicator = ScaleUtils.scale(24);
              int indicatorHeight = ScaleUtils.scale(16);
              int bottomMargin = ScaleUtils.scale(54);

              // Row height grows with the sticker count in rows of four, up to three rows. If
              // scale were the identity, the base is 0 + 24 + 16 + 54 = 94, and 6 stickers give 94
              // + 2 × 160 + 24 = 438.
              int containerH = spaceH + marginIndicator + indicatorHeight + bottomMargin;
              if (count <= thumbMax) {
                containerH += thumbH;
              } else if (count <= thumbMax * 2) {
                containerH += thumbH * 2 + vertSpace;
              } else {
                containerH += thumbH*3 + vertSpace*2;
              }
              containerLp = (android.widget.RelativeLayout.LayoutParams) contentLayout.findViewById(R.id.container).getLayoutParams();
              containerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
              if (containerLp != null) {
                containerLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                containerLp.height = containerH;
                contentLayout.findViewById(R.id.container).setLayoutParams(containerLp);
              }
            }
          }
      }
      return view;
    }

  }

  /**
   * Opening shows the sectioned list for directories with sub-directories, or the four-column grid
   * otherwise, creating each adapter on first use. Closing hides the panel and reloads the strip
   * through updateStickerList.
   */
  private void showMoreLayout(boolean isShow, boolean needAnim) {
	isMoreLayoutShow = isShow;
    if(isShow) {
	      if (curDirectoryData != null ) {
	    	  if (curDirectoryData.hasSubDir) {
	    		  if (moreListAdapter == null ) {
	    			  moreListAdapter = new MoreListAdapter(this, curMixedList);
	    			  moreListView.setAdapter(moreListAdapter);
	    		  } else {
	    			  moreListAdapter.setDatas(curMixedList);
	    			  moreListAdapter.notifyDataSetChanged();
	    		  }
	    		  moreGridView.setVisibility(View.GONE);
	    		  moreListView.setVisibility(View.VISIBLE);
	    	  } else {
	    		  if (moreGridAdapter == null ) {
	    			  moreGridAdapter = new StickerGridAdapter(this, mGridStickerList);
                      moreGridAdapter.setImageLoader(imageLoader);
	    			  moreGridView.setAdapter(moreGridAdapter);
	    		  } else {
	    			  moreGridAdapter.setData(mGridStickerList);
	    			  moreGridAdapter.notifyDataSetChanged();
	    		  }
	    		  moreGridView.setVisibility(View.VISIBLE);
	    		  moreListView.setVisibility(View.GONE);
	    	  }
	      }
	      moreLayout.setVisibility(View.VISIBLE);

    } else {
        // INVISIBLE keeps the panel's layout, and updateStickerList runs after isMoreLayoutShow is
        // already false, so it refreshes the strip.
        moreLayout.setVisibility(View.INVISIBLE);
        updateStickerList();
    }
  }

  /**
   * Finds startData in stickerList by resId and, when found, replaces the strip's contents with
   * that list and scrolls to it, storing the offset for the current tab. If it is not found, the
   * strip is left as it was.
   */
  private void refreshBtmListView(ThemeDataNew startData, final List<ThemeDataNew> stickerList) {
      int position = -1;
      if (startData != null && stickerList != null && !stickerList.isEmpty()) {
          for (int i = 0; i < stickerList.size(); i++) {
              ThemeDataNew data = stickerList.get(i);
              if (data.resId == startData.resId) {
                  position = i;
                  break;
              }
          }
      }
      if (position != -1) {
          if (mCurBtmStickerList == null) {
          	  mCurBtmStickerList = new ArrayList<ThemeDataNew>();
          } else {
            mCurBtmStickerList.clear();
          }
          mCurBtmStickerList.addAll(stickerList);
          if (mStickerHoriListAdapter != null) {
            mStickerHoriListAdapter.setData(mCurBtmStickerList);
            mStickerHoriListAdapter.notifyDataSetChanged();
          }
          if (stickerBottomListview != null) {
            scrollChangedEnable = false;
            int pos = position * ScaleUtils.scale(138) + ScaleUtils.scale(49);
            stickerBottomListview.scrollTo(pos);
            mPositionList[mCurrentSelected] = pos;
          }
      }
  }
  /**
   * Stores the current strip list as the current tab's cache, so the next load of this tab takes
   * the grid-only path. An empty or null list is not stored.
   */
  private void setStickerList() {
    if (mCurBtmStickerList != null && !mCurBtmStickerList.isEmpty()) {
      if (mBtmStickerList != null && mBtmStickerList.size() > mCurrentSelected) {
        mBtmStickerList.set(mCurrentSelected, mCurBtmStickerList);
      }
    }
  }

  @AnimationRes(R.anim.video_save_load_anim)
  Animation mLoadingAnim;

  @DimensionRes
  float sticker_thumb_dim;

    /**
     * Opens the shared date picker for the age (type 2) or date (type 1) sticker, starting from
     * the stored date or today. The chosen day is saved in the config and, when text is produced,
     * written onto the page.
     */
    private void showBirthChooseDlg(final StickerPage page, final int type) {
        Calendar calendar = Calendar.getInstance();
        if (type == 2) {
            long birthTime = BTEngine.singleton().getConfig().getBirthday();
            if (birthTime > 0) {
                calendar.setTime(new Date(birthTime));
            } else {
                calendar.setTime(new Date());
            }
        } else if (type == 1) {
        	long pickDate = BTEngine.singleton().getConfig().getPickDate();
        	if (pickDate > 0) {
        		calendar.setTime(new Date(pickDate));
            } else {
            	calendar.setTime(new Date());
            }
        }
        if (mBTDatePickerDialog == null) {
            mBTDatePickerDialog = new BTDatePickerDialog(this, true, 0, System.currentTimeMillis());
        }
        mBTDatePickerDialog.updateTitleOnly(type);
        // Calendar.MONTH is zero-based, so one is added before it goes to setDate.
        mBTDatePickerDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        mBTDatePickerDialog.setOnBTDateSetListener(new BTDatePickerDialog.OnBTDateSetListener() {

            @Override
            public void onBTDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // The picked day is set to midnight with zero milliseconds before it is stored or
                // formatted.
                c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date d = c.getTime();
                String text = null;
                if (type == 2) {
                    Date endDate = new Date();
                    text = Utils.formatInfo(StickerAddActivity.this, d, endDate);
                    BTEngine.singleton().getConfig().setBirthday(d.getTime());
                } else if (type == 1) {
                	// The date text is produced only if a pattern was prepared; the picked date is
                	// saved either way.
                	if (sDateFormat != null) {
           				text = sDateFormat.format(d);
                	}
                	BTEngine.singleton().getConfig().setPickDate(d.getTime());
                }
                if (!TextUtils.isEmpty(text)) {
                    page.setStickerText(text);
                }
            }

            @Override
            public void onBTDateCancel() {

            }
        });
        mBTDatePickerDialog.show();
    }

    private void destoryBTDateDialog() {
        if (mBTDatePickerDialog != null) {
            mBTDatePickerDialog.destory();
        }
    }

    /**
     * While shown, the tip layout consumes every touch, so only the confirm button and the cover
     * page can be used. Hiding also clears showTipsCover, which enables downloads, picks and Save
     * again.
     */
    private void showTipView(boolean isShow) {
        if (isShow) {
            mTextTipLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            if (mTextTipLayout.getVisibility() != View.VISIBLE) {
                mTextTipLayout.setVisibility(View.VISIBLE);
            }
            if (mStickerCover.getVisibility() != View.VISIBLE) {
                mStickerCover.setVisibility(View.VISIBLE);
            }
        } else {
            showTipsCover = false;
            if (mTextTipLayout.getVisibility() == View.VISIBLE) {
                mTextTipLayout.setVisibility(View.GONE);
            }
            if (mStickerCover.getVisibility() == View.VISIBLE) {
                mStickerCover.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Confirms the first-use tip like onCoverHide and then opens the text editor for the page that
     * was under the cover.
     */
    @Click({R.id.iv_confirm})
    void coverConfirm() {
        BTEngine.singleton().getConfig().setStickerCoverShow(false);
        StickerPage page = null;
        if(mStickerContainer.getChildCount() > 0) {
            page = (StickerPage) mStickerContainer.getChildAt(0);
            mStickerContainer.removeView(page);
            mStickerAddPage.addView(page);
            page.setIsCover(false);
            page.showControl(true);
        }
        showTipView(false);
        if (page != null) {
        	page.doTextClick();
        }
    }
}
