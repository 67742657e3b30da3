/*
 * Activity base for screens hosting a UniversalVideoView that keeps a playback position across
 * pause, resume and recreation, and adjusts orientation and toolbar visibility. Subclasses
 * override getVideoView; while it returns null, the lifecycle handler does nothing and back in
 * landscape forces portrait. seekPosition is set on ON_PAUSE, written to the instance-state
 * bundle, read back on restore, and handed to the view on ON_RESUME.
 */
package edu.evbetra.wrongbook.base;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.View;

import com.universalvideoview.UniversalVideoView;

import edu.evbetra.wrongbook.R;

public abstract class BaseVideoActivity extends BaseActivity implements LifecycleObserver {

    /**
     * Zero until a pause or a restore sets it, so a first resume passes 0.
     */
    protected int seekPosition;

    /**
     * Default null; subclasses return their player so the handlers below act on it.
     */
    protected UniversalVideoView getVideoView() {
        return null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    final void onLifecycleEvent(LifecycleOwner owner, Lifecycle.Event event) {
        // Fetched on every event, so a view created after onCreate is still picked up.
        UniversalVideoView videoView = getVideoView();
        if (videoView == null) return;
        switch (event) {
            case ON_RESUME:
                videoView.seekTo(seekPosition);
                videoView.start();
                break;
            case ON_PAUSE:
                // The position is captured only while playing; otherwise the last stored value
                // stays.
                if (videoView.isPlaying()) {
                    seekPosition = videoView.getCurrentPosition();
                    videoView.pause();
                }
                break;
            case ON_DESTROY:
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(this);
    }

    protected boolean isLandscapeAllowed() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // In landscape, back leaves full screen or rotates to portrait instead of closing the
        // activity.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            UniversalVideoView videoView = getVideoView();
            if (videoView != null) {
                videoView.setFullscreen(false);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            super.onBackPressed();
        }
    }

    @CallSuper
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        View toolbar = findViewById(R.id.action_bar_container);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // When a subclass disallows landscape the rotation is undone; otherwise the toolbar is
            // hidden in landscape and shown again in portrait.
            if (!isLandscapeAllowed()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                }
            }
        } else {
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Uses the same key as onSaveInstanceState; getInt yields 0 when the key is absent.
        seekPosition = savedInstanceState.getInt("SEEK_POSITION_KEY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SEEK_POSITION_KEY", seekPosition);
    }
}
