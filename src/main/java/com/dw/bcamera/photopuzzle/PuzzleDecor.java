/*
 * A resizable sticker view for the collage: a FrameLayout that stacks the decoration image, a
 * frame background, a delete button at the top-left and a resize handle at the bottom-right. The
 * owner calls setContent with an image path and then layoutChild with the overall size;
 * layoutChild places the children and loads the picture at the inner size. Clicks on delete and
 * touches on the handle go to a DecorOperatorListener. When a handle gesture ends, the picture is
 * decoded again at the size held in the decoration's layout params, and the old bitmap is
 * recycled.
 */
package com.dw.bcamera.photopuzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRect;
import com.dw.bcap.photoengine.TImageUtils;
import com.dw.common.CommonUtils;
import com.sydetor.videoclipper.lmcxm.R;

/**
 * 拼图装饰类
 *
 */
public class PuzzleDecor extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    
    // 装饰图
    private ImageView mDecorIv;
    
    // 删除
    private ImageView mDeleteIv;
    
    // 放大缩小
    private ImageView mZoomIv;
    
    // 背景
    private View      mBgView;
    
    // 删除图片
    private Drawable mDeleDrawable;
    
    // 放大缩小图片
    private Drawable mZoomDrawable;
    
    /**
     * Tracks whether the controls are visible, so show and hide change the views only when the
     * state actually changes.
     */
    private boolean mControlShow;
    
    private String  mContentStr;
    private Bitmap  mBitmapContent;
    /**
     * These are -1 until initChild reads the delete icon's intrinsic size. Both buttons are then
     * sized with the delete icon's dimensions.
     */
    private int     mDrawableW      = -1;
    private int     mDrawableH      = -1;

    public PuzzleDecor(Context context) {
        super(context);

        initChild(context);
    }

    public PuzzleDecor(Context context, AttributeSet attrs) {
        super(context, attrs);

        initChild(context);
    }
    
    public void setOperatorListener(DecorOperatorListener listener) {
        this.mListener = listener;
    }
    
    public void setContent(String content) {
        this.mContentStr = content;
    }
    
    /**
     * Returns the delete icon's width. layoutChild shrinks the decoration image by this much in
     * total, half on each side plus half the border.
     */
    public int getGap() {
        return mDrawableW;
    }
    
    public void showControls() {
        if (!mControlShow) {
            mDeleteIv.setVisibility(View.VISIBLE);
            mZoomIv.setVisibility(View.VISIBLE);
            mBgView.setVisibility(View.VISIBLE);
            
            mControlShow = true;
        }
    }
    
    public void hiddenControls() {
        if (mControlShow) {
            mDeleteIv.setVisibility(View.GONE);
            mZoomIv.setVisibility(View.GONE);
            mBgView.setVisibility(View.GONE);
            
            mControlShow = false;
        }
    }
    
    /**
     * Gives the decoration image's bounds relative to this view; they are meaningful only after a
     * layout pass.
     */
    public TRect getContentRect() {
        int left = mDecorIv.getLeft();
        int top = mDecorIv.getTop();
        int right = mDecorIv.getRight();
        int bottom = mDecorIv.getBottom();
        
        return new TRect(left, top, right, bottom);
    }

    private DecorOperatorListener mListener;

    /**
     * 初始化子控件
     *
     * @param context
     */
    private void initChild(Context context) {
        // 装饰
        mDecorIv = new ImageView(context);
        // Children are added in drawing order: the decoration at the bottom, the frame background
        // over it, and the buttons on top. layoutChild casts their params to FrameLayout params,
        // which is the type addView gives them here.
        addView(mDecorIv);

        // 背景
        mBgView = new View(context);
        mBgView.setBackgroundResource(R.drawable.bg_puzzle_decor);
        mBgView.setVisibility(View.GONE);
        addView(mBgView);

        mDeleDrawable = this.getResources().getDrawable(R.drawable.ed_delete_tag);
        mZoomDrawable = this.getResources().getDrawable(R.drawable.ed_zoom_tag);

        mDrawableW = mDeleDrawable.getIntrinsicWidth();
        mDrawableH = mDeleDrawable.getIntrinsicHeight();

        // 删除按钮
        mDeleteIv = new ImageView(context);
        mDeleteIv.setImageDrawable(mDeleDrawable);
        mDeleteIv.setOnClickListener(this);
        mDeleteIv.setVisibility(View.GONE);
        addView(mDeleteIv);

        // 放大缩小按钮
        mZoomIv = new ImageView(context);
        mZoomIv.setImageDrawable(mZoomDrawable);
        mZoomIv.setOnTouchListener(this);
        mZoomIv.setVisibility(View.GONE);
        addView(mZoomIv);
    }

    /**
     * Worked example with width 200, height 150, a 40x40 icon and border 4. Delete sits at (0,0)
     * at 40x40, and zoom at (160,110). The background gets margin 18 and size 164x114. The
     * decoration gets margin 22 and size 160x110, so it sits just inside the background's border.
     */
    public void layoutChild(int width, int height) {
        Resources res = this.getResources();
        float borderW = res.getDimension(R.dimen.puzzle_decor_bg_border);

        // 删除大小
        LayoutParams params = (LayoutParams)mDeleteIv.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = mDrawableW;
        params.height = mDrawableH;
        mDeleteIv.setLayoutParams(params);

        // 缩放大小
        params = (LayoutParams)mZoomIv.getLayoutParams();
        params.leftMargin = width - mDrawableW;
        params.topMargin = height - mDrawableH;
        params.width = mDrawableW;
        params.height = mDrawableH;
        mZoomIv.setLayoutParams(params);

        // 背景大小
        params = (LayoutParams)mBgView.getLayoutParams();
        params.leftMargin = (int)((mDrawableW - borderW) / 2);
        params.topMargin = (int)((mDrawableH - borderW) / 2);
        params.width = width - params.leftMargin * 2;
        params.height = height - params.topMargin * 2;
        mBgView.setLayoutParams(params);

        // 装饰大小
        params = (LayoutParams)mDecorIv.getLayoutParams();
        params.leftMargin = (int)((mDrawableW + borderW) / 2);
        params.topMargin = (int)((mDrawableH + borderW) / 2);
        params.width = width - mDrawableW;
        params.height = height - mDrawableH;
        mDecorIv.setLayoutParams(params);
        
        //会根据大小重新装载装饰内容
        if (mBitmapContent == null) {
            mBitmapContent = reloadContent(params.width, params.height);
            mDecorIv.setImageBitmap(mBitmapContent);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consume = false;

        if (mListener != null) {
            consume = mListener.onZoom(this, event);
            
            // Reloads only when the finger is lifted, not on every move, so decoding runs once per
            // resize gesture. It uses whatever size is in the decoration's layout params at that
            // moment.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                int width = mDecorIv.getLayoutParams().width;
                int height = mDecorIv.getLayoutParams().height;
                
                Bitmap bmp = reloadContent(width, height);
                // The new bitmap is set before the old one is recycled, so the view never draws a
                // recycled bitmap.
                mDecorIv.setImageBitmap(bmp);
                
                if (mBitmapContent != null && !mBitmapContent.isRecycled()) {
                    mBitmapContent.recycle();
                }
                
                mBitmapContent = bmp;
            }
        }

        return consume;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onClickDelete(this);
        }
    }
    
    /**
     * 重新装载缩放内容
     * @param outWidth
     * @param outHeight
     * @return
     */
    private Bitmap reloadContent(int outWidth, int outHeight) {
        // Returns null for an empty path or for any load failure caught below. That null result
        // goes straight to setImageBitmap.
        Bitmap result = null;
        
        if (!TextUtils.isEmpty(mContentStr)) {
            try {
                // Paths ending in "svg" are rendered by the native engine into a buffer of exactly
                // the requested size and then freed. All other paths are decoded with
                // BitmapFactory.
                if (mContentStr.endsWith("svg")) {
                    TBitmap bitmap = new TBitmap();
                    bitmap.alloc(outWidth, outHeight, TColorSpace.TPAF_RGB32_B8G8R8A8);
                    boolean loaded = TImageUtils.loadFile2TBitmap(mContentStr, bitmap);
                    if (loaded) {
                        result = bitmap.toAndroidBitmap();
                        bitmap.free();
                    }
                } else {
                    BitmapFactory.Options opts = CommonUtils.createNativeAllocOptions(true);
                    
                    if (opts != null) {
                        opts.outWidth = outWidth;
                        opts.outHeight = outHeight;
                        result = BitmapFactory.decodeFile(mContentStr, opts);
                    }
                }
            } catch (TException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                
            }
        }
        
        return result;
    }

    /**
     * The value returned by onZoom becomes onTouch's result and decides whether the handle
     * consumes the touch event.
     */
    interface DecorOperatorListener {

        /**
         * 点击删除事件
         *
         * @param deco
         */
        public void onClickDelete(PuzzleDecor deco);

        /**
         * 缩放事件
         *
         * @param deco
         * @param event
         * @return
         */
        public boolean onZoom(PuzzleDecor deco, MotionEvent event);
    }
}
