/*
 * Lets a signed-in user change the password with three text fields. The fields are checked while
 * typing, when focus leaves a field, and again when the modify button is pressed, and only input
 * that passes every click-time check is sent to the server. A successful change logs the account
 * out, returns RESULT_OK and opens the login screen. A server rejection or a failed request only
 * shows a toast, so the user stays on the form and can retry. The two text watchers cap the new
 * and confirm fields at 20 characters before the focus or click checks see them.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.input.ChangePasswordInput;
import edu.evbetra.wrongbook.utils.AccountManager;

/**
 * 修改密码
 *
 */

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * All three fields are bound in onCreate, and resetPassword and every listener read them, so
     * none of those may run before onCreate has finished.
     */
    private EditText oldPasswordView, newPasswordView, confirmPasswordView;

    /**
     * 请求修改密码
     */
    private void resetPassword() {
        // The loading indicator shown here is dismissed on every path of the subscriber below, in
        // onSuccess and onError alike.
        showDefaultLoading();
        ChangePasswordInput changePasswordInput = new ChangePasswordInput();
        // Only the old and new passwords go into the request; the confirmation is compared locally
        // in onClick and is never sent.
        changePasswordInput.oldPassword = oldPasswordView.getText().toString();
        changePasswordInput.newPassword = newPasswordView.getText().toString();
        // The response reaches onNext, which forwards it to onSuccess; a transport failure goes to
        // onError instead.
        ApiClient.getService().changePassword(changePasswordInput.toParams())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ApiSubscriber<BaseOutput>() {
            @Override
            public void onSuccess(BaseOutput baseOutput) {
                dismissLoading();
                // A nonzero retcode means the server refused the change, so its message is shown
                // and the user stays on this screen still logged in.
                if (baseOutput.getRetcode() != 0) {
                    ToastHelper.showToast(getApplicationContext(), baseOutput.getMsg());
                    return;
                }
                ToastHelper.showToast(getApplicationContext(), R.string.reset_psw_success);
                // Logging out before opening LoginActivity means the user has to sign in again,
                // and setResult lets the caller see RESULT_OK once this screen finishes.
                AccountManager.logout(ModifyPasswordActivity.this);
                setResult(RESULT_OK);
                Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(Throwable throwable) {
                dismissLoading();
                ToastHelper.showToast(getApplicationContext(), R.string.reset_failed);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every view, so clicks that BaseActivity handles still work;
        // only action_modify is handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.action_modify:
                String oldPasswordStr = oldPasswordView.getText().toString().trim();
                String newPasswordStr = newPasswordView.getText().toString().trim();
                String confirmPasswordStr = confirmPasswordView.getText().toString().trim();
                // The checks run in a fixed order and only the first failure is toasted: empty new
                // password, new length, empty old password, new equal to old, then a confirmation
                // mismatch. For example, old "abc123", new "abc" and confirm "abc" stops at the
                // length check.
                if (TextUtils.isEmpty(newPasswordStr)) {
                    ToastHelper.showToast(getApplicationContext(), R.string.error_password_empty);
                } else if (newPasswordStr.length() < 6 && newPasswordStr.length() > 0 || newPasswordStr.length() > 20) {
                    ToastHelper.showToast(getApplicationContext(), R.string.error_password_length);
                } else if (TextUtils.isEmpty(oldPasswordStr)) {
                    ToastHelper.showToast(getApplicationContext(), R.string.old_password_empty);
                } else if (oldPasswordStr.equals(newPasswordStr)) {
                    ToastHelper.showToast(getApplicationContext(), R.string.error_new_old_password_equals);
                } else if (!newPasswordStr.equals(confirmPasswordStr)) {
                    ToastHelper.showToast(getApplicationContext(), R.string.error_two_password_equals);
                } else {
                    resetPassword();
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        oldPasswordView = findViewById(R.id.old_password_edittext);
        newPasswordView = findViewById(R.id.new_password_edittext);
        // On losing focus, the new password turns red with a toast if its trimmed length is
        // outside 6 to 20, or if it equals the old password ignoring case. Regaining focus
        // restores the normal colour. These are hints only; nothing is blocked until the click
        // checks run.
        newPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    int newPasswordLength = newPasswordView.getText().toString().trim().length();
                    // An empty field is left alone, so moving through untouched fields shows no
                    // error.
                    if (newPasswordLength != 0) {
                        if (newPasswordLength < 6 && newPasswordLength > 0 || newPasswordLength > 20) {
                            newPasswordView.setTextColor(Color.RED);
                            ToastHelper.showToast(getApplicationContext(), R.string.error_password_length);
                        } else if (oldPasswordView.getText().toString().equalsIgnoreCase(newPasswordView.getText().toString())) {
                            ToastHelper.showToast(getApplicationContext(), R.string.error_new_old_password_equals);
                            newPasswordView.setTextColor(Color.RED);
                        }
                    }
                } else {
                    newPasswordView.setTextColor(getResources().getColor(R.color.yjyx_black));
                }
            }
        });
        newPasswordView.addTextChangedListener(newPasswordWatcher);
        confirmPasswordView = findViewById(R.id.confirm_password);
        // Leaving the confirm field warns, without blocking, when it is non-empty and differs from
        // the new password ignoring case; onClick later compares case-sensitively.
        confirmPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newPass = newPasswordView.getText().toString().trim();
                    String confirmPass = confirmPasswordView.getText().toString().trim();
                    if (!newPass.equalsIgnoreCase(confirmPass) && confirmPass.length() > 0) {
                        ToastHelper.showToast(getApplicationContext(), R.string.error_two_password_equals);
                    }
                }
            }
        });
        confirmPasswordView.addTextChangedListener(confirmPasswordWatcher);

        findViewById(R.id.action_modify).setOnClickListener(this);
    }

    /**
     * Cuts the new password to its first 20 characters when it grows longer, for example a pasted
     * 25-character string. setText calls this watcher again, but that pass sees exactly 20
     * characters and stops. setSelection(20) puts the cursor back at the end.
     */
    private TextWatcher newPasswordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!TextUtils.isEmpty(text) && text.length() > 20) {
                ToastHelper.showToast(ModifyPasswordActivity.this, R.string.error_password_length_big);
                newPasswordView.setText(text.substring(0, 20));
                newPasswordView.setSelection(20);
            }
        }
    };

    /**
     * Applies the same 20-character cap to the confirm field, so a long pasted confirmation keeps
     * its first 20 characters and can still match a capped new password.
     */
    private TextWatcher confirmPasswordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!TextUtils.isEmpty(text) && text.length() > 20) {
                ToastHelper.showToast(ModifyPasswordActivity.this, R.string.error_password_length_big);
                confirmPasswordView.setText(text.substring(0, 20));
                confirmPasswordView.setSelection(20);
            }
        }
    };
}
