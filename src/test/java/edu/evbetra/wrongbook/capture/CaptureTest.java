/*
 * Robolectric tests of the capture flow: a camera or album picture goes to ImageCropActivity, then
 * ImageHandleActivity, then WrongEditActivity. OpenCV reads the saved files to check sizes. The
 * JpegCamera shadow makes the camera return a generated JPEG page. The Screens helpers (open,
 * started, click, waitFor, settle, drag, page, reset) drive the screens. Before each test, setUp
 * resets them and grants camera and storage permissions.
 */
package edu.evbetra.wrongbook.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.*;
import android.widget.ImageView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.StandIn;
import edu.evbetra.wrongbook.activity.*;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.utils.cropper.CropImageView;
import edu.evbetra.wrongbook.widget.ImagePaintView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.graphics.Color.red;
import static edu.evbetra.wrongbook.capture.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Capture (job 10): camera or album, crop, OpenCV clean-up and marks, editor. All OpenCV tests live here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.JpegCamera.class)
public class CaptureTest {

    /** A device's back camera: the picture arrives as JPEG bytes (ShadowCamera sends none). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Replaces ShadowCamera's picture call, so the jpeg callback receives bytes from page(300,
         * 400); the shutter and raw callbacks are never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(page(300, 400), null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // reset runs before the grants; the denial test withdraws both permissions itself.
        reset();
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    /** The camera screen as the main screen's camera button opens it, its preview up. */
    private CameraTakeActivity cameraFromMain() throws Exception {
        // The camera screen is reached through the main screen's camera button, as in the app.
        click(open(new Intent(app, MainActivity.class)), R.id.action_camera);
        return previewUp(open(started(CameraTakeActivity.class)));
    }

    private static CameraTakeActivity previewUp(CameraTakeActivity camera) {
        TextureView preview = camera.findViewById(R.id.camera_view);
        // Robolectric never makes a preview surface, so the listener is called by hand with a null
        // texture and the view's size.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(null, preview.getWidth(), preview.getHeight());
        return camera;
    }

    private static ImageCropActivity takePicture(CameraTakeActivity camera) throws Exception {
        click(camera, R.id.action_take);
        ImageCropActivity crop = open(started(ImageCropActivity.class));
        // Waits until the crop view's private bitmap field is set, that is, until the picture has
        // loaded into it.
        waitFor(() -> ReflectionHelpers.getField(crop.findViewById(R.id.crop_image), "bitmap") != null);
        return crop;
    }

    private static ImageHandleActivity handleOf(ImageCropActivity crop) throws Exception {
        click(crop, R.id.action_done);
        ImageHandleActivity handle = open(started(ImageHandleActivity.class));
        // Waits until the handle screen shows a bitmap.
        waitFor(() -> shown(handle) != null);
        return handle;
    }

    private static Bitmap shown(ImageHandleActivity handle) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) handle.findViewById(R.id.handle_image)).getDrawable();
        // Returns null until an image is set.
        return shown == null ? null : shown.getBitmap();
    }

    private static Size size(String path) {
        Mat image = Imgcodecs.imread(path);
        // imread gives an empty Mat for a missing or unreadable file, and that case returns null
        // here.
        return image.empty() ? null : image.size();
    }

    @Test
    public void pictureFromMainIsScaledCleanedAndReachesTheEditor() throws Exception {
        // The server process must be running for this flow.
        StandIn.ensureRunning();
        CameraTakeActivity camera = cameraFromMain();
        ImageCropActivity crop = takePicture(camera);
        // The 300 x 400 picture is saved at 810 x 1080, 2.7 times larger with the same 3:4 shape.
        assertEquals(new Size(810, 1080), size(((Uri) crop.getIntent().getParcelableExtra("outputData")).getPath()));

        ImageHandleActivity handle = handleOf(crop);
        // Cleaned: the ink line stays black; the red mark and the paper turn white.
        Bitmap cleaned = shown(handle);
        // Takes the lowest red value over 25 rows at x = 405 in each band, so a single dark pixel
        // is enough to show ink.
        int ink = 255, mark = 255;
        for (int y = 350; y < 375; y++) {
            ink = Math.min(ink, red(cleaned.getPixel(405, y)));
        }
        for (int y = 710; y < 735; y++) {
            mark = Math.min(mark, red(cleaned.getPixel(405, y)));
        }
        assertEquals(0, ink);
        assertEquals(255, mark);
        // The pixel at (20, 20) is paper and must be white.
        assertEquals(255, red(cleaned.getPixel(20, 20)));

        click(handle, R.id.action_done);
        Intent edit = started(WrongEditActivity.class);
        // The editor gets the handle screen's input as originImage and the cleaned file as
        // doneImage, and the camera screen is finished.
        assertEquals(handle.getIntent().getStringExtra("outputData"), edit.getStringExtra("originImage"));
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
        // The picked URI resolves to a 2400 x 1600 JPEG through the shadow content resolver.
        byte[] photo = page(2400, 1600);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Size saved = size(((Uri) started(ImageCropActivity.class).getParcelableExtra("outputData")).getPath());
        // Sampled down by a whole factor towards 1080 on the long side, keeping its shape.
        assertTrue(saved.width <= 1200 && saved.width >= 540);
        assertEquals(saved.width * 2 / 3, saved.height, 2);
    }

    @Test
    public void deniedCameraPermissionShowsTheRefusal() throws Exception {
        shadowOf(app).denyPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        MainActivity main = open(new Intent(app, MainActivity.class));
        click(main, R.id.action_camera);
        // Robolectric sends the permission request as an activity for result. The answer denies
        // both permissions, because -1 is PERMISSION_DENIED.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(names, ask.intent.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
        settle();
        assertEquals(main.getString(R.string.camera_forbidden), toast());
    }

    @Test
    public void cropTurnsCutsTheWindowAndSendsOnce() throws Exception {
        ImageCropActivity crop = takePicture(cameraFromMain());
        click(crop, R.id.action_rotate);
        settle();
        CropImageView view = crop.findViewById(R.id.crop_image);
        // The turned picture (1080 x 810) fits the view; the window starts over all of it.
        float s = Math.min(view.getWidth() / 1080f, view.getHeight() / 810f);
        float left = (view.getWidth() - 1080 * s) / 2, top = (view.getHeight() - 810 * s) / 2;
        drag(view, left, top + 405 * s, left + 540 * s, top + 405 * s);
        drag(view, left + 810 * s, top, left + 810 * s, top + 405 * s);
        click(crop, R.id.action_done);
        // A second done must not start a second handle screen; the loop below settles five times
        // to be sure.
        click(crop, R.id.action_done);
        Intent handle = started(ImageHandleActivity.class);
        Size cut = size(handle.getStringExtra("outputData"));
        assertEquals(540, cut.width, 3);
        assertEquals(405, cut.height, 3);
        // The crop came from the camera, and the crop screen passes that on in the isCameraTake
        // extra.
        assertTrue(handle.getBooleanExtra("isCameraTake", false));
        assertTrue(crop.isFinishing());
        for (int i = 0; i < 5; i++) {
            settle();
            Intent again = shadowOf(app).getNextStartedActivity();
            assertTrue("second done sent again", again == null || !again.getComponent().getClassName().endsWith("HandleActivity"));
        }
    }

    @Test
    public void cropRetakeKeepsTheCameraAndBackClosesIt() throws Exception {
        CameraTakeActivity camera = cameraFromMain();
        // The crop action from a sender that doesn't hold the app's permission is not taken.
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] held = self.requestedPermissions;
        self.requestedPermissions = new String[0];
        shadowOf(app).denyPermissions(BaseActivity.RESULT_PERMISSION);
        app.sendBroadcast(new Intent("edu.evbetra.wrongbook.activity.CameraTakeActivity.cropImage").putExtra("resultData", true));
        settle();
        self.requestedPermissions = held;
        shadowOf(app).grantPermissions(BaseActivity.RESULT_PERMISSION);
        assertFalse(camera.isFinishing());
        ImageCropActivity crop = takePicture(camera);
        // Retake closes only the crop screen; back also closes the camera.
        click(crop, R.id.action_retake);
        settle();
        assertTrue(crop.isFinishing());
        assertFalse(camera.isFinishing());
        crop = takePicture(camera);
        click(crop, R.id.action_back);
        settle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void marksAreDrawnUndoneAndComposedIntoTheSavedImage() throws Exception {
        ImageHandleActivity handle = handleOf(takePicture(cameraFromMain()));
        ViewGroup marks = handle.findViewById(R.id.handle_container);
        click(handle, R.id.action_box);
        settle();
        drag(marks, 20, 30, 120, 90);
        settle();
        click(handle, R.id.action_round);
        drag(marks, 50, 100, 150, 200);
        settle();
        // With the round tool still on, the container holds three children, and undo leaves two.
        assertEquals(3, marks.getChildCount());
        click(handle, R.id.action_undo);
        assertEquals(2, marks.getChildCount());
        // What done draws over the picture: the kept box, at picture pixels per view pixel.
        float scale = Math.max(810f / marks.getWidth(), 1080f / marks.getHeight());
        List<RectF> boxes = new ArrayList<>();
        // A recording canvas: rectangles are copied into boxes, and any oval fails the test.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF r, Paint p) {
                boxes.add(new RectF(r));
            }

            @Override
            public void drawOval(RectF r, Paint p) {
                fail("undone round drawn");
            }
        };
        ((ImagePaintView) marks.getChildAt(0)).drawOnCanvas(canvas);
        ((ImagePaintView) marks.getChildAt(1)).drawOnCanvas(canvas);
        assertEquals(1, boxes.size());
        assertEquals(new RectF(20 * scale, 30 * scale, 120 * scale, 90 * scale).toString(), boxes.get(0).toString());
        // With the tool off the newest mark is the last overlay, and undo takes it.
        click(handle, R.id.action_round);
        // Turning the tool off leaves one child, and undo then empties the container.
        assertEquals(1, marks.getChildCount());
        click(handle, R.id.action_undo);
        assertEquals(0, marks.getChildCount());

        click(handle, R.id.action_done);
        Intent edit = started(WrongEditActivity.class);
        // With no marks left, both saved images keep the full 810 x 1080 size.
        assertEquals(new Size(810, 1080), size(edit.getStringExtra("doneImage")));
        assertEquals(new Size(810, 1080), size(edit.getStringExtra("originImage")));
    }

    @Test
    public void editorTakesQuestionAndAnswerPhotosThroughTheCamera() throws Exception {
        StandIn.ensureRunning();
        WrongEditActivity editor = open(editorFromCamera());
        ViewGroup answers = editor.findViewById(R.id.answer_container);
        ViewGroup questions = editor.findViewById(R.id.image_handle_container);

        click(editor, R.id.action_answer_take);
        // An answer photo goes from crop done straight back to the editor without the handle
        // screen.
        click(takePicture(previewUp(open(started(CameraTakeActivity.class)))), R.id.action_done);
        waitFor(() -> answers.getChildCount() == 1);

        click(editor, R.id.action_image_take);
        // A question photo passes through the handle screen, and the editor's one existing image
        // makes the count 2.
        click(handleOf(takePicture(previewUp(open(started(CameraTakeActivity.class))))), R.id.action_done);
        waitFor(() -> questions.getChildCount() == 2);
        assertEquals(1, answers.getChildCount());
    }
}
