package edu.evbetra.library.update;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the installed app's version.
 */
public class VersionHelper {

    /**
     * The manifest's versionName; an empty string when the package cannot be looked up.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
