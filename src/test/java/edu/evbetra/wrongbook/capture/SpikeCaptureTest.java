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
            cb.onPictureTaken(jpeg, null);
        }
    }

    @Test
    public void spike() throws Exception {
        WrongApplication.loginInfo = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 50; x < 150; x++) for (int y = 50; y < 150; y++) b.setPixel(x, y, Color.BLACK);
        for (int x = 200; x < 300; x++) for (int y = 50; y < 150; y++) b.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.out.println("compress " + b.compress(Bitmap.CompressFormat.JPEG, 95, out) + " " + out.size());
        JpegCamera.jpeg = out.toByteArray();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_camera).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("next " + next);
        next = shadowOf(main).getNextStartedActivity();
        System.out.println("next " + next);
        CameraTakeActivity cam = Robolectric.buildActivity(CameraTakeActivity.class, next).setup().get();
        TextureView tv = cam.findViewById(R.id.camera_view);
        System.out.println("tv " + tv.getWidth() + "x" + tv.getHeight() + " listener " + tv.getSurfaceTextureListener());
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(null, tv.getWidth(), tv.getHeight());
        cam.findViewById(R.id.action_take).performClick();
        Intent[] n = new Intent[1];
        TestSupport.idleUntil(() -> (n[0] = shadowOf(cam).getNextStartedActivity()) != null, 10000);
        System.out.println("crop intent " + n[0] + " " + n[0].getExtras());
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, n[0]).setup().get();
        Thread.sleep(500);
        TestSupport.idleUntil(() -> false, 1000);
    }
}
