/*
 * Back camera (android.hardware.Camera) shown on a TextureView, with the screen held in portrait.
 * It focuses on a tapped point, switches the torch, and hands each taken picture to its callback
 * as JPEG bytes. After one picture no other is taken until resetCapture.
 */
package edu.evbetra.wrongbook.utils.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.opencv.core.MatOfByte;

public class CameraPreview implements CameraController {

    private final TextureView textureView;
    private final CameraCallback callback;
    private Camera camera;
    /**
     * Set by takePicture and cleared only by resetCapture, release or a failed takePicture call,
     * so a delivered picture blocks further ones.
     */
    private boolean capturing;
    /**
     * The wanted torch state, kept while the camera is closed and applied by open.
     */
    private boolean flashOn;

    /**
     * The context is not kept.
     */
    public CameraPreview(Context context, TextureView textureView, CameraCallback callback) {
        this.textureView = textureView;
        this.callback = callback;
    }

    @Override
    public void open() {
        // A second open while the camera is open is ignored.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            // Needs the view laid out: with a zero-sized view the ratio is 0/0, NaN, no size
            // matches it, and pickSize falls back to the largest.
            double ratio = (double) Math.max(textureView.getWidth(), textureView.getHeight())
                    / Math.min(textureView.getWidth(), textureView.getHeight());
            Camera.Size size = pickSize(params.getSupportedPreviewSizes(), ratio);
            params.setPreviewSize(size.width, size.height);
            size = pickSize(params.getSupportedPictureSizes(), ratio);
            params.setPictureSize(size.width, size.height);
            params.setPictureFormat(ImageFormat.JPEG);
            // The JPEG is rotated by 90 degrees and the preview turned by 90 degrees, matching a
            // back camera held in portrait.
            params.setRotation(90);
            if (supports(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);
            camera.setDisplayOrientation(90);
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
            // Applied after the parameters are set, so a torch switched on before or between opens
            // carries over.
            applyFlash();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failure at any step releases the half-opened camera before reporting the error.
            release();
            callback.onCameraError();
        }
    }

    /**
     * The largest size whose long/short side ratio is within 0.1 of the view's, else the largest.
     */
    private static Camera.Size pickSize(List<Camera.Size> sizes, double ratio) {
        // A view of 1920x1080 gives ratio 1.78; among 1920x1080 (1.78) and 4000x3000 (1.33) the
        // 1920x1080 wins although the other is larger.
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size s : sizes) {
            if (largest == null || s.width * s.height > largest.width * largest.height) {
                largest = s;
            }
            if (Math.abs((double) s.width / s.height - ratio) < 0.1
                    && (best == null || s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        return best != null ? best : largest;
    }

    private static boolean supports(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    @Override
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * The preview is turned by 90 degrees, so the view's y runs along the sensor's x and the view's
     * x against the sensor's y; the focus area is a square around the point in the sensor's
     * -1000..1000 space.
     */
    @Override
    public void focus(Point point) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                // For a 1080x1920 view tapped at (540, 480): x = 480*2000/1920 - 1000 = -500, y =
                // 1000 - 540*2000/1080 = 0, so the area is (-600, -100, -400, 100).
                int x = point.y * 2000 / textureView.getHeight() - 1000;
                int y = 1000 - point.x * 2000 / textureView.getWidth();
                Rect area = new Rect(clamp(x - 100), clamp(y - 100), clamp(x + 100), clamp(y + 100));
                // Weight 1000 is the top of the Camera.Area weight range.
                params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
                camera.setParameters(params);
            }
            // Any focus still running is cancelled before a new one starts.
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera c) {
                    callback.onFocusComplete(success);
                }
            });
        } catch (RuntimeException e) {
            // A failing camera call is reported as a failed focus instead of being thrown to the
            // screen.
            callback.onFocusComplete(false);
        }
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    @Override
    public void takePicture() {
        // Ignored without a camera or while a picture is still pending.
        if (camera == null || capturing) {
            return;
        }
        capturing = true;
        try {
            // Only the JPEG callback is given; the camera stops its preview after a picture, and
            // startPreview resumes it.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    // The MatOfByte passes to the callback, which releases it; capturing stays set
                    // until resetCapture.
                    callback.onRawFrame(new MatOfByte(data));
                }
            });
        } catch (RuntimeException e) {
            capturing = false;
            callback.onCameraError();
        }
    }

    @Override
    public void resetCapture() {
        capturing = false;
    }

    @Override
    public void toggleFlash() {
        // Flipped even without a camera, so the state is applied at the next open.
        flashOn = !flashOn;
        if (camera != null) {
            applyFlash();
        }
    }

    private void applyFlash() {
        Camera.Parameters params = camera.getParameters();
        String mode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        // A mode the camera lacks, such as torch without a flash unit, leaves the parameters
        // unchanged.
        if (supports(params.getSupportedFlashModes(), mode)) {
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Cleared so a reopened camera can take a picture without resetCapture.
        capturing = false;
    }
}
