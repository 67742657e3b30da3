/*
 * Downloads an APK in an AsyncTask while a horizontal progress dialog shows the byte count, then
 * opens the system installer. download starts the task; doInBackground calls download(params),
 * which calls downloadFile and then checks signatures. Progress flows from publishProgress through
 * onProgressUpdate to updateProgress. onPostExecute calls onDownloaded, which installs the file or
 * shows a failure toast. The given context must be able to host a dialog.
 */
package edu.evbetra.library.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.util.Arrays;
import java.util.HashSet;

public class ApkDownloader {

    /**
     * The package name only forms the saved file's name; it is not used to pick the app being
     * updated.
     */
    public static void download(Context context, String downloadUrl, String appPackageName) {
        new DownloadTask(context).execute(downloadUrl, appPackageName);
    }

    /**
     * The read-grant flag lets the installer open a FileProvider content URI; NEW_TASK allows a
     * non-Activity context.
     */
    private static void installApk(Context context, File apkFile) {
        Uri apkUri = getApkUri(context, apkFile);
        Intent install = new Intent(Intent.ACTION_VIEW);
        //添加这一句表示对目标应用临时授权该Uri所代表的文件
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    /**
     * True only when the archive's signature set equals the installed app's, order ignored; an
     * unreadable or unsigned archive gives false.
     */
    private static boolean hasInstalledSignature(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * API 24 and later get a FileProvider URI with authority package name plus ".provider";
     * earlier versions get a file URI; a null argument throws.
     */
    private static Uri getApkUri(Context context, File apkFile) {
        if (context == null || apkFile == null) {
            throw new NullPointerException();
        }
        Uri apkUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri
            //参数二：生成Uri Id，应用内唯一
            //参数三：共享的文件，可以是外部文件（如外置存储的图片）
            apkUri = FileProvider.getUriForFile(context.getApplicationContext(),
                    context.getPackageName() + ".provider", //AndroidManifest.xml里provider的authorities属性
                    apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        return apkUri;
    }


    static class DownloadTask extends AsyncTask<String, Integer, File> {

        private Context context;
        /**
         * Created in onPreExecute on the main thread and dismissed in onDownloaded, so it spans
         * the whole task.
         */
        private ProgressDialog progressDialog;

        public DownloadTask(Context context) {

            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the user waits for the download to succeed or fail.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.app_update_progress_message));
            progressDialog.setTitle(context.getString(R.string.app_update_progress_title));
            progressDialog.show();
        }

        /**
         * Streams the response into downloadPath in 1024-byte chunks and reports the running total
         * after each chunk. Any I/O error propagates to download, which turns it into a null
         * result.
         */
        private File downloadFile(String downloadUrl, String downloadPath) throws Exception {
            // 1.创建URL对象
            final URL url = new URL(downloadUrl);
            // 2.开启连接（相当于点击了那个连接）
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // 3.设置连接超时时间
            con.setConnectTimeout(5000);
            // 4.获取服务器端返回的数据，此时会真正的获得服务器的响应
            final int contentLength = con.getContentLength();
            // The first report sets the dialog's maximum to the reported length before any bytes
            // arrive.
            publishProgress(0, contentLength);
            InputStream in = con.getInputStream();

            File file = new File(downloadPath);
            // Creates the missing appdownload directory so the FileOutputStream can open the file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // 5.创建缓冲流对象
            BufferedInputStream bis = new BufferedInputStream(in);
            // 6.读取文件并将读取到的数据存储到文件输出流中
            byte[] buffer = new byte[1024];
            int len;
            int progress = 0;
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                progress += len;
                // For a 3000-byte body read in full chunks, the reports go 1024, 2048, 3000, each
                // with the content length as maximum.
                publishProgress(progress, contentLength);
            }
            // 7.关闭文件流对象、关闭各种连接
            fos.close();
            bis.close();
            in.close();
            return file;
        }

        protected File download(String... params) {
            String downloadUrl = params[0];
            String appPackageName = params[1];
            // Without mounted external storage the method returns null and the failure toast
            // appears.
            boolean externalStorageAvailable = Environment
                    .MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            try {
                if (externalStorageAvailable && !TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(appPackageName)) {
                    // For package name "pkg" the file is appdownload/pkg.apk in the app's external
                    // Downloads directory; ".apk" is appended only when the name does not already
                    // end with it.
                    String basePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/appdownload/" + appPackageName;
                    File file = downloadFile(downloadUrl, basePath + (appPackageName.endsWith(".apk") ? "" : ".apk"));
                    // A mismatched or unreadable APK is deleted, and null leads to the failure
                    // toast instead of the installer.
                    if (!hasInstalledSignature(context, file)) {
                        file.delete();
                        return null;
                    }
                    return file;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread; a null result means empty input, no storage, an error or a
         * signature mismatch.
         */
        protected void onDownloaded(File result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null) {
                installApk(context, result);
            } else {
                ToastHelper.showToast(context, R.string.download_apk_fail);
            }
        }

        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            // Every call from downloadFile passes two values, so the maximum is reset along with
            // the progress each time.
            if (values.length > 1) {
                progressDialog.setMax(values[1]);
            }
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected File doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(File result) {
            onDownloaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
    }

}
