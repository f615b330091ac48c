package com.dw.devicestandin;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dw.standin.Mp4Media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the media player device (android.media.MediaPlayer). Robolectric's ShadowMediaPlayer plays a clock
 * but knows a file only when it is told its length; here the length of the MP4 the app opens is read from the file
 * (the engine stand-in's MP4 reader). There is no decoder: nothing is drawn or heard.
 */
@Implements(MediaPlayer.class)
public class ShadowMediaPlayerDevice extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        addMediaInfo(DataSource.toDataSource(context, uri, headers),
                new MediaInfo(Mp4Media.info(uri.getPath()).durationMs, 0));
        super.setDataSource(context, uri, headers);
    }
}
