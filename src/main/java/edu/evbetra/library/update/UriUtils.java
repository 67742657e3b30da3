package edu.evbetra.library.update;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Uri helpers for local files.
 */
public class UriUtils {

    /**
     * A file Uri for the path; an empty or null path gives null, which the image loader reports as
     * a failed image.
     */
    public static Uri fromPath(Context context, String path) {
        return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
    }
}
