/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which Maven Central does
 * not serve; only the members the app calls. Like the library's 0.9 line it asks through a headless
 * platform Fragment, whose results reach it directly rather than through the activity's
 * onRequestPermissionsResult.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Emits once whether all the permissions are granted, asking the user for those not granted
     * yet; when all are granted already, emits true at once.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.emitter = emitter;
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction().add(fragment, TAG).commit();
            fm.executePendingTransactions();
            fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        });
    }

    public static class RequestFragment extends Fragment {

        ObservableEmitter<Boolean> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result means the request was cancelled.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (emitter != null) {
                emitter.onNext(granted);
                emitter.onComplete();
            }
        }
    }
}
