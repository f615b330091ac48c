/*
 * A RelativeLayout that stores the settings for one piece of overlay text: its kind, content, font
 * and typeface, alignment, direction, line and per-column limits, sizes, window size and date
 * format. Each value is only stored and returned through a setter and getter pair, and nothing in
 * this class reads them to lay out or draw text.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dw.bcap.videoengine.TFont;

import java.text.SimpleDateFormat;

public class TextContainer extends RelativeLayout {
    /**
     * These are the values for textType, which setType stores without checking that the int is one
     * of them.
     */
    public static final int TEXT_TYPE_NORMAL = 0;
    public static final int TEXT_TYPE_DATE = 1;
    public static final int TEXT_TYPE_AGE = 2;

    private int direction;
    private TFont font;
    private int windowW;
    private int windowH;
    /**
     * This field has no accessor of its own. It is set by setType and read by getType.
     */
    private int textType; // 0:general text 1:date 2:age
    private String content;
    private int lineCount;
    private int align;
    private SimpleDateFormat dateFormat;
    private Typeface typeFace;
    private int maxCount;
    private float singleTextHeight;
    private int textSize;
    private int charCount;
    
    public TextContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setType(int type) {
        textType = type;
    }
    
    public int getType() {
        return textType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
    
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * The value is kept in the lineCount field. Zero or negative counts are stored as given.
     */
    public void setMaxLineCount(int count) {
        lineCount = count;
    }

    public int getMaxLineCount() {
        return lineCount;
    }
    
    public void setFont(TFont tf) {
        font = tf;
    }
    
    public TFont getFont() {
        return font;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getAlign() {
        return align;
    }

    /**
     * Width and height are stored as two separate ints. No check keeps them positive.
     */
    public void setWindowSize(int w, int h) {
        windowW = w;
        windowH = h;
    }

    /**
     * A new two-element array of width then height is built on each call, so writing into the
     * result leaves the stored size unchanged.
     */
    public int[] getWindowSize() {
        int[] size = { windowW, windowH };
        return size;
    }

    public void setDateFormat(SimpleDateFormat sdf) {
        dateFormat = sdf;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public void setTypeface(Typeface tf) {
        typeFace = tf;
    }

    public Typeface getTypeface() {
        return typeFace;
    }
    
    /**
     * Stored in maxCount with no bounds check.
     */
    public void setMaxCountPerCol(int count) {
        maxCount = count;
    }
    
    public int getMaxCountPerCol() {
        return maxCount;
    }
    
    /**
     * The height is a float while textSize is an int, so the two values do not share a unit type.
     */
    public void setSingleTextHeight(float height) {
        singleTextHeight = height;
    }
    
    public float getSingleTextHeight() {
        return singleTextHeight;
    }
    
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
    
    public int getTextSize() {
        return textSize;
    }
}
