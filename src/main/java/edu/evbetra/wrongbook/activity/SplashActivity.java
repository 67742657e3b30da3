/*
 * Shows a splash layout for two seconds, then chooses the next screen. If the installed version
 * code differs from the one stored as "lastVersionCode" in the "show_guide" preferences, it opens
 * GuideActivity. Otherwise it tries to log in with saved credentials and opens MainActivity
 * whether that succeeds or fails. The back key is consumed, so the user cannot leave during the
 * delay.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.output.LoginOutput;
import edu.evbetra.wrongbook.utils.AccountManager;

public class SplashActivity extends BaseActivity {

    private int versionCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        SharedPreferences showPreferences = getApplicationContext().getSharedPreferences("show_guide", MODE_PRIVATE);
        try {
            versionCode = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a failed lookup, and the check below then always takes the login path, so
            // the guide never opens without a known version.
            versionCode = -1;
        }
        // Example: a stored 5 and an installed 6 lead to the guide, with 6 passed as
        // "versioncode". A first run has nothing stored, reads -1, and so also sees the guide.
        if (showPreferences.getInt("lastVersionCode", -1) != versionCode && versionCode != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent guideIntent = new Intent(SplashActivity.this, GuideActivity.class);
                    guideIntent.putExtra("versioncode", versionCode);
                    startActivity(guideIntent);
                    finish();
                }
            }, 2000);
        } else {
            // 自动登录
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both callbacks open MainActivity and finish, so a failed auto-login leads to
                    // the same screen as a successful one.
                    AccountManager.loginWithSavedCredentials(SplashActivity.this, new Callback<LoginOutput>() {
                        @Override
                        public void onResult(LoginOutput loginOutput) {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                    }, new Callback<Throwable>() {
                        @Override
                        public void onResult(Throwable throwable) {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                    });
                }
            }, 2000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true swallows the back key here, while all other keys go to the normal
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
