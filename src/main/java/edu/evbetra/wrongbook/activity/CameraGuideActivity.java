/*
 * Shows a full-screen guide layout that closes on the first touch; the camera screen starts it
 * over itself on a first visit.
 */
package edu.evbetra.wrongbook.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;

public class CameraGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_guide);
    }

    /**
     * Any touch finishes the guide.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        // finish() only requests closing, so the event still goes to the base handler and its
        // return value is used.
        return super.onTouchEvent(event);
    }
}
