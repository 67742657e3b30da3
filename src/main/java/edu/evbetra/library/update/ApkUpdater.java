/*
 * Downloads an APK and opens the system installer for it. download starts a DownloadApkTask. On
 * the UI thread, onPreExecute shows a non-cancelable horizontal progress dialog. doInBackground
 * then streams the file into a yjyxdownload folder under the app's external Downloads directory
 * and publishes progress after each chunk. Finally, onPostExecute dismisses the dialog and either
 * launches installApk or shows a failure toast when no file came back.
 */
package edu.evbetra.library.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import edu.evbetra.library.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkUpdater {

    /**
     * link and name reach doInBackground as params[0] and params[1]. AsyncTask requires execute to
     * be called on the UI thread.
     */
    public static void download(Context context, String link, String name) {
        new DownloadApkTask(context).execute(link, name);
    }

    private static void installApk(Context context, File file) {
        Uri data = getApkUri(context, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the installer read the content URI that getApkUri returns on newer Android
        // versions.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(
                data,
                "application/vnd.android.package-archive");
        // Needed when context is not an Activity, since starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Uri getApkUri(Context context, File file) {
        Uri uri;
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }


    static class DownloadApkTask extends AsyncTask<String, Integer, File> {

        private Context context;

        private ProgressDialog progressDialog;

        public DownloadApkTask(Context context) {
            this.context = context;
        }

        private File downloadFile(String link, String fileName) throws Exception {
            URL url = new URL(link);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            // HttpURLConnection returns -1 here when the server sends no length.
            int maxProgress = conn.getContentLength();
            // Sent before reading so the dialog gets its maximum first.
            publishProgress(0, maxProgress);
            InputStream inputStream = conn.getInputStream();
            File file = new File(fileName);
            // Creates the yjyxdownload folder and any missing parents on first use.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[1024];
            int length;
            int progress = 0;
            // Each read returns up to 1024 bytes, and progress is the running total. For example,
            // a 2500-byte body read in full chunks publishes 1024, 2048 and 2500.
            while ((length = bufferedInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
                progress += length;
                publishProgress(progress, maxProgress);
            }
            fileOutputStream.close();
            bufferedInputStream.close();
            inputStream.close();
            return file;
        }

        protected File downloadApk(String... params) {
            String link = params[0];
            String name = params[1];
            File file = null;
            // When external storage is not mounted, or link or name is empty, nothing is
            // downloaded and null is returned.
            boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

            try {
                if (sdCardExist && !TextUtils.isEmpty(link) && !TextUtils.isEmpty(name)) {
                    StringBuilder builder = new StringBuilder();
                    // For example, name "app" gives <external Downloads dir>/yjyxdownload/app.apk,
                    // while "app.apk" is kept unchanged.
                    file = downloadFile(link, builder.append(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).append("/yjyxdownload/").append(name).append(name.endsWith(".apk") ? "" : ".apk").toString());
                }
            } catch (Exception e) {
                // file is assigned only after downloadFile returns, so any failure leaves it null
                // and onDownloadFinished reports it as a failed download.
                e.printStackTrace();
            }
            return file;
        }

        /**
         * Runs on the UI thread through onPostExecute. The dialog is closed before the installer
         * or toast appears.
         */
        protected void onDownloadFinished(File file) {
            super.onPostExecute(file);
            progressDialog.dismiss();
            if (file != null) {
                installApk(context, file);
            } else {
                ToastHelper.showToast(context, R.string.download_apk_fail);
            }
        }

        /**
         * The first value is the byte count. A second value, when present, resets the dialog's
         * maximum.
         */
        protected void onProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values.length > 1) {
                progressDialog.setMax(values[1]);
            }
            progressDialog.setProgress(values[0]);
        }

        /**
         * Runs on a worker thread, so no views are touched here.
         */
        @Override
        protected File doInBackground(String... params) {
            return downloadApk(params);
        }

        @Override
        protected void onPostExecute(File file) {
            onDownloadFinished(file);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created here on the UI thread before the background work starts, so
            // onProgress and onDownloadFinished can rely on it. The context must be able to show a
            // dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.app_update_progress_message));
            progressDialog.setTitle(context.getString(R.string.app_download_progress_title));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

    }
}
