/*
 * Permission checks of the capture screen.
 */
package edu.evbetra.wrongbook.utils.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    /**
     * True only when CAMERA is granted now; it does not request it, so the caller must ask and
     * check again.
     */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
