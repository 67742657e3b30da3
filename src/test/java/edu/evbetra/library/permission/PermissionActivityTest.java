package edu.evbetra.library.permission;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PermissionActivity as a caller in its package drives it: a static callback, then a launch. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private static PermissionActivity launch(String[] permissions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class);
        if (permissions != null) {
            intent.putExtra("KEY_INPUT_PERMISSIONS", permissions);
        }
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    @Test
    public void asksForThePermissionsAndReportsTheAnswerOnce() {
        List<String> results = new ArrayList<>();
        PermissionActivity.resultCallback = (permissions, grants) -> results.add(permissions[0] + "=" + grants[0]);
        PermissionActivity activity = launch(CAMERA);
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(Manifest.permission.CAMERA + "=" + PackageManager.PERMISSION_GRANTED), results);
        assertTrue(activity.isFinishing());
    }

    /** A rationale callback only answers whether to explain, and a launch without permissions clears both. */
    @Test
    public void aRationaleLaunchAsksNothingAndALaunchWithoutPermissionsForgetsTheCallbacks() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        List<Boolean> rationale = new ArrayList<>();
        PermissionActivity.rationaleCallback = rationale::add;
        PermissionActivity.resultCallback = (permissions, grants) -> { };
        PermissionActivity activity = launch(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA});
        assertEquals(Arrays.asList(true), rationale);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());

        PermissionActivity.rationaleCallback = rationale::add;
        assertTrue(launch(null).isFinishing());
        assertNull(PermissionActivity.rationaleCallback);
        assertNull(PermissionActivity.resultCallback);
    }
}
