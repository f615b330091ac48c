package com.dw.common;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;

public class VideoUtils {

	private static final String TAG = "VideoUtils";

	/** a frame of the video (its first key frame), null when it can't be read */
	public static Bitmap getVideoFrame(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			BTLog.e(TAG, "getVideoFrame: " + e.getMessage());
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/** width and height of the video track as stored (before rotation); 0,0 when unknown */
	public static Point getVideoResolution(String path) {
		int[] info = videoTrackInfo(path);
		return new Point(info[0], info[1]);
	}

	/** the rotation (0, 90, 180, 270) of the video track's matrix */
	public static int getVideoRotation(String path) {
		return videoTrackInfo(path)[2];
	}

	/** width, height and rotation of the first video track */
	private static int[] videoTrackInfo(String path) {
		int[] info = new int[3];
		IsoFile iso = null;
		try {
			iso = new IsoFile(path);
			MovieBox moov = iso.getMovieBox();
			if (moov == null) {
				return info;
			}
			for (TrackBox tb : moov.getBoxes(TrackBox.class)) {
				TrackHeaderBox tkhd = tb.getTrackHeaderBox();
				if (tkhd != null && tkhd.getWidth() > 0 && tkhd.getHeight() > 0) {
					info[0] = (int) tkhd.getWidth();
					info[1] = (int) tkhd.getHeight();
					Matrix m = tkhd.getMatrix();
					if (Matrix.ROTATE_90.equals(m)) {
						info[2] = 90;
					} else if (Matrix.ROTATE_180.equals(m)) {
						info[2] = 180;
					} else if (Matrix.ROTATE_270.equals(m)) {
						info[2] = 270;
					}
					break;
				}
			}
		} catch (Exception e) {
			BTLog.e(TAG, "read mp4 failed: " + e.getMessage());
		} finally {
			if (iso != null) {
				try {
					iso.close();
				} catch (Exception e) {
				}
			}
		}
		return info;
	}
}
