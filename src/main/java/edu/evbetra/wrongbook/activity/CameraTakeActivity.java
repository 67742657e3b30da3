/*
 * Camera capture screen: it shows a live preview through a CameraController, focuses where the
 * user touches, and turns a captured frame or an album image into a file scaled toward 1080 pixels
 * on the longer side. Both sources end in openCropOrReturn, which either opens ImageCropActivity
 * or returns the file path as the result, optionally also opening WrongEditActivity. cropReceiver,
 * registered in onCreate and unregistered in onDestroy, handles a cropImage broadcast and relays
 * it as this activity's result or as a new broadcast named by the action extra. The camera opens
 * in onResume or once the TextureView surface is available, after the camera permission is
 * granted, and is released in onPause.
 */
package edu.evbetra.wrongbook.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import edu.evbetra.library.view.TouchListener;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.utils.FileUtils;
import edu.evbetra.wrongbook.utils.ThreadUtils;
import edu.evbetra.wrongbook.utils.OrientationManager;
import edu.evbetra.wrongbook.utils.camera.CameraCallback;
import edu.evbetra.wrongbook.utils.camera.CameraController;
import edu.evbetra.wrongbook.utils.camera.CameraPreview;
import edu.evbetra.wrongbook.utils.camera.PermissionChecker;
import edu.evbetra.wrongbook.widget.CameraLine;
import edu.evbetra.wrongbook.widget.FocusImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Mat;
import org.opencv.core.CvType;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraTakeActivity extends BaseActivity implements TextureView.SurfaceTextureListener, TouchListener, CameraCallback {

    /**
     * Request code for the runtime camera permission, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 21;
    /**
     * Request code for the album picker started in onClick, matched in onActivityResult.
     */
    private static final int PROCESS_ALBUM_IMAGE = 11;

    /**
     * Created in onCreate as a CameraPreview bound to cameraView; opened by openCamera and
     * released in onPause, so each resume must open it again.
     */
    private CameraController cameraController;
    private ImageView flashImage;
    /**
     * Created on the first audible shutter and released in onDestroy.
     */
    private MediaPlayer clickSound;
    private FocusImageView focusImageView;
    private TextureView cameraView;
    /**
     * Visible while the orientation monitor reports a non-portrait orientation; hidden when a
     * picture is taken.
     */
    private View screenRotateView;
    private OrientationManager orientationMonitor;
    private CameraLine cameraLine;
    /**
     * From the isWrongEdit extra; when true, a finished image is also handed to WrongEditActivity.
     */
    private boolean isWrongEdit;
    /**
     * From the needCrop extra; chooses between opening the crop screen and returning the file at
     * once.
     */
    private boolean needCrop;
    /**
     * Broadcast action that relays a crop result; when null or empty the result is set on this
     * activity instead.
     */
    private String action;
    /**
     * Shows the focus indicator at the point and asks the camera to focus there; onFocusComplete
     * reports the outcome later.
     */
    private void focusAt(Point point) {
        focusImageView.startFocus(point);
        cameraController.focus(point);
    }
    static {
        // Loads the native OpenCV library at class initialisation, before any Mat is decoded in
        // onRawFrame.
        System.loadLibrary("opencv_java3");
    }
    /**
     * Process image selected from album.
     */
    private void processAlbumImage(final Uri uri) {
        // A null uri is ignored. Decoding runs on a new thread so file reading does not block the
        // main thread.
        if (uri != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream input = getContentResolver().openInputStream(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions and consumes the stream, so a
                        // second stream is opened for the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(input, null, options);
                        double scale = Math.max(options.outWidth, options.outHeight) / 1080.0;
                        input.close();

                        input = getContentResolver().openInputStream(uri);
                        // Example: a 4000x3000 image gives scale 3.70, so inSampleSize is 3 + 1 =
                        // 4 and the decode is about 1000x750; an image under 1080 on both sides
                        // gives 0 + 1 = 1, no subsampling.
                        options.inSampleSize = (int) scale + 1;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                        input.close();

                        // The saved file is handed back to the main thread after a 500 ms delay.
                        final File file = FileUtils.saveBitmap(CameraTakeActivity.this, bitmap);
                        ThreadUtils.postToMainDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openCropOrReturn(file);
                            }
                        }, 500);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    /**
     * With needCrop, starts ImageCropActivity with the file URI as outputData plus this activity's
     * own extras, so needCrop, isWrongEdit and action reach it, and stays open for the crop
     * broadcast. Otherwise returns the absolute path as originImage and finishes.
     */
    private void openCropOrReturn(File file) {
        if (needCrop) {
            Intent cropIntent = new Intent(CameraTakeActivity.this, ImageCropActivity.class);
            cropIntent.putExtra("outputData", Uri.fromFile(file));
            if(getIntent() != null){
                cropIntent.putExtras(getIntent());
            }
            startActivity(cropIntent);
        } else {
            Intent result = new Intent();
            result.putExtra("originImage", file.getAbsolutePath());
            // The same intent is retargeted and started before it is set as the result, so both
            // the edit screen and the caller get originImage.
            if(isWrongEdit){
                result.setClass(CameraTakeActivity.this, WrongEditActivity.class);
                startActivity(result);
            }

            setResult(RESULT_OK, result);
            finish();
        }
    }
    private void showFocusResult(boolean succeed) {
        if (succeed) {
            focusImageView.onFocusSuccess();
        } else {
            focusImageView.onFocusFailed();
        }
    }

    /**
     * RESULT_CANCELED finishes this screen only when the resultData extra is true; otherwise the
     * camera stays open. RESULT_OK forwards the intent with its extras to WrongEditActivity when
     * isWrongEdit, then sets it as the result or rebroadcasts its extras under action, and
     * finishes. Any other resultCode is ignored.
     */
    private BroadcastReceiver cropReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage":
                    int rc = intent.getIntExtra("resultCode",Activity.RESULT_CANCELED);
                    if(rc == Activity.RESULT_CANCELED){
                        if(intent != null && intent.getBooleanExtra("resultData",false)){
                            finish();
                        }
                    }else if(rc == Activity.RESULT_OK){
                        if(isWrongEdit) {

                            intent.setClass(CameraTakeActivity.this, WrongEditActivity.class);
                            startActivity(intent);

                        }

                        // Broadcast
                        if (TextUtils.isEmpty(action)) {
                            CameraTakeActivity.this.setResult(Activity.RESULT_OK,intent);
                        } else {
                            // The relay broadcast goes only to receivers holding
                            // RESULT_PERMISSION, the same permission this receiver demands of its
                            // senders.
                            Intent i = new Intent(action);
                            i.putExtras(intent);
                            sendBroadcast(i, RESULT_PERMISSION);
                        }

                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Only senders holding RESULT_PERMISSION are delivered; with a null handler onReceive runs on
     * the main thread.
     */
    private void registerCropReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage");

        registerReceiver(cropReceiver, filter, RESULT_PERMISSION, null);
    }
    /**
     * Used after a camera error to resume the preview.
     */
    private void restartPreview() {
        cameraController.startPreview();
    }
    /**
     * Stays silent when the notification volume is zero. If MediaPlayer.create returns null
     * nothing plays, and creation is tried again on the next shot.
     */
    private void playShutterSound() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
            return;
        }

        if (clickSound == null) {
            clickSound = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        }

        if (clickSound != null) {
            clickSound.start();
        }
    }
    /**
     * Opens the camera, asking for the camera permission first where needed.
     */
    public void openCamera() {
        // Below Android 6.0 the permission comes with installation, so the camera opens directly;
        // otherwise the answer reaches onRequestPermissionsResult, which calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionChecker.hasCameraPermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            cameraController.open();
        }
    }

    @Override
    public void onProcessedFrame(Mat frame) {
        frame.release();
    }

    @Override
    public void onFocusComplete(final boolean succeed) {
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                showFocusResult(succeed);
            }
        });
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        Point point = new Point((int) event.getX(), (int) event.getY());
        focusAt(point);
        return true;
    }

    @Override
    public void onCameraError() {
        restartPreview();
    }

    @Override
    public void onRawFrame(final Mat rawFrame) {
        playShutterSound();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Mat img = Imgcodecs.imdecode(rawFrame, Imgcodecs.IMREAD_UNCHANGED);
                // Example: a 4032x3024 capture gives scale 3.73 and a 1080x810 result; a smaller
                // image gives a scale below 1 and is enlarged to 1080.
                double scale = Math.max(img.size().height, img.size().width) / 1080.0;
                double imgWidth = img.size().width / scale;
                double imgHeight = img.size().height / scale;

                Size scaleSize = new Size(imgWidth, imgHeight);
                // resize sets the output's size and type from the source, so the CV_8UC1 given
                // here does not reduce a colour image.
                Mat imgResize = new Mat(scaleSize, CvType.CV_8UC1);
                Imgproc.resize(img, imgResize, scaleSize);
                final File file = FileUtils.saveMat(CameraTakeActivity.this, imgResize);

                // Mats hold native memory the Java collector does not track, so all three are
                // released by hand once the file is written.
                rawFrame.release();
                imgResize.release();
                img.release();

                cameraController.resetCapture();
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        openCropOrReturn(file);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PROCESS_ALBUM_IMAGE:
                if (resultCode == RESULT_OK && data != null) {
                    processAlbumImage(data.getData());
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_close:
                finish();
                break;
            case R.id.action_album:
                // Opens a picker over the external images collection; the chosen uri returns to
                // onActivityResult under PROCESS_ALBUM_IMAGE.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PROCESS_ALBUM_IMAGE);
                break;
            case R.id.action_take:
                screenRotateView.setVisibility(View.GONE);
                cameraController.takePicture();
                break;
            case R.id.img_flash:
                flashImage.setSelected(!flashImage.isSelected());
                cameraController.toggleFlash();
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_take);
        // Keeps the screen on while the preview is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cameraView = findViewById(R.id.camera_view);
        cameraLine = findViewById(R.id.camera_line);
        cameraLine.setTouchListener(this);
        focusImageView = findViewById(R.id.focus_image);

        findViewById(R.id.action_close).setOnClickListener(this);
        findViewById(R.id.action_album).setOnClickListener(this);
        findViewById(R.id.action_take).setOnClickListener(this);

        flashImage = findViewById(R.id.img_flash);
        flashImage.setSelected(false);
        flashImage.setOnClickListener(this);
        screenRotateView = findViewById(R.id.screen_rotate);
        // The camera guide shows once, on the first visit, as the main screen's guide does.
        if (!edu.evbetra.library.update.PreferenceUtils.getBoolean(this, "CameraTakeActivity_isNotFirstEnter")) {
            startActivity(new Intent(this, CameraGuideActivity.class));
            edu.evbetra.library.update.PreferenceUtils.setBoolean(this, "CameraTakeActivity_isNotFirstEnter", true);
        }


        cameraController = new CameraPreview(this, cameraView, this);
        // A missing intent gives no crop, no edit screen and an empty action; a present intent
        // without the action extra gives null, which is handled the same way.
        needCrop = getIntent()==null?false:getIntent().getBooleanExtra("needCrop",false);
        isWrongEdit = getIntent()==null?false:getIntent().getBooleanExtra("isWrongEdit",false);
        action = getIntent()==null?"":getIntent().getStringExtra("action");
        // Registered here and removed in onDestroy, so the crop broadcast still arrives while this
        // screen is paused under ImageCropActivity.
        registerCropReceiver();

        // Each orientation report toggles the rotate hint; monitoring runs only between onStart
        // and onStop.
        orientationMonitor = OrientationManager.getInstance(this);
        orientationMonitor.setListener(new Callback() {
            @Override
            public void onResult(Object value) {
                if (orientationMonitor.isPortrait()) {
                    screenRotateView.setVisibility(View.GONE);
                } else {
                    screenRotateView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate; the shutter player is freed only if it was
        // ever created.
        unregisterReceiver(cropReceiver);
        if (clickSound != null) {
            clickSound.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is freed whenever the screen leaves the foreground, such as under the crop or
        // guide screen; onResume opens it again.
        cameraController.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // Denial, or an empty result when the request is interrupted, closes the screen,
                // as it cannot work without the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When returning to the screen the surface usually exists and the camera opens now;
        // otherwise onSurfaceTextureAvailable opens it once the surface is ready.
        if (cameraView.isAvailable()) {
            openCamera();
        } else {
            cameraView.setSurfaceTextureListener(this);
        }
        cameraView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        orientationMonitor.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        orientationMonitor.stop();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Refocuses at the centre after a size change; e.g. a 1080x1440 view focuses at (540,
        // 720).
        focusAt(new Point(cameraView.getMeasuredWidth()/2, cameraView.getMeasuredHeight()/2));
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
