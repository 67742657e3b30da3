/*
 * The logged-in student's screen: name, location and grade, rows that open the location or grade
 * choice and the password change, and logout. It closes itself once the student is logged out.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.model.input.GetStudentInfoInput;
import edu.evbetra.wrongbook.model.output.GradeOutput;
import edu.evbetra.wrongbook.model.output.UserInfoOutput;
import edu.evbetra.wrongbook.utils.AccountManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Acts as the click listener for its own rows; onClick handles the four rows and passes other
 * views to BaseActivity. Profile fields are filled in onResume, not onCreate, so they are
 * refreshed on each return to this screen.
 */
public class UserActivity extends BaseActivity {
    private TextView nameView, locationView, gradeView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setTitle(R.string.user_title);
        nameView = findViewById(R.id.user_name);
        locationView = findViewById(R.id.user_location);
        gradeView = findViewById(R.id.user_grade);
        // Each row registers the activity itself, and onClick tells them apart by view id.
        findViewById(R.id.action_location).setOnClickListener(this);
        findViewById(R.id.action_grade).setOnClickListener(this);
        findViewById(R.id.action_modify_password).setOnClickListener(this);
        findViewById(R.id.action_logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A password change logs out and leads to the login screen; coming back here then ends.
        if (!WrongApplication.isLoggedIn()) {
            finish();
            // Returning skips filling the views of a screen that is already closing.
            return;
        }
        // The name comes from the login answer held in memory; location and grade come from the
        // request below.
        nameView.setText(WrongApplication.loginInfo.realname);
        // Reloaded on every return, so a location or grade just chosen shows.
        loadUserInfo();
    }

    private void loadUserInfo() {
        // The request runs on an IO thread and the answer is handled on the main thread, since it
        // sets text views. A non-zero retcode or a failed request leaves the fields as they were.
        ApiClient.getService().getUserInfo(new GetStudentInfoInput().toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<UserInfoOutput>() {
                    @Override
                    public void onSuccess(UserInfoOutput output) {
                        if (output.retcode == 0) {
                            locationView.setText(output.data.loaction);
                            showGradeName(output.data.grade_id);
                        }
                    }
                });
    }

    /**
     * The profile holds only the grade id; its name comes from the grade list.
     */
    private void showGradeName(final String gradeId) {
        // Cleared first, so an empty id or an id not found in the list leaves the grade blank
        // rather than showing an old name.
        gradeView.setText("");
        if (TextUtils.isEmpty(gradeId)) {
            return;
        }
        ApiClient.getService().getGradeRange()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<GradeOutput>() {
                    @Override
                    public void onSuccess(GradeOutput output) {
                        if (output.retcode != 0) {
                            return;
                        }
                        // The loop does not stop at a match and compares ids ignoring case, so
                        // when several grades match, the last one's name is shown.
                        for (GradeOutput.GradeData grade : output.data) {
                            if (grade.id.equalsIgnoreCase(gradeId)) {
                                gradeView.setText(grade.name);
                            }
                        }
                    }
                });
    }

    private void startChoice(CityGradeChoiceActivity.ChoiceType type) {
        Intent intent = new Intent(this, CityGradeChoiceActivity.class);
        // The enum is stored as a Serializable extra under the key "type".
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * The session is ended on the server first; the student is logged out here whatever its answer.
     */
    private void logout() {
        showDefaultLoading();
        // Both the success and the error callback lead to onLoggedOut, so the local logout and the
        // closing of the screen happen even when the request fails.
        ApiClient.getService().logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(output -> onLoggedOut(), error -> onLoggedOut());
    }

    private void onLoggedOut() {
        // Hides the loading view that logout showed, before the account is logged out locally and
        // the screen closes.
        dismissLoading();
        AccountManager.logout(this);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_location:
                startChoice(CityGradeChoiceActivity.ChoiceType.CITY);
                break;
            case R.id.action_grade:
                startChoice(CityGradeChoiceActivity.ChoiceType.GRADE);
                break;
            case R.id.action_modify_password:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.action_logout:
                logout();
                break;
            default:
                // Any other view goes to BaseActivity's own handling.
                super.onClick(v);
                break;
        }
    }
}
