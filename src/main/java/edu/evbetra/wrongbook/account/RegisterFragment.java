/*
 * Runs the sign-up form: real name, phone, SMS code, password and password confirmation. The code
 * button first asks the server about the phone through checkUserExists. Only on retcode 0 does it
 * request an SMS code through PhoneCodeUtils, which starts the button's countdown on success and
 * stops it on failure. The register button builds a RegisterInput, has AccountManager validate it,
 * and posts it. A retcode of 0 saves the credentials and session and moves on to the success
 * screen. Network calls subscribe on the io scheduler and deliver on the main thread, so their
 * callbacks can touch views.
 */
package edu.evbetra.wrongbook.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.utils.PasswordEncoder;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.activity.LoginSuccessActivity;
import edu.evbetra.wrongbook.activity.WebViewActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseFragment;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.input.RegisterInput;
import edu.evbetra.wrongbook.model.output.LoginOutput;
import edu.evbetra.wrongbook.utils.AccountManager;
import edu.evbetra.wrongbook.utils.PhoneCodeUtils;
import edu.evbetra.wrongbook.widget.CountDownButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
  private EditText realNameInput, phoneInput, phoneCodeInput;
  private CountDownButton phoneCodeButton;
  private EditText passwordInput, passwordConfirmInput;

  /**
   * Caps the password at 20 characters. A pasted 23-character text shows a toast, is cut to its
   * first 20 characters, and leaves the caret at 20. The setText call runs afterTextChanged again,
   * but with 20 characters the check fails, so it does not loop.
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
      String content = s.toString();
      if (!TextUtils.isEmpty(content) && content.length() > 20) {
        ToastHelper.showToast(getActivity(), R.string.error_password_length_big);
        passwordInput.setText(content.substring(0, 20));
        passwordInput.setSelection(20);
      }
    }
  };

  /**
   * Applies the same 20-character cap to the confirmation field; each watcher rewrites only its
   * own field, so the two are kept separate.
   */
  private TextWatcher confirmWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      String content = s.toString();
      if (!TextUtils.isEmpty(content) && content.length() > 20) {
        ToastHelper.showToast(getActivity(), R.string.error_password_length_big);
        passwordConfirmInput.setText(content.substring(0, 20));
        passwordConfirmInput.setSelection(20);
      }
    }
  };

  /**
   * Both checks run before any network call, and the phone is checked first, so when both fields
   * are empty only the phone error appears.
   */
  private void requestPhoneCode() {
    final String phone = phoneInput.getText().toString();
    if (TextUtils.isEmpty(phone)) {
      AccountManager.showToast(getActivity(), R.string.error_phone_empty);
      return;
    }

    String realName = realNameInput.getText().toString();
    if (TextUtils.isEmpty(realName)) {
      AccountManager.showToast(getActivity(), R.string.error_real_name_empty);
      return;
    }

    ApiClient.getService().checkUserExists(phone)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ApiSubscriber<BaseOutput>() {
          @Override
          public void onNext(BaseOutput baseOutput) {
            handleResult(baseOutput);
          }

          @Override
          public void onError(Throwable e) {
            AccountManager.showToast(getActivity(), R.string.error_get_phone_code);
          }

          public void handleResult(BaseOutput output) {
            // A non-zero retcode means the server refused this phone; its msg is shown and no SMS
            // is requested.
            if (output.retcode != 0) {
              ToastHelper.showToast(getActivity(), output.msg);
            } else {
              // The countdown starts only after the code request succeeds, and it is stopped if
              // the request fails.
              PhoneCodeUtils.requestCode(phone, new Callback<BaseOutput>() {
                @Override
                public void onResult(BaseOutput output) {
                  phoneCodeButton.startCountDown();
                }
              }, new Callback<Throwable>() {
                @Override
                public void onResult(Throwable throwable) {
                  phoneCodeButton.stopCountDown();
                }
              }, 1);
            }
          }
        });
  }

  /**
   * Saves account, encoded password and session id so later launches can reuse them, sets the
   * shared login info, then, if the fragment is still attached, opens the success screen and
   * finishes this one.
   */
  private void onRegisterSuccess(LoginOutput output, RegisterInput input) {
    // The password is stored encoded rather than as typed. The phone number goes under userKey,
    // the same key LoginFragment reads to pre-fill its account field.
    String password = PasswordEncoder.encode(input.password);
    PreferenceUtils.putString(WrongApplication.appContext, PreferenceKeys.userKey, input.phoneNumber);
    PreferenceUtils.putString(WrongApplication.appContext, PreferenceKeys.passwordKey, password);
    PreferenceUtils.putString(WrongApplication.appContext, PreferenceKeys.sessionIdKey, output.sessionid);
    WrongApplication.loginInfo = output;
    if (getActivity() == null) {
      return;
    }
    AccountManager.showToast(getActivity(), R.string.register_success);
    startActivity(new Intent(getActivity(), LoginSuccessActivity.class));
    getActivity().finish();
  }

  private void submitRegister() {
    // Only the real name is trimmed. The input is final so that the subscriber can pass it on to
    // onRegisterSuccess.
    final RegisterInput input = new RegisterInput();
    input.realname = realNameInput.getText().toString().trim();
    input.phoneNumber = phoneInput.getText().toString();
    input.password = passwordInput.getText().toString();
    input.passwordConfirm = passwordConfirmInput.getText().toString();
    input.smsCode = phoneCodeInput.getText().toString();
    // Stops before any request is sent when AccountManager rejects the input.
    if (!AccountManager.validateRegistration(input)) {
      return;
    }

    ApiClient.getService().register(input.toParams())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ApiSubscriber<LoginOutput>() {
          @Override
          public void onNext(LoginOutput output) {
            handleResult(output);
          }

          @Override
          public void onError(Throwable e) {
            // Transport errors get a fixed message, while server refusals arrive through
            // handleResult and show the server's own msg.
            AccountManager.showToast(getActivity(), R.string.error_register_fail);
          }

          public void handleResult(LoginOutput output) {
            if (output.retcode != 0) {
              ToastHelper.showToast(getActivity(), output.msg);
            } else {
              onRegisterSuccess(output, input);
            }
          }
        });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_phone_code:
        requestPhoneCode();
        break;
      case R.id.action_user_agreement:
        WebViewActivity.start(getActivity(), "https://static.example/agreement/student/agreement.html",
            getString(R.string.user_agreement_title));
        break;
      case R.id.action_register:
        submitRegister();
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_register, null);
    realNameInput = view.findViewById(R.id.real_name);
    phoneInput = view.findViewById(R.id.phone);
    phoneCodeInput = view.findViewById(R.id.phone_code);
    phoneCodeButton = view.findViewById(R.id.action_phone_code);
    // The countdown button is also the click target that triggers requestPhoneCode.
    phoneCodeButton.setOnClickListener(this);
    passwordInput = view.findViewById(R.id.password);
    // The watchers are attached only after the fields are found, because each watcher writes back
    // into its field.
    passwordInput.addTextChangedListener(passwordWatcher);
    passwordConfirmInput = view.findViewById(R.id.password_confirm);
    passwordConfirmInput.addTextChangedListener(confirmWatcher);
    view.findViewById(R.id.action_user_agreement).setOnClickListener(this);
    view.findViewById(R.id.action_register).setOnClickListener(this);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops any running countdown when the fragment is destroyed.
    phoneCodeButton.stopCountDown();
  }
}
