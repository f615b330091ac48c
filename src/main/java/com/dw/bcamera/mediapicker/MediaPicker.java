/*
 * An Android activity that lets the user pick photos or a video in three steps: a folder list, the
 * thumbnail gallery of one folder, and a full-screen pager over that gallery. mState records which
 * step is showing. onBrowserTo, onPreview and onBackTo move between the steps, and the lifecycle
 * callbacks, broadcasts and database observer go only to the view that matches mState. A video
 * pick is checked in onAdd and then handed to the trim screen. A photo pick either opens the
 * effect editor, returns one path to the caller, or in puzzle mode collects thumbnails in
 * mFileMap, which clickSelectOk sends to the puzzle template screen and updateImageList refreshes
 * from its result.
 */
package com.dw.bcamera.mediapicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.BaseActivity;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.camera.SimpleCameraActivity1;
import com.dw.bcamera.engine.Config;
import com.dw.bcamera.mv.MVActivity_;
import com.dw.bcamera.photoeffect.BaoPhotoEffectActivity_;
import com.dw.bcamera.photopuzzle.PuzzleTemplateActivity_;
import com.dw.bcamera.videotrim.VideoTrimActivity;
import com.dw.bcamera.widget.TitleBar;
import com.dw.bcap.videoengine.TMediaKit;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the listener for both the folder list and the gallery, so the child views report
 * browsing, picks and previews back here.
 */
public class MediaPicker extends BaseActivity implements FolderListView.OnListener, ImageGallery.OnPickerListener {

    private static final int VIDEO_CLIP = 4;
    /**
     * Request codes are compared in onActivityResult; a result for REQUEST_PHOTO_EDIT has no case
     * of its own and lands in the default branch.
     */
    private static final int REQUEST_PHOTO_EDIT = 5;
    private static final int REQUEST_PHOTO_PUZZLE = 6;

    private TitleBar mTitleBar;
    private FolderListView mFolderList;
    private ImageGallery mImageGallery;
    /**
     * Folder count taken when a gallery is opened; onBackTo finishes instead of returning to the
     * folders when it is 1 or less.
     */
    private int mFolderCount = 0;
    /**
     * These values are saved in the instance state, so a restored activity comes back to the same
     * step.
     */
    public static final int STATE_IN_FOLDER = 1;
    public static final int STATE_IN_GALLERY = 2;
    public static final int STATE_IN_LARGE_VIEW = 3;
    private int mState = STATE_IN_FOLDER;
    private Handler mHandler = new Handler();
    /**
     * Together with the next few fields, these are the gallery's browse parameters; they are saved
     * and restored so that onStart can reopen the same folder.
     */
    private int mInclusion;
    private String mPath = null;
    private String mBucketId = null;
    private String mName = null;
    /**
     * The bucket opened before the current one, read by isLastBucket.
     */
    private String mLastBucketId = null;
    private long mSelectBid;
    private BroadcastReceiver mReceiver;
    private ContentObserver mDbObserver;

    /**
     * Insertion-ordered picks handed out live by getPickerData; onDestroy clears it and sets it to
     * null.
     */
    private LinkedHashMap<Uri, Util.PickerData> mPickerData = null;
    private boolean mIsMultiSelect = false;
    private boolean mSelectVideo = false;
    private int mThumbWidth;
    private int mThumbHeight;
    private int mScreenWidth;
    private long mSelectedVideoTime;
    private String mSelectedVideoFile;

    // puzzle ui
    boolean mIsPuzzle = false;
    boolean mIsPuzzleChangeImage = false;
    private int mMinPhotos = 0;   //最少选择图片数;
    private int mMaxPhotos = 0;   //最多选择图片数;
    private TextView mSelectTipTv;
    private TextView mSelectedTipTv;
    private LinearLayout mSelectedThumbsLyout;
    private HorizontalScrollView mSelectedThumbsScroll;
    private ImageView mAddIv;
    /**
     * Keys are the inflated thumbnail item layouts in the strip and values are file paths, so the
     * map size is the puzzle selection count.
     */
    private Map<View, String> mFileMap = new HashMap<View, String>();
    private ViewPager mLargeView;
    /**
     * Created on the first preview; it stays null until then, which is why onStart checks it.
     */
    private MyLargeViewAdapter mPageAdapter;
    private ViewGroup mBottomBar;
    /**
     * Looked up and styled on the first call to showNoImagesView.
     */
    private View mNoImagesView = null;
    private ImageView mNoneIv;
    private TextView mNoneTv;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        // Must run before any ScaleUtils.scale call, including the title bar height below and the
        // sizes in showNoImagesView.
        ScaleUtils.scaleInit(this, 1280, 720, 320);

        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        disp.getMetrics(displayMetrics);
        mScreenWidth = disp.getWidth();

        setContentView(R.layout.picker);

        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        mTitleBar.setRightTool(103);
        // Cancel finishes with RESULT_CANCELED from any step, while back (next listener) goes back
        // one step through onBackTo.
        mTitleBar.setOnCancelBaoListener(new TitleBar.OnCancelBaoListener() {
            @Override
            public void onCancelBao(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mTitleBar.setLeftTool(101);
        mTitleBar.setOnBackBaoListener(new TitleBar.OnBackBaoListener() {
            @Override
            public void onBackBao(View v) {
                onBackTo();
            }
        });

        ViewGroup.LayoutParams lp = mTitleBar.getLayoutParams();
        lp.height = ScaleUtils.scale(88);
        mTitleBar.setLayoutParams(lp);

        Intent intent = getIntent();
        // The intent extras choose the mode: single or multi select, photo or video, and puzzle or
        // change-image, each with its own result path.
        mIsMultiSelect = intent.getBooleanExtra("multi_sel", false);
        mMaxPhotos = intent.getIntExtra("max_photos", 0);
        mMinPhotos = intent.getIntExtra("min_photos", 0);

        mIsPuzzle = intent.getBooleanExtra("is_puzzle", false);
        mIsPuzzleChangeImage = intent.getBooleanExtra("is_puzzle_change_image", false);
        mSelectVideo = intent.getBooleanExtra("sel_video", false);

        if (mSelectVideo) {
            mTitleBar.setTitle(R.string.select_record);
        } else {
            mTitleBar.setTitle(R.string.select_photo);
        }

        mThumbWidth = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_w);
        mThumbHeight = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_h);

        // Only the browse step and its parameters are restored; the picks and the puzzle strip
        // start empty.
        if (icicle != null) {
            mState = icicle.getInt("state", STATE_IN_FOLDER);
            mInclusion = icicle.getInt("inclusion", 0);
            mPath = icicle.getString("path");
            mBucketId = icicle.getString("bucket_id");
            mLastBucketId = icicle.getString("last_bucket_id");
            mName = icicle.getString("mName");
            mSelectBid = icicle.getLong("select_bid", 0);
        }

        mPickerData = new LinkedHashMap<Uri, Util.PickerData>();

        mFolderList = (FolderListView) findViewById(R.id.folder_list);
        mFolderList.setListener(this);
        mFolderList.setMediaPicker(this);
        mFolderList.setThumbnailSize(mThumbWidth, mThumbHeight);
        mFolderList.setSelectVideo(mSelectVideo);

        mImageGallery = (ImageGallery) findViewById(R.id.gallery);
        mImageGallery.setListener(this);
        mImageGallery.setOnPickerListener(this);
        mImageGallery.setMediaPicker(this);
        // The select-all option appears only for multi select with a maximum above 9, for example
        // max_photos 20 but not 9.
        mImageGallery.setNeedSelectAll(mIsMultiSelect && mMaxPhotos > 9);
        mImageGallery.setIsMultiSelect(mIsMultiSelect);
        mImageGallery.setThumbnailSize(mThumbWidth, mThumbHeight);

        // Any state other than the folder list, including the large view, shows the gallery
        // underneath.
        if (mState == STATE_IN_FOLDER) {
            mFolderList.setVisibility(View.VISIBLE);
            mImageGallery.setVisibility(View.GONE);
        } else {
            mFolderList.setVisibility(View.GONE);
            mImageGallery.setVisibility(View.VISIBLE);
        }

        // Media mount and scanner broadcasts go to the visible child only; in the large view
        // neither child receives them.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mState == STATE_IN_FOLDER) {
                    mFolderList.onReceiveMediaBroadcast(intent);
                } else if (mState == STATE_IN_GALLERY) {
                    mImageGallery.onReceiveMediaBroadcast(intent);
                }
            }
        };

        // Image database changes rebuild the folder list only while it is showing, and pass along
        // whether the media scanner is still running.
        mDbObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                if (mState == STATE_IN_FOLDER) {
                    mFolderList.rebake(false, ImageManager.isMediaScannerScanning(getContentResolver()));
                }
            }
        };

        ImageManager.ensureOSXCompatibleFolder();

        mSelectedThumbsScroll = (HorizontalScrollView) findViewById(R.id.selected_thumbs_scrolle);
        mSelectedThumbsLyout = (LinearLayout) findViewById(R.id.selected_thumbs);
        mAddIv = (ImageView) findViewById(R.id.add_iv);
        mLargeView = (ViewPager) findViewById(R.id.largre_view);

        mBottomBar = (ViewGroup) findViewById(R.id.bottom_bar);
        mBottomBar.setVisibility(mIsPuzzle ? View.VISIBLE : View.GONE);

        if (mIsPuzzle) {
            // The add button takes the image at the pager's current page; it is shown only in the
            // large view, where the adapter already exists.
            mAddIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IImageList imageList = mPageAdapter.getImageList();
                    if (imageList != null) {
                        final int position = mLargeView.getCurrentItem();
                        IImage image = imageList.getImageAt(position);
                        addImage(image);
                    }
                }
            });

            mSelectTipTv = (TextView) findViewById(R.id.select_tip);
            mSelectedTipTv = (TextView) findViewById(R.id.selected_tip);

            // Fills both placeholders of the tip with the minimum and maximum counts, then shows a
            // selected count of 0.
            String tip = getString(R.string.str_media_picker_select_tip, mMinPhotos, mMaxPhotos);
            mSelectTipTv.setText(tip);
            updateSelectedTip(0, mMaxPhotos);
        }


    }

    /**
     * mSelectedTipTv is bound only in puzzle mode, and every caller runs only in that mode.
     */
    private void updateSelectedTip(int selectNum, int needNum) {
        String tip = getString(R.string.str_media_picker_selected_tip, selectNum, needNum);
        mSelectedTipTv.setText(tip);
    }

    public int getState() {
        return mState;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts the view that was showing when stopped; the else branch covers both the gallery
        // and the large view.
        if (mState == STATE_IN_FOLDER) {
            mFolderList.onStart();
        } else {
            mImageGallery.onStart(mInclusion, mPath, mBucketId, mSelectBid,
                                  isLastBucket(mBucketId));
            // Hands the pager the list the gallery holds after its restart, so the pages and
            // thumbnails refer to the same list.
            if (mPageAdapter != null && mLargeView.getVisibility() == View.VISIBLE) {
                mPageAdapter.setImageList(mImageGallery.getImageList());
            }
        }

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // These media broadcasts carry file: data URIs, and a filter with no data scheme would not
        // match them.
        iFilter.addDataScheme("file");
        registerReceiver(mReceiver, iFilter);
        // With notifyForDescendants set to true, changes to individual image rows under the
        // external images URI also trigger the observer.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                mDbObserver);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart; it also shows the system bars again in case the large view had hidden
        // them.
        if (mState == STATE_IN_FOLDER) {
            mFolderList.onStop();
        } else {
            mImageGallery.onStop();
            setUiVisibility(true);
        }
        // Paired with the registrations in onStart, so each start and stop cycle registers exactly
        // once.
        unregisterReceiver(mReceiver);
        getContentResolver().unregisterContentObserver(mDbObserver);
    }

    public void onDestroy() {
        super.onDestroy();
        if (mPickerData != null) {
            mPickerData.clear();
            mPickerData = null;
        }
        mFileMap.clear();
    }

    /**
     * The keys must match the ones read in onCreate.
     */
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putInt("state", mState);
        icicle.putInt("inclusion", mInclusion);
        icicle.putString("path", mPath);
        icicle.putString("bucket_id", mBucketId);
        icicle.putString("last_bucket_id", mLastBucketId);
        icicle.putString("mName", mName);
        icicle.putLong("select_bid", mSelectBid);
    }

    @Override
    public void showNoImagesView() {
        // The view is configured once, with a different drawable, size and text gap for photo and
        // video mode; later calls only make it visible.
        if (mNoImagesView == null) {
            mNoImagesView = findViewById(R.id.no_images);
            mNoneIv = (ImageView) findViewById(R.id.no_pictures_image);
            mNoneTv = (TextView) findViewById(R.id.no_pictures_textview);
            mNoneTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scale(32));
            if (!mSelectVideo) {
                mNoneIv.setImageResource(R.drawable.ic_no_images);
                RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) mNoneIv.getLayoutParams();
                param1.width = ScaleUtils.scale(217);
                param1.height = ScaleUtils.scale(167);
                param1.topMargin = ScaleUtils.scale(380);
                mNoneIv.setLayoutParams(param1);
                mNoneTv.setText(R.string.no_images);
                RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) mNoneTv.getLayoutParams();
                param2.topMargin = ScaleUtils.scale(44);
                mNoneTv.setLayoutParams(param2);
            } else {
                mNoneIv.setImageResource(R.drawable.ic_no_videos);
                RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) mNoneIv.getLayoutParams();
                param1.width = ScaleUtils.scale(231);
                param1.height = ScaleUtils.scale(137);
                param1.topMargin = ScaleUtils.scale(380);
                mNoneIv.setLayoutParams(param1);
                mNoneTv.setText(R.string.no_videos);
                RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) mNoneTv.getLayoutParams();
                param2.topMargin = ScaleUtils.scale(72);
                mNoneTv.setLayoutParams(param2);
            }
        }

        mNoImagesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoImagesView() {
        if (mNoImagesView != null) {
            mNoImagesView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBrowserTo(int include, String dir, String path, String name, long bid) {
        mInclusion = include;
        mPath = path;
        mBucketId = dir;
        mName = name;
        mSelectBid = bid;
        mFolderCount = mFolderList.getCount();
        mState = STATE_IN_GALLERY;
        mFolderList.setVisibility(View.GONE);
        mFolderList.onStop();
        mImageGallery.setVisibility(View.VISIBLE);
        mImageGallery.onStart(mInclusion, mPath, mBucketId, bid, isLastBucket(dir));
        // This is updated only after the gallery starts, so isLastBucket above compared against
        // the previous bucket; for example, opening A, going back and opening A again passes true.
        mLastBucketId = dir;
    }

    /**
     * A null or empty bucket id counts as the same as another null or empty one; for example, a
     * null mLastBucketId and "" give true.
     */
    private boolean isLastBucket(String thisBucketId) {
        if (!TextUtils.isEmpty(thisBucketId)) {
            return thisBucketId.equals(mLastBucketId);
        } else {
            return TextUtils.isEmpty(mLastBucketId);
        }
    }

    /**
     * Only the back key is consumed and routed to onBackTo; for other keys the method returns
     * false without calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackTo();
                r = true;
                break;
        }
        return r;
    }

    /**
     * Needs API 11 or higher and does nothing on older versions; false hides the status bar and
     * dims the navigation for the pager, and true restores both.
     */
    @TargetApi(11)
    @SuppressLint("InlinedApi")
    private void setUiVisibility(boolean open) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (open) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
    }

    /**
     * Each back step moves one level up: the folder list cancels and finishes, the large view
     * returns to the gallery, and a gallery with at most one folder finishes because the folder
     * list would offer no other choice.
     */
    private void onBackTo() {
        if (mState == STATE_IN_FOLDER) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (mState == STATE_IN_LARGE_VIEW) {
            mState = STATE_IN_GALLERY;
            // Detaching the adapter lets the pager remove its pages before it is hidden.
            mLargeView.setAdapter(null);
            mLargeView.setVisibility(View.GONE);
            mAddIv.setVisibility(View.GONE);
            mTitleBar.showTool(103, true);
            if (mSelectVideo) {
                mTitleBar.setTitle(R.string.select_record);
            } else {
                mTitleBar.setTitle(R.string.select_photo);
            }
            setUiVisibility(true);
        } else if (mFolderCount <= 1) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            backtoFolderList();
        }
    }

    /**
     * Starts the folder list before stopping the gallery, so the visible view is loading when the
     * hidden one stops.
     */
    private void backtoFolderList() {
        mState = STATE_IN_FOLDER;

        mFolderList.setVisibility(View.VISIBLE);
        mFolderList.onStart();
        mImageGallery.setVisibility(View.GONE);

        mImageGallery.onStop();
    }

    /**
     * Returns the live map, not a copy; it is null after onDestroy.
     */
    public LinkedHashMap<Uri, Util.PickerData> getPickerData() {
        return mPickerData;
    }

    /**
     * Checks the video with TMediaKit before accepting it. It rejects, in this order: no media
     * info, a duration under RECORDING_TIME_MIN, a square frame, no video stream, a video codec
     * outside the three accepted ids, and an audio track with codec 0. On a rejection it shows a
     * toast and returns false so the gallery does not keep the pick.
     */
    @Override
    public boolean onAdd(Uri uri, Util.PickerData data) {
        mSelectedVideoFile = data.dataPath;
        mSelectedVideoTime = data.dateToken;
        TMediaKit.TMediaInfo mi = TMediaKit.getMediaInfo(data.dataPath);

        boolean valid = true;
        String errorInfo = null;

        if (mi != null) {
            if (mi.mDuration < SimpleCameraActivity1.RECORDING_TIME_MIN) {
                valid = false;
                errorInfo = getResources().getString(R.string.err_video_time_tooshort);
            } else {
                // A width equal to the height, for example 480x480, is rejected even when the
                // codecs are acceptable.
                if (mi.mVideoWidth == mi.mVideoHeight) {
                    valid = false;
                    errorInfo = getResources().getString(R.string.err_video_ratio_not_supported);
                } else if (!mi.mHasVideo) {
                    valid = false;
                    errorInfo = getResources().getString(R.string.err_video_not_supported);
                } else if (mi.mVideoCodec != 5
                        && mi.mVideoCodec != 28
                        && mi.mVideoCodec != 13) {

                    valid = false;
                    errorInfo = getResources().getString(R.string.err_video_not_supported);
                } else if (mi.mHasAudio) {
                    // detect unsupported audio formats
                    if (mi.mAudioCodec == 0) {
                        valid = false;
                        errorInfo = getResources().getString(R.string.err_video_not_supported);
                    }
                }
            }
        } else {
            valid = false;
            errorInfo = getResources().getString(R.string.str_file_not_exist);
        }

        if (!valid) {
            CommonUtils.showToastShort(this, errorInfo);
            return false;
        }

        final long max_token = 2555978400700L;

        // Caps the selected date token at max_token before the trim screen opens.
        if (mSelectedVideoTime > max_token) {
            mSelectedVideoTime = max_token;
        }

        clipVideo();

        return true;
    }

    /**
     * Does nothing when no video path was stored. The output limits come from CommonUtils, and a
     * failure to start the trim activity is only printed, so the picker stays open.
     */
    private void clipVideo() {
        if (!TextUtils.isEmpty(mSelectedVideoFile)) {
            Intent intent = new Intent(this,
                    VideoTrimActivity.class);
            intent.putExtra("input_file", mSelectedVideoFile);
            intent.putExtra("output_path", Config.getCaptureTempPath());
            intent.putExtra("max_width", CommonUtils.getMaxVideoWidth());
            intent.putExtra("max_height", CommonUtils.getMaxVideoHeight());
            intent.putExtra("max_duration", CommonUtils.getMaxVideoDuration());
            intent.putExtra("out_bitrate", CommonUtils.getMaxVideoBitrate());
            intent.putExtra("out_bitrate_soft", CommonUtils.getMaxVideoBitrateSoft());
            intent.putExtra("hw_support", true);
            try {
                startActivity(intent);
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Deselection needs no bookkeeping here.
     */
    @Override
    public void onDelete(Uri uri) {
    }

    @Override
    public void onLargeView(int index) {
        // Opens a tapped image. It first checks that the file has a path and exists, then in
        // puzzle mode adds it to the strip, in change-image mode returns its path, and otherwise
        // opens the effect editor and logs the entry event.
        IImageList imageList = mImageGallery.getImageList();

        if (imageList != null) {
            IImage image = imageList.getImageAt(index);
            // The system bars are hidden before the file check, so a missing file shows the toast
            // with the bars already hidden.
            setUiVisibility(false);
            if (image != null) {
                File file = null;
                boolean valid = true;

                final String filepath = image.getDataPath();

                if (TextUtils.isEmpty(filepath)) {
                    valid = false;
                }

                if (valid) {
                    file = new File(filepath);
                    if (!file.exists()) {
                        valid = false;
                    }
                }

                if (!valid) {
                    CommonUtils.showToastShort(this,
                            getResources().getString(R.string.str_file_not_exist));
                    return;
                }

                if (mIsPuzzle) {
                    addImage(image);
                } else if (mIsPuzzleChangeImage) {
                    Intent intent = new Intent();
                    intent.putExtra("filename", filepath);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // The valid flag is reused here: setting it to false skips the early return
                    // and reaches the editor launch below.
                    valid = false;
                }

                if (valid) {
                    return;
                }

                Intent intent = new Intent(this, BaoPhotoEffectActivity_.class);
                intent.putExtra("filename", filepath);
                intent.putExtra("uri", image.fullSizeImageUri().toString());

                startActivityForResult(intent, REQUEST_PHOTO_EDIT);

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("Entrance_Type", "Entrance_MH");
                Flurry.logEvent("Entr_Event", parameters);
            }
        }
    }

    @Override
    public void onPreview(int index) {
        mState = STATE_IN_LARGE_VIEW;

        mTitleBar.setTitle("");
        mTitleBar.showTool(103, false);
        mAddIv.setVisibility(View.VISIBLE);

        mLargeView.setVisibility(View.VISIBLE);
        if (mPageAdapter == null) {
            mPageAdapter = new MyLargeViewAdapter(this);
        }
        mPageAdapter.setImageList(mImageGallery.getImageList());
        mLargeView.setAdapter(mPageAdapter);
        mLargeView.setCurrentItem(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, so a cancelled trim or puzzle screen leaves
        // everything as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case VIDEO_CLIP:
                    if (data != null) {
                        String filepath = data
                                .getStringExtra("output_file");
                        int duration = data.getIntExtra("duration",
                                0);
                        // Both a path and a positive duration are needed; the MV screen then gets
                        // a one-element video list and the file URI.
                        if (filepath != null && duration > 0) {
                            final Intent intent = new Intent(MediaPicker.this, MVActivity_.class);
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(filepath);
                            intent.putStringArrayListExtra("key_video_list", list);
                            intent.putExtra("uri", Uri.fromFile(new File(filepath)).toString());
                            startActivity(intent);
                        }
                    }
                    break;
                case REQUEST_PHOTO_PUZZLE:
                    if (data != null) {
                        ArrayList<String> photoList = data.getStringArrayListExtra("puzzle_file_list");
                        updateImageList(photoList);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * BaseActivity's message hook is not used by this screen.
     */
    @Override
    protected void handleMessage(Message msg) {
    }

    /**
     * Pager adapter over an IImageList that reuses the ImageViews of destroyed pages. It holds the
     * context through a WeakReference, so the static adapter does not keep the activity reachable.
     */
    private static class MyLargeViewAdapter extends PagerAdapter {
        private WeakReference<Context> mContext;
        private IImageList mList;
        private List<ImageView> mSubViews = new ArrayList<ImageView>();

        public MyLargeViewAdapter(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        public void setImageList(IImageList list) {
            mList = list;
            // Calls notifyDataSetChanged so the pager counts pages again after the list is
            // swapped.
            notifyDataSetChanged();
        }

        public IImageList getImageList() {
            return mList;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.getCount();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Removed pages go into the pool that instantiateItem takes from.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            mSubViews.add((ImageView) object);
        }

        /**
         * Decodes the full-size bitmap with the container's shorter side and 2 * 1000 * 1000 as
         * the size arguments; for a 720x1280 container the shorter side is 720. A new ImageView is
         * created only when the pool is empty; otherwise the oldest pooled view is reused.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            IImage image = mList.getImageAt(position);

            int min = Math.min(container.getWidth(), container.getHeight());

            Bitmap fullBitmap = image.fullSizeBitmap(min, 2 * 1000 * 1000);

            ImageView imageView = null;
            if (mSubViews.isEmpty()) {
                Context context = mContext.get();
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView = mSubViews.remove(0);
            }

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            container.addView(imageView, lParams);
            imageView.setImageBitmap(fullBitmap);

            return imageView;
        }

    }

    /**
     * Adds one thumbnail to the puzzle strip unless the strip already holds mMaxPhotos items. With
     * max_photos left at its default of 0, every add is refused. Tapping a thumbnail removes both
     * its view and its map entry.
     */
    private void addImage(IImage image) {

        if (mFileMap.size() == mMaxPhotos) {
            String tip = getString(R.string.str_media_picker_select_max_tip, mMaxPhotos);
            CommonUtils.showToastShort(this, tip);
        } else {
            RelativeLayout ll = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.puzzle_media_item, null);

            int width = (int) getResources().getDimension(R.dimen.media_picker_puzzle_item_width);
            int height = (int) getResources().getDimension(R.dimen.media_picker_puzzle_item_height);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    width, height);
            mSelectedThumbsLyout.addView(ll, layoutParams);
            ImageView iv = (ImageView) ll.findViewById(R.id.image_thumb);
            iv.setImageBitmap(image.thumbBitmap(true));
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFileMap.remove(view);
                    mSelectedThumbsLyout.removeView(view);
                    updateSelectedTip(mFileMap.keySet().size(), mMaxPhotos);
                }
            });

            final String lastImage = image.getDataPath();
            mFileMap.put(ll, lastImage);

            updateSelectedTip(mFileMap.size(), mMaxPhotos);

            // Scrolls so the newest thumbnail is visible; for example, 5 items 200 wide in a
            // 720-wide strip give 1000 - 720 = 280. The scroll is posted so it runs after the new
            // child has been laid out.
            final int offset = mFileMap.size() * width - mSelectedThumbsScroll.getWidth();
            if (offset > 0) {
                mSelectedThumbsScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        mSelectedThumbsScroll.smoothScrollTo(offset, 0);
                    }
                });
            }
        }
    }

    /**
     * Refuses to continue below mMinPhotos. Otherwise it sends the map's path values to the puzzle
     * template screen and expects the edited list back under the same extra name.
     */
    public void clickSelectOk(View view) {

        if (mFileMap.keySet().size() < mMinPhotos) {
            String tip = getString(R.string.str_media_picker_select_min_tip, mMinPhotos);
            CommonUtils.showToastShort(this, tip);
        } else {
            ArrayList<String> fileList = new ArrayList<String>(mFileMap.values());
            Intent intent = new Intent(this, PuzzleTemplateActivity_.class);
            intent.putStringArrayListExtra("puzzle_file_list", fileList);
            startActivityForResult(intent, REQUEST_PHOTO_PUZZLE);
        }

    }

    /**
     * Runs only when the returned list has as many paths as the strip. The strip's views and the
     * list are paired by the map's iteration order and the list index. Paths that are equal
     * ignoring case are skipped. A changed path updates the map and reloads that thumbnail through
     * a single-item image list, and any lookup that fails clears the thumbnail instead.
     */
    private void updateImageList(ArrayList<String> files) {
        if (!mFileMap.isEmpty() && mFileMap.size() == files.size()) {
            int i = 0;
            Set<View> keys = mFileMap.keySet();
            for (View key : keys) {
                String old_path = mFileMap.get(key);
                String new_path = files.get(i++);
                if (!new_path.equalsIgnoreCase(old_path)) {
                    mFileMap.put(key, new_path);
                    ImageView iv = (ImageView) ((RelativeLayout) key).findViewById(R.id.image_thumb);
                    Uri uri = Uri.fromFile(new File(new_path));

                    if (uri == null) {
                        iv.setImageBitmap(null);
                        continue;
                    }

                    IImageList imageList = ImageManager.makeImageList(getContentResolver(),
                                                                      uri, 1, 0L, -1);
                    if (imageList == null) {
                        iv.setImageBitmap(null);
                        continue;
                    }

                    IImage image = imageList.getImageForUri(uri);

                    if (image == null) {
                        iv.setImageBitmap(null);
                        continue;
                    }

                    iv.setImageBitmap(image.thumbBitmap(true));
                }
            }
        }
    }
}
