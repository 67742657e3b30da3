package edu.evbetra.wrongbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import edu.evbetra.wrongbook.activity.TextEditActivity;
import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        return AppStartRun.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private final List<Intent> started = new ArrayList<>();

    /** Whether the app has started a screen of this type since the last look (Robolectric keeps one list). */
    private boolean wasStarted(Class<?> type) {
        for (Intent i; (i = shadowOf((android.app.Application) app).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        return started.removeIf(i -> i.getComponent().getClassName().equals(type.getName()));
    }

    /** Idles until the app starts a screen of this type, and opens it. */
    private Activity open(Class<?> type) throws Exception {
        int before = started.size();
        TestSupport.idleUntil(() -> {
            for (Intent i; (i = shadowOf((android.app.Application) app).getNextStartedActivity()) != null; ) {
                started.add(0, i);
            }
            return started.stream().anyMatch(i -> i.getComponent().getClassName().equals(type.getName()));
        }, 15000);
        Intent intent = started.stream().filter(i -> i.getComponent().getClassName().equals(type.getName())).findFirst().get();
        started.remove(intent);
        return AppStartRun.open(intent);
    }

    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void touch(Activity screen) {
        long now = SystemClock.uptimeMillis();
        screen.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** The guide page that shows the drawable. */
    private static View page(ViewPager pager, int drawable) {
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
        Activity splash = launch();
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull("splash waits 2 s", shadowOf(splash).getNextStartedActivity());
        Intent guideIntent = nextStarted(splash);
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        GuideActivity guide = (GuideActivity) AppStartRun.open(guideIntent);
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) guide.findViewById(R.id.convenientBanner)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());

        back(guide);
        assertEquals(app.getString(R.string.exit_application), toast());
        assertFalse(guide.isFinishing());

        pager.setCurrentItem(2, false);
        back(guide);
        assertEquals("back steps a page back", 1, pager.getCurrentItem());
        page(pager, R.drawable.p2).performClick();
        assertNull("a tap on a middle page does nothing", shadowOf(guide).getNextStartedActivity());
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        View lastPage = page(pager, R.drawable.p3);
        lastPage.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());

        Activity again = launch();
        assertEquals("the stored version skips the guide", MainActivity.class.getName(),
                nextStarted(again).getComponent().getClassName());
    }

    private void versionSeen() throws Exception {
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("show_guide", 0).edit().putInt("lastVersionCode", version).commit();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void laterRunsAutoLoginToMainWithGuidesClosingOnTouch() throws Exception {
        String phone = TestSupport.loggedInAccount();
        WrongApplication.loginInfo = null;
        versionSeen();
        Activity splash = launch();
        assertEquals(MainActivity.class.getName(), className(nextStarted(splash)));
        assertTrue("the saved account logs in", WrongApplication.isLoggedIn());
        assertEquals(phone, PreferenceUtils.getString(app, PreferenceKeys.userKey));

        Activity main = AppStartRun.open(new Intent(app, MainActivity.class));
        assertEquals(WrongApplication.loginInfo.realname, ((TextView) main.findViewById(R.id.action_user)).getText().toString());
        Intent guideIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainGuideActivity.class.getName(), className(guideIntent));
        Activity guide = AppStartRun.open(guideIntent);
        touch(guide);
        assertTrue(guide.isFinishing());
        Activity cameraGuide = AppStartRun.open(new Intent(app, CameraGuideActivity.class));
        touch(cameraGuide);
        assertTrue(cameraGuide.isFinishing());

        // a refused saved login still reaches the main screen, logged out, and the guide stays shown once
        WrongApplication.loginInfo = null;
        PreferenceUtils.putString(app, PreferenceKeys.passwordKey, "not-the-password");
        assertEquals(MainActivity.class.getName(), className(nextStarted(launch())));
        assertFalse(WrongApplication.isLoggedIn());
        Activity second = AppStartRun.open(new Intent(app, MainActivity.class));
        assertEquals(app.getString(R.string.to_login), ((TextView) second.findViewById(R.id.action_user)).getText().toString());
        assertNull("the main guide shows only on the first main screen", shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void loggedOutMainShowsLocalCountsOpensNotebookAndLoginAndExitsOnTwoBacks() throws Exception {
        versionSeen();
        PreferenceUtils.setBoolean(app, "MainActivity_isNotFirstEnter", true);
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("subject_id", 1);
            values.put("question_type_id", 1);
            values.put("status", 1);
            values.put("question_image", "[]");
            values.put("answer_text", "x = " + i);
            values.put("time", System.currentTimeMillis());
            app.getContentResolver().insert(WrongUris.QuestionColumns.CONTENT_URI, values);
        }
        Activity main = AppStartRun.open(nextStarted(launch()));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.wrong_count, 2), ((TextView) main.findViewById(R.id.wrong_count)).getText().toString());
        RecyclerView grid = main.findViewById(R.id.subject_recycler);
        assertEquals(1, grid.getAdapter().getItemCount());
        View card = grid.getChildAt(0);
        assertEquals(app.getString(R.string.mathematics), ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((TextView) card.findViewById(R.id.count)).getText().toString());

        card.findViewById(R.id.item_subject).performClick();
        Intent book = shadowOf(main).getNextStartedActivity();
        assertEquals(WrongBookActivity.class.getName(), className(book));
        assertEquals(1, ((SubjectData) book.getSerializableExtra("subjectData")).subject_id);
        main.findViewById(R.id.action_user).performClick();
        assertEquals(LoginActivity.class.getName(), className(shadowOf(main).getNextStartedActivity()));

        back(main);
        assertEquals(app.getString(R.string.exit_application), toast());
        SecurityManager before = System.getSecurityManager();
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
            back(main);
            throw new AssertionError("a second back within 2 s exits");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }
}
