package edu.evbetra.library.view;

import android.view.MotionEvent;

public interface TouchListener {
    /**
     * 响应Touch事件
     *
     * @param ev
     * @return 事件是否被消耗
     */
    public boolean onTouch(MotionEvent ev);
}
