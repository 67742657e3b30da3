/*
 * Stand-in helper in the UniversalVideoView package, written from its callers: the video part of
 * a screen together with the player view inside it, as MathUtils.setupVideo returns them.
 */
package com.universalvideoview;

import android.view.View;

public class VideoPlayer {
    public final View videoPart;
    public final UniversalVideoView videoView;

    public VideoPlayer(View videoPart, UniversalVideoView videoView) {
        this.videoPart = videoPart;
        this.videoView = videoView;
    }
}
