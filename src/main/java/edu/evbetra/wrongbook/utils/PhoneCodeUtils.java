/*
 * Asks the server to send an SMS code to a phone. The success callback gets the answer when its
 * retcode is 0; any other retcode, or a failed request, goes to the error callback.
 */
package edu.evbetra.wrongbook.utils;

import edu.evbetra.library.update.Md5Utils;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.input.GetResetPasswordSmsInput;
import edu.evbetra.wrongbook.model.input.TargetSignInput;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PhoneCodeUtils {

    /**
     * Code for the given use (stype; 1 = registration).
     */
    public static void requestCode(String phone, Callback<BaseOutput> onSuccess, Callback<Throwable> onError, int type) {
        TargetSignInput input = new TargetSignInput();
        input.target = phone;
        input.stype = String.valueOf(type);
        input.sign = Md5Utils.md5(phone);
        send(ApiClient.getService().sendSmsCode(input.toParams()), onSuccess, onError);
    }

    /**
     * Code for resetting a forgotten password.
     */
    public static void sendPhoneCode(String phone, Callback<BaseOutput> onSuccess, Callback<Throwable> onError) {
        send(ApiClient.getService().getPasswordResetInfo(new GetResetPasswordSmsInput(phone).toParams()), onSuccess, onError);
    }

    private static void send(Observable<BaseOutput> request, Callback<BaseOutput> onSuccess, Callback<Throwable> onError) {
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(output -> {
                    if (output.retcode == 0) {
                        onSuccess.onResult(output);
                    } else {
                        onError.onResult(new Exception(output.msg));
                    }
                }, onError::onResult);
    }
}
