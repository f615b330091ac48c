package com.dw.devicestandin;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.dw.bcap.videoengine.TVideoThumbGenerator;
import com.dw.standin.Mp4Media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;

/**
 * Stand-in for the device's frame reader (android.media.MediaMetadataRetriever). Robolectric's shadow has a frame
 * only when one is added to it; here a frame of an MP4 is a picture of the video's own size, upright as the device
 * turns it (read with the engine stand-in's MP4 reader). There is no decoder, so the picture is the trim
 * thumbnails' plain card showing the frame's time.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverDevice extends ShadowMediaMetadataRetriever {
    private Mp4Media.Info mInfo;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            mInfo = Mp4Media.info(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        if (mInfo == null || !mInfo.hasVideo) {
            return null;
        }
        boolean turned = mInfo.rotation == 90 || mInfo.rotation == 270;
        return TVideoThumbGenerator.card(turned ? mInfo.height : mInfo.width, turned ? mInfo.width : mInfo.height, 0);
    }
}
