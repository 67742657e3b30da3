package edu.evbetra.wrongbook.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.StandIn;
import edu.evbetra.wrongbook.activity.CameraTakeActivity;
import edu.evbetra.wrongbook.activity.ImageCropActivity;
import edu.evbetra.wrongbook.activity.ImageHandleActivity;
import edu.evbetra.wrongbook.activity.MainActivity;
import edu.evbetra.wrongbook.activity.WrongEditActivity;
import edu.evbetra.wrongbook.utils.cropper.CropImageView;
import edu.evbetra.wrongbook.widget.ImagePaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static edu.evbetra.wrongbook.capture.Screens.settle;
import static edu.evbetra.wrongbook.capture.Screens.waitFor;
import static edu.evbetra.wrongbook.capture.Screens.click;
import static edu.evbetra.wrongbook.capture.Screens.drag;
import static edu.evbetra.wrongbook.capture.Screens.open;
import static edu.evbetra.wrongbook.capture.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Capture (job 10): camera or album -> crop -> OpenCV clean-up and marks -> editor. All tests that
 * load OpenCV's native library live here, in one Robolectric configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.JpegCamera.class)
public class CaptureTest {

    /** A device's back camera: the taken picture arrives as JPEG bytes (ShadowCamera sends none). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.reset();
        JpegCamera.picture = Screens.page(300, 400);
    }

    /** The camera screen as the camera button of the main screen opens it, with its preview up. */
    private CameraTakeActivity cameraFromMain() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        MainActivity main = open(new Intent(app, MainActivity.class));
        click(main, R.id.action_camera);
        return previewUp(open(started(CameraTakeActivity.class)));
    }

    private static CameraTakeActivity previewUp(CameraTakeActivity camera) {
        TextureView preview = camera.findViewById(R.id.camera_view);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(null, preview.getWidth(), preview.getHeight());
        return camera;
    }

    private static ImageCropActivity takePicture(CameraTakeActivity camera) throws Exception {
        click(camera, R.id.action_take);
        ImageCropActivity crop = open(started(ImageCropActivity.class));
        waitFor(() -> ReflectionHelpers.getField(crop.findViewById(R.id.crop_image), "bitmap") != null);
        return crop;
    }

    private static ImageHandleActivity handleOf(ImageCropActivity crop) throws Exception {
        click(crop, R.id.action_done);
        ImageHandleActivity handle = open(started(ImageHandleActivity.class));
        ImageView shown = handle.findViewById(R.id.handle_image);
        waitFor(() -> shown.getDrawable() != null);
        return handle;
    }

    private static Size size(String path) {
        Mat image = Imgcodecs.imread(path);
        return image.empty() ? null : image.size();
    }

    @Test
    public void pictureFromMainIsScaledCleanedAndReachesTheEditor() throws Exception {
        StandIn.ensureRunning();
        CameraTakeActivity camera = cameraFromMain();
        ImageCropActivity crop = takePicture(camera);
        String taken = ((Uri) crop.getIntent().getParcelableExtra("outputData")).getPath();
        assertEquals(new Size(810, 1080), size(taken));

        ImageHandleActivity handle = handleOf(crop);
        // Clean-up: binary, the ink line stays black, the red mark and the paper turn white.
        Bitmap cleaned = ((BitmapDrawable) ((ImageView) handle.findViewById(R.id.handle_image)).getDrawable()).getBitmap();
        assertEquals(810, cleaned.getWidth());
        int ink = 255, red = 0;
        for (int y = 1080 / 3 - 4; y < 1080 / 3 + 12; y++) {
            ink = Math.min(ink, Color.red(cleaned.getPixel(405, y)));
        }
        for (int y = 1080 * 2 / 3 - 4; y < 1080 * 2 / 3 + 12; y++) {
            red = Math.max(red, 255 - Color.red(cleaned.getPixel(405, y)));
        }
        assertEquals(0, ink);
        assertEquals(0, red);
        assertEquals(Color.WHITE, cleaned.getPixel(20, 20));

        click(handle, R.id.action_done);
        Intent edit = started(WrongEditActivity.class);
        String cropped = handle.getIntent().getStringExtra("outputData");
        assertEquals(cropped, edit.getStringExtra("originImage"));
        assertEquals(new Size(810, 1080), size(edit.getStringExtra("doneImage")));
        assertTrue(camera.isFinishing());
        WrongEditActivity editor = open(edit);
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.image_handle_container)).getChildCount());
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.image_container)).getChildCount());
    }

    @Test
    public void albumPictureIsSampledSavedAndCropped() throws Exception {
        CameraTakeActivity camera = cameraFromMain();
        click(camera, R.id.action_album);
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] photo = Screens.page(2400, 1600);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = started(ImageCropActivity.class);
        Size saved = size(((Uri) crop.getParcelableExtra("outputData")).getPath());
        // Sampled down by a whole factor towards 1080 on the long side, keeping its shape.
        assertTrue(saved.width <= 1200 && saved.width >= 540);
        assertEquals(saved.width * 2 / 3, saved.height, 2);
    }

    @Test
    public void deniedCameraPermissionShowsTheRefusal() throws Exception {
        MainActivity main = open(new Intent(app, MainActivity.class));
        click(main, R.id.action_camera);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        String[] asked = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
        settle();
        assertEquals(main.getString(R.string.camera_forbidden), Screens.toast());
    }

    @Test
    public void cropRotatesCutsTheWindowAndSendsOnce() throws Exception {
        ImageCropActivity crop = takePicture(cameraFromMain());
        click(crop, R.id.action_rotate);
        settle();
        CropImageView view = crop.findViewById(R.id.crop_image);
        // The turned picture (1080 x 810) fitted into the view; the crop window starts over all of it.
        float s = Math.min(view.getWidth() / 1080f, view.getHeight() / 810f);
        float left = (view.getWidth() - 1080 * s) / 2, top = (view.getHeight() - 810 * s) / 2;
        drag(view, left, top + 405 * s, left + 540 * s, top + 405 * s);
        drag(view, left + 810 * s, top, left + 810 * s, top + 405 * s);
        click(crop, R.id.action_done);
        click(crop, R.id.action_done);
        Intent handle = started(ImageHandleActivity.class);
        Size cut = size(handle.getStringExtra("outputData"));
        assertEquals(540, cut.width, 3);
        assertEquals(405, cut.height, 3);
        assertTrue(handle.getBooleanExtra("isCameraTake", false));
        assertTrue(crop.isFinishing());
        for (int i = 0; i < 10; i++) {
            settle();
            Thread.sleep(50);
            Intent again = shadowOf(app).getNextStartedActivity();
            assertTrue("a second done sent another result", again == null || !again.getComponent().getClassName().endsWith("HandleActivity"));
        }
    }

    @Test
    public void cropRetakeKeepsTheCameraAndBackClosesIt() throws Exception {
        CameraTakeActivity camera = cameraFromMain();
        ImageCropActivity crop = takePicture(camera);
        click(crop, R.id.action_retake);
        settle();
        assertTrue(crop.isFinishing());
        assertFalse(camera.isFinishing());
        crop = takePicture(camera);
        click(crop, R.id.action_back);
        settle();
        assertTrue(crop.isFinishing());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void marksAreDrawnUndoneAndComposedIntoTheSavedImage() throws Exception {
        CameraTakeActivity camera = cameraFromMain();
        ImageHandleActivity handle = handleOf(takePicture(camera));
        FrameLayout marks = handle.findViewById(R.id.handle_container);
        click(handle, R.id.action_box);
        settle();
        drag(marks, 20, 30, 120, 90);
        settle();
        click(handle, R.id.action_round);
        drag(marks, 50, 100, 150, 200);
        settle();
        assertEquals(3, marks.getChildCount());
        click(handle, R.id.action_undo);
        assertEquals(2, marks.getChildCount());
        // The kept box, drawn at the picture's scale (picture pixels per view pixel).
        float scale = Math.max(810f / marks.getWidth(), 1080f / marks.getHeight());
        List<String> drawn = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF r, Paint p) {
                drawn.add("box " + Math.round(r.left) + " " + Math.round(r.top) + " " + Math.round(r.right) + " " + Math.round(r.bottom));
            }

            @Override
            public void drawOval(RectF r, Paint p) {
                drawn.add("round");
            }
        };
        ((ImagePaintView) marks.getChildAt(0)).drawOnCanvas(canvas);
        ((ImagePaintView) marks.getChildAt(1)).drawOnCanvas(canvas);
        assertEquals(Arrays.asList("box " + Math.round(20 * scale) + " " + Math.round(30 * scale) + " "
                + Math.round(120 * scale) + " " + Math.round(90 * scale)), drawn);

        click(handle, R.id.action_done);
        Intent edit = started(WrongEditActivity.class);
        assertEquals(new Size(810, 1080), size(edit.getStringExtra("doneImage")));
        assertEquals(new Size(810, 1080), size(edit.getStringExtra("originImage")));
    }

    @Test
    public void editorTakesQuestionAndAnswerPhotosThroughTheCamera() throws Exception {
        StandIn.ensureRunning();
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        Intent fromCamera = new Intent(app, WrongEditActivity.class)
                .putExtra("originImage", Screens.pageFile("q1.jpg").getPath())
                .putExtra("doneImage", Screens.pageFile("q1-done.jpg").getPath());
        WrongEditActivity editor = open(fromCamera);
        ViewGroup answers = editor.findViewById(R.id.answer_container);
        ViewGroup questions = editor.findViewById(R.id.image_handle_container);

        click(editor, R.id.action_answer_take);
        ImageCropActivity crop = takePicture(previewUp(open(started(CameraTakeActivity.class))));
        click(crop, R.id.action_done);
        waitFor(() -> answers.getChildCount() == 1);

        click(editor, R.id.action_image_take);
        ImageHandleActivity handle = handleOf(takePicture(previewUp(open(started(CameraTakeActivity.class)))));
        click(handle, R.id.action_done);
        waitFor(() -> questions.getChildCount() == 2);
        assertEquals(1, answers.getChildCount());
    }
}
