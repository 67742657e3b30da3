/*
 * Shows the guide layout and closes on the first touch event that reaches the activity, whatever
 * its action, because onTouchEvent always calls finish before passing the event on.
 */
package edu.evbetra.wrongbook.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;

/**
 * 主界面新手引导
  */
public class MainGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_guide);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        finish();
        return super.onTouchEvent(event);
    }
}
