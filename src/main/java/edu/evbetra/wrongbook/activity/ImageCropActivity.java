/*
 * Loads an image from a Uri into a crop view, where the user can rotate it in 90-degree steps and
 * choose a region. Done takes the cropped bitmap, writes it to a file on a worker thread and hands
 * the path back on the main thread. The path goes out either as a cropImage broadcast or as the
 * input to ImageHandleActivity, depending on the action extra. Retake and back broadcast a
 * cancelled result on the same channel and close the screen. The doneEnabled flag makes a second
 * tap on done do nothing until the result has been sent.
 */
package edu.evbetra.wrongbook.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.utils.FileUtils;
import edu.evbetra.wrongbook.utils.ThreadUtils;
import edu.evbetra.wrongbook.utils.cropper.CropImageView;

import java.io.File;

public class ImageCropActivity extends BaseActivity {

    private CropImageView cropImageView;
    private Uri imageUri;
    private boolean needHandle;
    private String action;

    /**
     * The cropped bitmap is taken on the main thread because it reads the view. Only the file
     * write runs on the new thread. The result is posted back to the main thread because
     * sendResult broadcasts or starts an activity and then finishes.
     */
    private void saveCroppedImage() {
        //save just one click
        doneEnabled = false;
        final Bitmap image = cropImageView.getCroppedImage();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = FileUtils.saveBitmap(ImageCropActivity.this, image);
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        sendResult(file);
                    }
                });
            }
        }).start();
    }

    private void sendResult(File file) {
        // The comparison ignores case. A null action does not match, so it takes the
        // ImageHandleActivity branch.
        if ("edu.evbetra.wrongbook.activity.WrongEditActivity.answerImage".equalsIgnoreCase(action)) {
            Intent intent = new Intent("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage");
            intent.putExtra("originImage", file.getAbsolutePath());
            intent.putExtra("resultCode", Activity.RESULT_OK);
            sendBroadcast(intent, RESULT_PERMISSION);
        } else {
            Intent intent = new Intent(this, ImageHandleActivity.class);
            intent.putExtra("outputData", file.getAbsolutePath());
            // With isCameraTake set to true, ImageHandleActivity runs its image processing and
            // replies through the cropImage broadcast.
            intent.putExtra("isCameraTake", true);
            intent.putExtra("action", action);
            startActivity(intent);
        }

        doneEnabled = true;
        //then exit
        finish();
    }

    /**
     * Stays false from the done tap until sendResult runs, so repeated taps cannot start a second
     * save.
     */
    private boolean doneEnabled = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_rotate:
                cropImageView.rotateImage(90);
                break;
            case R.id.action_done:
                if (doneEnabled) {
                    saveCroppedImage();
                }
                break;
            case R.id.action_retake:
                // Retake sends RESULT_CANCELED without resultData, while back also sends
                // resultData set to true. That extra lets the receiver tell the two apart.
                Intent intent = new Intent("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage");
                intent.putExtra("resultCode", Activity.RESULT_CANCELED);
                sendBroadcast(intent, RESULT_PERMISSION);
                finish();
                break;
            case R.id.action_back:
                intent = new Intent("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage");
                intent.putExtra("resultData", true);
                intent.putExtra("resultCode", Activity.RESULT_CANCELED);
                sendBroadcast(intent, RESULT_PERMISSION);
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        cropImageView = findViewById(R.id.crop_image);

        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.action_retake).setOnClickListener(this);
        findViewById(R.id.action_rotate).setOnClickListener(this);
        findViewById(R.id.action_done).setOnClickListener(this);

        // outputData is read as a parcelable Uri. If it is missing, the screen shows a toast and
        // closes before anything is loaded.
        imageUri = getIntent().getParcelableExtra("outputData");
        action = getIntent().getStringExtra("action");
        needHandle = getIntent().getBooleanExtra("needHandle", false);
        if (imageUri == null) {
            ToastHelper.showToast(ImageCropActivity.this, R.string.output_file_no_exits);
            finish();
        } else {
            cropImageView.setImageUriAsync(imageUri);
        }
    }

}
