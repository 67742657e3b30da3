/*
 * Overlay on the camera preview that draws a focus square at the tapped point: white while
 * focusing, green on success and red on failure, then hides itself.
 */
package edu.evbetra.wrongbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class FocusImageView extends View {

    /**
     * The time, in milliseconds, that a result colour stays on screen before hideRunnable clears
     * the square.
     */
    private static final long HIDE_DELAY = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half of the square's side, 35 dp, so the square is 70 dp across and centred on the focus
     * point.
     */
    private final float halfSize;
    private Point focusPoint;

    /**
     * Clearing focusPoint makes onDraw draw nothing, which hides the square without changing the
     * view's visibility.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            focusPoint = null;
            invalidate();
        }
    };

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        halfSize = 35 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
    }

    public void startFocus(Point point) {
        // A new focus cancels any hide still pending from an earlier result, so an old timer
        // cannot clear this square early.
        removeCallbacks(hideRunnable);
        focusPoint = point;
        paint.setColor(Color.WHITE);
        invalidate();
    }

    public void onFocusSuccess() {
        showResult(Color.GREEN);
    }

    public void onFocusFailed() {
        showResult(Color.RED);
    }

    private void showResult(int color) {
        paint.setColor(color);
        invalidate();
        // Removing first keeps only one hide pending, so repeated results restart the 800 ms delay
        // instead of stacking.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // focusPoint is null before startFocus and after the hide; it is used directly in this
        // view's pixel coordinates.
        if (focusPoint != null) {
            canvas.drawRect(focusPoint.x - halfSize, focusPoint.y - halfSize,
                    focusPoint.x + halfSize, focusPoint.y + halfSize, paint);
        }
    }
}
