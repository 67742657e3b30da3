package edu.evbetra.wrongbook;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.wrongbook.activity.LoginSuccessActivity;
import edu.evbetra.wrongbook.activity.MainActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.input.GetQuestionCountInput;
import edu.evbetra.wrongbook.model.input.GetQuestionsInput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput.QuestionData;
import edu.evbetra.wrongbook.widget.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static edu.evbetra.wrongbook.NotebookUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The main screen logged in: counts from the server, a lost session, the profile check, and the upload of what was kept offline. */
@RunWith(RobolectricTestRunner.class)
public class MainSyncTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void loggedOut() {
        WrongApplication.loginInfo = null;
    }

    static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    }

    static String total(MainActivity main) {
        return ((TextView) main.findViewById(R.id.wrong_count)).getText().toString();
    }

    static Map<String, Integer> serverCounts() {
        Map<String, Integer> counts = new HashMap<>();
        for (SubjectData s : ApiClient.getService().getQuestionCount(new GetQuestionCountInput().toParams()).blockingFirst().data) {
            counts.put(s.subject_name, s.count);
        }
        return counts;
    }

    static List<String> started(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void countsFromServerAndProfileCheckOnce() throws Exception {
        TestSupport.loggedInAccount();
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        String expected = main.getString(R.string.wrong_count, 14);
        TestSupport.idleUntil(() -> expected.equals(total(main)), 15000);
        RecyclerView grid = main.findViewById(R.id.subject_recycler);
        assertEquals("the seven subjects with their two seeded questions", 7, grid.getAdapter().getItemCount());
        idle();
        List<String> first = started(main);
        assertEquals(1, first.stream().filter(LoginSuccessActivity.class.getName()::equals).count());
        controller.pause().resume();
        idle();
        TestSupport.idleUntil(() -> expected.equals(total(main)), 15000);
        assertFalse(started(main).contains(LoginSuccessActivity.class.getName()));
    }

    @Test
    public void staleSessionLogsOutToLocalCounts() throws Exception {
        TestSupport.loggedInAccount();
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), PreferenceKeys.sessionIdKey, "stale");
        localQuestion(1, 1, System.currentTimeMillis(), "a");
        localQuestion(1, 2, System.currentTimeMillis(), "b");
        MainActivity main = main().get();
        TestSupport.idleUntil(() -> !WrongApplication.isLoggedIn(), 15000);
        assertEquals(main.getString(R.string.wrong_count, 2), total(main));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.subject_recycler)).getAdapter().getItemCount());
        assertEquals("", PreferenceUtils.getString(main, PreferenceKeys.sessionIdKey));
    }

    /** Local rows: of the question table for null, else of the subject table where the clause holds. */
    private int rows(String where) {
        try (Cursor c = resolver.query(where == null ? WrongUris.QuestionColumns.CONTENT_URI : WrongUris.SubjectColumns.CONTENT_URI,
                null, where == null || where.isEmpty() ? null : where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void offlineQuestionsAndSubjectsUploadedAfterLoginThenCleared() throws Exception {
        long time = System.currentTimeMillis() - 3_600_000L;
        ContentValues subject = new ContentValues();
        subject.put("subject_id", (int) time);
        subject.put("name", "Chess");
        subject.put("is_profile", 1);
        resolver.insert(WrongUris.SubjectColumns.CONTENT_URI, subject);
        localQuestion((int) time, 2, time, "chess");
        localQuestion(1, 3, time, "maths");
        TestSupport.loggedInAccount();

        MainActivity main = main().get();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog, 15000);
        Dialog tasks = ShadowDialog.getLatestDialog();
        String expected = main.getString(R.string.wrong_count, 16);
        TestSupport.idleUntil(() -> rows(null) == 0 && rows("is_profile = 1") == 0, 20000);
        assertFalse(tasks.isShowing());
        assertEquals(expected, total(main));
        assertEquals("the built-in subjects stay", 7, rows(""));
        Map<String, Integer> counts = serverCounts();
        assertEquals(1, (int) counts.get("Chess"));
        assertEquals(3, (int) counts.get(text(R.string.mathematics)));

        GetQuestionsInput input = new GetQuestionsInput();
        input.subjectId = 1;
        input.page = 1;
        input.questionType = 3;
        input.endTime = System.currentTimeMillis();
        List<QuestionData> list = ApiClient.getService().getCustomQuestions(input.toParams()).blockingFirst().data;
        assertEquals(1, list.size());
        QuestionData q = list.get(0);
        assertEquals("maths", q.remark_text);
        assertEquals("answer maths", q.answer_text);
        assertEquals("[\"http://cdn.service.example/h-maths\"]", q.question_handled_img);
        assertEquals("seconds", time / 1000, q.create_time);
    }
}
