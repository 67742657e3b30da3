/*
 * Lets the user sign in either with an account and password typed into the form or through an
 * external student-login screen started for result. It also opens the user agreement page and the
 * forgotten-password screen. Both sign-in paths call AccountManager.login with two callbacks. The
 * success callback opens LoginSuccessActivity and finishes the host activity, and the error
 * callback shows the error's message or a generic service error. onCreateView binds the inputs and
 * click listeners, and onActivityCreated then pre-fills the account field from the saved
 * preference.
 */
package edu.evbetra.wrongbook.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.activity.ForgetPasswordActivity;
import edu.evbetra.wrongbook.activity.LoginSuccessActivity;
import edu.evbetra.wrongbook.activity.WebViewActivity;
import edu.evbetra.wrongbook.base.BaseFragment;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.StudentLoginData;
import edu.evbetra.wrongbook.model.output.LoginOutput;
import edu.evbetra.wrongbook.utils.AccountManager;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

  private EditText accountInput, passwordInput;

  /**
   * Both callbacks touch getActivity(); if the fragment is detached before the result arrives,
   * they do nothing more (AccountManager has already saved a successful login).
   */
  private void login() {
    // Sends the field texts exactly as typed, without trimming or local checks in this class.
    AccountManager.login(accountInput.getText().toString(), passwordInput.getText()
        .toString(), new Callback<LoginOutput>() {
      @Override
      public void onResult(LoginOutput output) {
        if (getActivity() == null) {
          return;
        }
        // login success
        startActivity(new Intent(getActivity(), LoginSuccessActivity.class));
        getActivity().finish();
      }
    }, new Callback<Throwable>() {
      @Override
      public void onResult(Throwable throwable) {
        if (getActivity() == null) {
          return;
        }
        // Falls back to the generic service string when the throwable's message is null or empty.
        String msg = throwable.getMessage();
        ToastHelper.showToast(getActivity(),
            TextUtils.isEmpty(msg) ? getString(R.string.error_service) : msg);
      }
    });
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Restores the last saved account and puts the caret at its end, so an 11-character account
    // leaves the selection at 11 and typing continues after it.
    String account = PreferenceUtils.getString(getActivity(), PreferenceKeys.userKey);
    if (!TextUtils.isEmpty(account)) {
      accountInput.setText(account);
      accountInput.setSelection(account.length());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // 1111 is the request code that onClick uses when it starts the student login intent; the
      // result is used only when it is RESULT_OK and carries data.
      case 1111:
        if (resultCode == Activity.RESULT_OK && data != null) {
          // Credentials come from the returned intent and then follow the same
          // AccountManager.login path as the typed form.
          StudentLoginData studentLoginData = StudentLoginData.fromIntent(data);
          AccountManager.login(studentLoginData.getUserName(),
              studentLoginData.getPassword(), new Callback<LoginOutput>() {
                @Override
                public void onResult(LoginOutput output) {
                  // login success
                  startActivity(new Intent(getActivity(), LoginSuccessActivity.class));
                  getActivity().finish();
                }
              }, new Callback<Throwable>() {
                @Override
                public void onResult(Throwable throwable) {
                  String msg = throwable.getMessage();
                  ToastHelper.showToast(getActivity(),
                      TextUtils.isEmpty(msg) ? getString(R.string.error_service) : msg);
                }
              });
        }
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_user_agreement:
        WebViewActivity.start(getActivity(), "https://static.example/agreement/student/agreement.html",
            getString(R.string.user_agreement_title));
        break;
      case R.id.action_student:
        // If no installed app handles this intent, startActivityForResult throws
        // ActivityNotFoundException, which is caught here and turned into a toast instead of a
        // crash.
        Intent studentLogin = StudentLoginData.createLoginIntent();
        try {
          startActivityForResult(studentLogin, 1111);
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
          ToastHelper.showToast(getActivity(), R.string.error_student_login);
        }
        break;
      case R.id.action_login:
        login();
        break;
      case R.id.action_forget_password:
        startActivity(new Intent(getActivity(), ForgetPasswordActivity.class));
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The inputs are looked up here, before onActivityCreated reads accountInput to pre-fill it.
    View view = inflater.inflate(R.layout.fragment_login, null);
    accountInput = view.findViewById(R.id.name);
    passwordInput = view.findViewById(R.id.password);
    view.findViewById(R.id.action_user_agreement).setOnClickListener(this);
    view.findViewById(R.id.action_login).setOnClickListener(this);
    view.findViewById(R.id.action_forget_password).setOnClickListener(this);
    view.findViewById(R.id.action_student).setOnClickListener(this);
    return view;
  }
}
