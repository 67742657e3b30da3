/*
 * Shows a camera preview on its own surface and triggers autofocus when tapped. The camera is
 * handed in through setCamera. The surface callbacks registered in the constructor then bind it to
 * the holder when the surface appears, restart the preview on each size or format change, and stop
 * it when the surface goes away. Until a camera is set, every callback does nothing.
 */
package edu.evbetra.library.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Wraps all calls to Camera in stopCameraPreview and startCameraPreview
 * during surfaceChanged. Will also focus on a click.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceHolder holder;


    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.holder = getHolder();
        this.holder.addCallback(this);
    }


    private void stopCameraPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                Log.e("CameraView", "Error while STOP preview for camera", e);
            }
        }
    }

    private void startCameraPreview(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            try {
                // Only IOException is caught here, so any runtime exception from setPreviewDisplay
                // or startPreview propagates to the surface callback.
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e("CameraView", "Error while START preview for camera", e);
            }
        }
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // This checks the camera passed to setCamera, which the listener captured, not the
                // field; calling setCamera with null leaves a listener that ignores clicks.
                if (camera != null) {
                    camera.autoFocus(null);
                }
            }
        });
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Uses the field holder, which is the same holder this callback was registered on in the
        // constructor.
        if (holder.getSurface() != null) {
            stopCameraPreview();
            startCameraPreview(holder);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                //nothing
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopCameraPreview();
    }

}
