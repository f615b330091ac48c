/*
 * Pairs an image list with a time span and title; ImageGallery uses one with zeros and no title.
 */
package com.dw.bcamera.mediapicker;

public class MediaDateItem {

	public long mStartTime;
	public long mEndTime;
	public String mTitle;
	public IImageList mImageList;

	public MediaDateItem(long startTime, long endTime, String title) {
		this.mStartTime = startTime;
		this.mEndTime = endTime;
		this.mTitle = title;
	}
}
