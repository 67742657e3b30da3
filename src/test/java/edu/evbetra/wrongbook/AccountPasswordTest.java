/*
 * Tests the forgot-password and change-password screens, and the checks the register, change and
 * reset forms make before sending. The private login helper calls AccountManager.login directly
 * and returns null on success or the refusal message, so a test can prove which password the
 * server now accepts. clickToast clears recorded toasts, clicks, then waits for the next toast, so
 * each check reads only the message that click caused. Each test starts logged out after
 * StandIn.ensureRunning, with toasts reset.
 */
package edu.evbetra.wrongbook;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;

import edu.evbetra.wrongbook.account.LoginFragment;
import edu.evbetra.wrongbook.account.RegisterFragment;
import edu.evbetra.wrongbook.activity.ForgetPasswordActivity;
import edu.evbetra.wrongbook.activity.LoginActivity;
import edu.evbetra.wrongbook.activity.ModifyPasswordActivity;
import edu.evbetra.wrongbook.utils.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static edu.evbetra.wrongbook.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Forgotten and changed passwords, and the checks the account forms make before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    @Before
    public void loggedOut() throws Exception {
        StandIn.ensureRunning();
        WrongApplication.loginInfo = null;
        noToast();
    }

    /** Logs in through AccountManager as the login form does; null when it worked, else the refusal. */
    private static String login(String phone, String password) throws InterruptedException {
        WrongApplication.loginInfo = null;
        String[] refusal = new String[1];
        // String.valueOf turns a null message into "null", so any refusal, even one without a
        // message, ends the wait below.
        AccountManager.login(phone, password, o -> { }, e -> refusal[0] = String.valueOf(e.getMessage()));
        TestSupport.idleUntil(() -> WrongApplication.isLoggedIn() || refusal[0] != null, 15000);
        // Null here means the login worked, since the wait stopped on isLoggedIn.
        return refusal[0];
    }

    /** Clicks the button and returns the toast it leads to. */
    private static String clickToast(View root, int id) throws InterruptedException {
        // Without this reset an older toast would satisfy the wait at once.
        noToast();
        click(root, id);
        TestSupport.idleUntil(() -> toast() != null, 15000);
        return toast();
    }

    private static void requestCode(View form) throws InterruptedException {
        View button = form.findViewById(R.id.action_phone_code);
        button.performClick();
        // The button disables itself once the code request is accepted, which signals that the SMS
        // code can be read.
        TestSupport.idleUntil(() -> !button.isEnabled(), 15000);
    }

    @Test
    public void forgottenPasswordResetWithSmsCode() throws Exception {
        String phone = TestSupport.newPhone();
        TestSupport.register(phone, "secret12");
        LoginActivity login = open(LoginActivity.class);
        click(fragment(login, LoginFragment.class).getView(), R.id.action_forget_password);
        Activity reset = open(started(login, ForgetPasswordActivity.class));
        View form = reset.getWindow().getDecorView();
        type(form, R.id.phone, phone);
        requestCode(form);
        type(form, R.id.phone_code, TestSupport.smsCode(phone));
        type(form, R.id.password, "newpass34");
        type(form, R.id.password_confirm, "newpass34");
        // A successful reset shows the success toast and closes the screen, but logs no one in.
        assertEquals(reset.getString(R.string.reset_password_success), clickToast(form, R.id.action_modify));
        assertTrue(reset.isFinishing());
        assertFalse(WrongApplication.isLoggedIn());
        // The old password is now refused and the new one accepted.
        assertEquals("Wrong account or password", login(phone, "secret12"));
        assertNull(login(phone, "newpass34"));
    }

    @Test
    public void changePasswordLogsOutToLoginScreen() throws Exception {
        String phone = TestSupport.loggedInAccount();
        Activity modify = open(ModifyPasswordActivity.class);
        View form = modify.getWindow().getDecorView();
        type(form, R.id.old_password_edittext, "secret12");
        type(form, R.id.new_password_edittext, "changed34");
        type(form, R.id.confirm_password, "changed34");
        assertEquals(modify.getString(R.string.reset_psw_success), clickToast(form, R.id.action_modify));
        // A password change logs out and opens the login screen.
        started(modify, LoginActivity.class);
        assertTrue(modify.isFinishing());
        assertFalse(WrongApplication.isLoggedIn());
        assertEquals("Wrong account or password", login(phone, "secret12"));
        assertNull(login(phone, "changed34"));
    }

    @Test
    public void registerFormChecksPhoneNameCodeAndPasswords() throws Exception {
        String taken = TestSupport.newPhone();
        TestSupport.register(taken, "secret12");
        LoginActivity login = open(LoginActivity.class);
        ((TabLayout) login.findViewById(R.id.tabs)).getTabAt(1).select();
        View form = fragment(login, RegisterFragment.class).getView();
        View codeButton = form.findViewById(R.id.action_phone_code);
        // The code button checks in this order: empty phone, then empty real name, then the
        // server's taken-phone refusal; each later message appears only after the earlier field is
        // filled.
        assertEquals(login.getString(R.string.error_phone_empty), clickToast(form, R.id.action_phone_code));
        type(form, R.id.phone, taken);
        assertEquals(login.getString(R.string.error_real_name_empty), clickToast(form, R.id.action_phone_code));
        type(form, R.id.real_name, "Bo Rule");
        assertEquals("This phone number is already registered", clickToast(form, R.id.action_phone_code));
        // A refused request leaves the button enabled, so no count-down starts.
        assertTrue(codeButton.isEnabled());

        type(form, R.id.phone, "12-34");   // free, but no phone number: the code request fails
        noToast();
        codeButton.performClick();
        // The sleep and a short idle let any reply arrive; the button staying enabled shows the
        // failed request started no count-down.
        Thread.sleep(1500);
        TestSupport.idleUntil(() -> true, 100);
        assertTrue("no count-down without a code", codeButton.isEnabled());

        type(form, R.id.phone, TestSupport.newPhone());
        type(form, R.id.password, "secret12");
        type(form, R.id.password_confirm, "secret12");
        // The register button checks a missing code first, then mismatched confirmation, then
        // length, then an empty password.
        assertEquals(login.getString(R.string.error_phone_code_empty), clickToast(form, R.id.action_register));
        type(form, R.id.phone_code, "123456");
        type(form, R.id.password_confirm, "secret13");
        assertEquals(login.getString(R.string.error_two_password_equals), clickToast(form, R.id.action_register));
        type(form, R.id.password, "short");
        // The length error wins over the still-mismatched confirmation, so length is checked
        // before equality.
        assertEquals(login.getString(R.string.error_password_length), clickToast(form, R.id.action_register));
        type(form, R.id.password, "");
        assertEquals(login.getString(R.string.error_password_empty), clickToast(form, R.id.action_register));
        noToast();
        // No click: typing past the limit shows a toast at once, and the field keeps only the
        // first 20 characters.
        type(form, R.id.password, "abcdefghijklmnopqrstuvwxyz");
        assertEquals(login.getString(R.string.error_password_length_big), toast());
        assertEquals("abcdefghijklmnopqrst", text(form, R.id.password));
        // None of these refused attempts logged anyone in.
        assertFalse(WrongApplication.isLoggedIn());
    }

    @Test
    public void passwordFormsCheckBeforeSendingAndShowRefusals() throws Exception {
        TestSupport.loggedInAccount();
        Activity modify = open(ModifyPasswordActivity.class);
        View form = modify.getWindow().getDecorView();
        // Change-password order: empty new password, short new password, empty old password, old
        // equal to new, mismatched confirmation, and only then the server's check of the old
        // password.
        assertEquals(modify.getString(R.string.error_password_empty), clickToast(form, R.id.action_modify));
        type(form, R.id.new_password_edittext, "abc");
        assertEquals(modify.getString(R.string.error_password_length), clickToast(form, R.id.action_modify));
        type(form, R.id.new_password_edittext, "changed34");
        assertEquals(modify.getString(R.string.old_password_empty), clickToast(form, R.id.action_modify));
        type(form, R.id.old_password_edittext, "changed34");
        assertEquals(modify.getString(R.string.error_new_old_password_equals), clickToast(form, R.id.action_modify));
        type(form, R.id.old_password_edittext, "wrong-old");
        type(form, R.id.confirm_password, "changed35");
        assertEquals(modify.getString(R.string.error_two_password_equals), clickToast(form, R.id.action_modify));
        type(form, R.id.confirm_password, "changed34");
        assertEquals("The old password is wrong", clickToast(form, R.id.action_modify));
        // A server refusal keeps the session and leaves the screen open.
        assertTrue(WrongApplication.isLoggedIn());
        assertFalse(modify.isFinishing());

        String phone = TestSupport.newPhone();
        TestSupport.register(phone, "secret12");
        Activity reset = open(ForgetPasswordActivity.class);
        View resetForm = reset.getWindow().getDecorView();
        assertEquals(reset.getString(R.string.error_phone_empty), clickToast(resetForm, R.id.action_phone_code));
        type(resetForm, R.id.phone, phone);
        requestCode(resetForm);
        type(resetForm, R.id.password, "newpass34");
        type(resetForm, R.id.password_confirm, "newpass34");
        // The reset form refuses an empty code before sending, even after a code was requested.
        assertEquals(reset.getString(R.string.error_phone_code_empty), clickToast(resetForm, R.id.action_modify));
        String code = TestSupport.smsCode(phone);
        // Picks a code that surely differs from the real one, so the server refuses it and the
        // screen stays open.
        type(resetForm, R.id.phone_code, code.equals("000000") ? "111111" : "000000");
        assertEquals("The verification code is wrong or has expired", clickToast(resetForm, R.id.action_modify));
        assertFalse(reset.isFinishing());
    }
}
