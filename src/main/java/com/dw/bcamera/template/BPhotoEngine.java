/*
 * Runs an editing pipeline for one photo on a private HandlerThread: public methods record
 * settings or post messages, and EngineHandler runs the real work one message at a time. The photo
 * is loaded into mOriginBitmap. Beauty and fix parameters from a TPhotoEditor are processed into
 * curOutput. curOutput is then pushed through a TRunTimeStream with an optional assembler theme,
 * filter, crop rect, rotation and flip to draw the preview surface. Saving renders the same
 * settings again, at up to 2000x1500, into a second stream and writes a JPEG-style file with
 * copied EXIF. Stickers, text frames and mosaic or focus strokes are layered on through the same
 * stream. Results reach the single PhotoEngineListener as (message code, data) callbacks.
 */
package com.dw.bcamera.template;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.btime.baopai.common.model.UserContentData;
import com.dw.bcamera.Flurry;
import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.sticker.StickerItem;
import com.dw.bcamera.sticker.StickerPage;
import com.dw.bcamera.util.Utils;
import com.dw.bcamera.widget.TextContainer;
import com.dw.bcamera.widget.TextLayout;
import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TPoint;
import com.dw.bcap.base.TRect;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.base.TSize;
import com.dw.bcap.photoengine.TImageInfo;
import com.dw.bcap.photoengine.TImageUtils;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.dw.bcap.videoengine.TAspectInfo;
import com.dw.bcap.videoengine.TAssembler;
import com.dw.bcap.videoengine.TDisplayContext;
import com.dw.bcap.videoengine.TFilter;
import com.dw.bcap.videoengine.TFrame;
import com.dw.bcap.videoengine.TRunTimeStream;
import com.dw.bcap.videoengine.TRunTimeTarget;
import com.dw.bcap.videoengine.TSticker;
import com.dw.bcap.videoengine.TTemplateFrame;
import com.dw.bcap.videoengine.TTheme;
import com.dw.common.BTLog;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BPhotoEngine {
    private final static String TAG = BPhotoEngine.class.getSimpleName();
    private final static String TASK_NAME = TAG + "_Task";
    /**
     * Receives every result; callbacks come from the engine thread, from the saveBeautifiedResult
     * thread, or from the caller's thread for methods that run directly.
     */
    private PhotoEngineListener listener;
    /**
     * Surface the preview is drawn to. It is written by the public setters and read on the engine
     * thread when display contexts are built or rendering resumes.
     */
    private SurfaceTexture mHolder;
    private TDisplayContext mDisplayContext;
    /**
     * Preview display context, rebuilt whenever its size differs from displayWidth/displayHeight
     * or surfaceChanged is set.
     */
    private TDisplayContext mDisplayContext4Save;
    /**
     * Preview stream. It is bound to mDisplayContext, so every code path that replaces the context
     * also uninitializes and recreates this stream.
     */
    private TRunTimeStream mRTS;
    /**
     * Scratch list of per-track render data, cleared and refilled before each process call by both
     * engineProcess and the save path.
     */
    private ArrayList<TRunTimeStream.TRunTimeData> rtdList = new ArrayList<TRunTimeStream.TRunTimeData>();
    private HandlerThread mEngineThread;
    private EngineHandler mEngineHandler;
    private TAssembler mTAssembler;
    /**
     * Window index taken from the current theme by isWidowsExist and used as the index of the
     * second track when hasWindows is true.
     */
    private int windowIdx;
    private PhotoParam mPhotoParam;
    /**
     * doFrame is true when the applied theme has type 1 or 15, and hasWindows when that theme also
     * defines a window. Together they choose between the one-track and two-track layouts in
     * engineProcess.
     */
    private boolean doFrame;
    private boolean hasWindows;
    private boolean isCroped;
    private int displayWidth;
    private int displayHeight;
    private int stickerDspWidth;
    private int stickerDspHeight;
    private int renderViewWidth;
    private int renderViewHeight;

    /**
     * Decoded photo at display size that the photo editor was initialised with; curOutput is a
     * copy of it that editing results are processed into.
     */
    private TBitmap mOriginBitmap;
    /**
     * tempScreen is the full snapshot for stickers, and tempScreenSmall is either a downscaled
     * copy or the same object when it is small enough. The aliasing must be checked before
     * freeing.
     */
    private TBitmap tempScreen;
    private TBitmap tempScreenSmall;
    private String resultWithWaterMark;
    private TPhotoEditor photoEditor;
    private String curPath;
    private String beautifiedImagePath;
    private List<StickerItem> itemList;
    private Thread saveTask;
    /**
     * Preview-resolution working bitmap. Save ratios, moves and mosaic mapping all measure against
     * its dimensions, so it must exist before those run.
     */
    private TBitmap curOutput;

    /**
     * Last theme applied through the effect path (curFrameData) and the filter path
     * (curFilterData). Their titles are logged after a successful save.
     */
    private ThemeDataNew curFrameData;
    private ThemeDataNew curFilterData;

    /**
     * Divisors applied to the crop rect before it is compared with curOutput when computing the
     * saved size. A value of 1 leaves the rect as is.
     */
    private float mWindowRatioW = 1.0f;
    private float mWindowRatioH = 1.0f;
    /**
     * autoBeautyParam holds the skin values read right after TPhotoEditor.init. The two none
     * params are the baseline read after initParam. The two mCur params are what the user has
     * currently chosen.
     */
    private TPhotoEditor.TSkinBrightParam autoBeautyParam;
    private TPhotoEditor.TSkinBrightParam mCurBeautyParam;
    private TPhotoEditor.TPhotoFixParam mCurPhotoFixParam;
    private TPhotoEditor.TSkinBrightParam noneBeautyParam;
    private TPhotoEditor.TPhotoFixParam noneFixParam;

    /**
     * Set on the caller thread by pauseRender and cleared by resumeRender, so the save path knows
     * whether it may resume the preview stream afterwards.
     */
    private boolean mHolderUnAvailable = false;

    /**
     * Crop or bind rectangle in preview-bitmap coordinates. Null means no crop, which also lets
     * _saveCurrentScreen copy curOutput directly.
     */
    private TRectF mRectF = null;

    private int mCurRotateDegree = 0;
    private int mCurFlipType = 0;
    /**
     * Current preview zoom. moveDisplayArea divides finger movement by it, and scaleDisplayArea
     * multiplies it by each pinch factor.
     */
    private float mScaleFactor = 1.0f;

    private TFilter mTFilter;
    /**
     * Set when a different SurfaceTexture is supplied. It forces the next context check to build a
     * new display context and is cleared once one is built.
     */
    private boolean surfaceChanged;
    private List<TextLayout> textFrameList;
    private Map<Integer, TBitmap> textBmpMap;

    private boolean withBeautyEditParam;

    private TRect rect_mosaic;
    private TPhotoEditor.TPointMapping pointMapping;

    private float mFocusEngineX;
    private float mFocusEngineY;
    private int mJaundiceValue;

    /**
     * EXIF attributes carried from the source photo to the saved result by copyExif. Size and
     * orientation are written separately.
     */
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_EXPOSURE_TIME,

    };

    /**
     * Define message
     */
    public static final int MSG_TEST = 0xffff;
    /**
     * Message codes used both as Handler what values and as the msg argument of listener
     * callbacks, so a listener can tell which operation finished.
     */
    public static final int MSG_INIT_RENDER = 1;
    public static final int MSG_UNINIT_RENDER = 2;
    public static final int MSG_APPLY_EFFECT = 3;
    public static final int MSG_APPLY_EFFECT_FILTER = 4;
    public static final int MSG_RESUME_RENDER = 6;
    public static final int MSG_PAUSE_RENDER = 7;
    public static final int MSG_GENERATE_RESULT = 8;
    public static final int MSG_SAVE_TEMP_4STICKER = 16;
    public static final int MSG_APPLY_PARAM = 18;
    public static final int MSG_APPLY_EDIT_PARAM = 19;
    public static final int MSG_CHANGE_FILTER_INTENSITY = 20;
    public static final int MSG_BEAUTY_PREPARED = 21;
    public static final int MSG_PHOTO_EDITOR_INITED_NOBEAUTY = 23;
    public static final int MSG_APPLY_EDIT_BEAUTY_PARAM = 32;
    public static final int MSG_CANCEL_EFFECT = 33;

    public static final int MSG_MOSAIC = 52;
    public static final int MSG_DRAW_MOSAIC = 53;
    public static final int MSG_MOSAIC_FOCUS_APPLY = 54;
    public static final int MSG_FOCUS_INIT = 55;
    public static final int MSG_SAVE_BEAUTIFIED_IMG_FROM_CAMERA = 51;
    public static final int MSG_INFRAME_MOVE = 64;
    public static final int MSG_INFRAME_SCALE = 66;
    public static final int MSG_CHANGE_RENDER_SIZE = 50;


    /**
     * 编辑合成前图像分辨率
     */
    public static final int PHOTO_OUTPUT_WIDTH = 2000;
    /**
     * Bounds used when sizing edited and saved output; getOutputDimension swaps them for portrait
     * images, so a portrait fits within 1500x2000.
     */
    public static final int PHOTO_OUTPUT_HEIGHT = 1500;


    /**
     * Two independent instances, each with its own engine thread and state.
     */
    private static BPhotoEngine engine, engine2;

    /**
     * A launchType of -1 returns the first instance and any other value returns the second; each
     * is created lazily on first request.
     */
    public static BPhotoEngine getInstance(int launchType) {
        if (launchType == -1) {
            if (engine == null) {
                engine = new BPhotoEngine();
            }

            return engine;
        } else {
            if (engine2 == null) {
                engine2 = new BPhotoEngine();
            }

            return engine2;
        }
    }

    /**
     * Sticker and template type codes; only TTMPL_TYPE_TIETU, TTMPL_TYPE_TEXT and
     * TTMPL_TYPE_FILTER are compared against in this class.
     */
    public static final int TTMPL_TYPE_NONE = 0;
    public static final int TTMPL_TYPE_STORY = 2;
    public static final int TTMPL_TYPE_TEXT = 3;
    public static final int TTMPL_TYPE_TIETU = 5;
    public static final int TTMPL_TYPE_FILTER = 6;
    public static final int TTMPL_TYPE_MV = 16;
    public static final int TTMPL_TYPE_MH = 32;

    public void setPhotoEngineListener(PhotoEngineListener listener) {
        this.listener = listener;
    }

    public void release() {
    }

    public interface PhotoEngineListener {
        void callback(int msg, Object data);
    }

    /**
     * Starts the engine thread before building the handler, since the handler needs the thread's
     * looper; all posted work then runs in send order on that one thread.
     */
    private BPhotoEngine() {
        mEngineThread = new HandlerThread(TASK_NAME);
        mEngineThread.start();
        mEngineHandler = new EngineHandler(mEngineThread.getLooper());
    }

    /**
     * Counts successful suspends of mRTS that have not yet been matched by a resume; _resumeRender
     * does nothing while it is zero.
     */
    private int suspendCnter;

    /**
     * Suspends the preview stream and counts the suspend only if it succeeds. The listener is told
     * even when there is no stream or the suspend throws.
     */
    private void _pauseRender(Message msg) {
        if (mRTS != null) {
            try {
                mRTS.suspend();
                suspendCnter++;
            } catch (TException e) {
                e.printStackTrace();
            }
        }

        if (listener != null) {
            listener.callback(msg.what, null);
        }
    }

    /**
     * Resumes on the new holder only when a suspend is outstanding, so a resume without an earlier
     * pause is ignored and no callback is sent. The counter drops only if resume succeeds.
     */
    private void _resumeRender(Message msg) {
        if (suspendCnter > 0) {
            SurfaceTexture holder = (SurfaceTexture) msg.obj;
            mHolder = holder;
            if (mRTS != null) {
                try {
                    mRTS.resume(holder);
                    suspendCnter--;
                } catch (TException e) {
                    e.printStackTrace();
                }
            }

            if (listener != null) {
                listener.callback(msg.what, null);
            }
        }
    }

    /**
     * Captures the current preview into tempScreen, plus a downscaled tempScreenSmall, for sticker
     * editing. It returns without any callback when msg.obj is null.
     */
    private void _saveCurrentScreen(Message msg) {
        if (msg == null || msg.obj == null) {
            return;
        }

        try {
            if (tempScreen != null) {
                // When the small snapshot is the same object as the full one, drop that reference
                // first so freeing tempScreen leaves nothing pointing at freed memory.
                if (tempScreenSmall == tempScreen) {
                    tempScreenSmall = null;
                }
                tempScreen.free();
                tempScreen = null;
            }
            if (curOutput != null) {
                int width = 0;
                int height = 0;
                // With no flip, rotation, crop, frame or filter, the preview equals curOutput, so
                // a copy is enough. Otherwise the stream is rendered into a bitmap the size of the
                // display context.
                if (mCurFlipType == 0 && mCurRotateDegree == 0 && mRectF == null && curFrameData == null && curFilterData == null) {
                    tempScreen = curOutput.copy();
                    if (tempScreen != null) {
                        width = tempScreen.getDimension().width;
                        height = tempScreen.getDimension().height;
                    }
                } else {
                    width = mDisplayContext.getWidth();
                    height = mDisplayContext.getHeight();
                    BTLog.e(TAG, "displayContext width = " + width + ", height = " + height);
                    tempScreen = new TBitmap();
                    tempScreen.alloc(width, height, curOutput.getColorSpace());
                    if (tempScreen != null) {
                        TRunTimeTarget target = new TRunTimeTarget();
                        target.initBitmapTarget(tempScreen);
                        mRTS.render2Target(target);
                        target.unInit();
                    }
                }

                if (tempScreen != null) {
                    if (tempScreenSmall != null) {
                        tempScreenSmall.free();
                        tempScreenSmall = null;
                    }

                    // 1280x720 is 921600 pixels. A 2000x1500 snapshot (3000000) is reduced through
                    // getOutputDimension with 1280x720 bounds, or 720x1280 when portrait. A
                    // 1000x800 one (800000) is reused as is.
                    final int MAX_PIXELS = 1280 * 720;
                    if (width * height > MAX_PIXELS) {
                        int[] size = getOutputDimension(width, height, 1280, 720);
                        if (size != null) {
                            TRect srcRect = new TRect(0, 0, width, height);
                            TRect dstRect = new TRect(0, 0, size[0], size[1]);
                            tempScreenSmall = tempScreen.rotateCropFlip(srcRect, dstRect, 0, 0);
                        }
                    } else {
                        tempScreenSmall = tempScreen;
                    }
                }
            }
        } catch (TException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

        if (listener != null) {
            listener.callback(msg.what, null);
        }
    }

    /**
     * 根据贴纸显示区域映射到新底图上的rect
     */
    private Rect getStickerDispRect(StickerPage page, final int prefW, final int prefH) {
        // Adds the display layout's offset inside its page to the sticker layout's position, then
        // normalises by the sticker display size and scales to prefW/prefH with rounding. For
        // example, with stickerDspWidth 1000, a left of 100 and a width of 200, prefW 2000 gives
        // left 200 and right 600.
        Rect rt = new Rect();
        RelativeLayout sticker = page.stickerLayout;
        RelativeLayout dsp = page.displayLayout;
        int l = sticker.getLeft() + dsp.getLeft();
        float lf = l * 1.0f / stickerDspWidth;
        int t = sticker.getTop() + dsp.getTop();
        float tf = t * 1.0f / stickerDspHeight;
        int r = l + dsp.getWidth();
        float rf = r * 1.0f / stickerDspWidth;
        int b = t + dsp.getHeight();
        float bf = b * 1.0f / stickerDspHeight;

        rt.left = (int) (prefW * lf + 0.5f);
        rt.top = (int) (prefH * tf + 0.5f);
        rt.right = (int) (prefW * rf + 0.5f);
        rt.bottom = (int) (prefH * bf + 0.5f);

        return rt;
    }

    /**
     * Returns the size to use within prefW x prefH, with the bounds swapped when the image is
     * taller than wide. A size that already fits is kept: 1000x800 stays, and so does 800x1000
     * against 1500x2000. Larger sizes go to Utils.getFitInSize. Null comes back when either
     * dimension is zero or negative.
     */
    private int[] getOutputDimension(final int origWidth, final int origHeight, final int prefW,
            final int prefH) {
        int[] size = null;

        if (origWidth > 0 && origHeight > 0) {
            int prefWidth = 0;
            int prefHeight = 0;

            if (origWidth >= origHeight) {
                prefWidth = prefW;
                prefHeight = prefH;
            } else {
                prefWidth = prefH;
                prefHeight = prefW;
            }

            if (origWidth <= prefWidth && origHeight <= prefHeight) {
                size = new int[] {
                        origWidth, origHeight
                };
            } else {
                size = Utils.getFitInSize(origWidth, origHeight, prefWidth, prefHeight);
            }
        }

        return size;
    }

    public String getResultWithWaterMark() {
        return resultWithWaterMark;
    }

    /**
     * Renders the final edited photo on the engine thread at up to 2000x1500, using a fresh stream
     * so the preview stream is left alone, and writes it to a new output file. The listener gets
     * the file path on completion, or null on a TException or when the size cannot be computed.
     * With no curPath it returns without any callback.
     */
    private void _generateResult1(Message msg) {
        BTLog.i(TAG, "_generateResult1 start");

        ResultParams params = (ResultParams) msg.obj;

        if (TextUtils.isEmpty(curPath)) {
            return;
        }

        boolean needResume = false;
        try {
            // Falls back to the sticker display size when the source image info cannot be read.
            int prefWidth = stickerDspWidth;
            int prefHeight = stickerDspHeight;

            List<Bitmap> bmpList = new ArrayList<Bitmap>();
            List<TBitmap> tBmpList = new ArrayList<TBitmap>();

            // /////////////////////////////////////////////////////////////////////////////
            // 输出文件的具体大小
            // /////////////////////////////////////////////////////////////////////////////

            int origWidth = 0;
            // Dimensions are swapped for EXIF orientation 90 or 270 so they describe the upright
            // image; a 4000x3000 file stored sideways becomes 3000x4000.
            int origHeight = 0;
            if (curPath != null) {
                TImageInfo info = TImageUtils.getImageInfo(curPath);
                int orin = TImageUtils.getImageOrientation(curPath);
                if (info != null) {
                    origWidth = info.getImageWidth();
                    origHeight = info.getImageHeight();
                    if (orin == 90 || orin == 270) {
                        int tt = origWidth;
                        origWidth = origHeight;
                        origHeight = tt;
                    }

                    int lastWidth = origWidth;
                    int lastHeight = origHeight;

                    if (mRectF != null) {
                        // The crop rect is measured on curOutput, so its share of the preview is
                        // applied to the original size. For example, a rect width of 500 over a
                        // curOutput width of 1000, with ratio 1, keeps 0.5 of a 3000 wide
                        // original, giving 1500. At 90 or 270 degrees the rect's width is measured
                        // against curOutput's height and applied to the original height.
                        int facture = mCurRotateDegree / 90 % 2;
                        if (facture == 1) {
                            float ratio_cropw = mRectF.getWidth() / mWindowRatioW
                                    / curOutput.getDimension().height;
                            float ratio_croph = mRectF.getHeight() / mWindowRatioH
                                    / curOutput.getDimension().width;
                            lastWidth = (int) (origHeight * ratio_cropw + 0.5f);
                            lastHeight = (int) (origWidth * ratio_croph + 0.5f);
                        } else {
                            float ratio_cropw = mRectF.getWidth() / mWindowRatioW
                                    / curOutput.getDimension().width;
                            float ratio_croph = mRectF.getHeight() / mWindowRatioH
                                    / curOutput.getDimension().height;
                            lastWidth = (int) (origWidth * ratio_cropw + 0.5f);
                            lastHeight = (int) (origHeight * ratio_croph + 0.5f);
                        }
                    }

                    int[] size = getOutputDimension(lastWidth, lastHeight, PHOTO_OUTPUT_WIDTH,
                            PHOTO_OUTPUT_HEIGHT);
                    if (size != null) {
                        prefWidth = size[0];
                        prefHeight = size[1];
                    }
                }
            }

            // /////////////////////////////////////////////////////////////////////////////
            // 读入需要编辑的具体大小的位图
            // /////////////////////////////////////////////////////////////////////////////
            int[] fitInSize = getOutputDimension(origWidth, origHeight, PHOTO_OUTPUT_WIDTH,
                    PHOTO_OUTPUT_HEIGHT);
            if (fitInSize == null) {
                if (listener != null) {
                    listener.callback(msg.what, null);
                }
                return;
            }

            TBitmap tBigBmp = loadRealBitmap(curPath, fitInSize[0], fitInSize[1]);

            // The editor is run with a copy and the loaded bitmap so the current beauty and fix
            // settings are applied at save resolution.
            TBitmap tempBmp = tBigBmp.copy();
            if (this.photoEditor != null) {
                this.photoEditor.process2Bitmpa4Save(tempBmp, tBigBmp);
            }

            float ratio_real_screen_w = (float) tBigBmp.getDimension().width
                    / curOutput.getDimension().width;
            float ratio_real_screen_h = (float) tBigBmp.getDimension().height
                    / curOutput.getDimension().height;

            // Scale from preview to loaded bitmap, used to move mRectF into save coordinates. For
            // example, a loaded width of 2000 over a curOutput width of 1000 gives 2, and a crop
            // left of 50 becomes 100. The smaller of the two axes is used.
            float ratio_real = Math.min(ratio_real_screen_w, ratio_real_screen_h);

            TDisplayContext displayContext = TDisplayContext.newInstance(new TRect(0, 0,
                    prefWidth, prefHeight), params.holder);

            // Suspends the preview stream while saving, but only if nothing has already suspended
            // it and the surface is available; the finally block resumes it under the same
            // condition.
            if (suspendCnter == 0 && mRTS != null && !mHolderUnAvailable) {
                mRTS.suspend();
                needResume = true;
            }

            // 保存用的TRunTimeStream
            TRunTimeStream rts = new TRunTimeStream();
            // Output stream bound to a display context of exactly prefWidth x prefHeight on the
            // holder supplied with the request.
            rts.init(displayContext);

            TAssembler assembler = null;
            TFrame txtFrame = null;

            /**
             * text
             */
            if (textBmpMap != null) {
                // Text bitmaps go into frame 3 of the current theme, but only when that theme's
                // type is 15. Copies are used so the originals in textBmpMap are left alone, and
                // the copies are freed after rendering.
                if (assembler == null) {
                    assembler = new TAssembler();
                    assembler.init();
                }

                if (curFrameData != null && curFrameData.type == 15) {
                    assembler.applyTheme(curFrameData.theme, 0);
                    txtFrame = assembler.getFrame(3);
                }
                Iterator<Map.Entry<Integer, TBitmap>> iterator = textBmpMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, TBitmap> entry = iterator.next();
                    int index = entry.getKey();
                    TBitmap tBitmap = entry.getValue();
                    if (txtFrame != null) {
                        TBitmap tbmp;
                        tbmp = tBitmap.copy();
                        txtFrame.setBitmap(index, tbmp);
                        tBmpList.add(tbmp);
                    }
                }
                assembler.insertFrame(txtFrame, 0);
            } else if (curFrameData != null && !curFrameData.isEmpty) {
                if (assembler == null) {
                    assembler = new TAssembler();
                    assembler.init();
                }
                assembler.applyTheme(curFrameData.theme, 0);
            }

            // Records text typed into text layouts in the user's history: for each layout, the
            // first type-0 container with non-blank text is recorded. The inner break stops at
            // that container, but later layouts are still scanned.
            if (textFrameList != null && !textFrameList.isEmpty()) {
                for (int i = 0; i < textFrameList.size(); i++) {
                    TextLayout textLayout = textFrameList.get(i);
                    if (textLayout.getChildCount() > 0) {
                        for (int j = 0; j < textLayout.getChildCount(); j++) {
                            View subView = textLayout.getChildAt(j);
                            if (subView instanceof TextContainer) {
                                TextContainer container = (TextContainer) subView;
                                if (container.getType() == 0
                                        && !TextUtils.isEmpty(container.getContent().trim()) && !container.getContent().trim().equals("")) {
                                    // 文图 内容添加 历史
                                    List<String> myHeartList = BTEngine.singleton().getConfig().getMyHeart();
                                    // Moves an existing entry to the front instead of duplicating
                                    // it. Removing index 29 when the list holds 30 or more keeps
                                    // it at 30 after the insert.
                                    if (myHeartList != null && !myHeartList.isEmpty()) {
                                        if (myHeartList.contains(container.getContent())) {
                                            myHeartList.remove(container.getContent());
                                        }
                                        int commentStackMaxSize = 30;
                                        if (myHeartList.size() >= commentStackMaxSize) {
                                            myHeartList.remove(commentStackMaxSize - 1);
                                        }
                                    }
                                    myHeartList.add(0, container.getContent());
                                    BTEngine.singleton().getConfig().setMyHeart(myHeartList);
                                    /*server增加自定义文图*/
                                    UserContentData data = new UserContentData();
                                    // Also reports the trimmed text to the server as user content
                                    // of type 8.
                                    data.setWenku(container.getContent().trim());
                                    data.setType(8);
                                    BTEngine.singleton().getCommonMgr().reportTextContent(data);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (params.list != null) {
                List<StickerItem> itemList = params.list;
                // Each local sticker becomes its own frame inserted at position 0. Decoration
                // stickers take their image from sticker.path plus flip state. Text stickers get a
                // snapshot of their on-screen view as the frame bitmap. Rotation is given as 360
                // minus the page rotation.
                if (itemList != null && !itemList.isEmpty()) {
                    if (assembler == null) {
                        assembler = new TAssembler();
                        assembler.init();
                    }
                    int size = itemList.size();
                    for (int i = 0; i < size; i++) {
                        StickerItem item = itemList.get(i);
                        TSticker sticker = item.sticker;
                        StickerPage page = item.ui;

                        if (!page.isLocal()) {
                            continue;
                        }

                        if (sticker != null && page != null) {
                            TFrame frame = new TFrame();
                            if (sticker.type == TTMPL_TYPE_TIETU) {
                                frame.initDecorationFrame(sticker.path);
                                Rect rt = getStickerDispRect(page, prefWidth, prefHeight);
                                TRect trt = new TRect(rt.left, rt.top, rt.right, rt.bottom);
                                frame.setFrameRect(trt, new TSize(prefWidth, prefHeight),
                                        sticker.fillMode);
                                frame.flip(page.horiFlipped, page.vertFlipped);
                                frame.setFrameRotation(360 - (int) page.getStickerRotation());
                            } else if (sticker.type == TTMPL_TYPE_TEXT) {
                                frame.initTextFrame(sticker.path);
                                Rect rt = getStickerDispRect(page, prefWidth, prefHeight);
                                TRect trt = new TRect(rt.left, rt.top, rt.right, rt.bottom);
                                frame.setFrameRect(trt, new TSize(prefWidth, prefHeight),
                                        sticker.fillMode);
                                frame.setFrameRotation(360 - (int) page.getStickerRotation());
                                // The Android bitmap and its TBitmap wrapper are kept in lists so
                                // both can be released after the render finishes.
                                Bitmap viewBitmap = CommonUtils.getBitmapFromView(page.displayLayout);
                                bmpList.add(viewBitmap);
                                TBitmap tBitmap = new TBitmap();
                                tBitmap.alloc(viewBitmap);
                                tBmpList.add(tBitmap);
                                frame.setBitmap(0, tBitmap);
                            }
                            assembler.insertFrame(frame, 0);
                        }
                    }
                }
            }

            if (assembler != null) {
                // Handing the assembler to the output stream means uninitRTS later uninitialises
                // it along with the stream.
                replaceAssembler(rts, assembler);
            }

            if (tBigBmp != null) {
                // Builds the same track layout as engineProcess. The difference is that the crop
                // rect is scaled by ratio_real and no update rect is set, because the whole output
                // is rendered.
                rtdList.clear();
                TRunTimeStream.TRunTimeData data = new TRunTimeStream.TRunTimeData();
                if (hasWindows) {
                    data.bitmap = (doFrame ? null : tBigBmp);
                    data.track = 0;
                    data.bindRect = (doFrame ? null : mRectF);
                    data.updateRect = null;
                    data.rotation = (doFrame ? 0 : mCurRotateDegree);
                    data.flip = (doFrame ? 0 : mCurFlipType);
                    data.index = 0;
                    rtdList.add(data);
                    data = new TRunTimeStream.TRunTimeData();
                    data.bitmap = tBigBmp;
                    data.track = 4;
                    data.rotation = mCurRotateDegree;
                    data.flip = mCurFlipType;
                    TRectF rectf = new TRectF();
                    if (mRectF != null) {
                        rectf.left = mRectF.left * ratio_real;
                        rectf.right = mRectF.right * ratio_real;
                        rectf.top = mRectF.top * ratio_real;
                        rectf.bottom = mRectF.bottom * ratio_real;
                    }
                    data.bindRect = rectf;
                    data.updateRect = null;
                    data.index = windowIdx;
                    if (mTFilter != null) {
                        data.filter = mTFilter;
                    }
                    rtdList.add(data);
                } else {
                    data.bitmap = tBigBmp;
                    data.track = 0;
                    TRectF rectf = new TRectF();
                    if (mRectF != null) {
                        rectf.left = mRectF.left * ratio_real;
                        rectf.right = mRectF.right * ratio_real;
                        rectf.top = mRectF.top * ratio_real;
                        rectf.bottom = mRectF.bottom * ratio_real;
                    }
                    data.bindRect = rectf;
                    data.updateRect = null;
                    data.rotation = mCurRotateDegree;
                    data.flip = mCurFlipType;
                    data.index = 0;
                    if (mTFilter != null) {
                        data.filter = mTFilter;
                    }
                    rtdList.add(data);
                }
                // 处理通道信息
                rts.process(0, rtdList);
            }

            // The result bitmap uses the loaded bitmap's colour space and the computed output
            // size; the stream renders into it through a bitmap target.
            TBitmap resultBitmap = new TBitmap();
            resultBitmap.alloc(prefWidth, prefHeight, tBigBmp.getColorSpace());
            TRunTimeTarget target = new TRunTimeTarget();
            target.initBitmapTarget(resultBitmap);

            rts.render2Target(target);
            BTLog.i(TAG, "_generateResult1 end");

            File file = CommonUtils.makeOutputFile();
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            String resultPath = file.getAbsolutePath();

            // Analytics events with the frame and filter titles are logged only when the file
            // write succeeds.
            if (TImageUtils.saveTBitmap2File(resultBitmap, resultPath)) {
                if (curFrameData != null) {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("MH_select", curFrameData.title);
                    Flurry.logEvent("MH_Event", parameters);
                }

                if (curFilterData != null) {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("Filter_select", curFilterData.title);
                    Flurry.logEvent("Filter_Event", parameters);
                }
            }

            // EXIF is copied whether or not the write succeeded; copyExif just logs if the file
            // cannot be opened.
            copyExif(curPath, resultPath, prefWidth, prefHeight);
            if (resultBitmap != null) {
                resultBitmap.free();
                resultBitmap = null;
            }

            if (tempBmp != null) {
                tempBmp.free();
                tempBmp = null;
            }

            if (target != null) {
                target.unInit();
                target = null;
            }

            // The text frame belongs to the theme's assembler, so it is detached before the stream
            // and assembler are torn down.
            if (assembler != null && txtFrame != null) {
                assembler.removeFrame(txtFrame);
            }
            uninitRTS(rts);

            if (tBigBmp != null) {
                tBigBmp.free();
                tBigBmp = null;
            }

            if (bmpList != null && !bmpList.isEmpty()) {
                for (Bitmap bitmap : bmpList) {
                    bitmap.recycle();
                }
                bmpList.clear();
            }

            if (tBmpList != null && !tBmpList.isEmpty()) {
                for (TBitmap tBitmap : tBmpList) {
                    tBitmap.free();
                }
                tBmpList.clear();
            }

            // The listener receives the new file path even when saveTBitmap2File returned false.
            resultWithWaterMark = null;
            if (listener != null) {
                listener.callback(msg.what, resultPath);
            }
        } catch (TException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.callback(msg.what, null);
            }

        } finally {
            // Uses the current mHolder and re-checks mHolderUnAvailable, so a pause requested
            // during the save keeps the preview suspended.
            if (needResume && !mHolderUnAvailable) {
                try {
                    mRTS.resume(mHolder);
                } catch (TException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the output size into the new file and sets orientation to undefined, because the
     * pixels were already rotated upright when loaded. It then copies each EXIF_TAGS attribute
     * that exists in the source. Empty paths or non-positive sizes are skipped, and an IOException
     * is only logged.
     */
    private static void copyExif(String origPath, String destPath, int prefWidth, int prefHeight) {
        if (TextUtils.isEmpty(origPath) || TextUtils.isEmpty(destPath) || prefWidth <= 0
                || prefHeight <= 0) {
            return;
        }

        try {
            ExifInterface exifOld = new ExifInterface(origPath);
            ExifInterface exifNew = new ExifInterface(destPath);

            exifNew.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(prefWidth));
            exifNew.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(prefHeight));
            exifNew.setAttribute(ExifInterface.TAG_ORIENTATION, String
                    .valueOf(ExifInterface.ORIENTATION_UNDEFINED));
            for (String tag : EXIF_TAGS) {
                String value = exifOld.getAttribute(tag);
                if (value != null) {
                    exifNew.setAttribute(tag, value);
                }
            }

            exifNew.saveAttributes();
        } catch (IOException e) {
            BTLog.d(TAG, "cannot copy exif: " + origPath);
        }
    }

    /**
     * Allocates a 32-bit bitmap of the requested size and loads the file into it, then rotates it
     * by the EXIF orientation. It returns null for an empty path or non-positive size.
     */
    private TBitmap loadRealBitmap(String photoFilePath, int width, int height) {
        TBitmap tBitmap = null;

        if (!TextUtils.isEmpty(photoFilePath) && width > 0 && height > 0) {
            int w = width;
            int h = height;
            try {
                // 图实际尺寸与display大小在横竖中不匹配
                TImageInfo info = TImageUtils.getImageInfo(photoFilePath);
                if (info != null) {
                    int orgiWidth = info.getImageWidth();
                    int orgiHeight = info.getImageHeight();

                    float imageRatio = orgiWidth * 1.0f / orgiHeight;

                    float screenRatio = width * 1.0f / height;
                    // Swaps the requested size when the stored pixels and the request differ in
                    // landscape versus portrait. For example, a 4000x3000 file asked for at
                    // 1500x2000 is allocated at 2000x1500 so the pixels load in their stored
                    // layout before rotation. A square image never swaps.
                    if (imageRatio > 1 && screenRatio < 1 || imageRatio < 1 && screenRatio > 1) {
                        int tt = w;
                        w = h;
                        h = tt;
                    }
                }

                tBitmap = new TBitmap();
                tBitmap.alloc(w, h, TColorSpace.TPAF_RGB32_B8G8R8A8);
                boolean succ = TImageUtils.loadFile2TBitmap(photoFilePath, tBitmap);
                if (succ) {
                    // 旋转到正方向上
                    int ori = TImageUtils.getImageOrientation(photoFilePath);
                    // The rotated copy replaces the loaded bitmap and the unrotated one is freed,
                    // so the caller owns exactly one bitmap.
                    if (ori != 0) {
                        TBitmap tmp = tBitmap.rotate(ori);
                        tBitmap.free();
                        tBitmap = tmp;
                    }
                }
            } catch (TException e) {
                e.printStackTrace();
            }
        }

        return tBitmap;
    }

    /**
     * Draws the given bitmap with the current rotation and flip; it does nothing when the bitmap
     * or the preview stream is missing.
     */
    private void drawBitmap(TBitmap bitmap, TRectF bindRect, TRectF updateRect, boolean doFrame,
            boolean hasWindow, TFilter filter) throws TException {
        final TBitmap tbmp = bitmap;
        if (tbmp != null && mRTS != null) {
            engineProcess(tbmp, bindRect, updateRect, mCurRotateDegree, mCurFlipType, doFrame, hasWindow, filter);
        }
    }

    /**
     * Returns true when the display context was rebuilt, meaning the caller must recreate mRTS on
     * it. Rebuilding happens on a size mismatch, a changed surface, or a missing context. A
     * TException is swallowed and the flag is returned as far as it was set.
     */
    private boolean checkDisplayContext() {
        boolean needReset = false;
        try {
            if (mDisplayContext != null
                    && (mDisplayContext.getWidth() != displayWidth || mDisplayContext.getHeight() != displayHeight)) {
                needReset = true;
                mDisplayContext = null;
            }

            if (surfaceChanged) {
                mDisplayContext = null;
            }

            if (mDisplayContext == null) {
                mDisplayContext = TDisplayContext.newInstance(new TRect(0, 0, displayWidth,
                        displayHeight), mHolder);
                needReset = true;
                surfaceChanged = false;
            }
        } catch (TException e) {
        }
        return needReset;
    }

    public void setIfNeedBeautyEditParam(boolean isBeauty) {
        this.withBeautyEditParam = isBeauty;
    }

    /**
     * Runs on the caller's thread. A non-empty theme with a filter path replaces mTFilter.
     * Anything else (null, empty, or no filter path) releases it. Intensity is set only below 100,
     * so 100 leaves the filter at the level it was initialised with.
     */
    public void setFilter(ThemeDataNew data) {
        if (data != null && !data.isEmpty && !TextUtils.isEmpty(data.filter)) {
            try {
                if (mTFilter != null) {
                    mTFilter.unInit();
                }

                mTFilter = new TFilter();
                mTFilter.init(data.filter, 0);
                if (mTFilter != null && data.filterIntensity < 100) {
                    mTFilter.setFilterIntensity(data.filterIntensity);
                }
            } catch (TException e) {
                e.printStackTrace();
            }
        } else if (mTFilter != null) {
            mTFilter.unInit();
            mTFilter = null;
        }
    }

    /**
     * Handles filter-type themes. It lazily loads curOutput and, when withBeautyEditParam is set,
     * re-runs the current fix and beauty params into it. It then swaps the filter and redraws. A
     * theme that is not empty but has no filter path keeps the existing filter. Null data changes
     * nothing visible and sends no callback.
     */
    private void _applyEffectFilter(Message msg) {
        ThemeDataNew data = (ThemeDataNew) msg.obj;
        curFilterData = data;

        if (curOutput == null) {
            curOutput = loadRealBitmap(curPath, displayWidth, displayHeight);
        }

        if (withBeautyEditParam) {
            try {
                if (photoEditor == null) {
                    getPhotoEditor(true);
                }
                if (this.photoEditor != null) {
                    if (mCurPhotoFixParam != null || mCurBeautyParam != null) {
                        if (mCurPhotoFixParam != null) {
                            this.photoEditor.setPhotoEnhanceParam(mCurPhotoFixParam);
                        }
                        if (mCurBeautyParam != null) {
                            this.photoEditor.setSkinBrightParam(mCurBeautyParam);
                        }
                        this.photoEditor.process2Bitmap(curOutput);
                    }
                }
            } catch (TException e) {
                e.printStackTrace();
            }
        }

        if (data != null) {
            try {
                if (data.isEmpty) {
                    if (mTFilter != null) {
                        mTFilter.unInit();
                        mTFilter = null;
                    }
                } else if (!TextUtils.isEmpty(data.filter)) {
                    if (mTFilter != null) {
                        mTFilter.unInit();
                    }
                    mTFilter = new TFilter();
                    mTFilter.init(data.filter, 0);
                    if (mTFilter != null && data.filterIntensity < 100) {
                        mTFilter.setFilterIntensity(data.filterIntensity);
                    }
                }
                drawBitmap(curOutput, mRectF, null, doFrame, hasWindows, mTFilter);
            } catch (TException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.callback(msg.what, null);
            }
        }
    }

    /**
     * Detaches and uninitialises the stream's assembler before uninitialising the stream itself.
     */
    private static void uninitRTS(TRunTimeStream rts) throws TException {
        if (rts != null) {
            replaceAssembler(rts, null);
            rts.unInit();
        }
    }

    /**
     * Installs a new assembler, or none when null, and uninitialises the one it replaces unless it
     * is the same object, so the same assembler can be set twice safely.
     */
    private static void replaceAssembler(TRunTimeStream rts, TAssembler newAssembler)
            throws TException {
        if (rts != null) {
            TAssembler olderAssembler = rts.setAssembler(newAssembler);
            if (olderAssembler != null && !olderAssembler.equals(newAssembler)) {
                olderAssembler.unInit();
            }
        }
    }

    /**
     * Applies a frame or theme. The stream is rebuilt first if the display context changed. Types
     * 1 and 15 turn on frame mode and check for a window. Type 15 also returns frame 3 to the
     * listener. An empty theme detaches the assembler, and null data leaves the assembler but
     * clears frame mode.
     */
    private void _applyEffect(Message msg) {
        ThemeDataNew data = (ThemeDataNew) msg.obj;
        curFrameData = data;

        if (checkDisplayContext()) {
            try {
                uninitRTS(mRTS);
                mRTS = null;
            } catch (TException e) {
                e.printStackTrace();
            }

            if (mRTS == null) {
                mRTS = new TRunTimeStream();
                try {
                    mRTS.init(mDisplayContext);
                } catch (TException e) {
                    e.printStackTrace();
                }
            }
        }

        if (curOutput == null) {
            curOutput = loadRealBitmap(curPath, displayWidth, displayHeight);
        }

        if (withBeautyEditParam) {
            try {
                if (photoEditor == null) {
                    getPhotoEditor(true);
                }
                if (this.photoEditor != null) {
                    if (mCurPhotoFixParam != null || mCurBeautyParam != null) {
                        if (mCurPhotoFixParam != null) {
                            this.photoEditor.setPhotoEnhanceParam(mCurPhotoFixParam);
                        }
                        if (mCurBeautyParam != null) {
                            this.photoEditor.setSkinBrightParam(mCurBeautyParam);
                        }
                        this.photoEditor.process2Bitmap(curOutput);
                    }
                }
            } catch (TException e) {
                e.printStackTrace();
            }
        }

        // Frame flags are reset before each theme so a theme without a frame does not inherit the
        // previous layout.
        doFrame = false;
        hasWindows = false;
        TFrame mTFrame = null;
        if (data != null) {
            if (data.isEmpty) {
                try {
                    replaceAssembler(mRTS, null);
                } catch (TException e) {
                    e.printStackTrace();
                }
            } else {
                if (data.type == 1 || data.type == 15) {
                    doFrame = true;
                    hasWindows = isWidowsExist(data);
                }

                try {
                    TTheme theme = data.theme;
                    mTAssembler = new TAssembler();
                    mTAssembler.init();
                    mTAssembler.applyTheme(theme, 0);
                    if (data.type == 15) {
                        mTFrame = mTAssembler.getFrame(3);
                    }
                    replaceAssembler(mRTS, mTAssembler);
                } catch (TException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Frame mode or an active crop keeps mRectF as the bind rect. Otherwise empty rects
            // are passed and the frame flags are forced off.
            if (doFrame || isCroped) {
                drawBitmap(curOutput, mRectF, new TRectF(), doFrame, hasWindows, mTFilter);
            } else {
                drawBitmap(curOutput, new TRectF(), new TRectF(), false, false, mTFilter);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.callback(msg.what, mTFrame);
        }
    }

    /**
     * Posts a cancel, dropping any pending one so only the latest type is handled.
     */
    public void cancelTheme(int type) {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_CANCEL_EFFECT);
            Message msg = mEngineHandler.obtainMessage(MSG_CANCEL_EFFECT);
            msg.arg1 = type;
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Removes the current theme. A rebuilt stream starts with no assembler, and otherwise the
     * assembler is detached. Type 13 or 12 then selects an edit tool, and 12 also sets the paint
     * to channel value 0xFF and thickness 60 first.
     */
    private void _cancelTheme(Message msg) {
        int type = msg.arg1;
        if (checkDisplayContext()) {
            try {
                uninitRTS(mRTS);
                mRTS = null;
            } catch (TException e) {
                e.printStackTrace();
            }

            if (mRTS == null) {
                mRTS = new TRunTimeStream();
                try {
                    mRTS.init(mDisplayContext);
                } catch (TException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                replaceAssembler(mRTS, null);
            } catch (TException e) {
                e.printStackTrace();
            }
        }

        if (type == 13) {
            selectPhotoEditTools(33554436);
        } else if (type == 12) {
            mosaicSetPaintColorAndThickness(0xFF, 60);
            selectPhotoEditTools(33554435);
        }

        if (listener != null) {
            listener.callback(msg.what, null);
        }
    }

    /**
     * Only stores the preview size; it takes effect at the next context check, _initDisplay, or
     * preview-size load.
     */
    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setWindowRatio(float mRatioW, float mRatioH) {
        mWindowRatioW = mRatioW;
        mWindowRatioH = mRatioH;
    }

    public void setStickerDisplaySize(int w, int h) {
        stickerDspWidth = w;
        stickerDspHeight = h;
    }

    /**
     * Only stores rotation and flip for the next draw or save; nothing is redrawn here.
     */
    public void setRotateFlip(final int rotateDegree, final int flipType) {
        mCurRotateDegree = rotateDegree;
        mCurFlipType = flipType;
    }

    /**
     * Returns a new param object built from the current one; the current one must already exist,
     * so the photo editor must have been set up.
     */
    public TPhotoEditor.TSkinBrightParam getCurBeautyParam() {
        return new TPhotoEditor.TSkinBrightParam(mCurBeautyParam);
    }

    public void setCurBeautyParam(TPhotoEditor.TSkinBrightParam param) {
        this.mCurBeautyParam = new TPhotoEditor.TSkinBrightParam(param);
    }

    public TPhotoEditor.TPhotoFixParam getCurPhotoFixParam() {
        return new TPhotoEditor.TPhotoFixParam(mCurPhotoFixParam);
    }

    public void setCurFixParam(TPhotoEditor.TPhotoFixParam param) {
        this.mCurPhotoFixParam = new TPhotoEditor.TPhotoFixParam(param);
    }

    /**
     * Runs every operation on the engine thread in arrival order, so these handlers never overlap
     * each other.
     */
    private class EngineHandler extends Handler {

        public EngineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            switch (msg.what) {
                case MSG_TEST:
                    break;
                case MSG_INIT_RENDER:
                    // Makes sure the display context and stream exist, then draws the current
                    // output with all current settings.
                    _initDisplay(msg);
                    try {
                        drawBitmap(curOutput, mRectF, new TRectF(), doFrame, hasWindows, mTFilter);
                    } catch (TException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_UNINIT_RENDER:
                    _unInitDisplay(msg);
                    break;

                case MSG_APPLY_EFFECT:
                    _applyEffect(msg);
                    break;

                case MSG_APPLY_EFFECT_FILTER:
                    _applyEffectFilter(msg);
                    break;

                case MSG_APPLY_PARAM:
                    _applyBeautyParam(msg);
                    break;

                case MSG_APPLY_EDIT_PARAM:
                    _applyEditParam(msg);
                    break;

                case MSG_APPLY_EDIT_BEAUTY_PARAM:
                    _applyEditBeauty();
                    break;

                case MSG_CHANGE_FILTER_INTENSITY:
                    _changeFilterIntensity(msg);
                    break;

                case MSG_PAUSE_RENDER:
                    _pauseRender(msg);
                    break;

                case MSG_RESUME_RENDER:
                    _resumeRender(msg);
                    break;

                case MSG_GENERATE_RESULT:
                    _generateResult1(msg);
                    break;
                case MSG_DRAW_MOSAIC:
                    try {
                        // A mosaic redraw passes the message's rect as the region to update and
                        // never uses frame or window layout.
                        drawBitmap(curOutput, mRectF, (TRectF) msg.obj, false, false, mTFilter);
                    } catch (TException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_MOSAIC_FOCUS_APPLY:
                    _applyMosaicFocus(msg);
                    break;
                case MSG_SAVE_TEMP_4STICKER:
                    _saveCurrentScreen(msg);
                    break;
                case MSG_CANCEL_EFFECT:
                    _cancelTheme(msg);
                    break;
                case MSG_INFRAME_MOVE:
                    try {
                        // Move and scale only changed mRectF, so a redraw with the current
                        // settings is all that is needed.
                        drawBitmap(curOutput, mRectF, new TRectF(), doFrame, hasWindows, mTFilter);
                    } catch (TException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_INFRAME_SCALE:
                    try {
                        drawBitmap(curOutput, mRectF, new TRectF(), doFrame, hasWindows, mTFilter);
                    } catch (TException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Rebuilds the display context when the size or surface changed, and then the stream, since a
     * stream is bound to the context it was created with. A TException is only printed.
     */
    private void _initDisplay(Message msg) {
        try {
            // displaySize与现有displayContext不符时清之
            if (mDisplayContext != null
                    && (mDisplayContext.getWidth() != displayWidth || mDisplayContext.getHeight() != displayHeight
                    || surfaceChanged)) {
                mDisplayContext = null;
            }

            if (mDisplayContext == null) {
                mDisplayContext = TDisplayContext.newInstance(new TRect(0, 0, displayWidth,
                        displayHeight), mHolder);
                surfaceChanged = false;
                uninitRTS(mRTS);
                mRTS = null;
            }

            if (mRTS == null) {
                mRTS = new TRunTimeStream();
                mRTS.init(mDisplayContext);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the photo's bitmaps, editor, filter and stream and resets every per-photo setting
     * to its default. Snapshots, sticker items, the listener and the suspend counter are left as
     * they are.
     */
    private void _unInitDisplay(Message msg) {
        if (textFrameList != null) {
            textFrameList.clear();
            textFrameList = null;
        }

        if (textBmpMap != null) {
            textBmpMap.clear();
            textBmpMap = null;
        }

        if (curOutput != null) {
            curOutput.free();
            curOutput = null;
        }

        if (photoEditor != null) {
            photoEditor.unInit();
            photoEditor = null;
        }
        if (mOriginBitmap != null) {
            mOriginBitmap.free();
            mOriginBitmap = null;
        }
        if (mDisplayContext != null) {
            mDisplayContext = null;
        }
        try {
            uninitRTS(mRTS);
        } catch (TException e) {
            e.printStackTrace();
        }
        mRTS = null;
        displayWidth = 0;
        displayHeight = 0;
        curPath = null;
        mRectF = null;
        mCurRotateDegree = 0;
        mCurFlipType = 0;
        doFrame = false;
        hasWindows = false;
        mScaleFactor = 1.0f;
        isCroped = false;
        curFrameData = null;
        mCurPhotoFixParam = null;
        mCurBeautyParam = null;
        if (mTFilter != null) {
            mTFilter.unInit();
            mTFilter = null;
        }

        rect_mosaic = null;
        mDisplayContext4Save = null;
    }

    /**
     * Records a new surface only when it differs from the current one by equals, then posts a
     * single pending init in place of any earlier one.
     */
    public void initDisplayContext(SurfaceTexture holder) {
        if (mHolder == null || !mHolder.equals(holder)) {
            mHolder = holder;
            surfaceChanged = true;
        }
        mEngineHandler.removeMessages(MSG_INIT_RENDER);
        mEngineHandler.sendEmptyMessage(MSG_INIT_RENDER);
    }

    public void setSurfaceHolder(SurfaceTexture holder) {
        if (mHolder == null || !mHolder.equals(holder)) {
            mHolder = holder;
            surfaceChanged = true;
        }
    }

    public void unInitDisplayContext() {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_UNINIT_RENDER);
            mEngineHandler.sendEmptyMessage(MSG_UNINIT_RENDER);
        }
    }

    /**
     * Clears the unavailable flag right away on the caller's thread, before the resume message
     * runs, so a save finishing in between may resume too.
     */
    public void resumeRender(SurfaceTexture holder) {
        if (mEngineHandler != null) {
            mHolderUnAvailable = false;
            mEngineHandler.removeMessages(MSG_RESUME_RENDER);
            Message msg = mEngineHandler.obtainMessage(MSG_RESUME_RENDER);
            msg.obj = holder;
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Marks the surface unavailable at once, so an in-progress save does not resume the stream
     * while the pause is still queued.
     */
    public void pauseRender() {
        if (mEngineHandler != null) {
            mHolderUnAvailable = true;
            mEngineHandler.removeMessages(MSG_PAUSE_RENDER);
            mEngineHandler.sendEmptyMessage(MSG_PAUSE_RENDER);
        }
    }

    /**
     * Types 5 and 19 go down the filter path, which keeps the current frame. Every other type, and
     * null, goes down the frame path. Each path keeps only its latest pending request.
     */
    public void applyEffect(ThemeDataNew data) {
        if (mEngineHandler != null) {
            if (data != null && (data.type == 5 || data.type == 19)) {
                mEngineHandler.removeMessages(MSG_APPLY_EFFECT_FILTER);
                Message msg = mEngineHandler.obtainMessage(MSG_APPLY_EFFECT_FILTER);
                msg.obj = data;
                mEngineHandler.sendMessage(msg);
            } else {
                mEngineHandler.removeMessages(MSG_APPLY_EFFECT);
                Message msg = mEngineHandler.obtainMessage(MSG_APPLY_EFFECT);
                msg.obj = data;
                mEngineHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Prefers the downscaled snapshot and falls back to the full one; it is null until a snapshot
     * has been saved.
     */
    public TBitmap getBitmap4Sticker() {
        return tempScreenSmall != null ? tempScreenSmall : tempScreen;
    }

    /**
     * Posts a snapshot request; the boolean travels as msg.obj and the thumbnail flag as arg1, 1
     * or 0.
     */
    public void saveTemp4Sticker(boolean noEffect, boolean needThumbnail) {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_SAVE_TEMP_4STICKER);
            Message msg = mEngineHandler.obtainMessage(MSG_SAVE_TEMP_4STICKER);
            msg.obj = noEffect;
            msg.arg1 = needThumbnail ? 1 : 0;
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Stores the requested size as the display size on the caller's thread before posting. Only
     * the latest pending request is kept; null params are ignored.
     */
    public void generateResult(ResultParams params) {
        if (mEngineHandler != null && params != null) {
            displayWidth = params.width;
            displayHeight = params.height;
            mEngineHandler.removeMessages(MSG_GENERATE_RESULT);
            Message msg = mEngineHandler.obtainMessage(MSG_GENERATE_RESULT);
            msg.obj = params;
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Created lazily on first request, so callers always get the same mutable list.
     */
    public List<StickerItem> getStickerItems() {
        if (itemList == null) {
            itemList = new ArrayList<StickerItem>();
        }

        return itemList;
    }

    public void clearStickerItems() {
        if (itemList != null) {
            itemList.clear();
        }
    }

    /**
     * Switches to a new photo by freeing the original, the preview output and the editor, so the
     * next use reloads them from the new path. The stream and the render settings are left
     * unchanged.
     */
    public void setDataSource(PhotoParam pp) {
        this.mPhotoParam = pp;
        this.curPath = pp.photoFile;
        if (mOriginBitmap != null) {
            mOriginBitmap.free();
            mOriginBitmap = null;
        }

        if (curOutput != null) {
            curOutput.free();
            curOutput = null;
        }

        if (photoEditor != null) {
            photoEditor.unInit();
            photoEditor = null;
        }
    }

    public static class ResultParams {
        public int width;
        public int height;

        public SurfaceTexture holder;

        public List<StickerItem> list;
    }

    /**
     * Saves a beautified copy of curPath on a new background thread, separate from the engine
     * thread. The labelled block lets each early exit skip to cleanup, and the listener is called
     * with beautifiedImagePath in every case.
     */
    public void saveBeautifiedResult() {
        saveTask = new Thread() {
            @Override
            public void run() {
                TBitmap origin = null;
                TBitmap output = null;
                TPhotoEditor pe = null;
                try {
                    // 提前结束时仍然回调
                    save:
                    {
                        if (curPath == null) {
                            break save;
                        }

                        TImageInfo info = TImageUtils.getImageInfo(curPath);
                        int orin = TImageUtils.getImageOrientation(curPath);

                        int origWidth = 0;
                        int origHeight = 0;
                        if (info != null) {
                            origWidth = info.getImageWidth();
                            origHeight = info.getImageHeight();
                            if (orin == 90 || orin == 270) {
                                int tt = origWidth;
                                origWidth = origHeight;
                                origHeight = tt;
                            }

                            // The size is the orientation-corrected image fitted into 2000x1500;
                            // when image info is missing the width and height stay 0.
                            int[] size = getOutputDimension(origWidth, origHeight, PHOTO_OUTPUT_WIDTH,
                                    PHOTO_OUTPUT_HEIGHT);
                            if (size == null) {
                                break save;
                            }

                            origWidth = size[0];
                            origHeight = size[1];
                        }

                        origin = new TBitmap();
                        origin.alloc(origWidth, origHeight, TColorSpace.TPAF_RGB32_B8G8R8A8);
                        boolean succ = TImageUtils.loadFile2TBitmap(curPath, origin);
                        if (!succ) {
                            break save;
                        }

                        if (origWidth > 0 && origHeight > 0) {
                            pe = new TPhotoEditor();
                            pe.init(origin, null);
                            // The skin params are read right after init and written back after
                            // initParam. The fix params are the ones read after initParam.
                            TPhotoEditor.TSkinBrightParam param = pe.getSkinBrightParam();

                            output = new TBitmap();
                            output.alloc(origWidth, origHeight, TColorSpace.TPAF_RGB32_B8G8R8A8);

                            pe.initParam();
                            pe.getSkinBrightParam();
                            TPhotoEditor.TPhotoFixParam fixParam = pe.getPhotoEnhanceParam();

                            pe.setSkinBrightParam(param);
                            pe.setPhotoEnhanceParam(fixParam);
                            pe.process2Bitmap(output);

                            if (output != null) {
                                File file = CommonUtils.makeOutputFile();
                                if (!file.getParentFile().exists()) {
                                    file.getParentFile().mkdirs();
                                }

                                beautifiedImagePath = file.getAbsolutePath();
                                boolean ret = TImageUtils.saveTBitmap2File(output, beautifiedImagePath);
                                BTLog.e(TAG, "save_beautified_img_from_camera ret = " + ret
                                        + ", path = " + beautifiedImagePath);
                            }
                        }
                    }
                } catch (TException e) {
                    e.printStackTrace();
                } finally {
                    if (origin != null) {
                        origin.free();
                    }

                    if (output != null) {
                        output.free();
                    }

                    if (pe != null) {
                        pe.unInit();
                    }
                }

                if (listener != null) {
                    listener.callback(MSG_SAVE_BEAUTIFIED_IMG_FROM_CAMERA, beautifiedImagePath);
                }
                super.run();
            }
        };
        saveTask.start();

    }

    /**
     * Runs on the caller's thread. It creates the editor if needed, optionally starts the
     * background save, and renders curOutput with the baseline skin params. The listener always
     * gets MSG_BEAUTY_PREPARED with autoBeautyParam.
     */
    public void prepareBeautifiedImage(boolean needTask) {
        if (photoEditor == null) {
            getPhotoEditor(true);
        }

        if (this.photoEditor != null && mOriginBitmap != null) {
            try {
                long t1 = System.currentTimeMillis();
                if (needTask) {
                    saveBeautifiedResult();
                }
                this.photoEditor.setSkinBrightParam(noneBeautyParam);
                this.photoEditor.process2Bitmap(curOutput);
                BTLog.i(TAG, "bm--prepareBeautifiedImage time = "
                        + (System.currentTimeMillis() - t1) + "ms");
            } catch (TException e) {
                e.printStackTrace();
            }
        }

        if (listener != null) {
            listener.callback(MSG_BEAUTY_PREPARED, autoBeautyParam);
        }
    }

    public void setJaundiceValue(int parseValue) {
        this.mJaundiceValue = parseValue;
    }

    /**
     * Copies the stored jaundice value into both yellow-removal fields of the auto params, then
     * posts a new param built from them so later edits do not touch the stored one.
     */
    public void applyOneKeyBeauty() {
        if (curOutput == null) {
            curOutput = loadRealBitmap(curPath, displayWidth, displayHeight);
        }
        if (this.autoBeautyParam != null) {
            this.autoBeautyParam.mRemoveHYellow = mJaundiceValue;
            this.autoBeautyParam.mRemoveLYellow = mJaundiceValue;
            applyBeautyParam(new TPhotoEditor.TSkinBrightParam(autoBeautyParam));
        }
    }

    public void applyBeautyParam(TPhotoEditor.TSkinBrightParam param) {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_APPLY_PARAM);
            Message msg = mEngineHandler.obtainMessage(MSG_APPLY_PARAM);
            msg.obj = param;
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * With isReset, the editor and original are discarded and the original is reloaded from
     * curPath at display size. curOutput becomes a copy of the original either way. Auto params
     * are read before initParam, and the baseline none params after it; the current params are
     * reset to the baseline. The listener is called on every call, and null is returned when the
     * photo cannot be loaded.
     */
    private TPhotoEditor getPhotoEditor(boolean isReset) {
        if (isReset && photoEditor != null) {
            photoEditor.unInit();
            photoEditor = null;
        }
        if (photoEditor == null) {
            try {
                photoEditor = new TPhotoEditor();
                if (this.mOriginBitmap == null || isReset) {
                    if (mOriginBitmap != null) {
                        mOriginBitmap.free();
                        mOriginBitmap = null;
                    }
                    mOriginBitmap = loadRealBitmap(curPath, displayWidth, displayHeight);
                }

                if (mOriginBitmap == null) {
                    photoEditor = null;
                    return null;
                }
                if (curOutput != null && isReset) {
                    curOutput.free();
                    curOutput = null;
                }
                curOutput = mOriginBitmap.copy();
                photoEditor.init(mOriginBitmap, null);
                autoBeautyParam = photoEditor.getSkinBrightParam();
                photoEditor.initParam();
                noneFixParam = photoEditor.getPhotoEnhanceParam();
                noneBeautyParam = photoEditor.getSkinBrightParam();
                mCurBeautyParam = new TPhotoEditor.TSkinBrightParam(noneBeautyParam);
                mCurPhotoFixParam = new TPhotoEditor.TPhotoFixParam(noneFixParam);

            } catch (TException e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.callback(MSG_PHOTO_EDITOR_INITED_NOBEAUTY, noneFixParam);
        }
        return photoEditor;
    }

    /**
     * Applies new skin params: it ensures a stream, creates the editor if needed, stores the
     * params, processes them into curOutput and redraws. A null param does nothing, and no
     * callback is sent if the editor cannot be created.
     */
    private void _applyBeautyParam(Message msg) {
        if (msg == null) {
            return;
        }
        TPhotoEditor.TSkinBrightParam param = (TPhotoEditor.TSkinBrightParam) msg.obj;
        if (param != null) {
            _initDisplay(msg);
            try {
                if (photoEditor == null) {
                    getPhotoEditor(true);
                }
                if (this.photoEditor != null) {
                    if (curOutput == null) {
                        curOutput = loadRealBitmap(curPath, displayWidth, displayHeight);
                    }
                    this.mCurBeautyParam = new TPhotoEditor.TSkinBrightParam(param);
                    this.photoEditor.setSkinBrightParam(param);
                    this.photoEditor.process2Bitmap(curOutput);

                    if (doFrame || isCroped) {
                        drawBitmap(curOutput, mRectF, null, doFrame, hasWindows, mTFilter);
                    } else {
                        drawBitmap(curOutput, new TRectF(), null, false, false, mTFilter);
                    }
                    if (listener != null) {
                        listener.callback(msg.what, null);
                    }
                }
            } catch (TException e) {
                e.printStackTrace();
            }
        }
    }

    public void applyEditBeauty() {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_APPLY_EDIT_BEAUTY_PARAM);
            Message msg = mEngineHandler.obtainMessage(MSG_APPLY_EDIT_BEAUTY_PARAM);
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the caller's thread and loads the baseline params into the editor without processing
     * or redrawing.
     */
    public void setPhotoEditorParam() {
        try {
            if (photoEditor == null) {
                getPhotoEditor(true);
            }
            if (this.photoEditor != null) {
                if (noneFixParam != null || noneBeautyParam != null) {
                    if (noneFixParam != null) {
                        this.photoEditor.setPhotoEnhanceParam(noneFixParam);
                    }
                    if (noneBeautyParam != null) {
                        this.photoEditor.setSkinBrightParam(noneBeautyParam);
                    }
                }
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the current fix and beauty params to curOutput and redraws; frame layout is
     * forced on whenever frame mode or crop is active.
     */
    private void _applyEditBeauty() {
        try {
            if (photoEditor == null) {
                getPhotoEditor(true);
            }
            if (this.photoEditor != null) {
                if (mCurPhotoFixParam != null || mCurBeautyParam != null) {
                    if (mCurPhotoFixParam != null) {
                        this.photoEditor.setPhotoEnhanceParam(mCurPhotoFixParam);
                    }
                    if (mCurBeautyParam != null) {
                        this.photoEditor.setSkinBrightParam(mCurBeautyParam);
                    }
                    this.photoEditor.process2Bitmap(curOutput);
                }
            }
            if (doFrame || isCroped) {
                drawBitmap(curOutput, mRectF, null, true, hasWindows, mTFilter);
            } else {
                drawBitmap(curOutput, new TRectF(), null, false, false, mTFilter);
            }
            if (listener != null) {
                listener.callback(MSG_APPLY_EDIT_BEAUTY_PARAM, null);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    public void applyEditParam(TPhotoEditor.TPhotoFixParam param) {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_APPLY_EDIT_PARAM);
            Message msg = mEngineHandler.obtainMessage(MSG_APPLY_EDIT_PARAM);
            msg.obj = param;
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Stores a new fix param and re-renders. Unlike the beauty path, the display is set up only
     * after the editor exists, and nothing happens when it cannot be created.
     */
    private void _applyEditParam(Message msg) {
        if (msg == null || msg.obj == null) {
            return;
        }

        TPhotoEditor.TPhotoFixParam p = (TPhotoEditor.TPhotoFixParam) msg.obj;
        if (photoEditor == null) {
            getPhotoEditor(true);
        }
        if (this.photoEditor != null) {
            _initDisplay(msg);
            try {
                this.mCurPhotoFixParam = new TPhotoEditor.TPhotoFixParam(p);
                this.photoEditor.setPhotoEnhanceParam(p);
                this.photoEditor.process2Bitmap(curOutput);
                if (doFrame || isCroped) {
                    drawBitmap(curOutput, mRectF, null, true, hasWindows, mTFilter);
                } else {
                    drawBitmap(curOutput, new TRectF(), null, false, false, mTFilter);
                }
                if (listener != null) {
                    listener.callback(msg.what, null);
                }
            } catch (TException e) {
                e.printStackTrace();
            }
        }
    }

    public void setIsCroped(boolean isCroped) {
        this.isCroped = isCroped;
    }

    /**
     * Copies the integer rect into float form; null turns cropping and bind rects off.
     */
    public void setFrameRectF(Rect rect) {
        if (rect != null) {
            mRectF = new TRectF(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            mRectF = null;
        }
    }

    public void changeFilterIntensity(int i) {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_CHANGE_FILTER_INTENSITY);
            Message msg = mEngineHandler.obtainMessage(MSG_CHANGE_FILTER_INTENSITY);
            msg.arg1 = i;
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Clamps the intensity to 0..100, so 150 becomes 100 and -5 becomes 0. It updates the filter
     * and redraws through a freshly checked stream, forcing frame layout when a crop is active.
     */
    private void _changeFilterIntensity(Message msg) {
        if (msg != null) {
            int i = msg.arg1;
            if (i < 0) {
                i = 0;
            }

            if (i > 100) {
                i = 100;
            }

            try {
                if (mTFilter != null) {
                    mTFilter.setFilterIntensity(i);
                }
                _initDisplay(msg);
                if (mRTS != null) {
                    if (isCroped) {
                        engineProcess(curOutput, mRectF, new TRectF(), mCurRotateDegree, mCurFlipType, true, hasWindows, mTFilter);
                    } else {
                        engineProcess(curOutput, mRectF, new TRectF(), mCurRotateDegree, mCurFlipType, doFrame, hasWindows, mTFilter);
                    }
                }
            } catch (TException e) {
                e.printStackTrace();
            }
        }
    }

    public void setScaleFactor(float factor) {
        mScaleFactor = factor;
    }

    /**
     * Pans the crop rect in image units by dividing the finger delta by the zoom. It keeps at
     * least edgeDistance screen pixels of overlap on each side. For example, at zoom 2 with
     * edgeDistance 40, the bottom may not go above 20. mRectF and curOutput must be set, and
     * rotation 90 or 270 swaps the limits.
     */
    public void moveDisplayArea(float dx, float dy) {
        if (mEngineHandler != null) {
            int edgeDistance = ScaleUtils.scale(20);

            mRectF.left -= dx / mScaleFactor;
            mRectF.right -= dx / mScaleFactor;

            mRectF.top -= dy / mScaleFactor;
            mRectF.bottom -= dy / mScaleFactor;

            float width = mRectF.right - mRectF.left;
            float height = mRectF.bottom - mRectF.top;
            float screenY = mRectF.bottom * mScaleFactor;
            if (screenY < edgeDistance) {
                mRectF.bottom = edgeDistance / mScaleFactor;
                mRectF.top = mRectF.bottom - height;
            }

            float screenX = mRectF.right * mScaleFactor;
            if (screenX < edgeDistance) {
                mRectF.right = edgeDistance / mScaleFactor;
                mRectF.left = mRectF.right - width;
            }

            int newOutputWidth;
            int newOutputHeight;
            if (mCurRotateDegree == 90 || mCurRotateDegree == 270) {
                newOutputWidth = curOutput.getDimension().height;
                newOutputHeight = curOutput.getDimension().width;
            } else {
                newOutputWidth = curOutput.getDimension().width;
                newOutputHeight = curOutput.getDimension().height;
            }
            screenY = (newOutputHeight - mRectF.top) * mScaleFactor;
            if (screenY < edgeDistance) {
                mRectF.top = newOutputHeight - edgeDistance / mScaleFactor;
                mRectF.bottom = mRectF.top + height;
            }
            screenX = (newOutputWidth - mRectF.left) * mScaleFactor;
            if (screenX < edgeDistance) {
                mRectF.left = newOutputWidth - edgeDistance / mScaleFactor;
                mRectF.right = mRectF.left + width;
            }

            mEngineHandler.removeMessages(MSG_INFRAME_MOVE);
            mEngineHandler.sendEmptyMessage(MSG_INFRAME_MOVE);
        }
    }

    /**
     * Zooms about the rect's centre: the rect size is divided by the factor. For example, a rect
     * from 0 to 400 with factor 2 becomes 100 to 300, and the zoom doubles.
     */
    public void scaleDisplayArea(float factor, Point focusPt) {
        if (mEngineHandler != null) {
            mScaleFactor *= factor;

            float sw = mRectF.getWidth();
            float sh = mRectF.getHeight();

            float rw = sw / factor;
            float rh = sh / factor;

            mRectF.left -= (rw - sw) / 2.0f;
            mRectF.right = mRectF.left + rw;

            mRectF.top -= (rh - sh) / 2.0f;
            mRectF.bottom = mRectF.top + rh;

            mEngineHandler.removeMessages(MSG_INFRAME_SCALE);
            mEngineHandler.sendEmptyMessage(MSG_INFRAME_SCALE);
        }
    }

    /**
     * Builds the track list and pushes it to the preview stream. With a window, track 0 carries
     * the frame (its bitmap and rect are dropped when doFrame is set), and track 4 carries the
     * photo at the window index with the filter. Without a window, one track 0 carries everything.
     */
    private void engineProcess(TBitmap tbmp, TRectF bindRectf, TRectF updateRectf, int rotateDegree, int flipType, boolean doFrame, boolean hasWindows, TFilter filter) throws TException {
        if (tbmp != null) {
            if (rtdList != null) {
                rtdList.clear();
            }
            TRunTimeStream.TRunTimeData data = new TRunTimeStream.TRunTimeData();
            if (hasWindows) {
                data.bitmap = (doFrame ? null : tbmp);
                data.track = 0;
                data.bindRect = (doFrame ? null : bindRectf);
                data.updateRect = null;
                data.rotation = (doFrame ? 0 : rotateDegree);
                data.flip = (doFrame ? 0 : flipType);
                data.index = 0;
                rtdList.add(data);
                data = new TRunTimeStream.TRunTimeData();
                data.bitmap = tbmp;
                data.track = 4;
                data.rotation = rotateDegree;
                data.flip = flipType;
                data.bindRect = bindRectf;
                data.updateRect = updateRectf;
                data.index = windowIdx;
                if (filter != null) {
                    data.filter = filter;
                }
                rtdList.add(data);
            } else {
                data.bitmap = tbmp;
                data.track = 0;
                data.bindRect = bindRectf;
                data.updateRect = updateRectf;
                data.rotation = rotateDegree;
                data.flip = flipType;
                data.index = 0;
                if (filter != null) {
                    data.filter = filter;
                }
                rtdList.add(data);
            }
            mRTS.process(0, rtdList);
        }
    }

    /**
     * Returns 0x0 when there is no preview output yet.
     */
    public int[] getCurOutputSize() {
        int[] size = new int[2];
        if (curOutput != null) {
            size[0] = curOutput.getDimension().width;
            size[1] = curOutput.getDimension().height;
        }
        return size;
    }

    /**
     * Finds the first filter-type frame of the theme, then the first window of its first aspect,
     * and records that window's index. windowIdx is reset to 0 whenever none is found.
     */
    private boolean isWidowsExist(ThemeDataNew data) {
        boolean hasWindow = false;
        windowIdx = 0;
        TTheme theme = data.theme;
        if (theme != null  && theme.frameList != null && !theme.frameList.isEmpty())  {

            TTemplateFrame frame = null;
            for (TTemplateFrame f : theme.frameList) {
                if (f.type == TTMPL_TYPE_FILTER) {
                    frame = f;
                    break;
                }
            }

            if (frame != null && frame.aspectList != null && !frame.aspectList.isEmpty()) {
                TAspectInfo aspectInfo = frame.aspectList.get(0);
                if (aspectInfo.windowList != null && !aspectInfo.windowList.isEmpty()) {
                    hasWindow = true;
                    windowIdx = aspectInfo.windowList.get(0).index;
                }
            }
        }

        return hasWindow;
    }

    /**
     * Only selects the tool; nothing is configured, processed or redrawn.
     */
    public void setPhotoEditTools(int param) {
        try {
            if (photoEditor != null) {
                photoEditor.selectTools(param);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects a tool and then sets it up. In the branch that sets paint mosaic size, the size is
     * the longest output side divided by 25, so 1000x750 gives 40. The focus branch centres the
     * focus at the stored engine coordinates and notifies MSG_FOCUS_INIT. Both branches process
     * into curOutput and post a full redraw.
     */
    public void selectPhotoEditTools(int param) {
        try {
            if (photoEditor != null) {
                photoEditor.selectTools(param);

                int size;
                switch (param) {
                    case 33554434:
                        photoEditor.process2Bitmap(curOutput);
                        break;
                    case 33554435:
                        int[] os = getCurOutputSize();
                        size = Math.max(os[0], os[1]) / 25;
                        photoEditor.setPaintMosaicSize(size);
                        if (curOutput == null) {
                            curOutput = loadRealBitmap(curPath, displayWidth, displayHeight);
                        }
                        photoEditor.process2Bitmap(curOutput);
                        drawMosaic(null);
                        break;
                    case 33554436:
                        photoEditor.setFocusAlpha(50);
                        photoEditor.setFocusBlurSize(20);
                        photoEditor.setFocusParam(ScaleUtils.scale(80), ScaleUtils.scale(80) + ScaleUtils.scale(40), new TPoint((int) mFocusEngineX, (int) mFocusEngineY));
                        if (curOutput == null) {
                            curOutput = loadRealBitmap(curPath, displayWidth, displayHeight);
                        }
                        photoEditor.process2Bitmap(curOutput);
                        drawMosaic(null);
                        if (listener != null) {
                            listener.callback(MSG_FOCUS_INIT, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-processes curOutput with the current focus settings and posts a full redraw.
     */
    public void drawFocus() {
        try {
            if (photoEditor != null) {
                photoEditor.process2Bitmap(curOutput);
                drawMosaic(null);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }


    public void applyMosaicFocus() {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_MOSAIC_FOCUS_APPLY);
            Message msg = mEngineHandler.obtainMessage(MSG_MOSAIC_FOCUS_APPLY);
            mEngineHandler.sendMessage(msg);
        }
    }

    /**
     * Commits the editor's pending tool result on the engine thread, then notifies the listener.
     */
    private void _applyMosaicFocus(Message msg) {
        try {
            if (photoEditor != null) {
                photoEditor.apply();
            }

            if (listener != null) {
                listener.callback(msg.what, null);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts a mosaic redraw for the given region, or the whole image when null. Only the latest
     * pending redraw is kept.
     */
    private void drawMosaic(TRectF rect) {
        if (mEngineHandler != null) {
            mEngineHandler.removeMessages(MSG_DRAW_MOSAIC);
            Message msg = mEngineHandler.obtainMessage(MSG_DRAW_MOSAIC);
            msg.obj = rect;
            mEngineHandler.sendMessage(msg);
        }
    }

    public void setMosiacRect(Rect rect) {
        if (rect != null) {
            rect_mosaic = new TRect(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            rect_mosaic = null;
        }
    }

    public void setRenderViewSize(int width, int height) {
        this.renderViewWidth = width;
        this.renderViewHeight = height;
    }

    public void setFocusSize(float x, float y) {
        this.mFocusEngineX = x;
        this.mFocusEngineY = y;
    }

    /**
     * Starts a stroke. The point mapping is built once from the current rotation, flip, mosaic
     * rect and output size. The draw and end calls rely on it, so this must be called first.
     */
    public void mosaicStartDraw(int x, int y) {
        try {
            if (photoEditor != null) {
                if (pointMapping == null) {
                    pointMapping = new TPhotoEditor.TPointMapping();
                    pointMapping.init(mCurRotateDegree, mCurFlipType, rect_mosaic, curOutput.getDimension().width, curOutput.getDimension().height);
                }
                TPoint tp = getOriRectPoint(x, y);
                TPoint oriPoint = pointMapping.mappping(tp);
                TRect trt = photoEditor.startDraw(oriPoint);
                TRectF rectF = new TRectF(trt.left, trt.top, trt.right, trt.bottom);
                drawMosaic(rectF);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales a view point into mosaic-rect or output coordinates, swapping axes for 90 or 270
     * degrees. For example, a rect 800 wide over a view 400 wide maps x 100 to 200, with integer
     * division. With no rect and rotation 0 or 180 the point is returned unchanged.
     */
    private TPoint getOriRectPoint(int x, int y) {
        int x_ori = x, y_ori = y;
        if (rect_mosaic != null) {
            if (mCurRotateDegree == 0 || mCurRotateDegree == 180) {
                x_ori = (rect_mosaic.getWidth() * x / renderViewWidth);
                y_ori = (rect_mosaic.getHeight() * y / renderViewHeight);
            } else if (mCurRotateDegree == 90 || mCurRotateDegree == 270) {
                x_ori = (rect_mosaic.getHeight() * x / renderViewWidth);
                y_ori = (rect_mosaic.getWidth() * y / renderViewHeight);
            }
        } else if (mCurRotateDegree == 90 || mCurRotateDegree == 270) {
            x_ori = (curOutput.getDimension().height * x / renderViewWidth);
            y_ori = (curOutput.getDimension().width * y / renderViewHeight);
        }
        return new TPoint(x_ori, y_ori);
    }

    public void mosaicDrawTo(int x, int y) {
        try {
            if (photoEditor != null) {
                TPoint tp = getOriRectPoint(x, y);
                TPoint oriPoint = pointMapping.mappping(tp);
                TRect trt = photoEditor.drawTo(oriPoint);
                TRectF rectF = new TRectF(trt.left, trt.top, trt.right, trt.bottom);
                drawMosaic(rectF);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the stroke and releases the point mapping, so the next stroke builds a fresh one.
     */
    public void mosaicEndDraw(int x, int y) {
        try {
            if (photoEditor != null) {
                TPoint tp = getOriRectPoint(x, y);
                TPoint oriPoint = pointMapping.mappping(tp);
                TRect trt = photoEditor.endDraw(oriPoint);
                TRectF rectF = new TRectF(trt.left, trt.top, trt.right, trt.bottom);
                drawMosaic(rectF);
                pointMapping.unInit();
                pointMapping = null;
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the one channel value into the three high bytes and fixes the low byte at 0xFF, so
     * 0x80 becomes 0x808080FF and 0xFF becomes 0xFFFFFFFF.
     */
    public void mosaicSetPaintColorAndThickness(int color, int thickness) {
        try {
            if (photoEditor != null) {
                int cc = (color << 24 | color << 16 | color << 8 | 0xFF);
                photoEditor.setPaintColorAndThickness(cc, thickness);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    public void focusSetAlpha(int alpha) {
        try {
            if (photoEditor != null) {
                photoEditor.setFocusAlpha(alpha);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    public void focusSetBlurSize(int blurSize) {
        try {
            if (photoEditor != null) {
                photoEditor.setFocusBlurSize(blurSize);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    //传入inR，outR
    public void setFocusParam(int innerR, int outerR, int cx, int cy) {
        // Passes the inner and outer radius and the centre point straight to the editor; nothing
        // is redrawn.
        try {
            if (photoEditor != null) {
                TPoint point = new TPoint(cx, cy);
                photoEditor.setFocusParam(innerR, outerR, point);
            }
        } catch (TException e) {
            e.printStackTrace();
        }
    }

    public void setTextFrameList(List<TextLayout> textFrameList) {
        this.textFrameList = textFrameList;
    }

    public List<TextLayout> getTextFrameContainer() {
        return textFrameList;
    }

    /**
     * Empties and drops the previous map before keeping the new one; the save path reads this map
     * to fill the text frame.
     */
    public void setTextBmp(Map<Integer, TBitmap> maps) {
        if (textBmpMap != null) {
            textBmpMap.clear();
            textBmpMap = null;
        }
        textBmpMap = maps;
    }

    public Map<Integer, TBitmap> getTextBmp() {
        return textBmpMap;
    }
}
