/*
 * Holds an image resource id and a text label, set once in the constructor and read through
 * getters.
 */
package com.dw.bcamera.photoeffect;

public class EffectData {
	private int mImageSrc;
    private String mText;

    public EffectData(int imageSrc, String text) {
        mImageSrc = imageSrc;
        mText = text;
    }
    
    public int getImageSrc(){
    	return mImageSrc;
    }
    
    public String getText(){
    	return mText;
    }
}
