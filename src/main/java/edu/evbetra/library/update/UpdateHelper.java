/*
 * Checks for app updates and offers them in a dialog. checkUpdate first re-shows a saved forced
 * update if the installed versionName differs from the saved one. Otherwise, at most once an hour
 * by a stored timestamp, it subscribes to the caller's Observable of StatusCode on an IO thread
 * and handles the result on the main thread. showUpdateDialog picks a forced dialog when given a
 * version and an optional one when the version is empty; confirming hands the URL to
 * ApkDownloader. The preference keys for forced version, URL, description and update time carry
 * state between launches.
 */
package edu.evbetra.library.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.model.StatusCode;
import edu.evbetra.library.view.UpdateDialog;
import edu.evbetra.library.view.OptionalUpdateDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 检查更新帮助类
 * <p/>用法:
 * checkUpdate(Observable observable)
 */
public class UpdateHelper {
    /**
     * Must be an Activity, because showUpdateDialog casts it to check isFinishing.
     */
    private Context context;
    private DownloadReceiver receiver;
    /**
     * May be null; it runs after a forced-update choice, before any process exit.
     */
    private Runnable finishCallback;
    public UpdateHelper(Context context, DownloadReceiver receiver, Runnable finishCallback) {
        this.context = context;
        this.receiver = receiver;
        this.finishCallback = finishCallback;
    }
    /**
     * 弹出更新对话框
     */
    private void showUpdateDialog(final String url, String desc, final String version) {
        Log.i("====_UpdateHelper", "showUpdateAppDialog: ");
        Dialog dialog;
        // A non-empty version selects the forced dialog; an empty one selects the optional
        // OptionalUpdateDialog.
        if (!TextUtils.isEmpty(version)) {
            dialog = UpdateDialog.createUpdateDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // If canInstall is false the click does nothing and the forced dialog stays
                    // open.
                    if (InstallPermissions.canInstall(context)) {
                        //支持跳转到安装界面
                        ApkDownloader.download(context, url, context.getPackageName());
                        // Clearing the forced version and zeroing the time means the next
                        // checkUpdate neither replays this dialog nor waits the hour before a
                        // network check.
                        PreferenceUtils.putString(context.getApplicationContext(), PreferenceKeys.updateForceVersionKey, "");
                        PreferenceUtils.putLong(context.getApplicationContext(), PreferenceKeys.updateTimeKey, 0);
                        if (finishCallback != null) {
                            finishCallback.run();
                        }
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    //记录强制更新信息并退出应用
                    PreferenceUtils.putString(context.getApplicationContext(), PreferenceKeys.updateForceVersionKey, version);
                    // Saving URL and description with the version lets checkUpdate rebuild this
                    // exact dialog on the next launch without asking the server.
                    PreferenceUtils.putString(context.getApplicationContext(), PreferenceKeys.updateUrlKey, url);
                    PreferenceUtils.putString(context.getApplicationContext(), PreferenceKeys.updateDescKey, desc);
                    if (finishCallback != null) {
                        finishCallback.run();
                    }
                    // The process ends right after the callback, so the saved forced-update values
                    // are what bring the dialog back next time.
                    System.exit(0);
                }
            }, desc);
        } else {
            dialog = OptionalUpdateDialog.create(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    //点击更新
                    if (InstallPermissions.canInstall(context)) {
                        // The optional dialog closes only when installing is allowed; otherwise it
                        // stays for another try.
                        dialog.dismiss();
                        //支持跳转到安装界面
                        ApkDownloader.download(context, url, context.getPackageName());
                        // Stamping the time delays the next network check by one hour.
                        PreferenceUtils.putLong(context.getApplicationContext(), PreferenceKeys.updateTimeKey, System.currentTimeMillis());
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    //点击取消
                    dialog.dismiss();
                    // Declining also stamps the time, so the prompt is suppressed for an hour
                    // rather than shown on every check.
                    PreferenceUtils.putLong(context.getApplicationContext(), PreferenceKeys.updateTimeKey, System.currentTimeMillis());
                }
            }, desc);
        }

        // With both flags off, only the dialog buttons can close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Showing a dialog on a finishing Activity is skipped; a non-Activity context would throw
        // ClassCastException here.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Compares signatures as sets, so order is ignored: installed {A} and archive {A} give true,
     * installed {A,B} and archive {A} give false. An unreadable or unsigned archive, or a missing
     * package, gives false.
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
     * Null arguments throw at once. On API 24 and later a content URI is built through
     * FileProvider, whose authority must equal the package name plus ".provider"; older versions
     * use a plain file URI.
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


    /**
     * 通过服务器获取数据，如果有更新则提示更新
     */
    private void requestUpdate(Observable<StatusCode> observable) {
        Log.i("====_UpdateHelper", "update: ");
        // onError and onCompleted are empty, so a failed request shows nothing and writes no
        // timestamp; the next checkUpdate tries the network again.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StatusCode>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(StatusCode statusCode) {
                        // Only retcode 0 with a non-empty URL opens a dialog; the force flag turns
                        // into either the server version, giving the forced dialog, or an empty
                        // string, giving the optional one.
                        if (statusCode.getRetcode() == 0) {
                            String url = statusCode.getUrl();
                            if (!TextUtils.isEmpty(url))
                                showUpdateDialog(url, statusCode.desc, statusCode.isForce() ? statusCode.getVersion() : "");
                        }
                    }
                });
    }

    /**
     * 检查更新
     */
    public void checkUpdate(final Observable<StatusCode> observable) {

        // A non-empty value here was saved when the user backed out of a forced update.
        String version = PreferenceUtils.getString(context
                .getApplicationContext(), PreferenceKeys.updateForceVersionKey, "");
        String currVersion = "";
        // If the lookup fails, currVersion stays empty, so any saved forced version counts as
        // different and its dialog is shown.
        try {
            currVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        // Saved "2.1" with installed "2.0" replays the dialog; installed "2.1" means the update
        // was applied, so the flow falls through to the network check.
        if (!TextUtils.isEmpty(version) && !version.equals(currVersion)) {
            String url = PreferenceUtils.getString(context
                    .getApplicationContext(), PreferenceKeys.updateUrlKey, "");
            String desc = PreferenceUtils.getString(context
                    .getApplicationContext(), PreferenceKeys.updateDescKey, "");
            // A saved version without a URL cannot be replayed, so the network check decides
            // instead.
            if (!TextUtils.isEmpty(url)) {
                showUpdateDialog(url, desc, version);
                return;
            }
        }
        //是否需要网络更新
        long lastTime = PreferenceUtils
                .getLong(context.getApplicationContext(), PreferenceKeys.updateTimeKey);

        // One hour is 3,600,000 ms: a stamp 30 minutes old skips the check, and a zeroed stamp
        // always passes.
        if ((System.currentTimeMillis() - lastTime) >= 1L * 60 * 60 * 1000) {
            //在主线程中发起检查更新
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    requestUpdate(observable);
                }
            });
        }
    }

    /**
     * Handles download-complete broadcasts: matches the event's id to downloadId, queries the
     * successful download's local file, and opens the installer only if the file's signatures
     * match the installed app.
     */
    public static class DownloadReceiver extends BroadcastReceiver {

        private DownloadManager downloadManager;
        private Long downloadId;
        private Context context;

        public DownloadReceiver(Context context) {
            this.context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("====_UpdateHelper", "onReceive: ");
            String action = intent.getAction();

            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // -1 is what reference holds when the broadcast carries no id extra.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // While downloadId is null no download is awaited, so no event matches.
                if (Long.valueOf(reference).equals(downloadId)) {

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);

                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Uri临时授权，用于读取此Uri
                    // NEW_TASK allows starting the installer from a context that is not an
                    // Activity.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // Filtering by id and successful status means a failed download gives an empty
                    // cursor and no installer.
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            //下载的文件到本地的目录
                            String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (!TextUtils.isEmpty(fileUri)) {
                                //通过FileProvider创建一个content类型的Uri
                                //参数二：生成Uri Id，应用内唯一
                                //参数三：共享的文件，可以是外部文件（如外置存储的图片）
                                File apkFile = new File(Uri.parse(fileUri).getPath());
                                // A downloaded APK signed differently from the running app is
                                // never passed to the installer.
                                if (UpdateHelper.hasInstalledSignature(context, apkFile)) {
                                    Uri apkUri = UpdateHelper.getApkUri(context, apkFile);
                                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    // Uses the context given to the constructor, not the one
                                    // delivered with the broadcast.
                                    this.context.startActivity(installIntent);
                                }
                            }
                        }
                        // The cursor is closed whether or not a matching row was found.
                        cursor.close();
                    }
                }
            }
        }
    }
}
