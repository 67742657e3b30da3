/*
 * Shows a picture fitted into the view with a crop window over it. The window starts as the whole
 * picture; dragging near one of its edges or corners resizes it, dragging inside moves it, always
 * within the picture. The picture is loaded off the main thread and can be turned in 90-degree
 * steps, which resets the window. getCroppedImage cuts the window's part out of the picture at the
 * picture's own resolution.
 */
package edu.evbetra.wrongbook.utils.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import edu.evbetra.wrongbook.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends View {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF crop = new RectF();
    /**
     * Given in dp and turned into pixels: at density 3 the grab radius is 72 px and the smallest
     * window side 120 px.
     */
    private final float touchRadius;
    private final float minSize;
    private Bitmap bitmap;
    /**
     * Set at ACTION_DOWN and kept for the moves of that gesture.
     */
    private boolean dragLeft, dragTop, dragRight, dragBottom, moving;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 40 * density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        // Black at alpha 140 of 255, drawn over the picture outside the window.
        dimPaint.setColor(Color.argb(140, 0, 0, 0));
    }

    /**
     * Decodes the whole picture without downsampling; a read error is only printed, and data that
     * can't be decoded gives a null bitmap, so the view draws nothing.
     */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    final Bitmap loaded = BitmapFactory.decodeStream(in);
                    ThreadUtils.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            setBitmap(loaded);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The turned copy replaces the bitmap, and setBitmap puts the window back over the whole
     * picture.
     */
    public void rotateImage(int degrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    /**
     * One scale serves both axes because the fit keeps the picture's aspect ratio; a
     * 3000-pixel-wide bitmap shown 1000 wide at left 40 gives s = 3, and a window left of 140
     * gives x = 300. Needs a loaded and laid-out picture.
     */
    public Bitmap getCroppedImage() {
        float s = bitmap.getWidth() / imageRect.width();
        int x = (int) ((crop.left - imageRect.left) * s);
        int y = (int) ((crop.top - imageRect.top) * s);
        // Rounding could make the window reach a pixel past the bitmap's edge; the min keeps the
        // cut inside it.
        int w = Math.min(bitmap.getWidth() - x, (int) (crop.width() * s));
        int h = Math.min(bitmap.getHeight() - y, (int) (crop.height() * s));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
        invalidate();
    }

    /**
     * Centres the picture at the largest scale that fits the view, and puts the window over all of it.
     */
    private void fitImage() {
        // Before layout the view has no size; onSizeChanged calls this again once it has one.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        // A 3000x4000 bitmap in a 1080x1500 view gives s = min(0.36, 0.375) = 0.36, a 1080x1440
        // picture, and imageRect (0, 30, 1080, 1470).
        float s = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * s;
        float h = bitmap.getHeight() * s;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        crop.set(imageRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // Four strips around the window dim the rest of the picture but not the view outside it.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, crop.top, dimPaint);
        canvas.drawRect(imageRect.left, crop.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, imageRect.right, crop.bottom, dimPaint);
        canvas.drawRect(crop, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An edge is grabbed within touchRadius of it and beside the window's span; when
                // the window is narrow left wins over right and top over bottom, and a corner sets
                // one horizontal and one vertical flag.
                boolean besideY = y > crop.top - touchRadius && y < crop.bottom + touchRadius;
                boolean besideX = x > crop.left - touchRadius && x < crop.right + touchRadius;
                dragLeft = besideY && Math.abs(x - crop.left) < touchRadius;
                dragRight = besideY && !dragLeft && Math.abs(x - crop.right) < touchRadius;
                dragTop = besideX && Math.abs(y - crop.top) < touchRadius;
                dragBottom = besideX && !dragTop && Math.abs(y - crop.bottom) < touchRadius;
                // Moving needs a touch inside the window with no edge grabbed.
                moving = !(dragLeft || dragRight || dragTop || dragBottom) && crop.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    // Each offset is held between how far the window can go each way, so a move
                    // never takes it outside the picture.
                    crop.offset(clamp(x - lastX, imageRect.left - crop.left, imageRect.right - crop.right),
                            clamp(y - lastY, imageRect.top - crop.top, imageRect.bottom - crop.bottom));
                }
                if (dragLeft) {
                    // Each edge stays inside the picture and at least minSize from the opposite
                    // edge.
                    crop.left = clamp(x, imageRect.left, crop.right - minSize);
                }
                if (dragRight) {
                    crop.right = clamp(x, crop.left + minSize, imageRect.right);
                }
                if (dragTop) {
                    crop.top = clamp(y, imageRect.top, crop.bottom - minSize);
                }
                if (dragBottom) {
                    crop.bottom = clamp(y, crop.top + minSize, imageRect.bottom);
                }
                invalidate();
                break;
        }
        // Recorded on every event, including the touch-down, so the first move's offset starts
        // from where the finger landed.
        lastX = x;
        lastY = y;
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
