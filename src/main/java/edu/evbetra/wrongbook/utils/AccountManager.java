/*
 * Logs the student in and out. A login keeps the account, the encoded password and the session id
 * in preferences (the session id is what ApiClient sends with every request) and sets
 * WrongApplication.loginInfo; logout clears the password, the session id and loginInfo but keeps
 * the account for the login form.
 */
package edu.evbetra.wrongbook.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.library.utils.PasswordEncoder;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.input.LoginInput;
import edu.evbetra.wrongbook.model.input.RegisterInput;
import edu.evbetra.wrongbook.model.output.LoginOutput;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AccountManager {

    /**
     * Logs in with a password as typed. A refusal reaches onError as an exception carrying the
     * server's msg.
     */
    public static void login(String account, String password, Callback<LoginOutput> onSuccess, Callback<Throwable> onError) {
        requestLogin(account, password, PasswordEncoder.encode(password), onSuccess, onError);
    }

    /**
     * Logs in with the saved account and encoded password; without them onError gets an exception
     * and nothing is sent.
     */
    public static void loginWithSavedCredentials(Context context, Callback<LoginOutput> onSuccess, Callback<Throwable> onError) {
        String account = PreferenceUtils.getString(context, PreferenceKeys.userKey);
        String password = PreferenceUtils.getString(context, PreferenceKeys.passwordKey);
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            onError.onResult(new IllegalStateException());
            return;
        }
        requestLogin(account, password, password, onSuccess, onError);
    }

    private static void requestLogin(final String account, String password, final String savedPassword,
                                     final Callback<LoginOutput> onSuccess, final Callback<Throwable> onError) {
        LoginInput input = new LoginInput();
        input.username = account;
        input.password = password;
        ApiClient.getService().login(input.toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(output -> {
                    if (output.retcode != 0) {
                        onError.onResult(new Exception(output.msg));
                        return;
                    }
                    Context context = WrongApplication.appContext;
                    PreferenceUtils.putString(context, PreferenceKeys.userKey, account);
                    PreferenceUtils.putString(context, PreferenceKeys.passwordKey, savedPassword);
                    PreferenceUtils.putString(context, PreferenceKeys.sessionIdKey, output.sessionid);
                    WrongApplication.loginInfo = output;
                    onSuccess.onResult(output);
                }, onError::onResult);
    }

    public static void logout(Context context) {
        PreferenceUtils.putString(context, PreferenceKeys.passwordKey, "");
        PreferenceUtils.putString(context, PreferenceKeys.sessionIdKey, "");
        WrongApplication.loginInfo = null;
    }

    /**
     * Checks a registration or password-reset form, toasting the first problem found.
     */
    public static boolean validateRegistration(RegisterInput input) {
        int error = 0;
        if (TextUtils.isEmpty(input.phoneNumber)) {
            error = R.string.error_phone_empty;
        } else if (TextUtils.isEmpty(input.realname)) {
            error = R.string.error_real_name_empty;
        } else if (TextUtils.isEmpty(input.smsCode)) {
            error = R.string.error_phone_code_empty;
        } else if (TextUtils.isEmpty(input.password)) {
            error = R.string.error_password_empty;
        } else if (input.password.length() < 6 || input.password.length() > 20) {
            error = R.string.error_password_length;
        } else if (!input.password.equals(input.passwordConfirm)) {
            error = R.string.error_two_password_equals;
        }
        if (error != 0) {
            showToast(WrongApplication.appContext, error);
        }
        return error == 0;
    }

    public static void showToast(Context context, @StringRes int message) {
        ToastHelper.showToast(context, message);
    }
}
