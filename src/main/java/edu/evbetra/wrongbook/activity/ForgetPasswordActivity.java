/*
 * Resets a forgotten password using a phone number and an SMS code. Tapping the code button asks
 * for an SMS for the entered phone number. The countdown starts only when that request succeeds,
 * and it stops on failure or when the activity is destroyed. The reset button puts phone, code and
 * both password fields into a RegisterInput so that the registration validation can be reused.
 * Only input that passes validation is sent to the server. After a successful reset the account is
 * logged out and the screen closes. Two text watchers keep each password field at 20 characters or
 * fewer.
 */
package edu.evbetra.wrongbook.activity;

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
import edu.evbetra.wrongbook.model.input.RegisterInput;
import edu.evbetra.wrongbook.utils.AccountManager;
import edu.evbetra.wrongbook.utils.PhoneCodeUtils;
import edu.evbetra.wrongbook.widget.CountDownButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ForgetPasswordActivity extends BaseActivity {

    private EditText phoneInput;
    private EditText phoneCodeInput;
    private CountDownButton phoneCodeButton;

    private EditText passwordInput;
    private EditText passwordConfirmInput;

    @Override
    public void onClick(View v) {
        // The base class handles the click first, and the ids below then add this screen's own
        // actions on top of it.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.action_phone_code:
                sendPhoneCode();
                break;
            case R.id.action_modify:
                resetPassword();
                break;
            case R.id.action_back:
                finish();
                break;
        }
    }

    /**
     * An empty phone number only shows a toast and sends nothing. Otherwise the request's success
     * callback starts the countdown and its error callback cancels it, so a failed send leaves the
     * button ready to tap again.
     */
    private void sendPhoneCode() {
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AccountManager.showToast(this, R.string.error_phone_empty);
            return;
        }

        PhoneCodeUtils.sendPhoneCode(phone,
                output -> phoneCodeButton.startCountDown(),
                error -> phoneCodeButton.stopCountDown());
    }

    /**
     * Nothing is sent unless AccountManager.validateRegistration returns true. The request is
     * subscribed on the io scheduler and observed on the main thread, so the toasts, logout and
     * finish in the callbacks all run on the UI thread.
     */
    private void resetPassword() {
        RegisterInput input = new RegisterInput();
        // realname gets a fixed value. It is not one of the values passed to resetPassword below,
        // which sends only the phone number, SMS code and password.
        input.realname = "ValidName";
        input.phoneNumber = phoneInput.getText().toString();
        input.password = passwordInput.getText().toString();
        input.passwordConfirm = passwordConfirmInput.getText().toString();
        input.smsCode = phoneCodeInput.getText().toString();

        if (AccountManager.validateRegistration(input)) {
            ApiClient.getService()
                    .resetPassword("reset_password", input.phoneNumber, input.smsCode, input.password, "student")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<BaseOutput>() {
                        @Override
                        public void onNext(BaseOutput output) {
                            // A nonzero retcode means the server refused the reset. Its msg is
                            // shown and the activity stays open, so the user can correct the input
                            // and try again.
                            if (output.retcode != 0) {
                                ToastHelper.showToast(ForgetPasswordActivity.this, output.msg);
                            } else {
                                AccountManager.showToast(ForgetPasswordActivity.this, R.string.reset_password_success);
                                // After a successful reset the account is logged out before the
                                // screen closes, so the user has to sign in again with the new
                                // password.
                                AccountManager.logout(ForgetPasswordActivity.this);
                                finish();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Network or parsing failures reach this callback rather than onNext,
                            // and they only show a generic error toast.
                            AccountManager.showToast(ForgetPasswordActivity.this, R.string.error_reset_password);
                        }
                    });
        }
    }

    /**
     * Caps the password field at 20 characters. If a 25-character string is pasted, the field is
     * rewritten to characters 0 to 19 and the cursor is placed at the end. The setText call runs
     * this watcher again, but the length is then exactly 20, so it does not loop.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if (!TextUtils.isEmpty(str) && str.length() > 20) {
                ToastHelper.showToast(ForgetPasswordActivity.this, R.string.error_password_length_big);
                passwordInput.setText(str.substring(0, 20));
                passwordInput.setSelection(20);
            }
        }
    };

    /**
     * Applies the same 20-character cap to the confirmation field, using the same
     * truncate-and-move-cursor steps as passwordWatcher.
     */
    private TextWatcher passwordConfirmWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if (!TextUtils.isEmpty(str) && str.length() > 20) {
                ToastHelper.showToast(ForgetPasswordActivity.this, R.string.error_password_length_big);
                passwordConfirmInput.setText(str.substring(0, 20));
                passwordConfirmInput.setSelection(20);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_password);

        phoneInput = findViewById(R.id.phone);
        phoneCodeInput = findViewById(R.id.phone_code);

        phoneCodeButton = findViewById(R.id.action_phone_code);
        // The countdown button routes through onClick, which calls sendPhoneCode.
        phoneCodeButton.setOnClickListener(this);

        passwordInput = findViewById(R.id.password);
        passwordInput.addTextChangedListener(passwordWatcher);

        passwordConfirmInput = findViewById(R.id.password_confirm);
        passwordConfirmInput.addTextChangedListener(passwordConfirmWatcher);

        findViewById(R.id.action_modify).setOnClickListener(this);
        findViewById(R.id.action_back).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any countdown that is still running, so it does not keep ticking after the
        // activity is gone.
        phoneCodeButton.stopCountDown();
    }
}
