/*
 * Files of the capture flow. Pictures and OpenCV results go to a temp folder and downloads to a
 * download folder, both under the app's files dir; toUri shares a file through the app's file
 * provider.
 */
package edu.evbetra.wrongbook.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import edu.evbetra.library.update.AppFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class FileUtils {

    public static File getTempDir(Context context) {
        return makeDir(context, "temp");
    }

    public static File getDownloadDir(Context context) {
        return makeDir(context, "download");
    }

    private static File makeDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static String newFileName() {
        return UUID.randomUUID().toString();
    }

    /**
     * Writes the bitmap as a JPEG into the temp folder; returns null when the write fails.
     */
    public static File saveBitmap(Context context, Bitmap bitmap) {
        File file = new File(getTempDir(context), newFileName() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File saveMat(Context context, Mat mat) {
        File file = new File(getTempDir(context), newFileName() + ".jpg");
        Imgcodecs.imwrite(file.getAbsolutePath(), mat);
        return file;
    }

    public static Uri toUri(Context context, File file) {
        return FileProvider.getUriForFile(context, AppFileProvider.getProviderAuthority(context), file);
    }
}
