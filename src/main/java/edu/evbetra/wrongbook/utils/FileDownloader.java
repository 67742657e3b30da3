/*
 * Downloads a URL into a file on a background thread. The callback runs on the main thread with
 * the file, or with null when the download fails.
 */
package edu.evbetra.wrongbook.utils;

import edu.evbetra.wrongbook.callback.Callback;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class FileDownloader {

    /**
     * Returns at once: each call starts its own thread and builds a new OkHttpClient, and the
     * result reaches the callback later through ThreadUtils.postToMain.
     */
    public static void download(final String url, final String path, final Callback<File> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    // A non-2xx status is turned into an IOException so it ends in the same catch
                    // as a network or write failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(response.body().source());
                    }
                } catch (IOException e) {
                    // Removes whatever part of the file was written, so a failed download leaves
                    // no partial file at path; the null then tells the callback it failed.
                    file.delete();
                    file = null;
                }
                // Copied into a final local so the main-thread Runnable can read it.
                final File result = file;
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
