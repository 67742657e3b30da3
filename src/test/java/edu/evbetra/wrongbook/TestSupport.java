package edu.evbetra.wrongbook;

import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.model.input.RegisterInput;
import edu.evbetra.wrongbook.model.input.TargetSignInput;
import edu.evbetra.wrongbook.model.output.LoginOutput;
import edu.evbetra.wrongbook.utils.AccountManager;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Shared steps of the tests: waiting for work that the app hands to other threads, and accounts on
 * the stand-in server (each test makes its own).
 */
public final class TestSupport {
    private static long phoneSeq = System.currentTimeMillis() % 100000000L;

    /** Runs the main looper (with its clock) until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Runs the steps with what RxJava hands to the main thread held back until at least count
     * replies have come, then lets them through in order, as if they had all arrived at that moment.
     */
    public static <T> T holdingReplies(int count, Callable<T> steps) throws Exception {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        RxAndroidPlugins.setMainThreadSchedulerHandler(main -> Schedulers.from(held::add));
        T result;
        try {
            result = steps.call();
            long end = System.currentTimeMillis() + 15000;
            while (held.size() < count && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } finally {
            RxAndroidPlugins.reset();
        }
        held.forEach(Runnable::run);
        return result;
    }

    public static synchronized String newPhone() {
        return "139" + String.format("%08d", ++phoneSeq % 100000000L);
    }

    /** The last SMS code the stand-in "sent" to the phone (its test hook). */
    public static String smsCode(String phone) throws Exception {
        Request request = new Request.Builder()
                .url("https://www.service.example/api/_debug/sms?phone=" + phone).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return new JSONObject(body).getString("code");
    }

    /** Registers a new account on the stand-in through the app's own API calls. */
    public static void register(String phone, String password) throws Exception {
        StandIn.ensureRunning();
        TargetSignInput sms = new TargetSignInput();
        sms.target = phone;
        sms.stype = "1";
        sms.sign = edu.evbetra.library.update.Md5Utils.md5(phone);
        ApiClient.getService().sendSmsCode(sms.toParams()).blockingFirst();
        RegisterInput input = new RegisterInput();
        input.phoneNumber = phone;
        input.realname = "Student " + phone.substring(7);
        input.password = password;
        input.passwordConfirm = password;
        input.smsCode = smsCode(phone);
        LoginOutput output = ApiClient.getService().register(input.toParams()).blockingFirst();
        if (output.retcode != 0) {
            throw new AssertionError("register failed: " + output.msg);
        }
    }

    /** A new account, logged in through AccountManager as the login screen does. */
    public static String loggedInAccount() throws Exception {
        String phone = newPhone();
        register(phone, "secret12");
        final Throwable[] error = new Throwable[1];
        AccountManager.login(phone, "secret12", output -> { }, e -> error[0] = e);
        idleUntil(() -> WrongApplication.isLoggedIn() || error[0] != null, 15000);
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        return phone;
    }
}
