/*
 * Lesson helpers: fills the video part with a player for a URL, and shows the explanation HTML
 * in a WebView, scaled to the screen's width.
 */
package edu.evbetra.wrongbook.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.MediaController;

import com.universalvideoview.UniversalVideoView;
import com.universalvideoview.VideoPlayer;
import com.universalvideoview.VideoPlayerCallback;

import edu.evbetra.wrongbook.R;

public class MathUtils {

    /** The video part must be an empty ViewGroup; the player and its full-screen button go in it. */
    public static VideoPlayer setupVideo(View videoPart, VideoPlayerCallback callback, String url) {
        ViewGroup part = (ViewGroup) videoPart;
        LayoutInflater.from(part.getContext()).inflate(R.layout.layout_lesson_video, part, true);
        final UniversalVideoView videoView = part.findViewById(R.id.lesson_video);
        videoView.setMediaController(new MediaController(part.getContext()));
        videoView.setVideoViewCallback(callback);
        videoView.setVideoPath(url);
        part.findViewById(R.id.action_full_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setFullscreen(!videoView.isFullscreen());
            }
        });
        part.setVisibility(View.VISIBLE);
        return new VideoPlayer(part, videoView);
    }

    public static void loadFormula(WebView webView, String html) {
        webView.loadDataWithBaseURL(null, "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
                + "<style>img{max-width:100%}</style></head><body>" + html + "</body></html>",
                "text/html", "utf-8", null);
    }
}
