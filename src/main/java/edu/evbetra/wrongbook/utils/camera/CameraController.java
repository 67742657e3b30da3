/*
 * The camera operations the capture screen uses.
 */
package edu.evbetra.wrongbook.utils.camera;

import android.graphics.Point;

public interface CameraController {

    void open();

    void startPreview();

    /**
     * Focuses on a point given in the preview view's pixels.
     */
    void focus(Point point);

    void takePicture();

    /**
     * Allows the next takePicture after a picture has been delivered.
     */
    void resetCapture();

    void toggleFlash();

    void release();
}
