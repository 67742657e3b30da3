/*
 * Stand-in helper in the UniversalVideoView package, written from its callers: the player's
 * callback. In full screen the video part fills its parent, out of it the part gets its own height
 * back; the playlist goes on to its next URL when a video ends.
 */
package com.universalvideoview;

import android.media.MediaPlayer;
import android.view.ViewGroup;

import java.util.List;

public class VideoPlayerCallback implements UniversalVideoView.VideoViewCallback {
    private VideoPlayer player;
    private int partHeight;

    public void setPlayer(VideoPlayer player) {
        this.player = player;
        partHeight = player.videoPart.getLayoutParams().height;
    }

    /** The first URL is the one playing now. */
    public void setPlaylist(final List<String> urls) {
        player.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            private int index;

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (++index < urls.size()) {
                    player.videoView.setVideoPath(urls.get(index));
                    player.videoView.start();
                }
            }
        });
    }

    @Override
    public void onScaleChange(boolean isFullscreen) {
        ViewGroup.LayoutParams params = player.videoPart.getLayoutParams();
        params.height = isFullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : partHeight;
        player.videoPart.setLayoutParams(params);
    }
}
