/*
 * Prepares a photographed page and lets the user mark it. When the image comes from the camera, a
 * worker thread runs an OpenCV chain of background flattening, extraction of reddish colours,
 * grayscale and a binary threshold. It saves the result and shows it once the main thread has
 * computed how much larger the image is than the container. Box and round marks are drawn on
 * ImagePaintView overlays stacked in the container, and only the last overlay is ever reused. Done
 * redraws the image and every overlay at image resolution on a worker thread, saves the result and
 * broadcasts both file paths. The ready flag stops done from working before an image is shown.
 */
package edu.evbetra.wrongbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.utils.FileUtils;
import edu.evbetra.wrongbook.utils.ThreadUtils;
import edu.evbetra.wrongbook.widget.ImagePaintView;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageHandleActivity extends BaseActivity {

    private ImageView imageView;
    private FrameLayout container;
    private ImageView boxButton;
    private ImageView roundButton;
    /**
     * Decides two things: whether the input is processed with OpenCV or shown as it is, and
     * whether the result goes to the fixed cropImage action or to the caller's action.
     */
    private boolean fromCameraTake;

    /**
     * imagePath is the file actually shown and composed. originPath is set only in loadImage, so
     * without camera input it stays null.
     */
    private String imagePath;
    private String originPath;

    /**
     * Holds image pixels per container pixel. Paint views receive it, and composeAndSave uses it
     * to scale the container up to image size.
     */
    private float scale;
    private String action;

    /**
     * Becomes true once an image is shown or a save has finished. It is set to false while loading
     * and when a save thread starts.
     */
    private boolean ready = false;

    /**
     * A gray mean of 250 or more counts as an already white page, and the source is returned
     * untouched. Darker images get a background estimate from a 21-pixel median blur, which is
     * combined with the source and a white image. The result is then normalised to 0–255,
     * truncated at 245 and normalised again.
     */
    private Mat preprocess(Mat source) {
        Mat gray = new Mat();
        Imgproc.cvtColor(source, gray, Imgproc.COLOR_BGR2GRAY);
        Scalar average = Core.mean(gray);
        gray.release();
        // Example: a mean of 240 is processed, while a mean of 252 returns the source as it is.
        if (average.val[0] < 250D) {
            Mat smooth = new Mat();
            Mat kernel = new Mat(7, 7, CvType.CV_8UC1);
            Imgproc.dilate(source, smooth, kernel);
            Mat background = new Mat();
            // A median blur with aperture 21 removes strokes smaller than the window and keeps the
            // slowly changing background.
            Imgproc.medianBlur(smooth, background, 21);
            kernel.release();
            smooth.release();

            Mat difference = new Mat();
            Core.absdiff(source, background, difference);
            // Builds a Mat of the same size as difference, filled with 255 in every channel.
            Mat whiteImage = new Mat(difference.size(), difference.type(), new Scalar(255, 255, 255, 255));
            Mat flattened = new Mat();
            Core.subtract(whiteImage, difference, flattened);
            FileUtils.saveMat(this, flattened);
            difference.release();
            background.release();

            Mat image = flattened.clone();
            // Example: values spanning 40 to 250 are mapped so that 40 becomes 0 and 250 becomes
            // 255.
            Core.normalize(flattened, image, 0, 255, Core.NORM_MINMAX, CvType.CV_8UC1);
            Mat thresh = new Mat();
            // Caps the values at 245 before stretching them back to the full range
            Imgproc.threshold(image, thresh, 245, 0, Imgproc.THRESH_TRUNC);
            // Stretches the truncated 0–245 range back out to the full 0–255.
            Core.normalize(thresh, thresh, 0, 255, Core.NORM_MINMAX, CvType.CV_8UC1);
            flattened.release();
            image.release();

            return thresh;
        } else {
            return source;
        }
    }

    /**
     * Selecting box deselects round and either retypes the open overlay or adds a new one. Tapping
     * box again deselects both buttons and drops the unfinished overlays at the end.
     */
    private void toggleBox() {
        if (boxButton.isSelected()) {
            boxButton.setSelected(false);
            roundButton.setSelected(false);
            clearUnfinishedPaint();
        } else {
            boxButton.setSelected(true);
            roundButton.setSelected(false);
            addPaintView(ImagePaintView.Type.BOX);
        }
    }

    /**
     * Only the last child is checked. If it is completed, a new view is appended. Otherwise its
     * type is switched, so at most one unfinished overlay ever sits at the end. Every child is
     * cast to ImagePaintView.
     */
    private void addPaintView(ImagePaintView.Type type) {
        if (container.getChildCount() > 0) {
            ImagePaintView paintView = (ImagePaintView) container.getChildAt(container.getChildCount() - 1);
            if (paintView.isCompleted()) {
                container.addView(createPaintView(type));
            } else {
                paintView.setType(type);
            }
        } else {
            container.addView(createPaintView(type));
        }
    }

    /**
     * scale is the larger of the width ratio and the height ratio. Example: a 2000×1500 bitmap in
     * a 1000×1000 container gives max(2.0, 1.5) = 2.0. A null or missing file shows a toast and
     * closes the screen.
     */
    private void onImageLoaded(File file) {
        if (file != null && file.exists()) {
            imagePath = file.getAbsolutePath();
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            scale = Math.max(bmp.getWidth() / (float) container.getMeasuredWidth(), bmp.getHeight() / (float) container.getMeasuredHeight());
            imageView.setImageBitmap(bmp);
            ready = true;
        } else {
            ToastHelper.showToast(ImageHandleActivity.this, R.string.error_file_un_exits);
            finish();
        }
    }

    /**
     * Runs the whole OpenCV chain off the main thread. The file is loaded unchanged. The
     * intermediate saveMat calls only write files; just the final binary image is shown.
     */
    private void loadImage(final String path) {
        originPath = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Mat src = Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED);

                Mat crop = preprocess(src);
                Mat filterColors = filterColors(crop);
                FileUtils.saveMat(ImageHandleActivity.this, filterColors);

                Mat gray = new Mat();
                Imgproc.cvtColor(filterColors, gray, Imgproc.COLOR_BGR2GRAY);
                FileUtils.saveMat(ImageHandleActivity.this, gray);

                Mat binary = new Mat();
                // Pixels above 230 become 255 and all others become 0, so a light background turns
                // white and any darker ink turns black.
                Imgproc.threshold(gray, binary, 230, 255, Imgproc.THRESH_BINARY);

                final File saved = FileUtils.saveMat(ImageHandleActivity.this, binary);

                src.release();
                crop.release();
                filterColors.release();
                gray.release();
                binary.release();

                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        onImageLoaded(saved);
                    }
                });
            }
        }).start();
    }

    /**
     * Each overlay takes the scale at the moment it is created. When an overlay passes a type to
     * its consumer, addPaintView runs, so drawing can continue on a fresh or retyped overlay.
     */
    private ImagePaintView createPaintView(ImagePaintView.Type type) {
        ImagePaintView paintView = new ImagePaintView(this, type, scale);
        paintView.setConsumer(new Callback<ImagePaintView.Type>() {
            @Override
            public void onResult(ImagePaintView.Type object) {
                addPaintView(object);
            }
        });
        return paintView;
    }

    /**
     * Keeps the source pixels that fall in either reddish HSV band and turns the rest into a mask.
     * The bands are hue 0–8 and 150–180 on OpenCV's 8-bit hue scale of 0 to 180, with saturation
     * 10–210 and value 100–255. The kept region and the mask are then combined through the Core
     * calls into the returned image.
     */
    private Mat filterColors(Mat bgrMat) {
        Mat hsvMat = new Mat();
        Imgproc.cvtColor(bgrMat, hsvMat, Imgproc.COLOR_BGR2HSV);

        // Two hue ranges at both ends of the hue circle, covering reddish pixels
        Scalar lower1 = new Scalar(0, 10, 100);
        Scalar upper1 = new Scalar(8, 210, 255);
        Mat mask1 = new Mat();
        Core.inRange(hsvMat, lower1, upper1, mask1);
        FileUtils.saveMat(this, mask1);

        Scalar lower2 = new Scalar(150, 10, 100);
        Scalar upper2 = new Scalar(180, 210, 255);
        Mat mask2 = new Mat();
        Core.inRange(hsvMat, lower2, upper2, mask2);
        FileUtils.saveMat(this, mask2);

        Mat mask = new Mat();
        Core.add(mask1, mask2, mask);
        mask1.release();
        mask2.release();

        Mat result = new Mat();
        Core.bitwise_and(bgrMat, bgrMat, result, mask);
        mask.release();

        Mat gray = new Mat();
        Imgproc.cvtColor(result, gray, Imgproc.COLOR_BGR2GRAY);

        Mat grayMask = new Mat();
        // Any gray value above 0 becomes 255. Example: a pixel at 1 becomes 255, and only pixels
        // at exactly 0 stay 0.
        Imgproc.threshold(gray, grayMask, 0, 255, Imgproc.THRESH_BINARY);
        gray.release();

        Mat colorMask = new Mat();
        Imgproc.cvtColor(grayMask, colorMask, Imgproc.COLOR_GRAY2BGR);
        grayMask.release();

        Mat blackBackground = new Mat();
        Core.subtract(bgrMat, result, blackBackground);
        result.release();

        Mat combined = new Mat();
        Core.bitwise_or(blackBackground, colorMask, combined);
        colorMask.release();
        blackBackground.release();

        return combined;
    }

    /**
     * Mirrors toggleBox, with the roles of round and box swapped.
     */
    private void toggleRound() {
        if (roundButton.isSelected()) {
            boxButton.setSelected(false);
            roundButton.setSelected(false);
            clearUnfinishedPaint();
        } else {
            boxButton.setSelected(false);
            roundButton.setSelected(true);
            addPaintView(ImagePaintView.Type.ROUND);
        }
    }

    /**
     * Camera input is reported on the fixed cropImage action with RESULT_OK. Other input is
     * broadcast on the caller's action without a resultCode. Both carry the original and the
     * finished path.
     */
    private void finishWithResult(final File file) {
        if (fromCameraTake) {
            Intent intent = new Intent("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage");
            intent.putExtra("originImage", originPath);
            intent.putExtra("doneImage", file.getAbsolutePath());
            intent.putExtra("resultCode", Activity.RESULT_OK);
            sendBroadcast(intent, RESULT_PERMISSION);
        } else {
            Intent intent = new Intent(action);
            intent.putExtra("originImage", originPath);
            intent.putExtra("doneImage", file.getAbsolutePath());
            sendBroadcast(intent, RESULT_PERMISSION);
        }
        ready = true;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                Intent intent = new Intent("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage");
                intent.putExtra("resultData", true);
                intent.putExtra("resultCode", Activity.RESULT_CANCELED);
                sendBroadcast(intent, RESULT_PERMISSION);
                finish();
                break;
            case R.id.action_done:
                // ready is false until an image is shown and again once a save thread starts, so
                // taps on done during those times are ignored.
                if (ready) {
                    startSave();
                }
                break;
            case R.id.action_retake:
                // When the input came from the camera, the camera screen is told to retake through
                // a cancel broadcast. Otherwise a new CameraTakeActivity is started with crop and
                // handle steps and the same action.
                if (fromCameraTake) {
                    intent = new Intent("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage");
                    intent.putExtra("resultCode", Activity.RESULT_CANCELED);
                    sendBroadcast(intent, RESULT_PERMISSION);
                } else {
                    intent = new Intent(this, CameraTakeActivity.class);
                    intent.putExtra("needCrop", true);
                    intent.putExtra("needHandle", true);
                    intent.putExtra("action", action);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.action_undo:
                undoLastPaint();
                break;
            case R.id.action_box:
                toggleBox();
                break;
            case R.id.action_round:
                toggleRound();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Removes overlays from the end while they are unfinished, and stops at the first completed
     * one or when the container is empty.
     */
    private void clearUnfinishedPaint() {
        while (container.getChildCount() > 0) {
            ImagePaintView paintView = (ImagePaintView) container.getChildAt(container.getChildCount() - 1);
            if (!paintView.isCompleted()) {
                container.removeView(paintView);
            } else {
                break;
            }
        }
    }

    /**
     * Removes the newest completed mark. While a tool is selected the last child is its unfinished
     * overlay, which stays: with 3 children, index 1 is removed. With no tool, the last child is
     * the newest mark and goes. With no mark, nothing happens.
     */
    private void undoLastPaint() {
        int last = container.getChildCount() - 1;
        if (last >= 0 && !((ImagePaintView) container.getChildAt(last)).isCompleted()) {
            last--;
        }
        if (last >= 0) {
            container.removeViewAt(last);
        }
    }

    /**
     * ready is cleared on the main thread before the worker starts composing, so a second tap
     * starts no second save, and finishWithResult sets it back to true.
     */
    private void startSave() {
        ready = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                composeAndSave();
            }
        }).start();
    }

    /**
     * The canvas is the container size times scale. Example: a 1000×1000 container at scale 2.0
     * gives 2000×2000. A 2000×1500 image then gets offsets 0 and 250, so it is centred vertically.
     * The overlays are drawn over it, and only the image's area is cut out and saved.
     */
    private void composeAndSave() {
        int containerViewW = (int) (container.getMeasuredWidth() * scale);
        int containerViewH = (int) (container.getMeasuredHeight() * scale);
        Bitmap viewBitmap = Bitmap.createBitmap(containerViewW, containerViewH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);

        // The decoded bitmap is copied as mutable ARGB_8888 so that its config matches the canvas
        // bitmap.
        Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath).copy(Bitmap.Config.ARGB_8888, true);
        int imageViewX = 0;
        int imageViewY = 0;
        // An offset is applied only on a side where the image is smaller than the canvas. A larger
        // side starts at 0.
        if (imageBitmap.getWidth() < containerViewW) {
            imageViewX = (containerViewW - imageBitmap.getWidth()) / 2;
        }
        if (imageBitmap.getHeight() < containerViewH) {
            imageViewY = (containerViewH - imageBitmap.getHeight()) / 2;
        }
        canvas.drawBitmap(imageBitmap, imageViewX, imageViewY, new Paint());
        canvas.save();

        int count = container.getChildCount();
        if (count > 0) {
            // Overlays are drawn in child order, so later marks are painted over earlier ones.
            for (int i = 0; i < count; i++) {
                ImagePaintView paintView = (ImagePaintView) container.getChildAt(i);
                paintView.drawOnCanvas(canvas);
            }
        }
        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.restore();

        // The cut-out width and height are clamped to what remains of the canvas past the offset.
        // Example: an image 2100 wide on a 2000-wide canvas with offset 0 is cut to 2000.
        final File saved = FileUtils.saveBitmap(this,
                Bitmap.createBitmap(viewBitmap, imageViewX, imageViewY,
                        imageBitmap.getWidth() + imageViewX > containerViewW ? containerViewW - imageViewX : imageBitmap.getWidth(),
                        imageBitmap.getHeight() + imageViewY > containerViewH ? containerViewH - imageViewY : imageBitmap.getHeight()));

        // Broadcasting and finishing have to happen on the main thread.
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                finishWithResult(saved);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_handle);

        imageView = findViewById(R.id.handle_image);
        container = findViewById(R.id.handle_container);

        boxButton = findViewById(R.id.action_box);
        roundButton = findViewById(R.id.action_round);

        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.action_retake).setOnClickListener(this);
        findViewById(R.id.action_undo).setOnClickListener(this);
        findViewById(R.id.action_done).setOnClickListener(this);

        boxButton.setOnClickListener(this);
        roundButton.setOnClickListener(this);

        // Here outputData is a string path, whereas ImageCropActivity reads the same extra as a
        // Uri.
        final String outputPath = getIntent().getStringExtra("outputData");
        fromCameraTake = getIntent().getBooleanExtra("isCameraTake", false);
        action = getIntent().getStringExtra("action");
        if (TextUtils.isEmpty(outputPath)) {
            ToastHelper.showToast(ImageHandleActivity.this, R.string.handle_output_file_no_exits);
            finish();
        } else {
            ready = false;
            // Without camera input, the file is shown directly after a 100 ms delay on the main
            // thread. onImageLoaded divides by the container's measured size, which is zero before
            // layout.
            if (fromCameraTake) {
                loadImage(outputPath);
            } else {
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        onImageLoaded(new File(outputPath));
                    }
                }, 100L);
            }
        }
    }
}
