/*
 * Transparent overlay on the shown photo that takes one mark, a box or a round (oval), dragged by
 * touch from corner to corner. When the finger lifts the mark is completed, later touches pass
 * through, and the consumer gets the type so a new overlay can take the next mark. scale is image
 * pixels per view pixel; drawOnCanvas draws the mark at that scale.
 */
package edu.evbetra.wrongbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import edu.evbetra.wrongbook.callback.Callback;

public class ImagePaintView extends View {

    public enum Type {
        BOX, ROUND
    }

    private final float scale;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mark = new RectF();
    private Type type;
    private float startX;
    private float startY;
    private boolean marking;
    private boolean completed;
    private Callback<Type> consumer;

    public ImagePaintView(Context context, Type type, float scale) {
        super(context);
        this.type = type;
        this.scale = scale;
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setType(Type type) {
        this.type = type;
        invalidate();
    }

    public void setConsumer(Callback<Type> consumer) {
        this.consumer = consumer;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (completed) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                mark.set(x, y, x, y);
                marking = true;
                break;
            case MotionEvent.ACTION_MOVE:
                mark.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                break;
            case MotionEvent.ACTION_UP:
                mark.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                // A tap or a flat drag leaves no mark, and the overlay waits for the next drag.
                marking = false;
                if (!mark.isEmpty()) {
                    completed = true;
                    if (consumer != null) {
                        consumer.onResult(type);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                marking = false;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (marking || completed) {
            drawMark(canvas, mark, paint);
        }
    }

    public void drawOnCanvas(Canvas canvas) {
        if (completed) {
            Paint scaled = new Paint(paint);
            scaled.setStrokeWidth(paint.getStrokeWidth() * scale);
            drawMark(canvas, new RectF(mark.left * scale, mark.top * scale, mark.right * scale, mark.bottom * scale), scaled);
        }
    }

    private void drawMark(Canvas canvas, RectF rect, Paint p) {
        if (type == Type.BOX) {
            canvas.drawRect(rect, p);
        } else {
            canvas.drawOval(rect, p);
        }
    }
}
