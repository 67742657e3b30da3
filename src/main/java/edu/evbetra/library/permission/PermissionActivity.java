/*
 * Runs a runtime permission check or request from a short-lived activity and reports back through
 * whichever static callback the caller set before starting it. The permissions arrive as a string
 * array extra. With a rationale callback set, it only asks whether any permission needs an
 * explanation; otherwise it requests them and forwards the grant results. Each path clears the
 * callback it used and finishes the activity, so a callback must be set again before each launch.
 */
package edu.evbetra.library.permission;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.M)
public class PermissionActivity extends Activity {

    static RationaleCallback rationaleCallback;
    static ResultCallback resultCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String[] permissions = getIntent()
                .getStringArrayExtra("KEY_INPUT_PERMISSIONS");
        if (permissions == null) {
            rationaleCallback = null;
            resultCallback = null;
            finish();
        } else if (rationaleCallback != null) {
            // 设置了rationaleCallback时,只检查是否需要展示权限说明,不发起请求
            boolean showRationale = false;
            // Stops at the first permission that needs a rationale, so the reported value is true
            // if any does, and false only when none do or the array is empty.
            for (String permission : permissions) {
                showRationale = shouldShowRequestPermissionRationale(permission);
                if (showRationale) {
                    break;
                }
            }

            rationaleCallback.onRationale(showRationale);
            rationaleCallback = null;
            finish();
        } else if (resultCallback != null) {
            requestPermissions(permissions, 1);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (resultCallback != null) {
            resultCallback.onResult(permissions, grantResults);
        }
        resultCallback = null;
        finish();
    }

    interface RationaleCallback {
        void onRationale(boolean showRationale);
    }

    interface ResultCallback {
        void onResult(@NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
