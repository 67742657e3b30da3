/*
 * Drives the account screens in Robolectric: registration with an SMS code, password login, login
 * through the student app's result, the welcome screen, and login from saved credentials. Each
 * test starts after StandIn.ensureRunning with WrongApplication.loginInfo cleared, which leaves
 * isLoggedIn false, and with recorded toasts reset. Server replies are awaited with
 * TestSupport.idleUntil and a 15 s limit before a toast, a started activity or the login state is
 * checked. TestSupport supplies fresh phone numbers, accounts registered directly, and the SMS
 * code sent to a phone.
 */
package edu.evbetra.wrongbook;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.library.utils.PasswordEncoder;
import edu.evbetra.wrongbook.account.LoginFragment;
import edu.evbetra.wrongbook.account.RegisterFragment;
import edu.evbetra.wrongbook.activity.LoginActivity;
import edu.evbetra.wrongbook.activity.LoginSuccessActivity;
import edu.evbetra.wrongbook.activity.WebViewActivity;
import edu.evbetra.wrongbook.activity.CityGradeChoiceActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.model.input.UpdateStudentInfoInput;
import edu.evbetra.wrongbook.utils.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static edu.evbetra.wrongbook.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, login (typed and through the student app), the welcome screen and auto-login. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    /**
     * Runs before each test, so no test depends on another's login or toasts.
     */
    @Before
    public void loggedOut() throws Exception {
        StandIn.ensureRunning();
        WrongApplication.loginInfo = null;
        noToast();
    }

    @Test
    public void registerWithSmsCodeLogsInAndAgreementOpens() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((TabLayout) login.findViewById(R.id.tabs)).getTabAt(1).select();
        View form = fragment(login, RegisterFragment.class).getView();
        click(form, R.id.action_user_agreement);
        Activity web = open(started(login, WebViewActivity.class));
        assertEquals(login.getString(R.string.user_agreement_title), web.getTitle().toString());
        // The agreement link opens WebViewActivity with the agreement title and this fixed URL.
        assertEquals("https://static.example/agreement/student/agreement.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        String phone = TestSupport.newPhone();
        type(form, R.id.real_name, "Ada Reg");
        type(form, R.id.phone, phone);
        TextView codeButton = form.findViewById(R.id.action_phone_code);
        // Kept so the test can check that the button reads the same again once the count-down
        // ends.
        String label = codeButton.getText().toString();
        codeButton.performClick();
        // A disabled button marks an accepted code request and a running count-down, whose first
        // text shows 60 seconds.
        TestSupport.idleUntil(() -> !codeButton.isEnabled(), 15000);
        assertEquals(login.getString(R.string.phone_code_count_down, 60), codeButton.getText().toString());
        String code = TestSupport.smsCode(phone);
        // Picks a six-digit code that surely differs from the real one, so the server refuses it.
        type(form, R.id.phone_code, code.equals("000000") ? "111111" : "000000");
        type(form, R.id.password, "secret12");
        type(form, R.id.password_confirm, "secret12");
        click(form, R.id.action_register);
        TestSupport.idleUntil(() -> toast() != null, 15000);
        assertEquals("The verification code is wrong or has expired", toast());
        assertFalse(WrongApplication.isLoggedIn());

        // Advances the main looper's clock past the 60 s count-down without waiting in real time.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue("the count-down ends after 60 s", codeButton.isEnabled());
        assertEquals(label, codeButton.getText().toString());
        // The real code still works after a refusal and after the count-down has ended.
        type(form, R.id.phone_code, code);
        click(form, R.id.action_register);
        started(login, LoginSuccessActivity.class);
        assertTrue(WrongApplication.isLoggedIn());
        assertEquals("Ada Reg", WrongApplication.loginInfo.realname);
        // A successful registration saves the phone and the encoded password, the same preference
        // values the saved-credential login reads later.
        assertEquals(phone, PreferenceUtils.getString(login, PreferenceKeys.userKey));
        assertEquals(PasswordEncoder.encode("secret12"), PreferenceUtils.getString(login, PreferenceKeys.passwordKey));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithPasswordThenWelcomeLeadsToChoiceOrClosesWhenProfileSet() throws Exception {
        String phone = TestSupport.newPhone();
        // The account is created directly, so the login screen sees an existing phone.
        TestSupport.register(phone, "secret12");
        LoginActivity login = open(LoginActivity.class);
        View form = fragment(login, LoginFragment.class).getView();
        type(form, R.id.name, phone);
        type(form, R.id.password, "wrong123");
        click(form, R.id.action_login);
        TestSupport.idleUntil(() -> toast() != null, 15000);
        assertEquals("Wrong account or password", toast());
        assertFalse(WrongApplication.isLoggedIn());

        type(form, R.id.password, "secret12");
        click(form, R.id.action_login);
        Activity welcome = open(started(login, LoginSuccessActivity.class));
        assertTrue(WrongApplication.isLoggedIn());
        assertTrue(login.isFinishing());
        // Gives the welcome screen time, in real time and on the looper, to settle before the back
        // press is checked.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // Back does not close the welcome screen while the student has no grade; only the choice
        // button leaves it.
        welcome.onBackPressed();
        assertFalse("no profile yet: the welcome screen waits", welcome.isFinishing());
        click(welcome.getWindow().getDecorView(), R.id.action_choice);
        started(welcome, CityGradeChoiceActivity.class);
        assertTrue(welcome.isFinishing());

        UpdateStudentInfoInput grade = new UpdateStudentInfoInput();
        grade.gradeId = "7";
        // Saves grade 7 for the student through the service; the test requires retcode 0 from that
        // call.
        assertEquals(0, ApiClient.getService().saveQuestionRecord(grade.toParams()).blockingFirst().retcode);
        Activity again = open(LoginSuccessActivity.class);
        // With a grade set, a fresh welcome screen closes on its own.
        TestSupport.idleUntil(again::isFinishing, 15000);
    }

    @Test
    public void studentAppResultLogsIn() throws Exception {
        String phone = TestSupport.newPhone();
        TestSupport.register(phone, "secret12");
        LoginActivity login = open(LoginActivity.class);
        View form = fragment(login, LoginFragment.class).getView();
        // With activity checks on, Robolectric resolves no app for the student-app intent, so the
        // button shows the error toast instead of starting it.
        shadowOf(login.getApplication()).checkActivities(true);
        click(form, R.id.action_student);
        assertEquals(login.getString(R.string.error_student_login), toast());
        shadowOf(login.getApplication()).checkActivities(false);
        click(form, R.id.action_student);
        // The intent targets the student app's package; its result is handed back as if that app
        // had answered.
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals("edu.evbetra.student", request.getPackage());
        // The result carries username, password and a session id under these extra keys, and the
        // form logs in with them.
        Intent result = new Intent().putExtra("EXTRA_USERNAME", phone).putExtra("EXTRA_PASSWORD", "secret12")
                .putExtra("EXTRA_SESSIONID", "from-student-app");
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, result);
        started(login, LoginSuccessActivity.class);
        assertTrue(WrongApplication.isLoggedIn());
        assertEquals(phone, PreferenceUtils.getString(login, PreferenceKeys.userKey));
    }

    @Test
    public void savedCredentialsLogInAgainAndARefusedOneStaysLoggedOut() throws Exception {
        // Leaves an account logged in with saved credentials and a stored session id.
        String phone = TestSupport.loggedInAccount();
        String firstSession = PreferenceUtils.getString(WrongApplication.appContext, PreferenceKeys.sessionIdKey);
        WrongApplication.loginInfo = null;
        Throwable[] error = new Throwable[1];
        // The error callback records a failure so the wait below can stop on either outcome.
        AccountManager.loginWithSavedCredentials(WrongApplication.appContext, o -> { }, e -> error[0] = e);
        TestSupport.idleUntil(() -> WrongApplication.isLoggedIn() || error[0] != null, 15000);
        assertTrue("saved account logs in: " + error[0], WrongApplication.isLoggedIn());
        // A new login stores a new session id, so the saved one must change.
        assertFalse(firstSession.equals(PreferenceUtils.getString(WrongApplication.appContext, PreferenceKeys.sessionIdKey)));

        WrongApplication.loginInfo = null;
        // Saving a different encoded password makes the server refuse the saved credentials; the
        // refusal keeps the saved phone.
        PreferenceUtils.putString(WrongApplication.appContext, PreferenceKeys.passwordKey, PasswordEncoder.encode("other12"));
        AccountManager.loginWithSavedCredentials(WrongApplication.appContext, o -> { }, e -> error[0] = e);
        TestSupport.idleUntil(() -> error[0] != null, 15000);
        assertFalse(WrongApplication.isLoggedIn());
        assertEquals(phone, PreferenceUtils.getString(WrongApplication.appContext, PreferenceKeys.userKey));

        AccountManager.logout(WrongApplication.appContext);   // a logout keeps no password to log in with
        error[0] = null;
        // With no password saved, the IllegalStateException reaches the callback synchronously, so
        // no wait precedes the assertion.
        AccountManager.loginWithSavedCredentials(WrongApplication.appContext, o -> { }, e -> error[0] = e);
        assertTrue(error[0] instanceof IllegalStateException);
        assertFalse(WrongApplication.isLoggedIn());
    }

    /** The screen is left while the request is out: the reply still logs in or registers, and nothing else happens. */
    @Test
    public void leavingBeforeTheReplyKeepsTheLoginAndTheRegistration() throws Exception {
        String phone = TestSupport.newPhone();
        TestSupport.register(phone, "secret12");
        // Built through a controller so the activity can be torn down while the login request is
        // out.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        View form = fragment(login.get(), LoginFragment.class).getView();
        type(form, R.id.name, phone);
        type(form, R.id.password, "secret12");
        click(form, R.id.action_login);
        // Destroying the screen must not cancel the request: the reply still logs the user in.
        login.pause().stop().destroy();
        TestSupport.idleUntil(WrongApplication::isLoggedIn, 15000);

        // Logs out in memory only, so the registration's own login can be told apart from the
        // earlier one.
        WrongApplication.loginInfo = null;
        String other = TestSupport.newPhone();
        ActivityController<LoginActivity> register = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TabLayout) register.get().findViewById(R.id.tabs)).getTabAt(1).select();
        form = fragment(register.get(), RegisterFragment.class).getView();
        type(form, R.id.real_name, "Ada Left");
        type(form, R.id.phone, other);
        View codeButton = form.findViewById(R.id.action_phone_code);
        codeButton.performClick();
        TestSupport.idleUntil(() -> !codeButton.isEnabled(), 15000);
        type(form, R.id.phone_code, TestSupport.smsCode(other));
        type(form, R.id.password, "secret12");
        type(form, R.id.password_confirm, "secret12");
        click(form, R.id.action_register);
        register.pause().stop().destroy();
        TestSupport.idleUntil(WrongApplication::isLoggedIn, 15000);
        // The stored phone is the newly registered one, proving the registration reply was applied
        // after its screen had gone.
        assertEquals(other, PreferenceUtils.getString(WrongApplication.appContext, PreferenceKeys.userKey));
    }
}
