/*
 * A RelativeLayout that carries a single int, windowIndex, which is set and read through setIndex
 * and getIndex and has no other use here.
 */
package com.dw.bcamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TextLayout extends RelativeLayout {
    
    private int windowIndex;
    
    public TextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setIndex(int index) {
        windowIndex = index;
    }
    
    public int getIndex() {
        return windowIndex;
    }
}
