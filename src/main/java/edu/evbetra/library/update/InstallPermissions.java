package edu.evbetra.library.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether this app may hand an APK to the system installer.
 */
public class InstallPermissions {

    /**
     * Always true below API 26. From API 26 on it is true only when the user lets this app install
     * packages; otherwise the system page for that setting is opened and false is returned, so the
     * caller can offer the update again after the user comes back.
     */
    public static boolean canInstall(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls()) {
            return true;
        }
        context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName())));
        return false;
    }
}
