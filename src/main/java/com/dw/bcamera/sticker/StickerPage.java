/*
 * Implements an on-screen sticker that can be dragged, pinch-scaled, scaled and rotated through a
 * corner handle, flipped and deleted, and can carry either an image or an auto-resizing text box.
 * The layout is nested: displayLayout holds the content, stickerBg is that size plus
 * MARGIN_DISPLAY on every side, and stickerLayout adds one control-icon width on top, so every
 * resize rewrites all three layout params in that order. The two inner touch listeners share the
 * flip flags, the rotation and the screen size given by setScreenDimen. Resizing calls
 * updateTextLP to keep the text box placed, and releasing the zoom handle triggers reloadSvg to
 * re-decode the image at the larger size. setImageInitDimen and setMargin must be called before
 * the first measure, because setViewToAttr runs only once.
 */
package com.dw.bcamera.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dw.bcamera.util.Utils;
import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TException;
import com.dw.bcap.photoengine.TImageUtils;
import com.dw.common.BTLog;
import com.dw.common.BitmapUtils;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.sticker_page)
public class StickerPage extends FrameLayout {

	private static final String TAG = StickerPage.class.getSimpleName();
	/**
	 * Lower bound in pixels for the shorter side of the content while scaling; a step that would
	 * reach or go under it is ignored. The zoom handle uses it only when the handle's own width is
	 * not positive.
	 */
	private static final int MIN_STICKER_DIMENSION = 100;

	@ViewById(R.id.stickerLayout)
	public RelativeLayout stickerLayout;

	@ViewById(R.id.displayLayout)
	public RelativeLayout displayLayout;

	@ViewById(R.id.stickerBg)
	View stickerBg;

	/**
	 * Padding between the content and the background frame on each side, set in init from
	 * ScaleUtils.scale(10); being static, every instance shares the last value written.
	 */
	public static int MARGIN_DISPLAY;

	@ViewById(R.id.iv_tag)
	public ImageView stickerImg;
	@ViewById(R.id.iv_delete_tag)
	public ImageView deleteTag;
	@ViewById(R.id.iv_zoom_tag)
	public ImageView zoomTag;
	@ViewById(R.id.iv_flip_tag_hori)
	public ImageView flipTagH;
	@ViewById(R.id.iv_flip_tag_vert)
	public ImageView flipTagV;

	/**
	 * When true, setViewToAttr centres the sticker in the measured parent size instead of using
	 * mLeft and mTop.
	 */
	private boolean mCenterInParent = false;
	private int mLeft = 0;
	private int mTop = 0;

	/**
	 * While loading is set, both touch listeners swallow every event and click ignores the control
	 * icons.
	 */
	public void setIsLoading(boolean b) {
		this.isLoading = b;
	}

	public StickerPage(Context context) {
		super(context);
	}

	public StickerPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private OnControlClickListener listener;

	public void setOnControlClickListener(OnControlClickListener l) {
		this.listener = l;
	}

	/**
	 * In cover mode a tap on the container becomes a hide request followed by a text-edit request.
	 * The drag listener returns false so that the click can fire, and the control icons and zoom
	 * handle do nothing.
	 */
	private boolean isCover;

	public void setIsCover(boolean b) {
		this.isCover = b;
	}

	/**
	 * Gates flipping and the zoom/rotate handle; when false those controls do nothing, while
	 * dragging and pinching still work.
	 */
	private boolean isLocal;

	public void setLocal(boolean value) {
		this.isLocal = value;
	}

	public boolean isLocal() {
		return this.isLocal;
	}

	private boolean isText;

	public boolean getIsText() {
		return this.isText;
	}

	/**
	 * Turning text mode on shows the text view with the placeholder string and defers
	 * recreateTextView to the next pre-draw, when the view has its laid-out width and height.
	 * Turning it off only clears the flag.
	 */
	public void setIsText(boolean b) {
		this.isText = b;
		if (isText) {
			this.resizeText.setVisibility(View.VISIBLE);
			this.resizeText.setText(R.string.sticker_input_text);

			StickerPage.runJustBeforeBeingDrawn(resizeText, new Runnable() {
				public void run() {
					recreateTextView();
				};
			});
		}
	}

	/**
	 * Text box position as fractions of the content size; updateTextLP multiplies each edge by the
	 * display width or height, e.g. left 0.1 on a 400-pixel width gives a 40-pixel margin.
	 */
	private RectF textDisplayRectF;

	public void setTextRect(RectF rtf) {
		this.textDisplayRectF = rtf;
	}

	private int textColor = 0;

	/**
	 * Keeps only the red, green and blue bytes and forces full opacity, e.g. 0x00FF8800 becomes
	 * 0xFFFF8800. The stored result is reapplied by setStickerText.
	 */
	public void setTextColor(int color) {
		int r = (0xff0000 & color) >> 16;
		int g = (0xff00 & color) >> 8;
		int b = 0xff & color;
		int a = 255;
		textColor = Color.argb(a, r, g, b);
		this.resizeText.setTextColor(textColor);
	}

	/**
	 * Same opacity forcing as setTextColor, without storing the result; used for stroke and shadow
	 * colours.
	 */
	private int transTextColor(int color) {
		int r = (0xff0000 & color) >> 16;
		int g = (0xff00 & color) >> 8;
		int b = 0xff & color;
		int a = 255;
		return Color.argb(a, r, g, b);
	}

	/**
	 * Switches the text paint to outline drawing with the given width and sets the view's text
	 * colour to the stroke colour. setTextColor or setStickerText reapply textColor later.
	 */
	public void setTextStroke(int strokeWidth, int strokeColor) {
		if (resizeText != null) {
			TextPaint tp = resizeText.getPaint();
			tp.setStrokeWidth(strokeWidth);
			tp.setStyle(Paint.Style.STROKE);
			resizeText.setTextColor(transTextColor(strokeColor));
		}
	}

	/**
	 * Maps the arguments onto setShadowLayer, whose order is blur radius, x offset, y offset,
	 * colour.
	 */
	public void setTextShadow(int shadowX, int shadowY, int shadowColor, int shadowBlur) {
		if (resizeText != null) {
			resizeText.setShadowLayer(shadowBlur, shadowX, shadowY, transTextColor(shadowColor));
		}
	}

	private String stickerText;
	public boolean isStickerTextChanged = false;

	/**
	 * Shows the text in the stored colour and schedules recreateTextView for the next pre-draw so
	 * the size fits the new string. It then sets the changed flag, which stays set until a caller
	 * clears it.
	 */
	public void setStickerText(String text) {
		stickerText = text;
		this.resizeText.setVisibility(View.VISIBLE);
		this.resizeText.setTextColor(textColor);
		this.resizeText.setText(stickerText);

		StickerPage.runJustBeforeBeingDrawn(resizeText, new Runnable() {
			public void run() {
				recreateTextView();
			};
		});

		isStickerTextChanged = true;
	}

	public String getStickerText() {
		return stickerText;
	}

	/**
	 * Types 0 and 2 centre the text, and type 1 aligns it left while centring it vertically; any
	 * other value leaves the gravity unchanged.
	 */
	public void setTextGravity(int type) {
		if (resizeText != null) {
			switch (type) {
			case 0:
				resizeText.setGravity(Gravity.CENTER);
				break;
			case 1:
				resizeText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				break;
			case 2:
				resizeText.setGravity(Gravity.CENTER);
				break;
			}
		}
	}

	/**
	 * Runs once the views are injected. It sets the shared margin, prepares the one-second fade-in
	 * for the loading title, attaches the zoom-handle and drag listeners, and sizes the loading
	 * title.
	 */
	@AfterViews
	void init() {
		MARGIN_DISPLAY = ScaleUtils.scale(10);
		animShowLoadingTitle = new AlphaAnimation(0f, 1f);
		animShowLoadingTitle.setDuration(ANIM_SHOW_LOADING_TITLE_DURATION);

		zoomTag.setOnTouchListener(new ZoomRotateTouchListener());
		stickerLayout.setOnTouchListener(new DisplayContainerTouchListener());

		// Outside cover mode the drag listener returns true and consumes the touch, so this click
		// only fires in cover mode.
		stickerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCover && listener != null) {
					listener.onCoverHide();
					listener.onTextClicked();
				}
			}
		});

		if (loadingTitle != null) {
			RelativeLayout.LayoutParams _lp = (RelativeLayout.LayoutParams) loadingTitle.getLayoutParams();
			if (_lp != null) {
				_lp.width = ScaleUtils.scale(200);
				_lp.height = ScaleUtils.scale(69);
				loadingTitle.setLayoutParams(_lp);
			}
		}
	}

	public void doTextClick() {
		if (listener != null) {
			listener.onTextClicked();
		}
	}

	public void setStickerImage(Bitmap bmp) {
		if (stickerImg != null) {
			stickerImg.setImageBitmap(bmp);
		}
	}

	/**
	 * Delete always goes to the listener. The two flip icons act only for local stickers; they
	 * flip the bitmap and then report the change.
	 */
	@Click({ R.id.iv_delete_tag, R.id.iv_flip_tag_vert, R.id.iv_flip_tag_hori })
	void click(View v) {
		if (isLoading || isCover) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_delete_tag:
			if (listener != null) {
				listener.onDeleteClicked();
			}
			break;
		case R.id.iv_flip_tag_hori:
			if (isLocal) {
				flipSticker(true);
				if (listener != null) {
					listener.onStickerChanged();
				}
			}
			break;
		case R.id.iv_flip_tag_vert:
			if (isLocal) {
				flipSticker(false);
				if (listener != null) {
					listener.onStickerChanged();
				}
			}
			break;
		}
	}

	/**
	 * Makes setViewToAttr run on the first measure pass only; a second run would add
	 * MARGIN_DISPLAY to stickerBg again each time.
	 */
	private boolean hasSetParamsForView;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setParamsForView(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * MATCH_PARENT takes this view's size from the measure spec; a fixed layout width or height is
	 * used directly.
	 */
	private void setParamsForView(int _widthMeasureSpec, int _heightMeasureSpec) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null && !hasSetParamsForView) {
			hasSetParamsForView = true;
			final int _width = (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) ? MeasureSpec.getSize(_widthMeasureSpec)
					: getLayoutParams().width;
			final int _height = (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) ? MeasureSpec.getSize(_heightMeasureSpec)
					: getLayoutParams().height;
			setViewToAttr(_width, _height);
		}
	}

	public void setMargin(int left, int top) {
		mLeft = left;
		mTop = top;
	}

	/**
	 * Builds the three nested sizes from stickerBg's initial size. E.g. a 300x200 image with
	 * MARGIN_DISPLAY 10 and a 40-pixel delete icon gives content 300x200, background 320x220 and
	 * outer layout 360x260. The outer layout is then shifted up and left by half the icon width,
	 * so a margin of 50 becomes 30. loadingLayout is inset by the same margin.
	 */
	private void setViewToAttr(int pWidth, int pHeight) {
		final RelativeLayout.LayoutParams stickerBgParams = (RelativeLayout.LayoutParams) stickerBg.getLayoutParams();

		final int delta = deleteTag.getMeasuredWidth();
		final RelativeLayout.LayoutParams dspLayoutParams = (RelativeLayout.LayoutParams) displayLayout
				.getLayoutParams();

		final int displayWidth = stickerBgParams.width;
		final int displayHeight = stickerBgParams.height;
		dspLayoutParams.width = displayWidth;
		dspLayoutParams.height = displayHeight;

		stickerBgParams.width += MARGIN_DISPLAY * 2;
		stickerBgParams.height += MARGIN_DISPLAY * 2;

		final FrameLayout.LayoutParams stickerParams = (FrameLayout.LayoutParams) stickerLayout.getLayoutParams();
		stickerParams.width = stickerBgParams.width + delta;
		stickerParams.height = stickerBgParams.height + delta;

		int left = 0;
		int top = 0;
		if (mCenterInParent) {
			left = pWidth / 2 - stickerParams.width / 2;
			top = pHeight / 2 - stickerParams.height / 2;
		} else {
			// Offsets that are zero or negative fall back to zero.
			if (mLeft > 0) {
				left = mLeft;
			}
			if (mTop > 0) {
				top = mTop;
			}
		}
		stickerParams.leftMargin = left - delta / 2;
		stickerParams.topMargin = top - delta / 2;

		stickerLayout.setLayoutParams(stickerParams);
		stickerBg.setLayoutParams(stickerBgParams);
		displayLayout.setLayoutParams(dspLayoutParams);

		RelativeLayout.LayoutParams l2 = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
		l2.leftMargin = MARGIN_DISPLAY;
		l2.topMargin = MARGIN_DISPLAY;
		l2.rightMargin = MARGIN_DISPLAY;
		l2.bottomMargin = MARGIN_DISPLAY;
		loadingLayout.setLayoutParams(l2);

		updateTextLP();
	}

	/**
	 * Places the text view and its snapshot cover inside the current content size. A flip mirrors
	 * the margin on that axis: with content width 400 and a box from 0.1 to 0.5, the left margin
	 * is 40 unflipped and 400 - 200 = 200 when flipped horizontally.
	 */
	private void updateTextLP() {
		if (isText && textDisplayRectF != null) {
			RelativeLayout.LayoutParams dspLayoutParams = (RelativeLayout.LayoutParams) displayLayout.getLayoutParams();
			RelativeLayout.LayoutParams textLP = (RelativeLayout.LayoutParams) resizeText.getLayoutParams();
			RelativeLayout.LayoutParams zoomCoverLP = (RelativeLayout.LayoutParams) zoomCover.getLayoutParams();
			int contentW = dspLayoutParams.width;
			int contentH = dspLayoutParams.height;
			int l = (int) (textDisplayRectF.left * contentW);
			int t = (int) (textDisplayRectF.top * contentH);
			int r = (int) (textDisplayRectF.right * contentW);
			int b = (int) (textDisplayRectF.bottom * contentH);

			textLP.leftMargin = horiFlipped ? contentW - r : l;
			textLP.topMargin = vertFlipped ? contentH - b : t;
			textLP.width = r - l;
			textLP.height = b - t;
			resizeText.setLayoutParams(textLP);
			resizeText.setPadding(ScaleUtils.scale(10), 0, ScaleUtils.scale(10), 0);

			zoomCoverLP.leftMargin = textLP.leftMargin;
			zoomCoverLP.topMargin = textLP.topMargin;
			zoomCoverLP.width = textLP.width;
			zoomCoverLP.height = textLP.height;
			zoomCover.setLayoutParams(zoomCoverLP);
		}
	}

	/**
	 * Track the parity of flips; reloadSvg reapplies them to a freshly decoded bitmap, and
	 * updateTextLP mirrors the text box with them.
	 */
	public boolean horiFlipped = false;
	public boolean vertFlipped = false;

	/**
	 * Toggles the flag first, even when no bitmap is shown, then replaces the displayed bitmap
	 * with a mirrored copy. The cast requires the image view to hold a BitmapDrawable.
	 */
	public void flipSticker(boolean isHorizontally) {
		if (isHorizontally) {
			horiFlipped = !horiFlipped;
		} else {
			vertFlipped = !vertFlipped;
		}
		if (stickerImg != null) {
			Drawable drawable = stickerImg.getDrawable();
			if (drawable != null) {
				Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				if (bmp != null) {
					Bitmap flipped = BitmapUtils.flip(bmp, isHorizontally ? BitmapUtils.Direction.HORIZONTAL
							: BitmapUtils.Direction.VERTICAL);
					if (flipped != null) {
						this.stickerImg.setImageBitmap(flipped);
					}
				}
			}
		}
		updateTextLP();
	}

	/**
	 * Screen position of this view, read on first use and reused for later events; getRawPoint
	 * subtracts it from raw screen coordinates.
	 */
	int[] location = null;

	private Point getRawPoint(MotionEvent event) {
		if (location == null) {
			location = new int[2];
			getLocationOnScreen(location);
		}
		int x = (int) (event.getRawX() - location[0]);
		int y = (int) (event.getRawY() - location[1]);
		return new Point(x, y);
	}

	/**
	 * Centre of the outer layout in this view's coordinates, from its laid-out left, top and size;
	 * it is the fixed pivot while scaling.
	 */
	private Point getStickerCenter() {
		int x = stickerLayout.getLeft() + stickerLayout.getWidth() / 2;
		int y = stickerLayout.getTop() + stickerLayout.getHeight() / 2;
		return new Point(x, y);
	}

	/**
	 * Euclidean distance truncated to two decimals, e.g. points (0,0) and (1,1) give 1.41.
	 */
	private static float getDistance(Point p1, Point p2) {
		float distance = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
		return (int) (Math.sqrt(distance) * 100) / 100f;
	}

	/**
	 * Distance between the first two pointers, or 0 when fewer than two are down or the event is
	 * null.
	 */
	private static float spacing(MotionEvent event) {
		if (event != null && event.getPointerCount() >= 2) {
			float x = Math.abs(event.getX(0) - event.getX(1));
			float y = Math.abs(event.getY(0) - event.getY(1));
			return FloatMath.sqrt(x * x + y * y);
		} else {
			return 0;
		}
	}

	/**
	 * Handles moving with one finger and pinch-scaling with two anywhere on the sticker.
	 * ACTION_DOWN records the starting point, margins and content size, and each move is measured
	 * from that start rather than added up. In text mode a bitmap snapshot replaces the live text
	 * view while touching and is removed on release.
	 */
	class DisplayContainerTouchListener implements OnTouchListener {

		int MODE_NONE = 0;
		int MODE_MOVE = 1;
		int MODE_SCALE = 2;

		int currMode = MODE_NONE;

		int pointer0 = -1;
		int pointer1 = -1;

		int startStickerWidth;
		int startStickerHeight;

		Point pushPoint;
		Point stickerCenter;
		float startSpace;

		RelativeLayout.LayoutParams dspLP;
		RelativeLayout.LayoutParams stickerBgLP;
		FrameLayout.LayoutParams stickerLP;
		int startStickerLayoutLeft;
		int startStickerLayoutTop;
		private Bitmap mBitmapForZoom;

		public boolean onTouch(View v, MotionEvent event) {
			if (isLoading) {
				return true;
			}
			if (isCover) {
				return false;
			}
			int x, y;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				currMode = MODE_MOVE;
				// The layout param objects are fetched once and then changed in place on later
				// gestures.
				if (stickerLP == null) {
					stickerLP = (FrameLayout.LayoutParams) stickerLayout.getLayoutParams();
					stickerBgLP = (RelativeLayout.LayoutParams) stickerBg.getLayoutParams();
					dspLP = (RelativeLayout.LayoutParams) displayLayout.getLayoutParams();
				}
				pushPoint = getRawPoint(event);
				startStickerWidth = displayLayout.getWidth();
				startStickerHeight = displayLayout.getHeight();
				startStickerLayoutLeft = stickerLP.leftMargin;
				startStickerLayoutTop = stickerLP.topMargin;
				if (listener != null) {
					listener.onImgTouched();
				}

				// The snapshot cover takes the text view's place, and updateTextLP keeps the
				// cover's box equal to the text box.
				if (isText) {
					mBitmapForZoom = CommonUtils.getBitmapFromView(resizeText);
					resizeText.setVisibility(View.GONE);
					zoomCover.setImageBitmap(mBitmapForZoom);
					zoomCover.setVisibility(View.VISIBLE);
				}
				pointer0 = event.getPointerId(0);
				break;
			// onImgClicked fires on every release, after a drag as well.
			case MotionEvent.ACTION_UP:
				currMode = MODE_NONE;
				if (controlShown && isText) {
					if (listener != null) {
						Point finalPoint = getRawPoint(event);
						// 当移动距离很小时算做点击事件，这里定义为拖动的距离小于10
						if (Math.abs(finalPoint.x - pushPoint.x) < 10 && Math.abs(finalPoint.y - pushPoint.y) < 10) {
							listener.onTextClicked();
						}
					}
				}
				if (listener != null) {
					listener.onImgClicked();
				}

				if (isText) {
					resizeText.setVisibility(View.VISIBLE);
					zoomCover.setVisibility(View.GONE);
					if (mBitmapForZoom != null && !mBitmapForZoom.isRecycled()) {
						mBitmapForZoom.recycle();
						mBitmapForZoom = null;
					}
					pointer0 = -1;
					pointer1 = -1;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// a second finger switches an ongoing move into scaling
				if (currMode != MODE_NONE && currMode != MODE_SCALE) {
					currMode = MODE_SCALE;

					// Scale is measured against the finger spacing at this moment, with the
					// current sticker centre as the pivot.
					stickerCenter = getStickerCenter();
					startSpace = spacing(event);
					pointer1 = event.getPointerId(1);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (currMode == MODE_MOVE) {
					Point newPoint = getRawPoint(event);
					float moveX = newPoint.x - pushPoint.x;
					float moveY = newPoint.y - pushPoint.y;
					// Movement under 5 pixels on both axes from the press point is ignored, so
					// small taps do not move the sticker.
					if (Math.abs(moveX) < 5 && Math.abs(moveY) < 5) {
						break;
					}
					final int containerW = getWidth();
					final int containerH = getHeight();
					x = (int) (startStickerLayoutLeft + moveX);
					y = (int) (startStickerLayoutTop + moveY);
					// Clamps the margins so that at least one icon width of the outer layout stays
					// inside the container on each side, e.g. with a 360-wide layout and a
					// 40-pixel icon, x stays between -320 and containerW - 40.
					int move_dege = deleteTag.getMeasuredWidth();
					if (x < move_dege - stickerLP.width) {
						x = move_dege - stickerLP.width;
					} else if (x > containerW - move_dege) {
						x = containerW - move_dege;
					}
					if (y < move_dege - stickerLP.height) {
						y = move_dege - stickerLP.height;
					} else if (y > containerH - move_dege) {
						y = containerH - move_dege;
					}
					stickerLP.leftMargin = x;
					stickerLP.topMargin = y;
					stickerLayout.setLayoutParams(stickerLP);
					if (listener != null) {
						listener.onStickerChanged();
					}
				} else if (currMode == MODE_SCALE) {
					float currSpace = spacing(event);
					// Scale is current spacing over starting spacing; e.g. fingers moving from 200
					// to 300 pixels apart scale 300x200 content to 450x300.
					float scale = currSpace / startSpace;

					int displayWidth = (int) (startStickerWidth * scale);
					int displayHeight = (int) (startStickerHeight * scale);
					// A size larger than the longer screen side, or whose shorter side is at or
					// under MIN_STICKER_DIMENSION, is dropped and the previous size kept.
					if (displayWidth > Math.max(screenWidth, screenHeight)
							|| displayHeight > Math.max(screenWidth, screenHeight)
							|| Math.min(displayWidth, displayHeight) <= MIN_STICKER_DIMENSION) {
						break;
					}
					dspLP.width = displayWidth;
					dspLP.height = displayHeight;
					displayLayout.setLayoutParams(dspLP);

					// Rebuilds the background and outer sizes the same way setViewToAttr does and
					// recentres on the pivot, so the sticker grows around its centre.
					displayWidth += MARGIN_DISPLAY * 2;
					displayHeight += MARGIN_DISPLAY * 2;
					stickerBgLP.width = displayWidth;
					stickerBgLP.height = displayHeight;
					stickerBg.setLayoutParams(stickerBgLP);

					displayWidth += deleteTag.getMeasuredWidth();
					displayHeight += deleteTag.getMeasuredHeight();

					x = stickerCenter.x - displayWidth / 2;
					y = stickerCenter.y - displayHeight / 2;
					stickerLP.leftMargin = x;
					stickerLP.topMargin = y;
					stickerLP.width = displayWidth;
					stickerLP.height = displayHeight;
					stickerLayout.setLayoutParams(stickerLP);

					updateTextLP();
					if (listener != null) {
						listener.onStickerChanged();
					}
				}
				break;
			// Lifting either tracked finger ends the gesture; in MODE_NONE later moves are ignored
			// until a new press.
			case MotionEvent.ACTION_POINTER_UP:
				int id = event.getPointerId(event.getActionIndex());
				if (id == pointer0) {
					pointer0 = -1;
					currMode = MODE_NONE;
				} else if (id == pointer1) {
					pointer1 = -1;
					currMode = MODE_NONE;
				}
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Last rotation set by the zoom handle, reduced modulo 360.
	 */
	public float getStickerRotation() {
		return mRotation % 360;
	}

	public Rect getStickerRect() {
		return imgRT;
	}

	boolean controlShown;

	public boolean getControlShown() {
		return controlShown;
	}

	/**
	 * Shows or hides the frame and all four control icons together; INVISIBLE keeps their space,
	 * so the layout does not shift. The stored flag decides whether a release in the drag listener
	 * may count as a text tap.
	 */
	public void showControl(boolean show) {
		controlShown = show;
		stickerBg.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		deleteTag.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		flipTagV.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		flipTagH.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		zoomTag.setVisibility((!show) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Showing fades the title in, starts the frame animation and hides the animated frames again
	 * after two seconds; hiding changes only the outer loading layout.
	 */
	public void showLoading(boolean show) {
		if (show) {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingTitle.setVisibility(View.VISIBLE);
			loadingPoint.setVisibility(View.VISIBLE);
			loadingTitle.startAnimation(animShowLoadingTitle);
			loadingPoint.setImageResource(R.drawable.sticker_item_loading_frames);
			AnimationDrawable ad = (AnimationDrawable) loadingPoint.getDrawable();
			ad.start();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					loadingPoint.setVisibility(View.INVISIBLE);
				}
			}, 2000);
		} else {
			loadingLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Path of the sticker source file; reloadSvg picks the decoder by whether the path ends in png
	 * or svg.
	 */
	private String svg;

	public void setSVG(String svg) {
		this.svg = svg;
	}

	/**
	 * Size last decoded, or the initial size; reloadSvg decodes again only after the displayed
	 * width reaches 1.5 times this width.
	 */
	int lastImgW;
	int lastImgH;

	/**
	 * Sets the content size that setViewToAttr builds on by writing it into stickerBg's params,
	 * and records it as the last decoded size.
	 */
	public void setImageInitDimen(int width, int height) {
		lastImgW = width;
		lastImgH = height;
		RelativeLayout.LayoutParams l1 = (RelativeLayout.LayoutParams) stickerBg.getLayoutParams();
		l1.width = width;
		l1.height = height;
		stickerBg.setLayoutParams(l1);
	}

	int screenWidth;
	int screenHeight;

	/**
	 * Upper bound for scaling and the fit box for decoding. Until these are set they are zero, so
	 * every scale step exceeds the limit and is dropped.
	 */
	public void setScreenDimen(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Keeps a size that is smaller than the screen on both axes; otherwise Utils.getFitInSize fits
	 * it into the screen bounds.
	 */
	private Point getFitSize(int width, int height) {
		Point size = new Point();
		if (width < screenWidth && height < screenHeight) {
			size.x = width;
			size.y = height;
		} else {
			int[] xy = Utils.getFitInSize(width, height, screenWidth, screenHeight);
			size.x = xy[0];
			size.y = xy[1];
		}
		return size;
	}

	/**
	 * Runs on a background thread after the zoom handle is released. It returns early when there
	 * is no source, the view has no size yet, or the width is under 1.5 times the last decode (a
	 * last width of 200 needs at least 300). The new size is recorded before decoding, so a failed
	 * decode still raises the threshold. The bitmap is decoded at the fitted size, the stored
	 * flips are reapplied, and the result is posted through updateStickerImg; caught errors leave
	 * the current image in place.
	 */
	@Background
	void reloadSvg() {
		if (svg != null) {
			int currW = stickerImg.getWidth();
			int currH = stickerImg.getHeight();
			if (currW <= 0 || currH <= 0) {
				return;
			}
			if (currW < lastImgW * 1.5f) {
				return;
			}
			BTLog.e(TAG, "decode svg w = "+currW+", h = "+currH);
			lastImgW = currW;
			lastImgH = currH;
			Point size = getFitSize(currW, currH);
			currW = size.x;
			currH = size.y;

			Bitmap temp = null;
			try {
				if (svg.endsWith("png")) {
					BitmapFactory.Options op = CommonUtils.createNativeAllocOptions(true);
					if (op != null) {
						op.outWidth = currW;
						op.outHeight = currH;
						temp = BitmapFactory.decodeFile(svg, op);
					}
				} else if (svg.endsWith("svg")) {
					// For svg a native bitmap of the fitted size is allocated in 32-bit BGRA
					// layout, filled from the file, converted to an Android bitmap and then freed.
					TBitmap bitmap = new TBitmap();
					bitmap.alloc(currW, currH, TColorSpace.TPAF_RGB32_B8G8R8A8);
					boolean[] result = new boolean[1];
					result[0] = TImageUtils.loadFile2TBitmap(svg, bitmap);
					if (result[0]) {
						temp = bitmap.toAndroidBitmap();
						bitmap.free();
					}
				}
				if (temp != null) {
					if (this.horiFlipped) {
						temp = BitmapUtils.flip(temp, BitmapUtils.Direction.HORIZONTAL);
					}
					if (this.vertFlipped) {
						temp = BitmapUtils.flip(temp, BitmapUtils.Direction.VERTICAL);
					}
					if (temp != null) {
						updateStickerImg(temp);
					}
				}
			} catch (TException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
			}
		}
	}

	/**
	 * Runs on the UI thread because reloadSvg decodes off it and views must be changed on the UI
	 * thread.
	 */
	@UiThread
	void updateStickerImg(Bitmap temp) {
		if (stickerImg != null && temp != null) {
			stickerImg.setImageBitmap(temp);
		}
	}

	// Mark - Components
	@ViewById(R.id.loadingFrames)
	ImageView loadingPoint;
	@ViewById(R.id.loadingTitle)
	ImageView loadingTitle;
	@ViewById(R.id.loadingLayout)
	RelativeLayout loadingLayout;
	@ViewById(R.id.resizeText)
	AutoResizeTextView resizeText;
	@ViewById(R.id.zoom_cover)
	ImageView zoomCover;
	AlphaAnimation animShowLoadingTitle;
	private static final long ANIM_SHOW_LOADING_TITLE_DURATION = 1000;

	private Rect imgRT;
	private float mRotation;
	private boolean isLoading;

	/**
	 * Handles the corner handle. Dragging it scales the sticker about its centre by the ratio of
	 * the distances from the centre, and rotates it by the angle swept around that centre. Only
	 * local stickers react; the starting size, margins and rotation are captured on press, and
	 * each move is computed from them.
	 */
	class ZoomRotateTouchListener implements OnTouchListener {

		android.graphics.Point startPushPoint;
		int lastStickerLeft;
		int lastStickerTop;
		int lastStickerWidth;
		int lastStickerHeight;
		int lastStickerAngle;
		private android.graphics.Point stickerCenter;
		private FrameLayout.LayoutParams stickerLP;
		private RelativeLayout.LayoutParams dspLP;
		private RelativeLayout.LayoutParams stickerBgLP;
		private RelativeLayout.LayoutParams zoomLP;
		private Bitmap mBitmapForZoom;
		double lastComAngle;

		int pointer0 = -1;

		public boolean onTouch(View pushView, MotionEvent event) {
			if (isLoading) {
				return true;
			}
			if (isCover) {
				return true;
			}

			double comAngle;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (isLocal) {
					if (stickerLP == null) {
						stickerLP = (FrameLayout.LayoutParams) stickerLayout.getLayoutParams();
						dspLP = (RelativeLayout.LayoutParams) displayLayout.getLayoutParams();
						stickerBgLP = (RelativeLayout.LayoutParams) stickerBg.getLayoutParams();
						zoomLP = (RelativeLayout.LayoutParams) zoomTag.getLayoutParams();
					}
					startPushPoint = getRawPoint(event);
					lastStickerWidth = dspLP.width;
					lastStickerHeight = dspLP.height;
					lastStickerLeft = stickerLP.leftMargin;
					lastStickerTop = stickerLP.topMargin;
					lastStickerAngle = (int) stickerLayout.getRotation();

					stickerCenter = getStickerCenter();
					if (isText) {
						mBitmapForZoom = CommonUtils.getBitmapFromView(resizeText);
						resizeText.setVisibility(View.GONE);
						zoomCover.setImageBitmap(mBitmapForZoom);
						zoomCover.setVisibility(View.VISIBLE);
					}
					pointer0 = event.getPointerId(0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isLocal) {
					reloadSvg();
					if (isText) {
						resizeText.setVisibility(View.VISIBLE);
						zoomCover.setVisibility(View.GONE);
						if (mBitmapForZoom != null && !mBitmapForZoom.isRecycled()) {
							mBitmapForZoom.recycle();
							mBitmapForZoom = null;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Only the pointer that pressed the handle drives the gesture.
				if (isLocal && pointer0 == event.getPointerId(0)) {
					android.graphics.Point O = stickerCenter;
					android.graphics.Point A = startPushPoint;
					android.graphics.Point B = getRawPoint(event);
					// Moves under 5 pixels on both axes from the press point are ignored.
					if (Math.abs(B.x - A.x) < 5 && Math.abs(B.y - A.y) < 5) {
						return true;
					}

					float dOA = getDistance(O, A);
					float dOB = getDistance(O, B);
					// Pressing 100 pixels from the centre and dragging to 150 pixels away gives
					// 1.5, which turns 300x200 content into 450x300.
					float scale = dOB / dOA;

					int displayWidth = (int) (lastStickerWidth * scale);
					int displayHeight = (int) (lastStickerHeight * scale);
					if (displayWidth > Math.max(screenWidth, screenHeight)
							|| displayHeight > Math.max(screenWidth, screenHeight)) {
						break;
					}

					// The minimum size is the handle's own layout width when that is positive,
					// otherwise MIN_STICKER_DIMENSION.
					int minSize = zoomLP != null ? zoomLP.width : 0;
					if (minSize <= 0) {
						minSize = MIN_STICKER_DIMENSION;
					}
					if (Math.min(displayWidth, displayHeight) <= minSize) {
						break;
					}
					dspLP.width = displayWidth;
					dspLP.height = displayHeight;
					displayLayout.setLayoutParams(dspLP);

					displayWidth += MARGIN_DISPLAY * 2;
					displayHeight += MARGIN_DISPLAY * 2;
					stickerBgLP.width = displayWidth;
					stickerBgLP.height = displayHeight;
					stickerBg.setLayoutParams(stickerBgLP);

					displayWidth += deleteTag.getMeasuredWidth();
					displayHeight += deleteTag.getMeasuredHeight();

					int x = stickerCenter.x - displayWidth / 2;
					int y = stickerCenter.y - displayHeight / 2;

					stickerLP.leftMargin = x;
					stickerLP.topMargin = y;
					stickerLP.width = displayWidth;
					stickerLP.height = displayHeight;
					stickerLayout.setLayoutParams(stickerLP);

					// angle between OA and OB from their dot product
					float fz = (A.x - O.x) * (B.x - O.x) + (A.y - O.y) * (B.y - O.y);
					float fm = dOA * dOB;
					double acosX = fz / fm;
					comAngle = 180 * Math.acos(acosX) / Math.PI;
					// acos of a ratio that rounding pushes just past plus or minus one gives NaN;
					// the fallback picks 0 or 180 degrees, depending on which half the previous
					// angle was in.
					if (Double.isNaN(comAngle)) {
						if (lastComAngle < 90 || lastComAngle > 270) {
							comAngle = 0;
						} else {
							comAngle = 180;
						}
					} else {
						// acos only yields 0 to 180 degrees, so the sign of the cross product of
						// OA and OB decides the direction. When it is negative the angle becomes
						// its 360-degree complement, e.g. 30 becomes 330.
						if ((B.y - O.y) * (A.x - O.x) < (A.y - O.y) * (B.x - O.x)) {
							comAngle = 360 - comAngle;
						}
					}
					lastComAngle = comAngle;

					// The new rotation is the angle at press plus the swept angle, reduced modulo
					// 360, e.g. 350 plus 30 gives 20.
					float toAngle = (float) (lastStickerAngle + comAngle) % 360;
					stickerLayout.setRotation(toAngle);
					mRotation = toAngle;

					updateTextLP();
					if (listener != null) {
						listener.onStickerChanged();
					}
				}
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Callbacks to the host for deletion, any move, scale, rotate or flip, press and release on
	 * the sticker, and in cover mode a hide request followed by a text-edit request.
	 */
	public interface OnControlClickListener {
		void onDeleteClicked();

		void onStickerChanged();

		void onImgTouched();

		void onImgClicked();

		void onCoverHide();

		void onTextClicked();
	}

	/**
	 * Runs the task once, on the view's next pre-draw when its size is known, then unregisters
	 * itself; returning true lets that frame draw.
	 */
	private static void runJustBeforeBeingDrawn(final View view, final Runnable runnable) {
		final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				runnable.run();
				final ViewTreeObserver vto = view.getViewTreeObserver();
				vto.removeOnPreDrawListener(this);
				return true;
			}
		};
		view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	/**
	 * Fixes the text view at its current laid-out size, turns on its size cache and sets the text
	 * size to that height, converted as sp units. The time taken is logged.
	 */
	protected void recreateTextView() {
		long beginTime = System.currentTimeMillis();
		final int maxWidth = resizeText.getWidth();
		final int maxHeight = resizeText.getHeight();
		resizeText.setEnableSizeCache(true);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) resizeText.getLayoutParams();
		params.width = maxWidth;
		params.height = maxHeight;
		resizeText.setLayoutParams(params);
		resizeText.setPadding(ScaleUtils.scale(10), 0, ScaleUtils.scale(10), 0);
		resizeText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxHeight, getResources().getDisplayMetrics()));
		long endTime = System.currentTimeMillis();
		BTLog.e(TAG, "resizeText performance = " + (endTime - beginTime) + "ms");
	}

}
