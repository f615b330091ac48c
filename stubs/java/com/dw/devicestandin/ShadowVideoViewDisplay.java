package com.dw.devicestandin;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the display of a VideoView: a VideoView is a SurfaceView, so it gets its surface as the SurfaceView
 * stand-in gives one, and Android's own VideoView plays on it through the MediaPlayer stand-in.
 * (Robolectric's ShadowVideoView would replace VideoView's code and have no surface.)
 */
@Implements(VideoView.class)
public class ShadowVideoViewDisplay extends ShadowSurfaceViewDisplay {
}
