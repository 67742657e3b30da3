/*
 * Shown after login, this screen asks the server for the student's profile. It closes itself when
 * a grade or a location is already set; otherwise it waits for the user to choose them. Back does
 * nothing, so the page ends only through the choice button or through the server check. The choice
 * button opens CityGradeChoiceActivity and finishes this page.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.model.input.GetStudentInfoInput;
import edu.evbetra.wrongbook.model.output.UserInfoOutput;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 登录成功页面
 */

public class LoginSuccessActivity extends BaseActivity {

    //已设置城市或年级时直接关闭页面
    private void checkUserInfo() {
        // The request runs on an Rx background scheduler and results arrive on the main thread.
        // There, ApiSubscriber passes the result to onSuccess.
        ApiClient.getService().getUserInfo((new GetStudentInfoInput()).toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<UserInfoOutput>() {
                    @Override
                    public void onSuccess(UserInfoOutput output) {
                        dismissLoading();
                        // A nonzero retcode leaves the page open. With retcode 0, the page closes
                        // only when at least one of grade_id and loaction is non-empty.
                        if (output.getRetcode() == 0) {
                            if (TextUtils.isEmpty(output.data.grade_id) && TextUtils.isEmpty(output.data.loaction)) {
                                return;
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any request error also closes the page, so the user is not held here
                        // when the check cannot complete.
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_success);
        findViewById(R.id.action_choice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginSuccessActivity.this, CityGradeChoiceActivity.class));
                // Finishing here keeps this page out of the back stack behind the choice screen.
                finish();
            }
        });

        checkUserInfo();
    }

    @Override
    public void onBackPressed() {
        //不能主动返回
    }
}
