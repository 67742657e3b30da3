/*
 * Overlay on the camera preview that draws a three-by-three grid and passes each finished tap to
 * its touch listener.
 */
package edu.evbetra.wrongbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import edu.evbetra.library.view.TouchListener;

public class CameraLine extends View {

    private final Paint paint = new Paint();
    private TouchListener touchListener;

    public CameraLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(128, 255, 255, 255));
        // One density unit of stroke makes the lines one dp thick on any screen; alpha 128 of 255
        // leaves them about half transparent.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // i takes only the values 1 and 2, so just the two inner lines in each direction are drawn
        // and the view's edges are not. A width of 900 puts the vertical lines at x=300 and x=600.
        for (int i = 1; i < 3; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP reaches the listener, and its result is returned. Every other event, and
        // an UP with no listener set, returns true, so the view claims ACTION_DOWN; without that,
        // the UP event would never arrive.
        if (event.getAction() == MotionEvent.ACTION_UP && touchListener != null) {
            return touchListener.onTouch(event);
        }
        return true;
    }
}
