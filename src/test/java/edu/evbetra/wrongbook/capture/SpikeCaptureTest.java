package edu.evbetra.wrongbook.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.TextureView;
import edu.evbetra.wrongbook.*;
import edu.evbetra.wrongbook.activity.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import java.io.ByteArrayOutputStream;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpikeCaptureTest.JpegCamera.class)
public class SpikeCaptureTest {
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] jpeg;
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback cb) {
            System.out.println("shadow takePicture"); cb.onPictureTaken(jpeg, null);
        }
    }

    @Test
    public void spike() throws Exception {
        WrongApplication.loginInfo = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 50; x < 350; x++) for (int y = 100; y < 102; y++) b.setPixel(x, y, Color.BLACK);
        for (int x = 50; x < 350; x++) for (int y = 200; y < 202; y++) b.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.out.println("compress " + b.compress(Bitmap.CompressFormat.JPEG, 95, out) + " " + out.size());
        JpegCamera.jpeg = out.toByteArray(); Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_camera).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("next " + next);

        CameraTakeActivity cam = Robolectric.buildActivity(CameraTakeActivity.class, next).setup().get();
        TextureView tv = cam.findViewById(R.id.camera_view);
        System.out.println("tv " + tv.getWidth() + "x" + tv.getHeight() + " listener " + tv.getSurfaceTextureListener());
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(null, tv.getWidth(), tv.getHeight());
        System.out.println("camera " + org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(cam, "cameraController"), "camera"));
        org.opencv.core.Mat m = org.opencv.imgcodecs.Imgcodecs.imdecode(new org.opencv.core.MatOfByte(JpegCamera.jpeg), -1); System.out.println("decoded " + m.size() + " type " + m.type());
        cam.findViewById(R.id.action_take).performClick(); Thread.sleep(3000); System.out.println("files " + java.util.Arrays.toString(new java.io.File(cam.getFilesDir(), "temp").list()));
        Intent[] n = new Intent[1];
        try { TestSupport.idleUntil(() -> (n[0] = shadowOf(cam).getNextStartedActivity()) != null && n[0].getComponent().getClassName().endsWith("CropActivity"), 10000); } catch (AssertionError e) {
          for (java.util.Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet()) { System.out.println("THREAD " + en.getKey()); for (StackTraceElement el : en.getValue()) System.out.println("   " + el); }
          throw e; }
        System.out.println("crop intent " + n[0] + " " + n[0].getExtras());
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, n[0]).setup().get();
        TestSupport.idleUntil(() -> org.robolectric.util.ReflectionHelpers.getField(crop.findViewById(R.id.crop_image), "bitmap") != null, 5000);
        Thread.sleep(500); org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.graphics.Bitmap bm = (android.graphics.Bitmap) org.robolectric.util.ReflectionHelpers.getField(crop.findViewById(R.id.crop_image), "bitmap");
        System.out.println("crop bitmap " + bm + " " + (bm == null ? "" : bm.getWidth() + "x" + bm.getHeight() + " px " + Integer.toHexString(bm.getPixel(100,100)) + " " + Integer.toHexString(bm.getPixel(270,100))));
        
        crop.findViewById(R.id.action_done).performClick();
        TestSupport.idleUntil(() -> (n[0] = shadowOf(crop).getNextStartedActivity()) != null, 10000);
        System.out.println("handle intent " + n[0] + " " + n[0].getExtras());
        ImageHandleActivity h = Robolectric.buildActivity(ImageHandleActivity.class, n[0]).setup().get();
        TestSupport.idleUntil(() -> (Boolean) org.robolectric.util.ReflectionHelpers.getField(h, "ready"), 10000);
        System.out.println("files " + java.util.Arrays.toString(new java.io.File(cam.getFilesDir(), "temp").list()));
        System.out.println("imagePath " + org.robolectric.util.ReflectionHelpers.getField(h, "imagePath") + " scale " + org.robolectric.util.ReflectionHelpers.getField(h, "scale"));
        org.opencv.core.Mat r = org.opencv.imgcodecs.Imgcodecs.imread((String) org.robolectric.util.ReflectionHelpers.getField(h, "imagePath"), -1);
        org.opencv.core.Mat c0 = org.opencv.imgcodecs.Imgcodecs.imread(n[0].getStringExtra("outputData"), -1); System.out.println("cropped " + c0.size() + java.util.Arrays.toString(c0.get(273,500)) + java.util.Arrays.toString(c0.get(543, 500))+ java.util.Arrays.toString(c0.get(5, 5)));
 System.out.println("result " + r.size() + " ch " + r.channels() + " " + java.util.Arrays.toString(r.get(273,500)) + java.util.Arrays.toString(r.get(543, 500))+ java.util.Arrays.toString(r.get(5, 5)));
        
    }
}
