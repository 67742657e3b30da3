/*
 * Keeps app-wide static state: the application context, a Handler bound to the main looper and the
 * current login result. Only in the process whose name equals edu.evbetra.wrongbook does it set up
 * the API client and the Fresco image pipeline backed by OkHttp. isLoggedIn simply tests whether
 * loginInfo has been assigned.
 */
package edu.evbetra.wrongbook;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.model.output.LoginOutput;

import java.util.List;

import okhttp3.OkHttpClient;

public class WrongApplication extends Application {
    public static Context appContext;

    public static LoginOutput loginInfo;

    public static Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        mainHandler = new Handler(getMainLooper());

        // Setup is gated on the process name, so any other process of the app skips it; if no
        // running process has this pid the name stays empty and setup is skipped too.
        String procName = this.getProcessName(getApplicationContext(), android.os.Process.myPid());
        if ("edu.evbetra.wrongbook".equals(procName)) {
            ApiClient.init(getApplicationContext());

            ImagePipelineConfig config = OkHttpImagePipelineConfigFactory.newBuilder(getApplicationContext(), new OkHttpClient())
                    .setDownsampleEnabled(true)
                    .build();
            com.facebook.drawee.backends.pipeline.Fresco.initialize(getApplicationContext(), config);
        }
    }

    private String getProcessName(Context context, int pid) {
        String name = "";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : lists) {
            if (info.pid == pid) {
                name = info.processName;
                break;
            }
        }
        return name;
    }

    /**
     * whether the user have logged in the application
     */
    public static boolean isLoggedIn() {
        return loginInfo != null;
    }
}
