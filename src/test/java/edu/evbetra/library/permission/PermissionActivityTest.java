/*
 * Checks PermissionActivity through its package-visible static callbacks: a test sets
 * resultCallback or rationaleCallback first, then launches the activity with the permissions in
 * the KEY_INPUT_PERMISSIONS extra. One case follows a plain request to a single reported answer.
 * The other shows that a rationale answer ends the activity without any request, and that a launch
 * with no permissions clears both callbacks.
 */
package edu.evbetra.library.permission;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PermissionActivity as a caller in its package drives it: a static callback, then a launch. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * With no permissions the extra is left off entirely, which is how the second test reaches the
     * launch that clears the callbacks; setup() runs create, start and resume, so any request is
     * made before this returns.
     */
    private static PermissionActivity launch(String... permissions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class);
        return Robolectric.buildActivity(PermissionActivity.class,
                permissions.length == 0 ? intent : intent.putExtra("KEY_INPUT_PERMISSIONS", permissions)).setup().get();
    }

    @Test
    public void asksForThePermissionsAndReportsTheAnswerOnce() {
        List<String> results = new ArrayList<>();
        // Only the first permission and grant are recorded, so each reported answer adds exactly
        // one entry.
        PermissionActivity.resultCallback = (permissions, grants) -> results.add(permissions[0] + "=" + grants[0]);
        PermissionActivity activity = launch(CAMERA);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
        // This second, denying answer must not reach the callback: the list holds only the first,
        // granted one (0 is PERMISSION_GRANTED, -1 PERMISSION_DENIED).
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{-1});
        assertEquals(Arrays.asList(CAMERA + "=0"), results);
        assertTrue(activity.isFinishing());
    }

    /** A rationale callback only learns whether to explain; a launch without permissions forgets both callbacks. */
    @Test
    public void aRationaleLaunchRequestsNothingAndALaunchWithoutPermissionsForgetsTheCallbacks() {
        // Only CAMERA, the second of the two launched permissions, asks for a rationale, yet the
        // callback receives a single true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        List<Boolean> rationale = new ArrayList<>();
        PermissionActivity.rationaleCallback = rationale::add;
        PermissionActivity.resultCallback = (permissions, grants) -> { };
        PermissionActivity activity = launch(RECORD_AUDIO, CAMERA);
        assertEquals(Arrays.asList(true), rationale);
        // Once a rationale is due, no permission request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());

        // Set again so the null check below proves that the empty launch cleared it.
        PermissionActivity.rationaleCallback = rationale::add;
        assertTrue(launch().isFinishing());
        assertNull(PermissionActivity.rationaleCallback);
        assertNull(PermissionActivity.resultCallback);
    }
}
