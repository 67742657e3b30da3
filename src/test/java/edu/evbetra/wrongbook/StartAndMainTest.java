/*
 * Robolectric tests of the app's start: splash, first-run guide, auto-login, the main screen and
 * its guides, plus the text editor and the login screen's call dialog. launch opens the launcher
 * intent through AppStartRun. Later screens are found by draining Robolectric's started-activity
 * list into the local started list, and open takes the first matching intent from it. Tests set up
 * state through shared preferences, the question content provider and TestSupport accounts. They
 * drive time with ShadowLooper, and a SecurityManager that throws on exit turns System.exit into
 * an exception the test can catch.
 */
package edu.evbetra.wrongbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.wrongbook.activity.CameraGuideActivity;
import edu.evbetra.wrongbook.activity.GuideActivity;
import edu.evbetra.wrongbook.activity.LoginActivity;
import edu.evbetra.wrongbook.activity.MainActivity;
import edu.evbetra.wrongbook.activity.MainGuideActivity;
import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.activity.WrongEditActivity;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start of the app (splash, guide, auto-login), the guides, the main screen and the text editor. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMainTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        WrongApplication.loginInfo = null;
    }

    private Activity launch() throws Exception {
        // The package's launcher intent, so the app starts as it would from the home screen.
        return AppStartRun.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Intents already drained from Robolectric but not yet opened. They are kept across calls,
     * because one drain also removes intents of types the caller did not ask for.
     */
    private final List<Intent> started = new ArrayList<>();

    /** Whether the app has started a screen of this type and not yet opened (Robolectric keeps one list, newest first). */
    private boolean wasStarted(Class<?> type) {
        // Each drained intent goes to the front; for example, a drain returning B then A leaves
        // the list as [A, B].
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        // Intents without a component, such as the dial intent, never match a screen type.
        return started.stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
    }

    /** Idles until the app starts a screen of this type, and opens it. */
    private Activity open(Class<?> type) throws Exception {
        TestSupport.idleUntil(() -> wasStarted(type), 15000);
        Intent intent = started.stream().filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())).findFirst().get();
        // Removing the intent means a later open of the same type waits for a new start instead of
        // reusing it.
        started.remove(intent);
        return AppStartRun.open(intent);
    }

    /** Keeps questions in subject 1 in the app's database as the subject screen does when logged out. */
    private void saveLocally(int questions) {
        // Inserts through the app's content provider, so the main screen's local counts see the
        // rows; question_image holds an empty JSON array, and time is in milliseconds.
        for (int i = 0; i < questions; i++) {
            ContentValues values = new ContentValues();
            values.put("subject_id", 1);
            values.put("question_type_id", 1);
            values.put("status", 1);
            values.put("question_image", "[]");
            values.put("time", System.currentTimeMillis());
            app.getContentResolver().insert(WrongUris.QuestionColumns.CONTENT_URI, values);
        }
    }

    private void versionSeen() throws Exception {
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Stores the installed versionCode as lastVersionCode. The first test shows that launch
        // then skips the guide, and commit writes synchronously before the next launch.
        app.getSharedPreferences("show_guide", 0).edit().putInt("lastVersionCode", version).commit();
    }

    /**
     * A back press needs both the down and the up event.
     */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void touch(Activity screen) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is all the guides need in order to close.
        screen.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static String toast() {
        // Returns null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** The guide page that shows the drawable. */
    private static View page(ViewPager pager, int drawable) {
        // The page is found by the drawable its image was created from, since the pager's child
        // order need not follow page order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.guideImage);
            if (shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page");
    }

    @Test
    public void firstRunShowsGuideThenMainAndLaterRunsSkipIt() throws Exception {
        launch();
        // After 1.9 s of idling the guide must not have started yet; open then idles on until it
        // does.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertFalse("splash waits 2 s", wasStarted(GuideActivity.class));
        Activity guide = open(GuideActivity.class);
        // The banner's first child is taken to be its ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(R.id.convenientBanner)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());

        // On the first page, back only shows the exit toast.
        back(guide);
        assertEquals(app.getString(R.string.exit_application), toast());
        assertFalse(guide.isFinishing());

        // From the last page (index 2), back moves to index 1.
        pager.setCurrentItem(2, false);
        back(guide);
        assertEquals("back steps a page back", 1, pager.getCurrentItem());
        page(pager, R.drawable.p2).performClick();
        assertFalse("a tap on a middle page does nothing", wasStarted(MainActivity.class));
        // Only a tap on the last page opens the main screen and finishes the guide.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        page(pager, R.drawable.p3).performClick();
        open(MainActivity.class);
        assertTrue(guide.isFinishing());

        launch();
        // The second launch idles 2.1 s, past the splash delay, and must reach the main screen
        // without the guide.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertFalse("the stored version skips the guide", wasStarted(GuideActivity.class));
        open(MainActivity.class);
    }

    @Test
    public void laterRunsAutoLoginToMainWithGuidesClosingOnTouch() throws Exception {
        String phone = TestSupport.loggedInAccount();
        // Clearing the static login while the account stays saved acts like a restart; versionSeen
        // then skips the guide.
        WrongApplication.loginInfo = null;
        versionSeen();
        launch();
        Activity main = open(MainActivity.class);
        assertTrue("the saved account logs in", WrongApplication.isLoggedIn());
        assertEquals(phone, PreferenceUtils.getString(app, PreferenceKeys.userKey));
        assertEquals(WrongApplication.loginInfo.realname, ((TextView) main.findViewById(R.id.action_user)).getText().toString());
        // The main guide starts after the main screen, and like the camera guide it finishes on
        // one touch.
        Activity guide = open(MainGuideActivity.class);
        touch(guide);
        assertTrue(guide.isFinishing());
        Activity cameraGuide = AppStartRun.open(new Intent(app, CameraGuideActivity.class));
        touch(cameraGuide);
        assertTrue(cameraGuide.isFinishing());

        // a refused saved login still reaches the main screen, logged out; the main guide shows once only
        WrongApplication.loginInfo = null;
        // A wrong saved password makes the automatic login fail.
        PreferenceUtils.putString(app, PreferenceKeys.passwordKey, "not-the-password");
        launch();
        Activity second = open(MainActivity.class);
        assertFalse(WrongApplication.isLoggedIn());
        assertEquals(app.getString(R.string.to_login), ((TextView) second.findViewById(R.id.action_user)).getText().toString());
        assertFalse("the main guide shows only on the first main screen", wasStarted(MainGuideActivity.class));
    }

    @Test
    public void loggedOutMainShowsLocalCountsOpensNotebookAndLoginAndExitsOnTwoBacks() throws Exception {
        versionSeen();
        saveLocally(2);
        launch();
        Activity main = open(MainActivity.class);
        ShadowLooper.idleMainLooper();
        // Two locally stored questions give a total of 2 and a single maths card with a count of
        // 2.
        assertEquals(app.getString(R.string.wrong_count, 2), ((TextView) main.findViewById(R.id.wrong_count)).getText().toString());
        RecyclerView grid = main.findViewById(R.id.subject_recycler);
        assertEquals(1, grid.getAdapter().getItemCount());
        View card = grid.getChildAt(0);
        assertEquals(app.getString(R.string.mathematics), ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) card.findViewById(R.id.count)).getText().toString());

        card.findViewById(R.id.item_subject).performClick();
        Activity book = open(WrongBookActivity.class);
        // The notebook receives the tapped subject as the serializable subjectData extra.
        assertEquals(1, ((SubjectData) book.getIntent().getSerializableExtra("subjectData")).subject_id);
        main.findViewById(R.id.action_user).performClick();
        assertTrue(wasStarted(LoginActivity.class));

        back(main);
        // The first back only shows the exit toast.
        assertEquals(app.getString(R.string.exit_application), toast());
        SecurityManager before = System.getSecurityManager();
        // System.exit would end the test JVM, so this manager allows every permission but throws
        // on exit. The old manager comes back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The looper is not advanced, so this second back falls within 2 s and must call exit
            // with status 0; getting past it means no exit happened.
            back(main);
            throw new AssertionError("a second back within 2 s exits");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void textEditCountsCutsRefusesEmptyAndReturnsTheText() throws Exception {
        Activity edit = AppStartRun.open(new Intent(app, WrongEditActivity.class));
        edit.findViewById(R.id.action_answer_text).performClick();
        // The text screen is started for a result, so its request is kept and opened in order to
        // pass the result back later.
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity text = AppStartRun.open(request);
        EditText content = text.findViewById(R.id.content);
        TextView count = text.findViewById(R.id.text_count);
        // Saving empty text shows the hint toast and keeps the screen open.
        text.findViewById(R.id.action_save).performClick();
        assertEquals(app.getString(R.string.text_edit_hint), toast());
        assertFalse("empty text is refused", text.isFinishing());

        content.setText("x = 3");
        assertEquals("5", count.getText().toString());
        // Builds 230 'a' characters: the field keeps 200, the counter shows 200, and the length
        // toast appears.
        content.setText(new String(new char[230]).replace('\0', 'a'));
        assertEquals(200, content.length());
        assertEquals("200", count.getText().toString());
        assertEquals(app.getString(R.string.error_text_length), toast());
        content.setText("x = 3");
        text.findViewById(R.id.action_save).performClick();
        assertTrue(text.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        // receiveResult delivers the text screen's result to the editor, as the framework would.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(text).getResultIntent());
        TextView answer = edit.findViewById(R.id.answer_text);
        assertEquals("x = 3", answer.getText().toString());
        assertEquals(View.VISIBLE, answer.getVisibility());
    }

    @Test
    public void servicePhoneDialogDialsTheNumberOnYes() throws Exception {
        versionSeen();
        launch();
        open(MainActivity.class).findViewById(R.id.action_user).performClick();
        Activity login = open(LoginActivity.class);
        login.findViewById(R.id.tv_service_telephone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog; confirm closes it and starts a dial intent.
        dialog.findViewById(edu.evbetra.library.R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        login.findViewById(R.id.tv_service_telephone).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(edu.evbetra.library.R.id.confirm_btn).performClick();
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is "tel:" followed by the telephone string resource.
        assertEquals("tel:" + app.getString(R.string.telephone), dial.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mainLogsOutWhenTheServerRefusesTheSession() throws Exception {
        TestSupport.loggedInAccount();
        PreferenceUtils.setBoolean(app, "MainActivity_isNotFirstEnter", true);
        // An expired session id makes the server refuse the session when the main screen opens.
        PreferenceUtils.putString(app, PreferenceKeys.sessionIdKey, "expired");
        saveLocally(1);
        Activity main = AppStartRun.open(new Intent(app, MainActivity.class));
        TextView user = main.findViewById(R.id.action_user);
        // Waits for the logout, then idles once more so the main screen redraws logged out.
        TestSupport.idleUntil(() -> !WrongApplication.isLoggedIn(), 15000);
        ShadowLooper.idleMainLooper();
        user.performClick();
        assertTrue(wasStarted(LoginActivity.class));
        // Logged out, the count falls back to the single local question, and the saved session id
        // is cleared to an empty string.
        assertEquals(app.getString(R.string.wrong_count, 1), ((TextView) main.findViewById(R.id.wrong_count)).getText().toString());
        assertEquals("", PreferenceUtils.getString(app, PreferenceKeys.sessionIdKey));
    }
}
