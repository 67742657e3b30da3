package edu.evbetra.library.update;

import android.app.Activity;

/**
 * Status bar helpers.
 */
public class StatusBarUtils {

    /**
     * The status bar height in pixels from the system's status_bar_height dimension, or 0 where the
     * system has none.
     */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
