/*
 * Builds an overlay of editable text windows on top of a frame template and manages it afterwards.
 * The public initTextView clears the layout and takes its windows either from a type-3 frame's
 * decorate info or from a supplied list. It passes them to the private overload, which creates one
 * TextLayout per window, adds optional image views, and adds one TextContainer per text entry.
 * Each container is filled with age, date or free text, laid out as horizontal lines or as
 * vertical columns running right to left. Clicking a container makes it current, and
 * updateTextContent later rebuilds that container from new text using the settings stored on it.
 * getTextBmps snapshots each window into a TBitmap keyed by window index, and removeTextBg strips
 * the tagged highlight backgrounds.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.bcamera.engine.BTEngine;
import com.dw.bcamera.engine.dao.FontResDao;
import com.dw.bcamera.template.TFontData;
import com.dw.bcamera.util.Utils;
import com.dw.bcap.base.TBitmap;
import com.dw.bcap.base.TColorSpace;
import com.dw.bcap.base.TException;
import com.dw.bcap.base.TRectF;
import com.dw.bcap.photoengine.TImageUtils;
import com.dw.bcap.videoengine.TDecorate;
import com.dw.bcap.videoengine.TFont;
import com.dw.bcap.videoengine.TFrame;
import com.dw.bcap.videoengine.TMediaImage;
import com.dw.bcap.videoengine.TMediaText;
import com.dw.bcap.videoengine.TMediaWindow;
import com.dw.common.CommonUtils;
import com.dw.common.ScaleUtils;
import com.sydetor.videoclipper.lmcxm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every direct child added by this layout is a TextLayout, and getTextBmps and removeTextBg depend
 * on that when they cast children.
 */
public class TextContainerLayout extends RelativeLayout {

    /**
     * Captured by the private initTextView and used again by updateTextContent to create views, so
     * a window set must be built before that method can do anything.
     */
    private Context mContext;
    /**
     * Set only by a container's click listener, and updateTextContent does nothing while it is
     * null. removeAllViews in initTextView does not reset it, so it can still refer to a container
     * from an earlier build.
     */
    private TextContainer mCurTextLayout;    // 当前选中的TextContainer
    /**
     * Replaced each time a date-type text is built; each container gets the instance made for it,
     * so this field only keeps the latest one.
     */
    private SimpleDateFormat mDateFormat;
    private OnTextClickListener mTextClickListener;
    /**
     * Read after each text is added: when true, a window that holds an age-type text (type 2)
     * loses all its views. Only the winList path of the public initTextView resets it to false.
     */
    private boolean ageDeleted;    //是否删掉文字"年龄"整个区域
    /**
     * Read after each text is added: when true, a window that holds a date-type text (type 1)
     * loses all its views. Only the winList path of the public initTextView resets it to false.
     */
    private boolean dateDeleted;    //是否删掉文字"今天"整个区域
    /**
     * When true, no highlight background is created for any text container in the build.
     */
    private boolean textBackHide;
    /**
     * Glyph line height (descent minus ascent) stored by the last getCountByHeight call. Vertical
     * column padding and getHeightByString use it, and it stays 0 until that method first runs.
     */
    private float textHeight;    //单个文字的高度
    /**
     * Pixel size for free text (type 0) and for vertical columns. A non-zero value passed in is
     * kept. When it is zero, the first such text computes a size and stores it here, so later
     * texts in the same build reuse that size.
     */
    private int heartTextSize;    //heart类型的字符大小
    /**
     * Tag value that marks highlight background ImageViews, so removeTextBg can tell them apart
     * from template image views, which carry no tag.
     */
    public static int BG_TEXT_YELLOW = 1;

    /**
     * Replaces any earlier listener. With null, clicks still make the tapped container current but
     * nobody is notified.
     */
    public void setOnTextClickListener(OnTextClickListener listener) {
        this.mTextClickListener = listener;
    }

    /**
     * Receives the tapped TextContainer. The callback runs before the layout records that
     * container as current.
     */
    public interface OnTextClickListener {
        void onTextClick(TextContainer container);
    }

    /**
     * Only the inflation constructor exists; no views are built until initTextView is called.
     */
    public TextContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 显示文字窗口
     * @param context 上下问
     * @param tFrame 帧对象
     * @param winList 窗口列表（tFrame为null时使用）
     * @param fontId 字体id
     * @param thumbPath 缩略图地址地址（页面内部存放的svg文件的地址）
     * @param mPhotoTime 该照片拍摄的时间
     * @param rememberTextContent 不为null代表是点击拍摄后返回的
     * @param heartTextSize 点击拍摄后返回的heart类型字符大小
     * @param textBackHide 已经点过拍摄了，背景隐藏
     */
    public void initTextView(Context context, TFrame tFrame, List<TMediaWindow> winList, long fontId, String thumbPath,
                             long mPhotoTime, String rememberTextContent, int heartTextSize, boolean textBackHide) {
        // Both fields are stored and old views are cleared before any early return, so a frame
        // with no usable windows leaves the layout empty while keeping these values.
        this.heartTextSize = heartTextSize;
        this.textBackHide = textBackHide;
        removeAllViews();
        if (tFrame != null) {
            try {
                // Only frame type 3 is handled; any other type leaves the layout empty. A missing
                // decorate or an empty window list ends the call.
                if (tFrame.getFrameType() == 3) {
                    TDecorate dec = tFrame.getDecorateInfo();
                    if (dec == null) {
                        return;
                    }
                    List<TMediaWindow> windowList = dec.windowList;
                    if (windowList == null || windowList.isEmpty()) {
                        return;
                    }
                    this.initTextView(context, fontId, windowList, mPhotoTime, rememberTextContent, thumbPath);
                }
            } catch (TException ex) {
                // A TException while reading the frame is only printed, and the layout keeps
                // whatever was built before the throw.
                ex.printStackTrace();
            }
        } else {
            // Without a frame, the supplied list is used and both deletion flags are reset, so age
            // and date texts show again. The frame path keeps the flags as they are.
            if (winList != null && !winList.isEmpty()){
                ageDeleted = false;
                dateDeleted = false;
                this.initTextView(context, fontId, winList, mPhotoTime, rememberTextContent, thumbPath);
            }
        }
    }

    /**
     * 加载文字窗口相关的控件
     * @param context 上下问
     * @param windowList 窗口列表
     * @param fontId 字体fontId
     * @param mPhotoTime 照片拍摄的时间
     * @param rememberTextContent 用户点击拍摄后输入的文字记录，每个text都共用
     * @param thumbPath - 缩略图地址
     */
    private void initTextView(final Context context, long fontId, final List<TMediaWindow> windowList, long mPhotoTime,
                              final String rememberTextContent, final String thumbPath) {
        this.mContext = context;
        // Carried across every text of every window. Free text sets it to 20 and vertical text
        // sets it to the computed column capacity. Age and date texts keep whatever an earlier
        // text left, starting from 0, and setMaxCountPerCol below stores that value.
        int max_count_per_column = 0;
        // Window rects are fractions of these values, so the layout params must already hold pixel
        // sizes before this runs.
        int layoutWidth = getLayoutParams().width;    // 控件的总宽度
        int layoutHeight = getLayoutParams().height;
        Typeface typeFace = null;
        // Only a local font resource with a URL gets a typeface, and all views use the default
        // typeface otherwise.
        if (fontId > 0) {
            TFontData fontData = FontResDao.Instance().queryFontResList(fontId);
            if (fontData != null && fontData.isLocal && !TextUtils.isEmpty(fontData.url)) {
                // The substring keeps the leading slash, so a URL ending in /name.ttf loads the
                // asset fonts/name.ttf.
                String name = fontData.url.substring(fontData.url.lastIndexOf("/"));
                typeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts" + name);
            }
        }
        for (int i = 0; i < windowList.size(); i++) {
            TMediaWindow window = windowList.get(i);
            if (window == null) {
                continue;
            }
            // One TextLayout per non-null window, tagged with the window index so getTextBmps can
            // key its snapshot by it.
            TextLayout textLayout = new TextLayout(mContext, null);    // 单个窗口的外部控件
            textLayout.setIndex(window.index);
            // 根据页面转数据的比例计算窗口的位置
            TRectF windowRectf = window.rect;
            // Example: layoutWidth 1000 and a rect from left 0.1 to right 0.5 give a window width
            // of 400 and a leftMargin of 100. Sizes and margins are truncated to int.
            float windowWidth = layoutWidth * (windowRectf.right - windowRectf.left);
            float windowHeight = layoutHeight * (windowRectf.bottom - windowRectf.top);
            float windowMarginLeft = layoutWidth * windowRectf.left;
            float windowMarginTop = layoutHeight * windowRectf.top;
            LayoutParams param = new LayoutParams((int) windowWidth, (int) windowHeight);    // 加载窗口所用的参数
            param.leftMargin = (int) windowMarginLeft;
            param.topMargin = (int) windowMarginTop;
            List<TMediaText> textList = window.textList;
            List<TMediaImage> imageList = window.imageList;
            // Template images load only when a thumbnail path is given. Each image becomes an
            // ImageView placed by its own rect inside the window.
            if (imageList != null && !imageList.isEmpty() && !TextUtils.isEmpty(thumbPath)) {
                for (TMediaImage image : imageList) {
                    String svgPath;
                    // A bare file name is resolved against the thumbnail's directory: thumbPath
                    // a/b/t.svg with file x.svg gives a/b/x.svg.
                    if (image.filePath.contains("/")) {
                        svgPath = image.filePath;
                    } else {
                        svgPath = thumbPath.substring(0, thumbPath.lastIndexOf("/") + 1) + image.filePath;
                    }
                    TRectF imageRectf = image.rtLocation;
                    // Image sizes are fractions of the window rounded to the nearest pixel: 0.25
                    // of a 402-pixel window is 100.5, which becomes 101. Margins are truncated
                    // instead.
                    int imageWindowWidth = (int) ((imageRectf.right - imageRectf.left) * windowWidth + 0.5f);
                    int imageWindowHeight = (int) ((imageRectf.bottom - imageRectf.top) * windowHeight + 0.5f);
                    LayoutParams imageLayoutParam = new LayoutParams(imageWindowWidth, imageWindowHeight);
                    imageLayoutParam.leftMargin = (int) (imageRectf.left * windowWidth);
                    imageLayoutParam.topMargin = (int) (imageRectf.top * windowHeight);
                    Bitmap bm = null;
                    if (Utils.isFileExist(svgPath)) {
                        TBitmap bitmap = new TBitmap();
                        try {
                            // The file is decoded into a native bitmap of exactly the target size
                            // and then converted. If the file is missing or decoding fails, bm
                            // stays null and no image view is added.
                            bitmap.alloc(imageWindowWidth, imageWindowHeight, TColorSpace.TPAF_RGB32_B8G8R8A8);
                            if (TImageUtils.loadFile2TBitmap(svgPath, bitmap)) {
                                bm = bitmap.toAndroidBitmap();
                                bitmap.free();
                            }
                        } catch (TException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bm != null) {
                        ImageView windowIv = new ImageView(mContext);
                        windowIv.setImageBitmap(bm);
                        textLayout.addView(windowIv, imageLayoutParam);
                    }
                }
            }
            if (textList != null && !textList.isEmpty()) {
                for (int j = 0; j < textList.size(); j++) {
                    TMediaText text = textList.get(j);
                    String textStr = text.text;
                    final int direction = text.direction;    // 方向
                    TRectF textRectf = text.rtLocation;
                    // Each text gets its own container. It remembers the type, direction, line
                    // count, typeface, window size, font and align, and updateTextContent reads
                    // these back when rebuilding.
                    final TextContainer textContainer = new TextContainer(mContext, null);
                    textContainer.setType(text.type);
                    textContainer.setDirection(direction);    // 设置方向 0:横向 1：纵向
                    textContainer.setMaxLineCount(text.lineCount);    //设置当前文字窗口的最大行数
                    textContainer.setTypeface(typeFace);
                    // 窗口的宽度
                    int textWindowWidth = (int) ((textRectf.right - textRectf.left) * windowWidth);
                    int textWindowHeight = (int) ((textRectf.bottom - textRectf.top) * windowHeight);
                    textContainer.setWindowSize(textWindowWidth, textWindowHeight);
                    LayoutParams textLayoutParam = new LayoutParams(textWindowWidth, textWindowHeight);
                    textLayoutParam.leftMargin = (int) (textRectf.left * windowWidth);
                    textLayoutParam.topMargin = (int) (textRectf.top * windowHeight);
                    String newStr = null;
                    // Horizontal text: content depends on the type, and each line becomes a
                    // single-line TextView of equal height.
                    if (direction == 0) {    // 横向
                        // 每一行的高度
                        int height_one_line = textWindowHeight / text.lineCount;
                        //  每一行的文字是否居中
                        // align = 0 左右垂直居中对齐
                        int align_ver = -1;
                        int gravity_hor = -1;
                        // Align codes come in three rows. 0–2 centre vertically, 4–6 pin to the
                        // top, and 8–10 pin to the bottom, each with centre, left or right
                        // horizontal gravity. Any other code leaves both at -1, and no vertical
                        // rule is then added to the block.
                        switch (text.align) {
                            case 0:
                                align_ver = RelativeLayout.CENTER_VERTICAL;
                                gravity_hor = Gravity.CENTER_HORIZONTAL;
                                break;
                            case 1:
                                align_ver = RelativeLayout.CENTER_VERTICAL;
                                gravity_hor = Gravity.LEFT;
                                break;
                            case 2:
                                align_ver = RelativeLayout.CENTER_VERTICAL;
                                gravity_hor = Gravity.RIGHT;
                                break;
                            case 4:
                                align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                                gravity_hor = Gravity.CENTER_HORIZONTAL;
                                break;
                            case 5:
                                align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                                gravity_hor = Gravity.LEFT;
                                break;
                            case 6:
                                align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                                gravity_hor = Gravity.RIGHT;
                                break;
                            case 8:
                                align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                gravity_hor = Gravity.CENTER_HORIZONTAL;
                                break;
                            case 9:
                                align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                gravity_hor = Gravity.LEFT;
                                break;
                            case 10:
                                align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                gravity_hor = Gravity.RIGHT;
                                break;
                            default:
                                break;
                        }
                        // Age text: with a stored birthday, Utils.formatInfo builds the text from
                        // birthday to now; otherwise the template text is shown as it is. The size
                        // is fitted to the window width and one line height.
                        if (text.type == 2) {
                            long birthTime = BTEngine.singleton().getConfig().getBirthday();
                            if (birthTime > 0) {
                                Date birthDate = new Date(birthTime);
                                Date endDate = new Date();
                                newStr = Utils.formatInfo(mContext, birthDate, endDate);
                            } else {
                                newStr = textStr;
                            }
                            int textSize = Utils.getFitTextSizeByHeight2(textWindowWidth, height_one_line, 8);
                            textContainer.setTextSize(textSize);
                        } else if (text.type == 1) {
                            // Date text: the template text, after newline formatting, is the
                            // SimpleDateFormat pattern. An empty pattern leaves newStr null, which
                            // produces one blank line.
                            if (!TextUtils.isEmpty(textStr)) {
                                String formatStr = Utils.formatNewLineChar(textStr);
                                if (!TextUtils.isEmpty(formatStr)) {
                                    mDateFormat = new SimpleDateFormat(formatStr);
                                    // The shown date prefers the configured pick date, then the
                                    // photo time, then the current time, each used only when
                                    // greater than 0.
                                    long pickDate = BTEngine.singleton().getConfig().getPickDate();
                                    if(pickDate > 0){
                                        newStr = mDateFormat.format(new Date(pickDate));
                                    }else if (mPhotoTime > 0) {
                                        newStr = mDateFormat.format(new Date(mPhotoTime));
                                    } else {
                                        newStr = mDateFormat.format(new Date());
                                    }
                                    textContainer.setDateFormat(mDateFormat);
                                }
                            }
                            int textSize = Utils.getFitTextSizeByHeight2(textWindowWidth, height_one_line, 5);
                            textContainer.setTextSize(textSize);
                        } else if (text.type == 0) {
                            // Free text: non-null remembered content replaces the template text
                            // even when it is empty, so text entered before shooting comes back.
                            if (!TextUtils.isEmpty(textStr)) {
                                newStr = Utils.formatNewLineChar(textStr);
                            }
                            if (rememberTextContent != null) {
                                newStr = rememberTextContent;
                            }
                            max_count_per_column = 20;
                            // The size is fitted to one line height only when no size is set yet,
                            // and the result stays in the field for later texts.
                            if (heartTextSize == 0) {
                                heartTextSize = Utils.getFitTextSizeByHeight(height_one_line);
                            }
                            textContainer.setTextSize(heartTextSize);
                        }
                        // Null content becomes one empty line. split drops trailing empty strings,
                        // so "a\n\n" yields just one line here.
                        String[] textArray = (newStr == null ? "" : newStr).split("\n");
                        //创建每一行的控件
                        RelativeLayout layout = new RelativeLayout(mContext);
                        int layoutH = 0;
                        // Lines beyond lineCount are dropped, and each line is placed by its
                        // topMargin. With a 120-pixel window and lineCount 3, each line is 40 high
                        // and the third starts at 80.
                        for (int k = 0; k < textArray.length && k < text.lineCount; k++) {
                            TextView tv = new TextView(mContext, null);
                            if (typeFace != null) {
                                tv.setTypeface(typeFace);
                            }
                            if (text.font != null) {
                                tv.setTextColor(Utils.switchTextColor(text.font.color));
                                if (text.font.bold) {
                                    tv.getPaint().setFakeBoldText(true);
                                }
                            }
                            tv.setSingleLine(true);
                            // The pixel size is read back from the container, so the value set in
                            // the type branch above is the one drawn.
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textContainer.getTextSize());
                            tv.setGravity(gravity_hor | Gravity.CENTER_VERTICAL);
                            // An empty line keeps its TextView, so it still takes up its slot in
                            // the stack.
                            if (!TextUtils.isEmpty(textArray[k])) {
                                tv.setText(textArray[k]);
                            }
                            LayoutParams params = new LayoutParams(textWindowWidth, height_one_line);
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            params.topMargin = height_one_line * k;
                            layout.addView(tv, params);
                            layoutH += height_one_line;
                        }
                        // The block is only as tall as the lines actually shown, and the vertical
                        // align rule places that block inside the container.
                        LayoutParams params_layout = new LayoutParams(LayoutParams.WRAP_CONTENT, layoutH);
                        if (align_ver != -1) {
                            params_layout.addRule(align_ver);
                        }
                        textContainer.addView(layout, params_layout);
                        textContainer.setFont(text.font);
                        textContainer.setAlign(text.align);
                    } else if (direction == 1) {
                        // Vertical text always uses the template or remembered content, whatever
                        // its type; the age and date handling applies to horizontal text only.
                        if (!TextUtils.isEmpty(textStr)) {
                            newStr = Utils.formatNewLineChar(textStr);
                        }
                        if (rememberTextContent != null) {
                            newStr = rememberTextContent;
                        }
                        String textArray[] = (newStr == null ? "" : newStr).split("\n");
                        // 每一列的宽度
                        int width_per_line = textWindowWidth / text.lineCount;
                        int height_per_line = textWindowHeight;
                        // The size is fitted to the column width only when none is set yet.
                        // getCountByHeight then stores textHeight and returns how many glyphs fit
                        // in one column.
                        if (heartTextSize == 0) {
                            heartTextSize = Utils.getFitTextSizeByWidth(width_per_line);
                        }
                        max_count_per_column = getCountByHeight(heartTextSize, height_per_line);    // 每一列最多有多少个
                        // 每一列的文字是否居中
                        int align_ver = -1;
                        int align_hor = -1;
                        switch (text.align) {
                            case 0:
                                align_ver = RelativeLayout.CENTER_VERTICAL;
                                align_hor = RelativeLayout.CENTER_HORIZONTAL;
                                break;
                            case 1:
                                align_ver = RelativeLayout.CENTER_VERTICAL;
                                align_hor = RelativeLayout.ALIGN_PARENT_LEFT;
                                break;
                            case 2:
                                align_ver = RelativeLayout.CENTER_VERTICAL;
                                align_hor = RelativeLayout.ALIGN_PARENT_RIGHT;
                                break;
                            case 4:
                                align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                                align_hor = RelativeLayout.CENTER_HORIZONTAL;
                                break;
                            case 5:
                                align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                                align_hor = RelativeLayout.ALIGN_PARENT_LEFT;
                                break;
                            case 6:
                                align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                                align_hor = RelativeLayout.ALIGN_PARENT_RIGHT;
                                break;
                            case 8:
                                align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                align_hor = RelativeLayout.CENTER_HORIZONTAL;
                                break;
                            case 9:
                                align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                align_hor = RelativeLayout.ALIGN_PARENT_LEFT;
                                break;
                            case 10:
                                align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                                align_hor = RelativeLayout.ALIGN_PARENT_RIGHT;
                                break;
                            default:
                                break;
                        }
                        // A column longer than the capacity is cut once into two parts: capacity 5
                        // turns "abcdefgh" into "abcde" and "fgh". The second part is not cut
                        // again.
                        List<String> strList = new ArrayList<>();
                        for (int k = 0; k < textArray.length; k++) {
                            String str_column = textArray[k];
                            if (!TextUtils.isEmpty(str_column) && str_column.length() > max_count_per_column) {
                                strList.add(str_column.substring(0, max_count_per_column));
                                strList.add(str_column.substring(max_count_per_column, str_column.length()));
                            } else {
                                strList.add(str_column);
                            }
                        }
                        //创建每一行的控件
                        RelativeLayout layout = new RelativeLayout(mContext);
                        int layoutW = 0;
                        // Columns are pinned to the right edge and shifted left by rightMargin, so
                        // the first column is rightmost. With width 50, the third column has a
                        // rightMargin of 100.
                        for (int k = 0; k < strList.size() && k < text.lineCount; k++) {
                            VerticalTextView vtv = new VerticalTextView(mContext, null);
                            vtv.setTypeface(typeFace);
                            if (text.font != null) {
                                vtv.setTextColor(text.font.color);
                            }
                            vtv.setTextSize(heartTextSize);
                            if (!TextUtils.isEmpty(strList.get(k))) {
                                String sub = strList.get(k);
                                vtv.setText(sub);
                                // Top padding is textHeight times the character count, not a
                                // measured height. A 300-high column with textHeight 20 and 5
                                // characters gets 100 when centred and 200 when bottom aligned.
                                // Top alignment uses a fixed scaled 8.
                                if (align_ver == RelativeLayout.CENTER_VERTICAL) {
                                    int padding = (int) ((height_per_line - textHeight * sub.length()) / 2.0f);
                                    vtv.setPadding(0, padding, 0, 0);
                                } else if (align_ver == RelativeLayout.ALIGN_PARENT_BOTTOM) {
                                    int padding = (int) (height_per_line - textHeight * sub.length());
                                    vtv.setPadding(0, padding, 0, 0);
                                } else {
                                    vtv.setPadding(0, ScaleUtils.scale(8), 0, 0);
                                }
                            }
                            LayoutParams params = new LayoutParams(width_per_line, height_per_line);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.rightMargin = width_per_line * k;
                            layout.addView(vtv, params);
                            layoutW += width_per_line;
                        }
                        // The block is only as wide as the columns shown, and the horizontal align
                        // rule places it inside the container.
                        LayoutParams params_layout = new LayoutParams(layoutW, LayoutParams.WRAP_CONTENT);
                        if (align_hor != -1) {
                            params_layout.addRule(align_hor);
                        }
                        textContainer.addView(layout, params_layout);
                        textContainer.setFont(text.font);
                        textContainer.setAlign(text.align);
                        textContainer.setSingleTextHeight(textHeight);
                        textContainer.setTextSize(heartTextSize);
                    }
                    // Stored for every text, horizontal ones included, using the carried-over
                    // capacity value.
                    textContainer.setMaxCountPerCol(max_count_per_column);
                    // newStr may be null here, for example a date text with an empty pattern.
                    textContainer.setContent(newStr);    // text的内容
                    //如果是拍摄就不显示文字背景
                    if (!textBackHide) {
                        final ImageView textContainerBg = new ImageView(mContext);
                        textContainerBg.setBackgroundResource(R.drawable.bg_frame_text);
                        textContainerBg.setTag(BG_TEXT_YELLOW);
                        AlphaAnimation animation = new AlphaAnimation(1f, 0.0f);
                        animation.setStartOffset(200);
                        animation.setDuration(800);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(1);
                        animation.setFillAfter(false);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                textLayout.removeView(textContainerBg);
                            }
                        });
                        // Added before the container with the same params, so it is drawn
                        // underneath the text.
                        textLayout.addView(textContainerBg, textLayoutParam);
                        textContainerBg.setAnimation(animation);
                        animation.startNow();
                    }
                    // The callback runs first and mCurTextLayout is set afterwards. A listener
                    // that calls updateTextContent synchronously therefore still acts on the
                    // previously current container.
                    textContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mTextClickListener != null) {
                                mTextClickListener.onTextClick(textContainer);
                            }
                            mCurTextLayout = textContainer;
                        }
                    });
                    textLayout.addView(textContainer, textLayoutParam);
                    // && binds tighter than ||, so removal happens for an age text with ageDeleted
                    // set, or for a date text with dateDeleted set. removeAllViews empties the
                    // whole window, including images and texts added before it, but later texts of
                    // the same window are still added afterwards.
                    if (textContainer.getType() == 2 && ageDeleted || textContainer.getType() == 1 && dateDeleted) {
                        textLayout.removeAllViews();
                    }
                }
            }
            // The window is added even when all its views were removed, so getTextBmps still
            // returns an entry for its index.
            this.addView(textLayout, param);
        }
        this.setVisibility(VISIBLE);
    }

    /**
     * 根据一列的高度和square类型文字的大小判断纵向最多放置多少个字
     * @param textSize square类型文字的大小
     * @param height 当前列的高度
     * @return 一列最多放置的字数
     */
    private int getCountByHeight(int textSize, int height) {
        // Side effect: this sets textHeight, which the vertical branches then use for padding.
        // Example: a textHeight of 50 and a height of 420 give 8 glyphs per column, truncated from
        // 8.4.
        Paint p = new Paint();
        p.setAntiAlias(true);    // 设置画笔的抗锯齿
        p.setTextSize(textSize);
        Paint.FontMetrics fm = p.getFontMetrics();
        textHeight = fm.descent - fm.ascent;    //获得单个行高
        return (int) (height / textHeight);
    }

    /**
     * 是否是年龄类型的，是年龄类型的，删除了控件就不能再加上去了
     */
    public void setAgeDeleted(boolean deleted) {
        // Read only during a build. The winList path of initTextView resets it first, so a value
        // set here takes effect only on the frame path.
        this.ageDeleted = deleted;
    }

    /**
     * 是否是日期类型的，是日期类型的，删除了控件就不能再加上去了
     */
    public void setDateDeleted(boolean deleted) {
        // Read only during a build. The winList path of initTextView resets it first, so a value
        // set here takes effect only on the frame path.
        this.dateDeleted = deleted;
    }

    /**
     * 更新text对应的内容
     */
    public void updateTextContent(String strHeart) {
        // Rebuilds the current container from scratch. The new content is saved, the stored
        // typeface, font, line count, window size and text size are read back, and all children
        // are removed before new views are made.
        if (mCurTextLayout != null) {
            mCurTextLayout.setContent(strHeart);    // 设置text
            Typeface typeFace = mCurTextLayout.getTypeface();
            TFont font = mCurTextLayout.getFont();
            int lineCount = mCurTextLayout.getMaxLineCount();    // 获取最大的行数
            int[] size = mCurTextLayout.getWindowSize();    // 获取每个text窗口的大小
            int textSize = mCurTextLayout.getTextSize();
            int height_per_line = 0;
            int width_per_line = 0;
            mCurTextLayout.removeAllViews();
            if (mCurTextLayout.getDirection() == 0) {    // 横向
                // lineCount 0 leaves the per-line sizes at 0, and the loop below then builds no
                // lines.
                if (lineCount > 0) {
                    width_per_line = size[0];    // 一行的宽就是父控件的宽
                    height_per_line = size[1] / lineCount;
                }
                if (!TextUtils.isEmpty(strHeart)){    //如果内容不为空则设置内容
                    String[] textArray = strHeart.split("\n");
                    List<String> strList = new ArrayList<String>();
                    for (int k = 0; k < textArray.length; k++) {
                        strList.add(textArray[k]);
                    }
                    // split drops trailing empty strings, so blank lines are added back for
                    // trailing newlines: at most two, and only when one to three lines are
                    // missing. lineCount 3 with "a\n\n" gives ["a","",""]; lineCount 4 with "a\n"
                    // gives ["a",""].
                    if (strList.size() < lineCount) {    //分行后如果少于行数需补齐
                        int num = lineCount - strList.size();
                        if (num == 1 && strHeart.endsWith("\n")) {
                            strList.add("");
                        } else if (num == 2) {
                            if (strHeart.endsWith("\n\n")) {
                                strList.add("");
                                strList.add("");
                            } else if (strHeart.endsWith("\n")) {
                                strList.add("");
                            }
                        } else if (num == 3 && strHeart.endsWith("\n")) {
                            strList.add("");
                        }
                    }
                    //  每一行的文字是否居中
                    // align = 0 左右垂直居中对齐
                    int align_ver = -1;    //纵向的
                    int gravity_hor = -1;    // 横向的
                    // Uses the same align table as initTextView, read from the align stored on the
                    // container.
                    switch (mCurTextLayout.getAlign()) {
                        case 0:
                            align_ver = RelativeLayout.CENTER_VERTICAL;
                            gravity_hor = Gravity.CENTER_HORIZONTAL;
                            break;
                        case 1:
                            align_ver = RelativeLayout.CENTER_VERTICAL;
                            gravity_hor = Gravity.LEFT;
                            break;
                        case 2:
                            align_ver = RelativeLayout.CENTER_VERTICAL;
                            gravity_hor = Gravity.RIGHT;
                            break;
                        case 4:
                            align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                            gravity_hor = Gravity.CENTER_HORIZONTAL;
                            break;
                        case 5:
                            align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                            gravity_hor = Gravity.LEFT;
                            break;
                        case 6:
                            align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                            gravity_hor = Gravity.RIGHT;
                            break;
                        case 8:
                            align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                            gravity_hor = Gravity.CENTER_HORIZONTAL;
                            break;
                        case 9:
                            align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                            gravity_hor = Gravity.LEFT;
                            break;
                        case 10:
                            align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                            gravity_hor = Gravity.RIGHT;
                            break;
                        default:
                            break;
                    }
                    //创建每一行的控件
                    RelativeLayout layout = new RelativeLayout(mContext);
                    int layoutH = 0;
                    // Lines are rebuilt at the stored pixel size and full window width, and
                    // stacked by topMargin exactly as in initTextView.
                    for (int i = 0; i < strList.size() && i < lineCount; i++) {
                        TextView tv = new TextView(mContext);
                        if (typeFace != null) {
                            tv.setTypeface(typeFace);
                        }
                        if (font != null) {
                            tv.setTextColor(Utils.switchTextColor(font.color));
                        }
                        tv.setSingleLine(true);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        tv.setGravity(gravity_hor | Gravity.CENTER_VERTICAL);
                        if (!TextUtils.isEmpty(strList.get(i))) {
                            tv.setText(strList.get(i));
                        }
                        LayoutParams params = new LayoutParams(size[0], height_per_line);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.topMargin = height_per_line * i;
                        layout.addView(tv, params);
                        layoutH += height_per_line;
                    }
                    LayoutParams params_layout = new LayoutParams(LayoutParams.WRAP_CONTENT, layoutH);
                    if (align_ver != -1) {
                        params_layout.addRule(align_ver);
                    }
                    mCurTextLayout.addView(layout, params_layout);
                } else {
                    TextView tv = new TextView(mContext);
                    mCurTextLayout.addView(tv);
                }
            } else if (mCurTextLayout.getDirection() == 1) {    // 纵向
                if (lineCount > 0) {
                    // Column width is the window width divided by the stored line count; the
                    // height is the full window height.
                    width_per_line = size[0] / lineCount;
                    height_per_line = size[1];    // 一行的高就是父控件的高
                }

                if (!TextUtils.isEmpty(strHeart)){    //如果内容不为空则设置内容
                    String textArray[] = strHeart.split("\n");
                    List<String> strList = new ArrayList<String>();
                    for (int k = 0; k < textArray.length; k++) {
                        strList.add(textArray[k]);
                    }
                    if (strList.size() < lineCount) {    //分行后如果少于行数需补齐
                        int num = lineCount - strList.size();
                        if (num == 1 && strHeart.endsWith("\n")) {
                            strList.add("");
                        } else if (num == 2) {
                            if (strHeart.endsWith("\n\n")) {
                                strList.add("");
                                strList.add("");
                            } else if (strHeart.endsWith("\n")) {
                                strList.add("");
                            }
                        } else if (num == 3 && strHeart.endsWith("\n")) {
                            strList.add("");
                        }
                    }

                    int align_ver = -1;
                    int align_hor = -1;
                    switch (mCurTextLayout.getAlign()) {
                        case 0:
                            align_ver = RelativeLayout.CENTER_VERTICAL;
                            align_hor = RelativeLayout.CENTER_HORIZONTAL;
                            break;
                        case 1:
                            align_ver = RelativeLayout.CENTER_VERTICAL;
                            align_hor = RelativeLayout.ALIGN_PARENT_LEFT;
                            break;
                        case 2:
                            align_ver = RelativeLayout.CENTER_VERTICAL;
                            align_hor = RelativeLayout.ALIGN_PARENT_RIGHT;
                            break;
                        case 4:
                            align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                            align_hor = RelativeLayout.CENTER_HORIZONTAL;
                            break;
                        case 5:
                            align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                            align_hor = RelativeLayout.ALIGN_PARENT_LEFT;
                            break;
                        case 6:
                            align_ver = RelativeLayout.ALIGN_PARENT_TOP;
                            align_hor = RelativeLayout.ALIGN_PARENT_RIGHT;
                            break;
                        case 8:
                            align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                            align_hor = RelativeLayout.CENTER_HORIZONTAL;
                            break;
                        case 9:
                            align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                            align_hor = RelativeLayout.ALIGN_PARENT_LEFT;
                            break;
                        case 10:
                            align_ver = RelativeLayout.ALIGN_PARENT_BOTTOM;
                            align_hor = RelativeLayout.ALIGN_PARENT_RIGHT;
                            break;
                        default:
                            break;
                    }
                    //创建每一行的控件
                    RelativeLayout layout = new RelativeLayout(mContext);
                    int layoutW = 0;
                    for (int i = 0; i < strList.size() && i < lineCount; i++) {
                        VerticalTextView vtv = new VerticalTextView(mContext, null);
                        vtv.setTypeface(typeFace);
                        if (font != null) {
                            vtv.setTextColor(font.color);
                        }
                        vtv.setTextSize(textSize);
                        if (!TextUtils.isEmpty(strList.get(i))) {
                            String sub = strList.get(i);
                            vtv.setText(sub);
                            // Column height is summed per character here rather than textHeight
                            // times the length. textHeight still comes from the last
                            // getCountByHeight call.
                            float subStringHeight = getHeightByString(sub, textSize);
                            if (align_ver == RelativeLayout.CENTER_VERTICAL) {
                                int padding = (int) ((height_per_line - subStringHeight) / 2.0f);
                                vtv.setPadding(0, padding, 0, 0);
                            } else if (align_ver == RelativeLayout.ALIGN_PARENT_BOTTOM) {
                                int padding = (int) (height_per_line - subStringHeight);
                                vtv.setPadding(0, padding, 0, 0);
                            } else {
                                vtv.setPadding(0, ScaleUtils.scale(8), 0, 0);
                            }
                        }
                        LayoutParams params = new LayoutParams(width_per_line, height_per_line);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.rightMargin = width_per_line * i;
                        layout.addView(vtv, params);
                        layoutW += width_per_line;
                    }
                    LayoutParams params_layout = new LayoutParams(layoutW, LayoutParams.WRAP_CONTENT);
                    if (align_hor != -1) {
                        params_layout.addRule(align_hor);
                    }
                    mCurTextLayout.addView(layout, params_layout);
                } else {
                    // Empty text leaves one empty column pinned to the right; with lineCount 0 its
                    // size is 0 by 0.
                    VerticalTextView vtv = new VerticalTextView(mContext, null);
                    vtv.setText("");
                    LayoutParams params = new LayoutParams(width_per_line, height_per_line);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mCurTextLayout.addView(vtv, params);
                }
            }
        }
    }

    /**
     * 根据字符串内容, 字符大小, 知道该字符串单行存在应该占用的高度
     */
    private float getHeightByString(String str, int textSize) {
        // Characters for which Utils.isSpecLetter is true add the first value from
        // Utils.getMesuredWH at this size, and all other characters add textHeight. Null or empty
        // input gives 0.
        float height = 0;
        if (!TextUtils.isEmpty(str)) {    // 逐个字符累加高度
            for (int i = 0; i < str.length(); i++) {
                String s = str.substring(i, i + 1);
                if (Utils.isSpecLetter(s)) {
                    height += Utils.getMesuredWH(s, textSize)[0];
                } else {
                    height += textHeight;
                }
            }
            return height;
        }
        return height;
    }

    //----------------------------------------getBitmap----------------------------------------

    /**
     * 获取所有的TextBitmap
     */
    public Map<Integer, TBitmap> getTextBmps() {
        // Returns null, not an empty map, when there are no windows.
        int textFrameCount = this.getChildCount();
        if (textFrameCount > 0) {
            Map<Integer, TBitmap> map = new HashMap<>();
            //for循环获取所有TextView的Bitmap
            for (int i = 0; i < textFrameCount; i++) {
                // The cast holds because initTextView adds only TextLayouts to this layout.
                TextLayout textLayout = (TextLayout) this.getChildAt(i);
                int index = textLayout.getIndex();
                // The Android bitmap is copied into a native TBitmap and then recycled. If
                // allocation throws, the unfilled TBitmap is still stored. Windows that share an
                // index overwrite earlier entries.
                Bitmap textBmp = CommonUtils.getBitmapFromView(textLayout);
                TBitmap tBitmap = new TBitmap();
                try {
                    tBitmap.alloc(textBmp);
                } catch (TException e) {
                    e.printStackTrace();
                }
                map.put(index, tBitmap);
                textBmp.recycle();
            }
            return map;
        } else {
            return null;
        }
    }

    /**
     * Walks every window and removes its highlight backgrounds, including ones whose fade
     * animation is still running.
     */
    public void removeTextBg() {
        for (int i = 0; i < this.getChildCount(); i++) {
            TextLayout container = (TextLayout) this.getChildAt(i);
            if (container.getChildCount() > 0) {
                for (int j = 0; j < container.getChildCount(); j++) {
                    View view = container.getChildAt(j);
                    if (view instanceof ImageView) {
                        // Template image views have no tag and are kept. Only views tagged
                        // BG_TEXT_YELLOW are removed, after their animation is cleared.
                        if (view.getTag() != null && (int) view.getTag() == BG_TEXT_YELLOW) {
                            view.clearAnimation();
                            container.removeView(view);
                        }
                    }
                }
            }
        }
    }
}
