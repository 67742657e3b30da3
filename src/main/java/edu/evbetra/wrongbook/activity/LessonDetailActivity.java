/*
 * Shows a lesson as a video player built from the "videoUrl" intent extra above a WebView filled
 * from the "explanation" extra through MathUtils.loadFormula. onCreate binds the views and reads
 * both extras before loadContent runs, because loadContent and the callback use them. The player
 * is built only when a URL is present. The callback's full-screen override hides the text
 * container in full screen and shows it again afterwards.
 */
package edu.evbetra.wrongbook.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.universalvideoview.UniversalVideoView;
import com.universalvideoview.VideoPlayer;
import com.universalvideoview.VideoPlayerCallback;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseVideoActivity;
import edu.evbetra.wrongbook.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonDetailActivity extends BaseVideoActivity implements View.OnClickListener {
    private UniversalVideoView videoView;
    private VideoPlayerCallback videoCallback;

    private WebView descriptionView;
    /**
     * Gives the base class the player view. It stays null when no URL was passed, because
     * loadContent assigns it only in that branch.
     */
    @Override
    protected UniversalVideoView getVideoView() {
        return videoView;
    }

    private View textContainer;

    /**
     * A null or empty URL hides the whole video part. A null or empty explanation leaves the
     * WebView untouched.
     */
    private void loadContent(){
        if (!TextUtils.isEmpty(videoUrl)) {
            // The callback must exist before setupVideo runs, because setupVideo takes it as an
            // argument.
            initVideoCallback();
            VideoPlayer controller = MathUtils.setupVideo(findViewById(R.id.video_part), videoCallback, videoUrl);
            videoView = controller.videoView;
            videoCallback.setPlayer(controller);
            // The callback gets a one-element list holding only this lesson's URL.
            List<String> playlist = new ArrayList<>();
            playlist.add(videoUrl);
            videoCallback.setPlaylist(playlist);
        } else {
            findViewById(R.id.video_part).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(explanation)) {
            MathUtils.loadFormula(descriptionView, explanation);
        }
    }

    /**
     * Creates the callback only once, so later calls keep the same instance and its override.
     */
    private void initVideoCallback() {
        if (videoCallback != null) {
            return;
        }
        videoCallback = new VideoPlayerCallback() {
            @Override
            public void onScaleChange(boolean fullScreen) {
                super.onScaleChange(fullScreen);
                // Going full screen hides textContainer so that only the video part stays visible.
                // Leaving full screen restores the container.
                if (fullScreen) {
                    textContainer.setVisibility(View.GONE);
                } else {
                    textContainer.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private String videoUrl;
    private String explanation;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detail);
        textContainer = findViewById(R.id.text_container);
        descriptionView = findViewById(R.id.lesson_description);
        videoUrl = getIntent().getStringExtra("videoUrl");
        explanation = getIntent().getStringExtra("explanation");
        loadContent();
    }
}
