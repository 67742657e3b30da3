/*
 * What the camera controller reports to its screen. Each Mat handed over belongs to the receiver,
 * which releases it.
 */
package edu.evbetra.wrongbook.utils.camera;

import org.opencv.core.Mat;

public interface CameraCallback {

    /**
     * The camera could not be opened or could not take the picture; the screen may restart the
     * preview.
     */
    void onCameraError();

    void onFocusComplete(boolean succeed);

    /**
     * A processed preview frame; CameraPreview sends none.
     */
    void onProcessedFrame(Mat frame);

    /**
     * The taken picture as its JPEG bytes in a MatOfByte, for Imgcodecs.imdecode.
     */
    void onRawFrame(Mat rawFrame);
}
